// Stand-in for Minecraft's players (Minecraft 1.7.10): EntityPlayerMP is one on the server, with
// the statistics file that keeps its achievements.
package net.minecraft.entity.player

import net.minecraft.entity.EntityLivingBase
import net.minecraft.stats.StatisticsFile

abstract class EntityPlayer(name: String) extends EntityLivingBase {
  def getDisplayName: String = name
}

class EntityPlayerMP(name: String) extends EntityPlayer(name) {
  private val statisticsFile = new StatisticsFile

  def func_147099_x(): StatisticsFile = statisticsFile
}
