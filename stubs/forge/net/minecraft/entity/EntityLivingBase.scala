// Stand-in for Minecraft's EntityLivingBase (Minecraft 1.7.10): a living thing that can die.
package net.minecraft.entity

import net.minecraft.util.CombatTracker

class EntityLivingBase {
  private val combatTracker = new CombatTracker

  def func_110142_aN(): CombatTracker = combatTracker
}
