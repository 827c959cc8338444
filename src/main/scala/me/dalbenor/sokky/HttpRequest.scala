/*
 * Describes one outgoing request: headers map each name to all its values, and data is the
 * optional text body.
 */
package me.dalbenor.sokky

import io.netty.handler.codec.http.{HttpMethod, HttpVersion}
import java.net.URI
import scala.collection.immutable.Map

case class HttpRequest(
  uri: URI,
  version: HttpVersion,
  method: HttpMethod,
  headers: Map[String, List[String]],
  data: Option[String]
)
