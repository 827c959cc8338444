/*
 * Adds package-private implicit helpers that adapt Netty futures and Scala promises to a
 * resolve/reject style. promise and promiseAfter run a callback on the given execution context and
 * hand it a promise wrapper. asFuture builds on promise to turn a Netty future's completion into a
 * Future[Unit]. Every wrapper method uses try-variants, so settling a promise a second time is
 * ignored rather than thrown.
 */
package me.dalbenor

import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.util.control.ControlThrowable

package object sokky {
  private[sokky] class ExtendedExecutionContext(context: ExecutionContext) {
    def run(action: => Unit): Unit =
      context.execute(new Runnable { override def run() = action })
  }
  private[sokky] implicit def extendedExecutionContext(context: ExecutionContext): ExtendedExecutionContext =
    new ExtendedExecutionContext(context)

  private[sokky] class ExtendedChannelFuture[F](cf: io.netty.util.concurrent.Future[F]) {
    def asFuture(implicit context: ExecutionContext): Future[Unit] =
      promise[Unit] { p =>
        cf.addListener(new io.netty.util.concurrent.FutureListener[F]() {
          def operationComplete(future: io.netty.util.concurrent.Future[F]) {
            if (future.isSuccess) p.resolve(())
            else p.reject(future.cause())
          }
        })
      }
  }
  private[sokky] implicit def extendedChannelFuture[F](future: io.netty.util.concurrent.Future[F]): ExtendedChannelFuture[F] =
    new ExtendedChannelFuture(future)

  private[sokky] class JsLikePromise[T](promise: Promise[T]) {
    def resolve(value: T): Unit = promise.trySuccess(value)
    def resolve(future: Future[T]): Unit = promise.tryCompleteWith(future)
    def reject(throwable: Throwable): Unit = promise.tryFailure(throwable)
  }
  private[sokky] implicit def jsLike[T](promise: Promise[T]) = new JsLikePromise(promise)

  private[sokky] def promise[T](deffer: JsLikePromise[T] => Unit)(implicit context: ExecutionContext): Future[T] = {
    val p = Promise[T]()

    context.execute(new Runnable {
      override def run(): Unit =
        try {
          deffer(p)
        } catch {
          case t: ControlThrowable => throw t
          // A throw after the callback already settled p cannot be reported through p, so it is
          // rethrown to the execution context.
          case t: Throwable        => if (!p.tryFailure(t)) throw t
        }
    })

    p.future
  }

  /**
   * The result waits for both p and the callback's returned future: with p resolved to 5 and that
   * future succeeded, it yields 5.
   */
  private[sokky] def promiseAfter[T](deffer: JsLikePromise[T] => Future[Unit])(implicit context: ExecutionContext): Future[T] = {
    val p = Promise[T]()
    val fromDeffer = Promise[Unit]()

    context.execute(new Runnable {
      override def run(): Unit =
        try {
          fromDeffer.tryCompleteWith(deffer(p))
        } catch {
          case t: ControlThrowable => throw t
          // deffer threw before returning its future: fromDeffer fails, and p with it unless settled.
          case t: Throwable        => fromDeffer.tryFailure(t)
        }
    })

    // Fails p when the returned future fails, so the result still settles if the callback never
    // settled p.
    fromDeffer.future.failed.foreach(p.tryFailure)
    p.future.zip(fromDeffer.future).map(_._1)
  }

  type Handler = PartialFunction[WebSocketClientMessage, Unit]
}
