package me.dalbenor

import java.io.File

import org.junit.Assert.fail
import standin.slack.SlackStandIn

object TestSupport {
  /** The Slack stand-in on a free port, with the Slack client pointed at it. */
  lazy val (slack, slackPort) = {
    val slack = new SlackStandIn(SlackStandIn.load(new File("stubs/slack/team.json")))
    val port = slack.start(0)
    System.setProperty("slacker.api", s"http://127.0.0.1:$port/api")
    (slack, port)
  }

  /** Waits up to ten seconds for the condition. */
  def eventually(what: String)(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis + 10000
    while (!condition) {
      if (System.currentTimeMillis > end) fail(s"Timed out waiting for $what")
      Thread.sleep(20)
    }
  }
}
