// Stand-in for Minecraft's command types (Minecraft 1.7.10, obfuscated names as Forge leaves them):
// func_71517_b is the command's name, func_71518_a its usage and func_71515_b runs it.
package net.minecraft.command

import net.minecraft.util.IChatComponent

trait ICommandSender {
  /** Sends a chat line to the sender. */
  def func_145747_a(component: IChatComponent): Unit
}

trait ICommand {
  def func_71517_b(): String
  def func_71518_a(sender: ICommandSender): String
  def func_71515_b(sender: ICommandSender, args: Array[String]): Unit
}

abstract class CommandBase extends ICommand

class CommandException(message: String) extends RuntimeException(message)

class WrongUsageException(message: String) extends CommandException(message)
