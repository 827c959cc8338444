/*
 * Forwards server events (logins, logouts, chat, player deaths and achievements) to SlackBridge.
 * Each handler builds a (message, sender) pair with McToSlack.format from an event type, an event
 * text and the player's display name, then passes that pair to SlackBridge.sendToSlack.
 */
package me.dalbenor.mods.slackbridge

import me.dalbenor.mods.slackbridge.formatting.McToSlack
import net.minecraft.entity.player.{EntityPlayer, EntityPlayerMP}
import net.minecraftforge.event.ServerChatEvent
import net.minecraftforge.event.entity.living.LivingDeathEvent
import net.minecraftforge.event.entity.player.AchievementEvent
import cpw.mods.fml.common.gameevent.PlayerEvent.{PlayerLoggedInEvent, PlayerLoggedOutEvent}
import cpw.mods.fml.common.eventhandler.SubscribeEvent

object MCEventHandler {
    @SubscribeEvent
    def onPlayerLoggedIn(event: PlayerLoggedInEvent): Unit = {
        // Join and part pass an empty text, so the formatter has only the type and player name to
        // work from.
        val (msg, sender) = McToSlack.format(McToSlack.Type.Join, "", event.player.getDisplayName)
        SlackBridge.sendToSlack(msg, sender)
    }

    @SubscribeEvent
    def onPlayerLoggedOut(event: PlayerLoggedOutEvent): Unit = {
        val (msg, sender) = McToSlack.format(McToSlack.Type.Part, "", event.player.getDisplayName)
        SlackBridge.sendToSlack(msg, sender)
    }

    @SubscribeEvent
    def onServerChat(event: ServerChatEvent): Unit = {
        // The chat line is forwarded as typed, with the speaker's display name as sender.
        val (msg, sender) = McToSlack.format(McToSlack.Type.Chat, event.message, event.player.getDisplayName)
        SlackBridge.sendToSlack(msg, sender)
    }

    @SubscribeEvent
    def onLivingDeath(event: LivingDeathEvent): Unit = event.entityLiving match {
        case player: EntityPlayer =>
            // The death text is read from the dying entity itself rather than from the event.
            val message = event.entityLiving.func_110142_aN().func_151521_b().func_150260_c()
            val (msg, sender) = McToSlack.format(McToSlack.Type.Death, message, player.getDisplayName)
            SlackBridge.sendToSlack(msg, sender)
        case _ =>
    }

    @SubscribeEvent
    def onAchievement(event: AchievementEvent): Unit = event.entityPlayer match {
        // Players that are not EntityPlayerMP are ignored, because the unlock checks below are
        // called on that type; the early return sends nothing.
        case mp: EntityPlayerMP =>
            // Only report achievements the player doesn't have yet and can unlock now
            if (mp.func_147099_x().func_77443_a(event.achievement) || !mp.func_147099_x().func_77442_b(event.achievement)) return
            val message = event.achievement.func_150951_e().func_150260_c()
            val (msg, sender) = McToSlack.format(McToSlack.Type.Achievement, message, mp.getDisplayName)
            SlackBridge.sendToSlack(msg, sender)
        case _ =>
    }
}
