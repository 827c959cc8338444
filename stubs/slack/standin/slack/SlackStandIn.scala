// Stand-in for Slack, on netty: a small working Slack Web API and RTM websocket on 127.0.0.1, for the
// mod's Slack client to talk to on this machine. Its team (users, channels, groups, ims, mpims, and
// the tokens that sign in as its users) comes from a data file, stubs/slack/team.json. It serves:
//   GET  /api/rtm.start?token=...          the team as the token's user sees it, and url, its RTM
//                                          websocket for that user
//   the RTM websocket, /rtm?token=...      hello on open; pings and close frames are answered
//   POST /api/chat.postMessage?token=...   channel, text, username and icon_url in a form body: the
//                                          message is kept in the channel's history, printed as
//                                          "#channel NAME: text", and sent as a message event over
//                                          the RTM sockets of the channel's members
// Start: mvn -q compile exec:java@slack, on port 8350; -Dexec.args="PORT TEAM_FILE" for others.
package standin.slack

import java.io.File
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import com.google.gson.{JsonArray, JsonObject, JsonParser}
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel._
import io.netty.channel.group.DefaultChannelGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http._
import io.netty.handler.codec.http.websocketx.{TextWebSocketFrame, WebSocketServerProtocolConfig, WebSocketServerProtocolHandler}
import io.netty.util.concurrent.GlobalEventExecutor

import scala.collection.JavaConverters._

class SlackStandIn(team: JsonObject) {
  private val group = new NioEventLoopGroup
  private val sockets = new ConcurrentHashMap[String, DefaultChannelGroup]
  private val histories = new ConcurrentHashMap[String, JsonArray]
  private val lastTs = new AtomicLong
  @volatile private var port = 0

  private def objects(kind: String) = team.getAsJsonArray(kind).asScala.map(_.getAsJsonObject).toList
  private def conversations = objects("channels") ++ objects("groups") ++ objects("ims") ++ objects("mpims")
  private def members(conversation: JsonObject) = conversation.getAsJsonArray("members").asScala.map(_.getAsString).toList
  private def string(obj: JsonObject, key: String) = Option(obj.get(key)).map(_.getAsString)
  private def array(items: Seq[JsonObject]) = { val a = new JsonArray; items.foreach(a.add); a }
  private def json(entries: (String, Any)*) = {
    val obj = new JsonObject
    for ((key, value) <- entries) value match {
      case b: Boolean => obj.addProperty(key, b)
      case s: String => obj.addProperty(key, s)
      case e: com.google.gson.JsonElement => obj.add(key, e)
    }
    obj
  }
  private def error(name: String) = json("ok" -> false, "error" -> name)

  private def userOf(token: Option[String]): Option[JsonObject] = for {
    t <- token if team.getAsJsonObject("tokens").has(t)
    user <- objects("users").find(string(_, "id") == string(team.getAsJsonObject("tokens"), t))
  } yield user

  /** The messages posted into a channel, oldest first. */
  def history(channel: String): JsonArray = histories.computeIfAbsent(channel, _ => new JsonArray)

  /** Sends an event over the RTM sockets of these users. */
  def sendEvent(users: Seq[String], event: JsonObject): Unit =
    for (user <- users; open <- Option(sockets.get(user))) open.writeAndFlush(new TextWebSocketFrame(event.toString))

  private def rtmStart(token: String, user: JsonObject) = {
    val id = string(user, "id").get
    def isMember(c: JsonObject) = members(c).contains(id)
    json("ok" -> true, "url" -> s"ws://127.0.0.1:$port/rtm?token=$token",
      "self" -> json("id" -> id, "name" -> string(user, "name").get),
      "team" -> team.get("team"),
      "users" -> team.get("users"),
      "channels" -> array(objects("channels").map { c => val copy = c.deepCopy; copy.addProperty("is_member", isMember(c)); copy }),
      "groups" -> array(objects("groups").filter(isMember)),
      "ims" -> array(objects("ims").filter(isMember).map(im => json("id" -> string(im, "id").get, "user" -> members(im).find(_ != id).getOrElse(id)))),
      "mpims" -> array(objects("mpims").filter(isMember)))
  }

  private def postMessage(user: JsonObject, form: Map[String, String]) = {
    val text = form.getOrElse("text", "")
    conversations.find(c => string(c, "id") == form.get("channel")) match {
      case None => error("channel_not_found")
      // A missing or empty text always gives no_text here. Slack's chat.postMessage also accepts a
      // message that carries attachments instead of text.
      case Some(_) if text.isEmpty => error("no_text")
      case Some(conversation) =>
        val id = string(conversation, "id").get
        // The ts is a counter that starts at 1 and always has the suffix ".000000". In Slack, a
        // message's ts comes from the Unix time at which it was posted.
        val message = json("type" -> "message", "channel" -> id, "text" -> text, "ts" -> s"${lastTs.incrementAndGet()}.000000")
        val name = form.get("username").filter(_.nonEmpty) match {
          case Some(username) =>
            message.addProperty("subtype", "bot_message")
            message.addProperty("bot_id", string(user, "bot_id").getOrElse(string(user, "id").get))
            message.addProperty("username", username)
            form.get("icon_url").foreach(url => message.add("icons", json("image_48" -> url)))
            username
          case None =>
            message.addProperty("user", string(user, "id").get)
            string(user, "name").get
        }
        history(id).add(message)
        System.out.println(s"#${string(conversation, "name").getOrElse(id)} $name: $text")
        sendEvent(members(conversation), message)
        json("ok" -> true, "channel" -> id, "ts" -> string(message, "ts").get, "message" -> message)
    }
  }

  private class Api extends SimpleChannelInboundHandler[FullHttpRequest] {
    override def channelRead0(ctx: ChannelHandlerContext, request: FullHttpRequest): Unit = {
      def params(decoder: QueryStringDecoder) = decoder.parameters.asScala.map { case (k, v) => k -> v.get(0) }.toMap
      val uri = new QueryStringDecoder(request.uri)
      // The token is read only from the URL's query string. Slack also accepts a token in a POST
      // form body, but such a request gets invalid_auth here.
      val token = params(uri).get("token")
      val user = userOf(token)
      val (status, body) = uri.path match {
        case "/api/rtm.start" | "/api/chat.postMessage" if user.isEmpty => (HttpResponseStatus.OK, error("invalid_auth"))
        case "/api/rtm.start" => (HttpResponseStatus.OK, rtmStart(token.get, user.get))
        case "/api/chat.postMessage" =>
          (HttpResponseStatus.OK, postMessage(user.get, params(new QueryStringDecoder(request.content.toString(UTF_8), false))))
        case _ => (HttpResponseStatus.NOT_FOUND, error("unknown_method"))
      }
      val response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(body.toString, UTF_8))
      response.headers.set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8")
        .setInt(HttpHeaderNames.CONTENT_LENGTH, response.content.readableBytes)
      ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
    }

    override def userEventTriggered(ctx: ChannelHandlerContext, event: AnyRef): Unit = event match {
      case handshake: WebSocketServerProtocolHandler.HandshakeComplete =>
        userOf(Option(new QueryStringDecoder(handshake.requestUri).parameters.get("token")).map(_.get(0))) match {
          case None => ctx.close()
          case Some(user) =>
            sockets.computeIfAbsent(string(user, "id").get, _ => new DefaultChannelGroup(GlobalEventExecutor.INSTANCE)).add(ctx.channel)
            ctx.writeAndFlush(new TextWebSocketFrame(json("type" -> "hello").toString))
        }
      case _ => super.userEventTriggered(ctx, event)
    }
  }

  /** Listens on 127.0.0.1 at this port, or a free one for 0, and gives the port. */
  def start(port: Int): Int = {
    val channel = new ServerBootstrap().group(group).channel(classOf[NioServerSocketChannel])
      .childHandler(new ChannelInitializer[SocketChannel] {
        override def initChannel(ch: SocketChannel): Unit = ch.pipeline.addLast(new HttpServerCodec, new HttpObjectAggregator(65536),
          new WebSocketServerProtocolHandler(WebSocketServerProtocolConfig.newBuilder.websocketPath("/rtm").checkStartsWith(true).build),
          new Api)
      })
      .bind(new InetSocketAddress("127.0.0.1", port)).sync().channel
    this.port = channel.localAddress.asInstanceOf[InetSocketAddress].getPort
    this.port
  }

  def stop(): Unit = group.shutdownGracefully().sync()
}

object SlackStandIn {
  def load(file: File): JsonObject = JsonParser.parseString(new String(Files.readAllBytes(file.toPath), UTF_8)).getAsJsonObject

  def main(args: Array[String]): Unit = {
    val port = new SlackStandIn(load(new File(args.lift(1).getOrElse("stubs/slack/team.json")))).start(args.headOption.fold(8350)(_.toInt))
    System.out.println(s"Slack stand-in: http://127.0.0.1:$port/api")
  }
}
