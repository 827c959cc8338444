package me.dalbenor.mods.slackbridge

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.google.gson.JsonParser
import me.dalbenor.TestSupport.{eventually, slack, slackPort}
import me.dalbenor.sokky.HttpClient
import net.minecraft.entity.EntityLivingBase
import net.minecraft.entity.player.EntityPlayerMP
import net.minecraft.server.MinecraftServer
import net.minecraft.stats.Achievement
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.entity.living.LivingDeathEvent
import net.minecraftforge.event.entity.player.AchievementEvent
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

/** The mod as the game-server stand-in loads it, in a new game folder for each test. */
class SlackBridgeTest {
  slack
  private val gameDir = Files.createTempDirectory("game").toFile
  private val configFile = new File(gameDir, "config/slackbridge/config.json")
  private val console = new ByteArrayOutputStream
  System.setOut(new PrintStream(console, true, "UTF-8"))
  private var server: MinecraftServer = _

  private def start(): Unit = { server = new MinecraftServer(gameDir, Seq(SlackBridge)); server.start() }
  private def output = console.synchronized(new String(console.toByteArray, UTF_8))
  /** The console lines that the line printed. */
  private def run(line: String): List[String] = {
    val before = output.length
    server.handle(line)
    output.substring(before).split("\n").filter(_.nonEmpty).toList
  }
  private def awaitLine(line: String) = eventually(line)(output.split("\n").contains(line))
  private def config = JsonParser.parseString(new String(Files.readAllBytes(configFile.toPath), UTF_8)).getAsJsonObject
  private def savedTeam = config.getAsJsonArray("configurations").get(0).getAsJsonObject
  private def enabledTeam(): Unit = {
    start()
    run("/slack new team xoxb-standin-bridge")
    run("/slack enable team")
    awaitLine("[SlackBridge: Connected to Slack configuration team.]")
  }
  private def posts(channel: String) = slack.history(channel).size
  private val http = HttpClient.create()
  private def post(token: String, form: String) =
    Await.result(http.post(s"http://127.0.0.1:$slackPort/api/chat.postMessage?token=$token", form, "application/x-www-form-urlencoded"), 10.seconds)

  @After def stop(): Unit = { http.close(); if (server != null) server.stop() }

  @Test def configIsWrittenWithDefaultsAndReadBackFilled(): Unit = {
    start()
    assertEquals("""{"enabled":true,"configurations":[]}""", config.toString)

    Files.write(configFile.toPath, """{"enabled":true,"configurations":[{"name":"old","apiKey":"xoxb-old","connect":false}]}""".getBytes(UTF_8))
    start()
    assertEquals("""[{"name":"old","apiKey":"xoxb-old","connect":false,"channels":[]}]""", config.get("configurations").toString)
    assertEquals(List("Slack configurations:", "* old (disabled)"), run("/slack list"))
  }

  @Test def aConfigurationSavedEnabledConnectsAtStartAndStopClosesIt(): Unit = {
    configFile.getParentFile.mkdirs()
    Files.write(configFile.toPath, """{"configurations":[{"name":"team","apiKey":"xoxb-standin-bridge","connect":true}]}""".getBytes(UTF_8))
    start()
    assertTrue(output.contains("[SlackBridge: Connecting to Slack configuration team...]"))
    awaitLine("[SlackBridge: Connected to Slack configuration team.]")

    server.stop()
    server = null
    try { SlackBridge.bot("team").get.disconnect(); fail("bot still open") } catch { case e: IllegalStateException => assertEquals("Bot is shutdown", e.getMessage) }
  }

  @Test def newEnableDisableAndListWithTheirErrors(): Unit = {
    start()
    assertEquals(List("Usage: /slack (new|enable|disable|list|mirror)"), run("/slack"))
    assertEquals(List("Usage: /slack new <config_name> <api_key>"), run("/slack new team"))
    assertEquals(List("Configuration added"), run("/slack new team xoxb-standin-bridge"))
    assertEquals(List("A configuration with the name team already exists."), run("/slack new team xoxb-other"))
    assertEquals(List("A configuration with the key xoxb-standin-bridge already exists."), run("/slack new other xoxb-standin-bridge"))
    assertEquals(List("Slack configurations:", "* team (disabled)"), run("/slack list"))

    assertEquals(List("Usage: /slack enable <config_name>"), run("/slack enable"))
    assertEquals(List("A configuration with the name nobody was not found."), run("/slack enable nobody"))
    assertEquals(List("[SlackBridge: Connecting to Slack configuration team...]"), run("/slack enable team"))
    awaitLine("[SlackBridge: Connected to Slack configuration team.]")
    assertTrue(savedTeam.get("connect").getAsBoolean)
    assertEquals(List("Configuration team is already enabled."), run("/slack enable team"))
    assertEquals(List("Slack configurations:", "* team (enabled)"), run("/slack list"))

    assertEquals(List("Usage: /slack disable <config_name>"), run("/slack disable"))
    assertEquals(List("A configuration with the name nobody was not found."), run("/slack disable nobody"))
    run("/slack disable team")
    awaitLine("[SlackBridge: Disconnected from Slack configuration team.]")
    assertTrue(output.contains("[SlackBridge: Disconnecting to Slack configuration team...]"))
    assertFalse(savedTeam.get("connect").getAsBoolean)
    assertEquals(List("Configuration team is already disabled."), run("/slack disable team"))
  }

  @Test def listChannelsAndGroupsAndMirrorWithTheirErrors(): Unit = {
    enabledTeam()
    assertEquals(Set("team channels:", "* general (member)", "* minecraft (member)", "* random"), run("/slack list channels team").toSet)
    assertEquals(List("team groups:", "* admins"), run("/slack list groups team"))
    assertEquals(List("Usage: /slack list channels <config_name>"), run("/slack list channels"))
    assertEquals(List("Usage: /slack list groups <config_name>"), run("/slack list groups"))
    assertEquals(List("No bot found for configuration name nobody."), run("/slack list channels nobody"))
    assertEquals(List("Usage: /slack list [channels|groups]"), run("/slack list users team"))

    assertEquals(List("Mirroring turned on for channel general at team."), run("/slack mirror channel general team"))
    assertEquals(List("Mirroring turned on for group admins at team."), run("/slack mirror group admins team"))
    assertEquals(List("Mirroring turned off for channel general at team."), run("/slack mirror channel general team"))
    assertEquals("""[{"id":"G0ADMINS","mirrorChat":true},{"id":"C0GENERAL","mirrorChat":false}]""",
      savedTeam.get("channels").toString)
    assertEquals(List("Usage: /slack mirror (group|channel) <name> <config_name>"), run("/slack mirror channel general"))
    assertEquals(List("Usage: /slack mirror (group|channel) <name> <config_name>"), run("/slack mirror user alice team"))
    assertEquals(List("No bot found for configuration name nobody."), run("/slack mirror channel general nobody"))
    assertEquals(List("No channel found by the name of nowhere at team."), run("/slack mirror channel nowhere team"))
    assertEquals(List("No group found by the name of secret at team."), run("/slack mirror group secret team"))
  }

  @Test def gameEventsReachMirroredChannelsOnly(): Unit = {
    enabledTeam()
    run("/slack mirror channel general team")
    val (general, minecraft) = (posts("C0GENERAL"), posts("C0MINECRAFT"))
    val steve = new EntityPlayerMP("Steve")
    // Sends nothing: a death that is not a player's, and an achievement that can't be unlocked yet.
    MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(new EntityLivingBase))
    MinecraftForge.EVENT_BUS.post(new AchievementEvent(steve, Achievement("Getting Wood", Achievement("Taking Inventory"))))
    // The second achievement is one already unlocked, so it sends nothing either.
    for ((line, count) <- List("join Steve" -> 1, "chat Steve 2*3 is `6` & <b>_ok_</b>" -> 2, "die Steve Steve fell" -> 3,
         "achieve Steve Taking Inventory" -> 4, "achieve Steve Taking Inventory" -> 4, "leave Steve" -> 5)) {
      run(line)
      eventually(line)(posts("C0GENERAL") >= general + count)
    }
    Thread.sleep(500)
    val messages = (general until posts("C0GENERAL")).map(slack.history("C0GENERAL").get(_).getAsJsonObject).toList
    assertEquals(List("_joined the game_", "2\\*3 is \\`6\\` &amp; &lt;b&gt;\\_ok\\_&lt;/b&gt;", "_Steve fell_",
      "_just earned the achievement *[Taking Inventory]*_", "_left the game_"), messages.map(_.get("text").getAsString))
    assertEquals(Set("Steve https://minotar.net/avatar/Steve/48.png"),
      messages.map(m => s"${m.get("username").getAsString} ${m.getAsJsonObject("icons").get("image_48").getAsString}").toSet)
    assertEquals(minecraft, posts("C0MINECRAFT"))
  }

  @Test def slackMessagesInMirroredChannelsShowInGame(): Unit = {
    enabledTeam()
    run("/slack mirror channel general team")
    post("xoxp-standin-bob", "channel=C0MINECRAFT&text=unmirrored&as_user=true")
    post("xoxp-standin-alice", "channel=C0GENERAL&text=from+a+bot&username=robot")
    post("xoxp-standin-alice", "channel=C0GENERAL&text=hi+%3C%40U0BOB%3E&as_user=true")
    awaitLine("[alice] hi @bob")
    Thread.sleep(500)
    assertFalse(output.contains("] unmirrored") || output.contains("] from a bot"))
  }
}
