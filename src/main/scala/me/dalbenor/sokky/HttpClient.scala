/*
 * Sends one HTTP or HTTPS request per connection over Netty and hands back the parsed response as
 * a Scala future. create builds one event loop group and a bootstrap template, and the returned
 * client shares them. Each send clones the template and opens a new channel. That channel's
 * pipeline holds optional TLS, the HTTP codec, an aggregator and a handler for this request. Once
 * connected, send writes the request. The handler turns the reply into an HttpResponse, settles
 * the promise from promiseAfter and closes the channel. shutdown and close both stop the shared
 * group: the first without blocking, the second by waiting.
 */
package me.dalbenor.sokky

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.Unpooled
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.http._
import io.netty.handler.ssl.SslHandler
import io.netty.util.CharsetUtil
import io.netty.util.concurrent.ImmediateExecutor
import java.net.{InetSocketAddress, URI}
import scala.collection.immutable.{List, Map}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Implementations supply send and shutdown, while get and post only build an HTTP/1.1 HttpRequest
 * and delegate to send.
 */
trait HttpClient extends AutoCloseable {
  def send(req: HttpRequest)(implicit context: ExecutionContext): Future[HttpResponse]
  def shutdown()(implicit context: ExecutionContext): Future[Unit]

  def get(url: String)(implicit context: ExecutionContext): Future[HttpResponse] =
    send(HttpRequest(new URI(url), HttpVersion.HTTP_1_1, HttpMethod.GET, Map.empty, None))
  /**
   * The data goes out as the body with a single Content-Type value, e.g. post(url, "{}",
   * "application/json").
   */
  def post(url: String, data: String, contentType: String)(implicit context: ExecutionContext): Future[HttpResponse] =
    send(HttpRequest(new URI(url), HttpVersion.HTTP_1_1, HttpMethod.POST, Map("Content-Type" -> List(contentType)), Some(data)))
}

object HttpClient {
  type NettyHttpResponse = io.netty.handler.codec.http.HttpResponse

  def create(): HttpClient = {
    val _group = new NioEventLoopGroup()
    // Holds the shared group and NIO channel type. send clones it per request, so each request
    // gets its own connection and handler.
    val _bootstrap = new Bootstrap()
      .group(_group)
      .channel(classOf[NioSocketChannel])
    var _disposed = false

    // Each handler is bound to one request's promise. Its fields keep status, version and headers
    // from a response head until the content parts finish the body.
    def channelHandler(p: JsLikePromise[HttpResponse]) = new SimpleChannelInboundHandler[io.netty.handler.codec.http.HttpObject] {
      private val content = StringBuilder.newBuilder
      private var status = HttpResponseStatus.OK
      private var version = HttpVersion.HTTP_1_1
      private var headers = Map.empty[String, List[String]]

      override def channelRead0(ctx: ChannelHandlerContext, msg: HttpObject): Unit = {
        msg match {
          // This case must come before the NettyHttpResponse case, because a FullHttpResponse is
          // also an HttpResponse and an HttpContent. With the aggregator in the pipeline, it is
          // the case normally taken.
          case fullResponse: FullHttpResponse => {
            status = fullResponse.getStatus
            version = fullResponse.getProtocolVersion

            // Each header name maps to all its values, so two Set-Cookie lines give a two-element
            // list. With no headers the map stays empty.
            if (!fullResponse.headers().isEmpty) {
              val builder = Map.newBuilder[String, List[String]]
              fullResponse.headers().names() forEach { name =>
                val innerBuilder = List.newBuilder[String]
                fullResponse.headers().getAll(name) forEach { innerBuilder += _ }
                builder += name -> innerBuilder.result()
              }
              headers = builder.result()
            }

            val text = fullResponse.content().toString(CharsetUtil.UTF_8)
            p.resolve(HttpResponse(status, version, headers, text))
            // The request sent Connection: close, so the channel is closed as soon as the response
            // is settled.
            ctx.close()
          }

          // A response head that arrives in parts is only stored here, and the last content part
          // settles the promise.
          case response: NettyHttpResponse => {
            status = response.getStatus
            version = response.getProtocolVersion

            if (!response.headers().isEmpty) {
              val builder = Map.newBuilder[String, List[String]]
              response.headers().names() forEach { name =>
                val innerBuilder = List.newBuilder[String]
                response.headers().getAll(name) forEach { innerBuilder += _ }
                builder += name -> innerBuilder.result()
              }
              headers = builder.result()
            }
          }

          case httpContent: HttpContent => {
            content.append(httpContent.content().toString(CharsetUtil.UTF_8))

            // Only the last part settles the promise, and earlier parts just append their UTF-8
            // text.
            if (httpContent.isInstanceOf[LastHttpContent]) {
              p.resolve(HttpResponse(status, version, headers, content.mkString))
              ctx.close()
            }
          }
        }
      }

      override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
        p.reject(cause)
        ctx.close()
      }

      // This runs on every close, including the one after a successful response, and rejects the
      // promise with a generic error.
      override def channelInactive(ctx: ChannelHandlerContext): Unit = {
        p.reject(new Exception("Channel went inactive"))
        ctx.close()
      }
    }

    new HttpClient {
      def send(req: HttpRequest)(implicit context: ExecutionContext): Future[HttpResponse] = {
        promiseAfter[HttpResponse] { p =>
          val uri = req.uri

          // A URI without a scheme counts as plain http. The comparison ignores case, so "HTTPS"
          // is secure.
          val secure = Option(uri.getScheme).getOrElse("http") equalsIgnoreCase "https"
          val port = uri.getPort match {
            case -1 if secure => 443
            case -1 => 80
            case p => p
          }

          val bootstrap = _bootstrap.clone()
            .remoteAddress(new InetSocketAddress(uri.getHost, port))
            .handler(new ChannelInitializer[SocketChannel] {
              override def initChannel(ch: SocketChannel): Unit = {
                val pipeline = ch.pipeline()

                if (secure) {
                  // TLS goes first in the pipeline so that the codec reads decrypted bytes. The
                  // engine is given the target host and port.
                  val tlsHandler = new SslHandler(Tls.createEngine(uri.getHost, port), false, ImmediateExecutor.INSTANCE);
                  pipeline.addFirst("ssl", tlsHandler);
                }

                pipeline.addLast("http-codec", new HttpClientCodec())
                // Merges the parts into one FullHttpResponse holding at most 32768 content bytes.
                pipeline.addLast("aggregator", new HttpObjectAggregator(32768))
                pipeline.addLast("response-handler", channelHandler(p))
              }
            })

          val fut = bootstrap.connect()
          val channel = fut.channel()

          // The request is built only after the connect future completes. The returned future then
          // waits for the write and for the server to close the channel.
          fut.asFuture flatMap { _ =>
            val path = uri.getRawPath
            // An absent or empty query adds nothing, while "a=1" becomes "?a=1".
            val queryPart = if (uri.getRawQuery == null || uri.getRawQuery.length == 0) "" else "?" + uri.getRawQuery
            val request = new DefaultFullHttpRequest(req.version, req.method, path + queryPart)

            // Caller headers below can add to these values, because add appends instead of
            // replacing. Host carries the URL's port when it names one.
            request.headers().set(HttpHeaders.Names.HOST, if (uri.getPort == -1) uri.getHost else s"${uri.getHost}:${uri.getPort}")
            // Asks the server to close after replying, which is the close the returned future
            // waits on.
            request.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE)
            request.headers().set("X-HTTP-Client", "me.dalbenor.sokky.HttpClient")

            req.headers foreach {
              case (name, values) => values foreach { value =>
                request.headers().add(name, value)
              }
            }

            req.data match {
              case None => ()
              case Some(value) => {
                // rewind the copied buffer so its full length can be read back
                val buffer = Unpooled.copiedBuffer(value, CharsetUtil.UTF_8)
                request.content().writeBytes(buffer)
                buffer.resetReaderIndex()

                // The length counts UTF-8 bytes, not characters, so "héllo" gives 6.
                request.headers().set("Content-Length", buffer.readableBytes())
              }
            }

            channel.writeAndFlush(request).asFuture flatMap { _ =>
              channel.closeFuture().asFuture
            }
          }
        }
      }

      // Stops the shared group without blocking, and close does the same but waits with sync.
      def shutdown()(implicit context: ExecutionContext): Future[Unit] = {
        _disposed = true
        _group.shutdownGracefully().asFuture
      }

      override def close(): Unit = {
        _disposed = true
        _group.shutdownGracefully().sync()
      }
    }
  }
}
