/*
 * Holds a received response, with each header name mapped to its values and the body as UTF-8
 * text.
 */
package me.dalbenor.sokky

import io.netty.handler.codec.http.{HttpResponseStatus, HttpVersion}
import scala.collection.immutable.Map

case class HttpResponse(
  status: HttpResponseStatus,
  version: HttpVersion,
  headers: Map[String, List[String]],
  content: String
)
