// Stand-in for FML's FMLCommonHandler (Minecraft Forge 1.7.10): holds FML's own event bus, on which
// the server posts player log-ins and log-outs.
package cpw.mods.fml.common

import cpw.mods.fml.common.eventhandler.EventBus

class FMLCommonHandler private {
  private val eventBus = new EventBus

  def bus(): EventBus = eventBus
}

object FMLCommonHandler {
  private val handler = new FMLCommonHandler

  def instance(): FMLCommonHandler = handler
}
