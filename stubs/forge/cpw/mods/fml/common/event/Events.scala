// Stand-in for FML's lifecycle events (Minecraft Forge 1.7.10) that the server hands to a mod's
// @Mod.EventHandler methods.
package cpw.mods.fml.common.event

import java.io.File

import net.minecraft.command.ICommand

class FMLPreInitializationEvent(configDir: File) {
  def getModConfigurationDirectory: File = configDir
}

class FMLServerStartingEvent(register: ICommand => Unit) {
  def registerServerCommand(command: ICommand): Unit = register(command)
}

class FMLServerStoppingEvent
