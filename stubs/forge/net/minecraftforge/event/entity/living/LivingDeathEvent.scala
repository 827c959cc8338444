// Stand-in for Forge's LivingDeathEvent (Minecraft Forge 1.7.10): a living entity died.
package net.minecraftforge.event.entity.living

import net.minecraft.entity.EntityLivingBase

class LivingDeathEvent(val entityLiving: EntityLivingBase)
