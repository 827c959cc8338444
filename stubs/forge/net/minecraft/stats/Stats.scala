// Stand-in for Minecraft's achievements and a player's statistics file (Minecraft 1.7.10): an
// achievement can be unlocked once the one it follows, if any, is.
package net.minecraft.stats

import net.minecraft.util.{ChatComponentText, IChatComponent}

import scala.collection.mutable

case class Achievement(name: String, parent: Achievement = null) {
  def func_150951_e(): IChatComponent = new ChatComponentText(name)
}

class StatisticsFile {
  private val unlocked = mutable.Set.empty[Achievement]

  /** Whether the achievement is unlocked. */
  def func_77443_a(achievement: Achievement): Boolean = unlocked(achievement)
  /** Whether the achievement can be unlocked now. */
  def func_77442_b(achievement: Achievement): Boolean = achievement.parent == null || unlocked(achievement.parent)

  private[minecraft] def unlock(achievement: Achievement): Unit = unlocked += achievement
}
