/*
 * Relays chat between a Minecraft server and Slack, keeping one SlackBot per named configuration
 * in a shared map. During pre-initialization the config is loaded together with a handler that
 * creates, connects or disconnects bots when config commands arrive. At server start the map is
 * filled from the configurations, and at server stop every bot is closed. Slack messages from
 * users on mirrored channels are broadcast to players, and sendToSlack pushes game messages out to
 * the mirrored channels of connected configurations.
 */
package me.dalbenor.mods.slackbridge

import java.io.File

import cpw.mods.fml.common._
import cpw.mods.fml.common.event._
import me.dalbenor.mods.slackbridge.config._
import me.dalbenor.slacker.{SlackBot, SlackEvent, SlackMessage}
import net.minecraft.server.MinecraftServer
import net.minecraft.util.{ChatComponentText, EnumChatFormatting}
import net.minecraftforge.common.MinecraftForge

import scala.collection.mutable
import scala.concurrent.ExecutionContext.Implicits.global

@Mod(
	modid = SlackBridge.MODID,
	version = SlackBridge.VERSION,
	name = "Slack Bridge",
	acceptableRemoteVersions = "*",
	modLanguage = "scala")
object SlackBridge {
	final val MODID = "slackbridge"
	final val VERSION = "0.1.0"

	/**
	 * Null until preInit assigns it, so every method reading it must run after preInit.
	 */
	private var _config: SlackBridgeConfig = _
	private[slackbridge] def config = _config

	private val _bots = mutable.Map[String, SlackBot]()
	private[slackbridge] def bot(name: String) = _bots.get(name)

	/**
	 * Connect does nothing unless both a bot and an API key exist for the name, and Disconnect
	 * does nothing for an unknown name.
	 */
	private val _confHandler: PartialFunction[SlackConfigCommand, Unit] = {
		case NewBot(name) =>
			val bot = SlackBot.create()
			bot.setHandler(mkHandler(name))
			_bots.put(name, bot)
		case Connect(name) =>
			(_bots.get(name), _config.apiKey(name)) match {
				case (Some(bot), Some(key)) =>
					notify(s"Connecting to Slack configuration $name...")
					bot.connect(key)
				case _ =>
			}
		case Disconnect(name) =>
			_bots.get(name) match {
				case Some(bot) =>
					notify(s"Disconnecting to Slack configuration $name...")
					bot.disconnect().onComplete { _ =>
						notify(s"Disconnected from Slack configuration $name.")
					}
				case _ =>
			}
	}

	/**
	 * A configuration missing either its API key or its connect flag gets no bot; one whose flag
	 * is false gets a bot that stays unconnected.
	 */
	private def initialize() = {
		_config.configurations.foreach { name =>
			(_config.apiKey(name), _config.connect(name)) match {
				case (Some(apiKey), Some(connect)) =>
					val bot = SlackBot.create()
					bot.setHandler(mkHandler(name))

					if(connect) {
						notify(s"Connecting to Slack configuration $name...")
						bot.connect(apiKey)
					}

					_bots.put(name, bot)
				case _ =>
			}
		}
	}

	/**
	 * Messages whose user is not a Left value are dropped, as are messages from channels whose
	 * mirror flag is absent or false.
	 */
	private def mkHandler(name: String): PartialFunction[SlackEvent, Unit] = {
		case SlackEvent.Hello =>
			notify(s"Connected to Slack configuration $name.")
		case SlackMessage.Normal(recipient, user, text) =>
			user match {
				case Left(slackUser) =>
					val channelId = recipient.id
					_config.mirror(name, channelId) match {
						case Some(true) => sayFrom(text, slackUser.name)
						case _ =>
					}
				case _ =>
			}
	}

	/**
	 * A message reaches a channel only if the configuration has a key, a connect flag of true and
	 * a channel list, the channel's mirror flag is true and the bot resolves a recipient. For
	 * sender Some("Steve"), the avatar URL is built from "Steve"; this inner name shadows the
	 * configuration name.
	 */
	private[slackbridge] def sendToSlack(message: String, sender: Option[String]) = {
		for((name, bot) <- _bots) {
			(_config.apiKey(name), _config.connect(name), _config.channels(name)) match {
				case (Some(key), Some(true), Some(channels)) =>
					for(chId <- channels) {
						_config.mirror(name, chId) match {
							case Some(true) =>
								bot.recipient(chId) match {
									case Some(recipient) =>
										sender match {
											case Some(name) =>
												bot.send(message, recipient, name, s"https://minotar.net/avatar/$name/48.png")
											case None =>
												bot.send(message, recipient)
										}
									case _ =>
								}
							case _ =>
						}
					}
				case _ =>
			}
		}
	}

	def notify(msg: String) = MinecraftServer.func_71276_C().func_71203_ab().func_148539_a(
		new ChatComponentText(s"${EnumChatFormatting.ITALIC}${EnumChatFormatting.GRAY}[SlackBridge: $msg]"))
	def sayFrom(msg: String, sender: String) = MinecraftServer.func_71276_C().func_71203_ab().func_148539_a(
		new ChatComponentText(s"${EnumChatFormatting.WHITE}[${EnumChatFormatting.GRAY}$sender${EnumChatFormatting.WHITE}] $msg"))

	@Mod.EventHandler
	def preInit(event: FMLPreInitializationEvent) = {
		// load config
		val confDir = event.getModConfigurationDirectory
		val slackBridgeConfDir = new File(confDir, "slackbridge")
		// Config commands processed after this point reach the bot map through _confHandler.
		_config = SlackBridgeConfig.create(slackBridgeConfDir, _confHandler)

		MinecraftForge.EVENT_BUS.register(MCEventHandler)
		FMLCommonHandler.instance().bus().register(MCEventHandler)
	}

	@Mod.EventHandler
	def serverStarting(event: FMLServerStartingEvent) = {
		event.registerServerCommand(CommandSlackBridge)
		initialize()
	}

	@Mod.EventHandler
	def serverStopping(event: FMLServerStoppingEvent) = {
		// The map keeps its entries after closing.
		_bots.foreach { case (_, bot) =>
			bot.close()
		}
	}
}
