// Stand-in for Minecraft's chat text and combat tracker (Minecraft 1.7.10, obfuscated names as
// Forge leaves them).
package net.minecraft.util

trait IChatComponent {
  /** The text without its formatting. */
  def func_150260_c(): String
}

class ChatComponentText(text: String) extends IChatComponent {
  def func_150260_c(): String = text
}

/** Each value reads as its formatting code. */
final class EnumChatFormatting private (code: Char) {
  override def toString: String = "\u00a7" + code
}

object EnumChatFormatting {
  val WHITE = new EnumChatFormatting('f')
  val GRAY = new EnumChatFormatting('7')
  val ITALIC = new EnumChatFormatting('o')
}

/** Gives the death message that the server's `die` sets. */
class CombatTracker {
  private[minecraft] var deathMessage = ""

  def func_151521_b(): IChatComponent = new ChatComponentText(deathMessage)
}
