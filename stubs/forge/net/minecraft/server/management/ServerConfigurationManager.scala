// Stand-in for Minecraft's ServerConfigurationManager (Minecraft 1.7.10): its broadcast chat is
// printed on the server console.
package net.minecraft.server.management

import net.minecraft.server.MinecraftServer
import net.minecraft.util.IChatComponent

class ServerConfigurationManager {
  /** Sends a chat line to every player. */
  def func_148539_a(component: IChatComponent): Unit = MinecraftServer.print(component)
}
