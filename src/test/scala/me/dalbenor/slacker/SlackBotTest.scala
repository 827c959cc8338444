package me.dalbenor.slacker

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.google.gson.JsonParser
import me.dalbenor.TestSupport.{eventually, slack}
import org.junit.Assert._
import org.junit.{After, Test}
import standin.slack.SlackStandIn

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class SlackBotTest {
  slack
  private val bot = SlackBot.create()
  private val events = new LinkedBlockingQueue[SlackEvent]
  bot.setHandler { case event => events.add(event) }

  private def next(): SlackEvent = {
    val event = events.poll(10, TimeUnit.SECONDS)
    assertNotNull("no event came", event)
    event
  }
  private def connect(): Unit = {
    Await.result(bot.connect("xoxb-standin-bridge"), 10.seconds)
    assertEquals(SlackEvent.Hello, next())
  }
  /** Hands an event to the bot over the stand-in's RTM socket, and gives what the handler got. */
  private def event(json: String): SlackEvent = {
    slack.sendEvent(Seq("U0BRIDGE"), JsonParser.parseString(json).getAsJsonObject)
    next()
  }
  private def lastPosted(channel: String) = {
    val history = slack.history(channel)
    history.get(history.size - 1).getAsJsonObject
  }

  @After def close(): Unit = bot.close()

  @Test def rtmStartFillsTheTeamViewAndEventsKeepItCurrent(): Unit = {
    connect()
    assertEquals(Set("bridge", "alice", "bob"), bot.users.map(_.name).toSet)
    assertEquals(Set("general (member)", "minecraft (member)", "random"),
      bot.channels.map(c => c.name + (if (c.member) " (member)" else "")).toSet)
    assertTrue(bot.channel("C0GENERAL").get.general)
    assertEquals(List("admins"), bot.groups.map(_.name).toList)
    assertEquals("alice", bot.im("D0ALICE").get.name)
    assertEquals("mpdm-alice--bob--bridge-1", bot.mpim("G0MPDM").get.name)
    assertEquals(List("general", "admins", "mpdm-alice--bob--bridge-1", "bob"),
      List("C0GENERAL", "G0ADMINS", "G0MPDM", "D0BOB").map(bot.recipient(_).get.name))
    assertEquals(None, bot.recipient("C0NONE"))

    event("""{"type":"channel_created","channel":{"id":"C0NEW","name":"new","members":[]}}""") match {
      case SlackEvent.ChannelCreate(channel) => assertEquals(Some(channel), bot.channel("C0NEW"))
    }
    assertEquals(SlackEvent.ChannelDeleted(bot.channel("C0NEW").get), event("""{"type":"channel_deleted","channel":"C0NEW"}"""))
    assertEquals(None, bot.channel("C0NEW"))
    event("""{"type":"group_joined","channel":{"id":"G0SECRET","name":"secret","members":[]}}""") match {
      case SlackEvent.GroupJoined(group) => assertEquals(Some(group), bot.group("G0SECRET"))
    }
    assertEquals(SlackEvent.GroupLeft(bot.group("G0SECRET").get), event("""{"type":"group_left","channel":"G0SECRET"}"""))
    assertEquals(None, bot.group("G0SECRET"))
    event("""{"type":"team_join","user":{"id":"U0CAROL","name":"carol","profile":{}}}""") match {
      case SlackEvent.NewUser(user) => assertEquals(Some(user), bot.user("U0CAROL"))
    }

    val alice = Left(bot.user("U0ALICE").get)
    val general = bot.channel("C0GENERAL").get
    assertEquals(SlackMessage.Normal(general, alice, "hi @bob in #general, see docs"),
      event("""{"type":"message","channel":"C0GENERAL","user":"U0ALICE","text":"hi <@U0BOB> in <#C0GENERAL>, see <http://docs.example|docs>"}"""))
    assertEquals(SlackMessage.BotMessage(general, "B0X", "beep", Some("robot")),
      event("""{"type":"message","subtype":"bot_message","channel":"C0GENERAL","bot_id":"B0X","username":"robot","text":"beep"}"""))
    assertEquals(SlackMessage.GroupJoin(bot.group("G0ADMINS").get, alice),
      event("""{"type":"message","subtype":"group_join","channel":"G0ADMINS","user":"U0ALICE"}"""))
    assertEquals(SlackMessage.GroupLeave(bot.group("G0ADMINS").get, Right(SlackSystemUser)),
      event("""{"type":"message","subtype":"group_leave","channel":"G0ADMINS","user":"USLACKBOT"}"""))
  }

  @Test def sendPostsAsTheBotAsAUserOrUnderANameAndImage(): Unit = {
    try { bot.send("early", null); fail("sent while not live") } catch { case _: IllegalStateException => }
    connect()
    val channel = bot.channel("C0GENERAL").get
    val alice = bot.user("U0ALICE").get

    Await.result(bot.send("a<b & c>", channel), 10.seconds)
    assertEquals("U0BRIDGE a&lt;b &amp; c&gt;", s"${lastPosted("C0GENERAL").get("user").getAsString} ${lastPosted("C0GENERAL").get("text").getAsString}")
    Await.result(bot.send("as alice", channel, alice), 10.seconds)
    assertEquals("""{"username":"alice","icons":{"image_48":"https://example.com/avatars/alice_48.png"}}""",
      s"""{"username":${lastPosted("C0GENERAL").get("username")},"icons":${lastPosted("C0GENERAL").get("icons")}}""")
    Await.result(bot.send("named", channel, "Steve"), 10.seconds)
    assertEquals("Steve", lastPosted("C0GENERAL").get("username").getAsString)
    assertFalse(lastPosted("C0GENERAL").has("icons"))
    Await.result(bot.send("pictured", channel, "Steve", "https://example.com/steve.png"), 10.seconds)
    assertEquals("https://example.com/steve.png", lastPosted("C0GENERAL").getAsJsonObject("icons").get("image_48").getAsString)
  }

  @Test def aBadTokenFailsConnectAndDisconnectIsFinal(): Unit = {
    val refused = SlackBot.create()
    try assertEquals("invalid_auth", Await.ready(refused.connect("xoxb-unknown"), 10.seconds).value.get.failed.get.getMessage)
    finally refused.close()
    connect()
    Await.result(bot.disconnect(), 10.seconds)
    Thread.sleep(1000)
    assertTrue("reconnected after disconnect", events.isEmpty)
    try { bot.send("gone", bot.channel("C0GENERAL").get); fail("sent after disconnect") } catch { case _: IllegalStateException => }
  }

  @Test def aRerunThatFailsAfterTheSocketDropsIsReported(): Unit = {
    val gone = new SlackStandIn(SlackStandIn.load(new File("stubs/slack/team.json")))
    val api = System.getProperty("slacker.api")
    System.setProperty("slacker.api", s"http://127.0.0.1:${gone.start(0)}/api")
    val dropped = try SlackBot.create() finally System.setProperty("slacker.api", api)
    val errors = new ByteArrayOutputStream
    val err = System.err
    System.setErr(new PrintStream(errors, true))
    try {
      Await.result(dropped.connect("xoxb-standin-bridge"), 10.seconds)
      // Its socket drops, and the rerun's rtm.start finds no Slack.
      gone.stop()
      eventually("the failed rerun reported")(errors.toString.contains("Connection refused"))
    } finally { System.setErr(err); dropped.close() }
  }
}
