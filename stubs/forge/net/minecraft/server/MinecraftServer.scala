// Stand-in for the Minecraft 1.7.10 dedicated server with Forge: not the game, only the host's part
// that the mod meets. It loads the Scala mods named on its command line, hands them FML's start and
// stop events, and reads console lines:
//   /<command> args...             runs a registered command with the console as its sender
//   join P, leave P                P logs in or out (posted on FML's bus)
//   chat P text...                 P chats (posted on Forge's bus)
//   die P death message...         P dies with that death message (posted on Forge's bus)
//   achieve P achievement name...  P is given an achievement, unlocked after its event (Forge's bus)
//   stop                           stops the server, as the end of input does
// Its game folder is run/, with the mods' configuration under run/config.
package net.minecraft.server

import java.io.{BufferedReader, File, InputStreamReader}
import java.nio.charset.StandardCharsets

import cpw.mods.fml.common.{FMLCommonHandler, Mod}
import cpw.mods.fml.common.event.{FMLPreInitializationEvent, FMLServerStartingEvent, FMLServerStoppingEvent}
import cpw.mods.fml.common.gameevent.PlayerEvent.{PlayerLoggedInEvent, PlayerLoggedOutEvent}
import net.minecraft.command.{CommandException, ICommand, ICommandSender, WrongUsageException}
import net.minecraft.entity.player.EntityPlayerMP
import net.minecraft.server.management.ServerConfigurationManager
import net.minecraft.stats.Achievement
import net.minecraft.util.{ChatComponentText, IChatComponent}
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.ServerChatEvent
import net.minecraftforge.event.entity.living.LivingDeathEvent
import net.minecraftforge.event.entity.player.AchievementEvent

import scala.collection.mutable
import scala.util.control.NonFatal

class MinecraftServer(gameDir: File, mods: Seq[AnyRef]) {
  private val configurationManager = new ServerConfigurationManager
  private val commands = mutable.Map.empty[String, ICommand]
  private val players = mutable.Map.empty[String, EntityPlayerMP]
  private val console = new ICommandSender {
    def func_145747_a(component: IChatComponent): Unit = MinecraftServer.print(component)
  }

  def func_71203_ab(): ServerConfigurationManager = configurationManager

  private def fire(event: AnyRef): Unit =
    for (mod <- mods; method <- mod.getClass.getMethods
         if method.isAnnotationPresent(classOf[Mod.EventHandler]) && method.getParameterTypes()(0).isInstance(event))
      method.invoke(mod, event)

  def start(): Unit = {
    fire(new FMLPreInitializationEvent(new File(gameDir, "config")))
    MinecraftServer.running = this
    fire(new FMLServerStartingEvent(command => commands(command.func_71517_b()) = command))
  }

  def stop(): Unit = fire(new FMLServerStoppingEvent)

  private def player(name: String) = players.getOrElseUpdate(name, new EntityPlayerMP(name))

  private def runCommand(words: Array[String]): Unit = commands.get(words.head) match {
    case None => MinecraftServer.print(new ChatComponentText(s"Unknown command: ${words.head}"))
    case Some(command) =>
      try command.func_71515_b(console, words.tail) catch {
        case e: WrongUsageException => MinecraftServer.print(new ChatComponentText("Usage: " + e.getMessage))
        case e: CommandException => MinecraftServer.print(new ChatComponentText(e.getMessage))
      }
  }

  /** Runs one console line; false once the line stopped the server. */
  def handle(line: String): Boolean = {
    try line.trim.split(" +", 3) match {
      case Array("stop") => stop(); return false
      case Array(word, _*) if word.startsWith("/") => runCommand(line.trim.substring(1).split(" +"))
      case Array("join", name) => FMLCommonHandler.instance().bus().post(new PlayerLoggedInEvent(player(name)))
      case Array("leave", name) =>
        FMLCommonHandler.instance().bus().post(new PlayerLoggedOutEvent(player(name)))
        players -= name
      case Array("chat", name, text) => MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player(name), text))
      case Array("die", name, text) =>
        player(name).func_110142_aN().deathMessage = text
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player(name)))
      case Array("achieve", name, text) =>
        val achievement = Achievement(text)
        MinecraftForge.EVENT_BUS.post(new AchievementEvent(player(name), achievement))
        if (player(name).func_147099_x().func_77442_b(achievement)) player(name).func_147099_x().unlock(achievement)
      case _ => System.out.println("Lines: /command, join P, leave P, chat P text, die P message, achieve P name, stop")
    } catch {
      case NonFatal(e) => e.printStackTrace()
    }
    true
  }
}

object MinecraftServer {
  @volatile private var running: MinecraftServer = _

  /** The running server. */
  def func_71276_C(): MinecraftServer = running

  private[minecraft] def print(component: IChatComponent): Unit =
    System.out.println(component.func_150260_c().replaceAll("\u00a7.", ""))

  /** A Scala mod is its object, as FML loads one whose modLanguage is "scala". */
  def load(modClass: String): AnyRef = Class.forName(modClass + "$").getField("MODULE$").get(null)

  def main(args: Array[String]): Unit = {
    val server = new MinecraftServer(new File("run"), args.map(load))
    server.start()
    System.out.println("Done: the server is running.")
    val in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
    if (Iterator.continually(in.readLine()).takeWhile(_ != null).forall(server.handle)) server.stop()
    sys.exit(0)
  }
}
