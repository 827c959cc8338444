// Stand-in for Forge's ServerChatEvent (Minecraft Forge 1.7.10): a player's chat line.
package net.minecraftforge.event

import net.minecraft.entity.player.EntityPlayerMP

class ServerChatEvent(val player: EntityPlayerMP, val message: String)
