package me.dalbenor.sokky

import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import io.netty.buffer.Unpooled
import me.dalbenor.TestSupport.{slack, slackPort}
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class WebSocketClientTest {
  private val client = WebSocketClient.create()
  private val messages = new LinkedBlockingQueue[WebSocketClientMessage]
  client.setHandler { case message => messages.add(message) }
  slack

  /** The next message that the handler got and pick takes, skipping others. */
  private def next[T](pick: PartialFunction[WebSocketClientMessage, T]): T = {
    val message = messages.poll(10, TimeUnit.SECONDS)
    assertNotNull("no message came", message)
    pick.applyOrElse(message, (_: WebSocketClientMessage) => next(pick))
  }

  @After def stop(): Unit = client.close()

  @Test def sessionWithTextPingPongSendAndDisconnect(): Unit = {
    Await.result(client.connect(s"ws://127.0.0.1:$slackPort/rtm?token=xoxb-standin-bridge"), 10.seconds)
    assertTrue(client.state.isInstanceOf[WebSocketState.Connected])
    assertEquals("""{"type":"hello"}""", next { case WebSocketClientMessage.TextMessage(_, text) => text })

    Await.result(client.ping(Unpooled.copiedBuffer("beat", UTF_8)), 10.seconds)
    assertEquals("beat", next { case WebSocketClientMessage.Pong(_, content) => content.toString(UTF_8) })
    Await.result(client.send("""{"type":"ping"}"""), 10.seconds)

    Await.result(client.disconnect(), 10.seconds)
    next { case WebSocketClientMessage.Disconnected(_, _) => }
    assertEquals(WebSocketState.Disconnected, client.state)

    Await.result(client.shutdown(), 10.seconds)
    try { client.send("late"); fail("send after shutdown") } catch { case e: Exception => assertEquals("client was shut down", e.getMessage) }
  }

  @Test def aConnectionThatFailsIsReportedAndLeavesTheClientDisconnected(): Unit = {
    val connecting = Await.ready(client.connect("ws://127.0.0.1:1/rtm"), 10.seconds)
    assertTrue(connecting.value.get.isFailure)
    next { case WebSocketClientMessage.ConnectionFailed(_, Some(_)) => }
    assertEquals(WebSocketState.Disconnected, client.state)

    Await.result(client.connect(s"ws://127.0.0.1:$slackPort/rtm?token=xoxb-standin-bridge"), 10.seconds)
    next { case WebSocketClientMessage.Connected(_) => }
  }
}
