/*
 * Builds a WebSocket client on Netty whose `create()` keeps all connection state in local
 * variables shared by the returned client and its channel handler. `connect` moves the state from
 * Disconnected to Connecting, then builds a pipeline with optional TLS, an HTTP codec, an
 * aggregator and the WebSocket handler. That handler starts the handshake when the channel goes
 * active, finishes it on the first read, and then completes the handshake promise that `connect`
 * returns. Incoming frames and lifecycle changes become `WebSocketClientMessage` events, which run
 * on the handler's execution context. Sends go out only while Connected, and `shutdown` and
 * `close` stop the event loop group.
 */
package me.dalbenor.sokky

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.{ByteBuf, Unpooled}
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.http._
import io.netty.handler.codec.http.websocketx._
import io.netty.handler.ssl.SslHandler
import io.netty.util.CharsetUtil
import io.netty.util.concurrent.ImmediateExecutor
import java.net.{InetSocketAddress, URI}
import java.nio.charset.Charset
import scala.concurrent.{ExecutionContext, Future, Promise}

/**
 * Life cycle of one client: Disconnected, Connecting, Connected, Disconnecting and back to
 * Disconnected; Shutdown is final, and `connect`, `sendFrame` and `disconnect` all refuse it.
 */
sealed trait WebSocketState
object WebSocketState {
  case object Disconnected extends WebSocketState
  case class Connecting(uri: URI, version: WebSocketVersion, headers: HttpHeaders) extends WebSocketState
  case class Connected(uri: URI, version: WebSocketVersion, headers: HttpHeaders) extends WebSocketState
  case class Disconnecting(uri: URI, version: WebSocketVersion, headers: HttpHeaders) extends WebSocketState
  case object Shutdown extends WebSocketState
}

/**
 * Events passed to the client's handler; Ping and Pong carry copies of the frame content, not the
 * received buffer.
 */
sealed trait WebSocketClientMessage
object WebSocketClientMessage {
  case class Connecting(client: WebSocketClient) extends WebSocketClientMessage
  case class ConnectionFailed(client: WebSocketClient, reason: Option[Throwable] = None) extends WebSocketClientMessage
  case class Connected(client: WebSocketClient) extends WebSocketClientMessage
  case class Ping(client: WebSocketClient, content: ByteBuf) extends WebSocketClientMessage
  case class Pong(client: WebSocketClient, content: ByteBuf) extends WebSocketClientMessage
  case class TextMessage(client: WebSocketClient, text: String) extends WebSocketClientMessage
  case class PingFailed(client: WebSocketClient, content: ByteBuf, reason: Option[Throwable]) extends WebSocketClientMessage
  case class PongFailed(client: WebSocketClient, content: ByteBuf, reason: Option[Throwable]) extends WebSocketClientMessage
  case class WriteFailed(client: WebSocketClient, message: String, reason: Option[Throwable]) extends WebSocketClientMessage
  case class Disconnecting(client: WebSocketClient) extends WebSocketClientMessage
  case class Disconnected(client: WebSocketClient, reason: Option[Throwable] = None) extends WebSocketClientMessage
  case class Error(client: WebSocketClient, th: Throwable) extends WebSocketClientMessage
}

/**
 * The connection may be reused: after a disconnect the state returns to Disconnected and `connect`
 * may be called again.
 */
trait WebSocketClient extends AutoCloseable {
  def state: WebSocketState
  def setHandler(handler: Handler)(implicit context: ExecutionContext): Unit
  def connect(uri: URI, version: WebSocketVersion, headers: HttpHeaders): Future[Unit]
  def disconnect(): Future[Unit]
  def send(message: String, charset: Charset = CharsetUtil.UTF_8): Future[Unit]
  def ping(content: ByteBuf): Future[Unit]
  def pong(content: ByteBuf): Future[Unit]
  def shutdown(): Future[Unit]

  /**
   * The short overloads default to protocol version 13 and empty headers; the String forms parse
   * with `new URI`, which throws on bad syntax before anything is connected.
   */
  def connect(uri: String): Future[Unit] = connect(new URI(uri), WebSocketVersion.V13, new DefaultHttpHeaders())
  def connect(uri: String, version: WebSocketVersion): Future[Unit] = connect(new URI(uri), version, new DefaultHttpHeaders())
  def connect(uri: String, version: WebSocketVersion, headers: HttpHeaders): Future[Unit] = connect(new URI(uri), version, headers)
  def connect(uri: URI): Future[Unit] = connect(uri, WebSocketVersion.V13, new DefaultHttpHeaders())
  def connect(uri: URI, version: WebSocketVersion): Future[Unit] = connect(uri, version, new DefaultHttpHeaders())
}

/**
 * Instances come only from `create`, each owning its own event loop group.
 */
object WebSocketClient {
  import WebSocketClientMessage._

  def create(): WebSocketClient = {
    // Set by `connect` and read by the channel handler to fill the Connected and Disconnecting
    // states.
    var _uri: URI = null
    var _version: WebSocketVersion = null
    var _headers: HttpHeaders = null
    var _state: WebSocketState = WebSocketState.Disconnected
    var _handler: Handler = null
    var _handlerContext: Option[ExecutionContext] = None
    var _channel: Channel = null
    var _handshakePromise: Promise[Unit] = null // need to complete this in the message handler
    // The one lock of this client's state, for its channel handler, its sends and its own methods.
    val _lock = new Object
    val _group = new NioEventLoopGroup
    // Runs futures and handler events on the group's event loop threads when no handler context is
    // set.
    val _context = ExecutionContext.fromExecutor(_group)
    val _bootstrap = new Bootstrap()
      .group(_group)
      .channel(classOf[NioSocketChannel])

    // the handler's context if one was set, else the event loop
    implicit def context: ExecutionContext = _handlerContext.getOrElse(_context)

    def notifyHandler(msg: WebSocketClientMessage): Unit = _handler match {
      case null => // no handler set
      // `_handler` is read again inside the task because `setHandler` may change it in between;
      // messages the handler does not define are dropped.
      case _ => context.run { if (_handler != null && _handler.isDefinedAt(msg)) _handler(msg) }
    }

    // One instance per connection, bound to that connection's handshaker.
    def channelHandler(handshaker: WebSocketClientHandshaker, client: WebSocketClient): SimpleChannelInboundHandler[AnyRef] =
      new SimpleChannelInboundHandler[AnyRef]() {
        override def channelActive(ctx: ChannelHandlerContext): Unit = {
          notifyHandler(Connecting(client))
          handshaker.handshake(ctx.channel)
        }

        // Fires on every close, whether from the server, from `disconnect` or from an error;
        // failing the handshake promise only matters if it was still pending.
        override def channelInactive(ctx: ChannelHandlerContext): Unit = {
          _lock.synchronized { _state = WebSocketState.Disconnected }
          notifyHandler(Disconnected(client))
          _handshakePromise.tryFailure(new Exception("Channel went inactive"))
          ctx.close()
        }

        override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
          notifyHandler(Error(client, cause))
          _handshakePromise.tryFailure(cause)
          ctx.close()
        }

        // The first read is the HTTP upgrade response; every read after it is a WebSocket frame.
        override def channelRead0(ctx: ChannelHandlerContext, msg: AnyRef): Unit = {
          val ch = ctx.channel

          if (!handshaker.isHandshakeComplete) {
            // `finishHandshake` checks the response and swaps the HTTP codec for WebSocket frame
            // coders, so later reads arrive as frames.
            handshaker.finishHandshake(ch, msg.asInstanceOf[FullHttpResponse])
            _lock.synchronized { _state = WebSocketState.Connected(_uri, _version, _headers) }
            notifyHandler(Connected(client))
            _handshakePromise.trySuccess(())
          } else {
            msg match {
              case response: FullHttpResponse =>
                notifyHandler(Error(client, new Exception(s"Unexpected FullHttpResponse (getStatus=${response.getStatus}, content=${response.content().toString(CharsetUtil.UTF_8)})")))
                ctx.close()
              case frame: TextWebSocketFrame => notifyHandler(TextMessage(client, frame.text))
              // The inbound handler releases the frame after this method returns, so the content
              // is copied to stay valid for the handler.
              case frame: PingWebSocketFrame => notifyHandler(Ping(client, Unpooled.copiedBuffer(frame.content)))
              case frame: PongWebSocketFrame => notifyHandler(Pong(client, Unpooled.copiedBuffer(frame.content)))
              case _: CloseWebSocketFrame =>
                // The old state is swapped out under the lock; if it was already Disconnecting,
                // `disconnect` has reported it and this close frame is the server's reply.
                _lock.synchronized {
                  val oldState = _state
                  _state = WebSocketState.Disconnecting(_uri, _version, _headers)
                  oldState
                } match {
                  case WebSocketState.Disconnecting(_, _, _) => // we initialized the close.
                  case _ => notifyHandler(Disconnecting(client))
                }
                // Closing the channel triggers `channelInactive`, which sets Disconnected.
                ch.close()
            }
          }
        }
      }

    def sendFrame(frame: WebSocketFrame): Future[Unit] = {
      // A shut-down client throws at the call instead of returning a failed future.
      if (_lock.synchronized(_state) == WebSocketState.Shutdown) throw new Exception("client was shut down")

      promise[Unit] { p =>
        // The state is read again inside the future; a frame sent during Connecting or
        // Disconnecting is rejected, not queued.
        _lock.synchronized(_state) match {
          case WebSocketState.Connected(_, _, _) => p.resolve(_channel.writeAndFlush(frame).asFuture)
          case _ => p.reject(new Exception("Websocket not connected"))
        }
      }(context)
    }

    new WebSocketClient {
      // Returns a snapshot; it may change right after it is read.
      override def state: WebSocketState = _lock.synchronized(_state)

      // Both fields are set without the lock, and events already queued read whichever handler is
      // current when they run.
      override def setHandler(handler: Handler)(implicit context: ExecutionContext): Unit = {
        _handler = handler
        _handlerContext = Some(context)
      }

      override def connect(uri: URI, version: WebSocketVersion, headers: HttpHeaders): Future[Unit] = {
        // Checked and set under the lock, so of two connects at once only one goes on.
        _lock.synchronized {
          if (_state == WebSocketState.Shutdown) throw new Exception("client was shut down")
          if (_state != WebSocketState.Disconnected) throw new Exception("Client needs to be in disconnected state to be able to connect.")
          _state = WebSocketState.Connecting(uri, version, headers)
          _handshakePromise = Promise[Unit]()
        }

        promise[Unit] { p =>
          // an empty path becomes the root path
          val normalized = uri.normalize
          val tgt = normalized match {
            case uri if uri.getPath == null || uri.getPath.trim.isEmpty => new URI(uri.getScheme, uri.getAuthority, "/", uri.getQuery, uri.getFragment)
            case uri => uri
          }

          // Only "wss" (any case) means TLS; any other scheme, "ws" included, is plain TCP.
          val secure = tgt.getScheme.equalsIgnoreCase("wss")
          val port = tgt.getPort match {
            case -1 if secure => 443
            case -1 if !secure => 80
            case p => p
          }

          val self = this
          _uri = tgt
          _version = version
          _headers = headers

          // No subprotocol is requested and extensions are not allowed.
          val handshaker = WebSocketClientHandshakerFactory.newHandshaker(tgt, version, null, false, headers)

          // Cloned per connect so that address and handler settings stay off the shared bootstrap.
          val bootstrap = _bootstrap.clone()
            .remoteAddress(new InetSocketAddress(tgt.getHost, port))
            .handler(new ChannelInitializer[SocketChannel] {
              override def initChannel(ch: SocketChannel): Unit = {
                val pipeline = ch.pipeline

                if (secure) {
                  // Added first so TLS sits below the HTTP codec; `false` starts the TLS handshake
                  // as soon as the channel is active.
                  val tls = new SslHandler(Tls.createEngine(tgt.getHost, port), false, ImmediateExecutor.INSTANCE)
                  pipeline.addFirst("ssl", tls)
                }

                pipeline.addLast("http-codec", new HttpClientCodec)
                // Collects the handshake response into one FullHttpResponse of at most 8192
                // content bytes, which `channelRead0` expects.
                pipeline.addLast("aggregator", new HttpObjectAggregator(8192))
                pipeline.addLast("ws-handler", channelHandler(handshaker, self))
              }
            })

          // connect() does not wait, so the channel exists before the TCP connection is up. A
          // connection that fails never goes active, so only its connect future reports it.
          val connectFuture = bootstrap.connect()
          _channel = connectFuture.channel
          // A failed connection returns the client to Disconnected and fails the handshake
          // promise, so the returned future fails with the same cause.
          connectFuture.asFuture.failed foreach { cause =>
            _lock.synchronized { _state = WebSocketState.Disconnected }
            notifyHandler(ConnectionFailed(self, Some(cause)))
            _handshakePromise.tryFailure(cause)
          }

          // The returned future completes only when the handshake finishes or fails, not when TCP
          // connects.
          p.resolve(_handshakePromise.future)
        }(context)
      }

      // The state is read and changed under the lock, so a close frame from the server handled at the
      // same time can't report Disconnecting a second time.
      override def disconnect(): Future[Unit] = promise[Unit] { p =>
        // While Connected this sends a close frame and then waits for the channel to close after
        // the server replies; awaiting `writeAndFlush` alone would resolve too early.
        _lock.synchronized(_state match {
          case WebSocketState.Connected(_, _, _) =>
            _state = WebSocketState.Disconnecting(_uri, _version, _headers)
            notifyHandler(Disconnecting(this))
            val sendFuture = _channel.writeAndFlush(new CloseWebSocketFrame).asFuture
            p.resolve(sendFuture.flatMap(_=> _channel.closeFuture().asFuture)(context))
          // A handshake in progress is awaited, then `disconnect` runs again and finds Connected;
          // if the handshake fails, this future fails too.
          case WebSocketState.Connecting(_, _, _) => p.resolve(_handshakePromise.future.flatMap(_ => disconnect()))
          // A close already under way is joined rather than started again.
          case WebSocketState.Disconnecting(_, _, _) => p.resolve(_channel.closeFuture().asFuture)
          case WebSocketState.Disconnected => p.resolve(Future.successful(()))
          case WebSocketState.Shutdown => p.reject(new IllegalStateException("client shut down"))
        })
      }(context)

      // The text is encoded with the given charset, UTF-8 by default.
      override def send(message: String, charset: Charset = CharsetUtil.UTF_8): Future[Unit] =
        sendFrame(new TextWebSocketFrame(Unpooled.copiedBuffer(message, charset)))

      // The caller's buffer is sent as is, not copied.
      override def ping(content: ByteBuf): Future[Unit] =
        sendFrame(new PingWebSocketFrame(content))

      override def pong(content: ByteBuf): Future[Unit] =
        sendFrame(new PongWebSocketFrame(content))

      // Marks Shutdown first, so new calls are refused while the group is winding down.
      override def shutdown(): Future[Unit] = {
        _lock.synchronized({ _state = WebSocketState.Shutdown })
        _group.shutdownGracefully().asFuture(context)
      }

      // Blocks the caller until the event loop group has terminated.
      override def close(): Unit = {
        _lock.synchronized({ _state = WebSocketState.Shutdown })
        _group.shutdownGracefully().sync()
      }
    }
  }
}
