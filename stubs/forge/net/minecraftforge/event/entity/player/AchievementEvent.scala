// Stand-in for Forge's AchievementEvent (Minecraft Forge 1.7.10): a player is given an achievement.
package net.minecraftforge.event.entity.player

import net.minecraft.entity.player.EntityPlayer
import net.minecraft.stats.Achievement

class AchievementEvent(val entityPlayer: EntityPlayer, val achievement: Achievement)
