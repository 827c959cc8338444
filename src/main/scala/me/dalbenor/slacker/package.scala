/*
 * Provides helpers for the Slack client: adapters that complete a Promise with JavaScript-like
 * resolve and reject calls, and a wrapper that turns HTTP replies into Slack JSON results. promise
 * and promiseAfter run a callback on the given ExecutionContext and hand it the Promise whose
 * future they return. The HttpClient implicit adds getJson and postSlackIgnored, which fail their
 * futures when the status is not OK or Slack's "ok" field is false.
 */
package me.dalbenor

import com.google.gson.{Gson, JsonObject}
import com.google.gson.reflect.TypeToken
import io.netty.handler.codec.http.HttpResponseStatus._
import java.net.URLEncoder
import me.dalbenor.sokky.HttpClient
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.control.ControlThrowable

package object slacker {
  /**
   * Every method uses a try* call, so a second resolve or reject after completion is ignored
   * instead of throwing.
   */
  private[slacker] class JsLikePromise[T](promise: Promise[T]) {
    def resolve(value: T): Unit =
      promise.trySuccess(value)

    def resolve(future: Future[T]): Unit =
      promise tryCompleteWith future

    def reject(throwable: Throwable): Unit =
      promise tryFailure throwable
  }

  /**
   * Lets a plain Promise receive resolve and reject calls directly.
   */
  private[slacker] implicit def jsLike[T](promise: Promise[T]) = new JsLikePromise(promise)

  /**
   * If deffer throws before completing p, the future fails with that exception. If p was already
   * completed, the exception is rethrown on the executor thread. ControlThrowable is always
   * rethrown untouched.
   */
  private[slacker] def promise[T](deffer: JsLikePromise[T] => Unit)(implicit context: ExecutionContext): Future[T] = {
    val p = Promise[T]
    context.execute(new Runnable {
      override def run(): Unit =
        try deffer(p)
        catch {
          case cf: ControlThrowable => throw cf
          case t: Throwable => if (!p.tryFailure(t)) throw t
        }
    })
    p.future
  }

  // Yields the resolved value once the future returned by the deffer has completed as well.
  private[slacker] def promiseAfter[T](deffer: JsLikePromise[T] => Future[Unit])(implicit context: ExecutionContext): Future[T] = {
    val p = Promise[T]
    val fromDeffer = Promise[Unit]
    context.execute(new Runnable {
      override def run(): Unit =
        try fromDeffer tryCompleteWith deffer(p)
        catch {
          case cf: ControlThrowable => throw cf
          // deffer threw before returning its future: both fail, or the result would never complete.
          case t: Throwable => p.tryFailure(t); fromDeffer.tryFailure(t)
        }
    })
    // Succeeds only once both the value and the deffer's own future succeed; it fails if either
    // one fails.
    p.future zip fromDeffer.future map { case (t, _) => t }
  }

  type Handler = PartialFunction[SlackEvent, Unit]

  private[slacker] class JsonHttpClient(httpClient: HttpClient) {
    private def enc(s: String) =
      URLEncoder.encode(s, "utf-8")

    /**
     * The whole top-level object, not a nested field, is mapped to T using the TypeToken's type.
     */
    def getJson[T](url: String, typeToken: TypeToken[T])(implicit context: ExecutionContext): Future[T] =
      httpClient.get(url)
        .map(response =>
          if (response.status == OK) {
            val gson = new Gson
            val obj = gson.fromJson(response.content, classOf[JsonObject])
            if (obj.get("ok").getAsBoolean)
              gson.fromJson[T](obj, typeToken.getType)
            else
              throw new Exception(obj.get("error").getAsString)
          } else
            throw new Exception(s"Wrong response status ${response.status}"))(context)

    def postSlackIgnored(url: String, data: Iterable[(String, String)])(implicit context: ExecutionContext): Future[Unit] = {
      // Pairs are form-encoded and joined with "&", so ("text", "a b") gives "text=a+b"; empty
      // data gives an empty body.
      val qs = data.map(kvp => s"${enc(kvp._1)}=${enc(kvp._2)}").mkString("&")
      httpClient.post(url, qs, "application/x-www-form-urlencoded")
        .map(response =>
          if (response.status == OK) {
            val gson = new Gson
            val obj = gson.fromJson(response.content, classOf[JsonObject])
            // Apart from this check, the response body is discarded.
            if (!obj.get("ok").getAsBoolean)
              throw new Exception(obj.get("error").getAsString)
          } else
            throw new Exception(s"Wrong response status ${response.status}"))(context)
    }
  }

  /**
   * Lets an HttpClient call getJson and postSlackIgnored directly.
   */
  private[slacker] implicit def toJsonClient(httpClient: HttpClient) = new JsonHttpClient(httpClient)
}
