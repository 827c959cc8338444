// Stand-in for Forge's MinecraftForge (Minecraft Forge 1.7.10): holds Forge's event bus, on which
// the server posts chat, deaths and achievements.
package net.minecraftforge.common

import cpw.mods.fml.common.eventhandler.EventBus

object MinecraftForge {
  val EVENT_BUS = new EventBus
}
