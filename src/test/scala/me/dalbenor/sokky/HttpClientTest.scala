package me.dalbenor.sokky

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8

import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class HttpClientTest {
  // Answers with what it was sent: method, Content-Length, Content-Type and body.
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/", exchange => {
    val headers = exchange.getRequestHeaders
    val body = scala.io.Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
    val reply = s"${exchange.getRequestMethod} ${headers.getFirst("Content-Length")} ${headers.getFirst("Content-Type")} $body ✓".getBytes(UTF_8)
    exchange.getResponseHeaders.add("X-Reply", "echo")
    exchange.sendResponseHeaders(201, reply.length)
    exchange.getResponseBody.write(reply)
    exchange.close()
  })
  server.start()
  private val url = s"http://127.0.0.1:${server.getAddress.getPort}/echo?x=1"
  private val client = HttpClient.create()

  @After def stop(): Unit = { client.close(); server.stop(0) }

  @Test def getAndPostReadStatusHeadersAndUtf8Body(): Unit = {
    val got = Await.result(client.get(url), 10.seconds)
    assertEquals(201, got.status.code)
    assertEquals(Some(List("echo")), got.headers.collectFirst { case (name, values) if name.equalsIgnoreCase("X-Reply") => values })
    assertEquals("GET null null  ✓", got.content)

    // Content-Length counts bytes: "héllo" is five characters and six bytes.
    val posted = Await.result(client.post(url, "héllo", "text/plain"), 10.seconds)
    assertEquals("POST 6 text/plain héllo ✓", posted.content)
  }

  @Test def aConnectionThatFailsFailsTheFuture(): Unit = {
    val response = Await.ready(client.get("http://127.0.0.1:1/x"), 10.seconds)
    assertTrue(response.value.get.isFailure)
  }

  @Test def aDefferThatThrowsAfterResolvingFailsTheResult(): Unit = {
    val result = promiseAfter[Int] { p => p.resolve(1); throw new IllegalStateException("thrown after resolve") }
    assertEquals("thrown after resolve", Await.ready(result, 10.seconds).value.get.failed.get.getMessage)
  }
}
