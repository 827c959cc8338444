// Stand-in for FML's player events (Minecraft Forge 1.7.10), posted on FML's bus.
package cpw.mods.fml.common.gameevent

import net.minecraft.entity.player.EntityPlayer

class PlayerEvent(val player: EntityPlayer)

object PlayerEvent {
  class PlayerLoggedInEvent(player: EntityPlayer) extends PlayerEvent(player)
  class PlayerLoggedOutEvent(player: EntityPlayer) extends PlayerEvent(player)
}
