// Stand-in for FML's EventBus (Minecraft Forge 1.7.10): post calls each registered object's
// @SubscribeEvent methods whose parameter takes the posted event. An object registers once.
package cpw.mods.fml.common.eventhandler

import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList

import scala.collection.JavaConverters._

class EventBus {
  private val listeners = new CopyOnWriteArrayList[AnyRef]

  def register(target: AnyRef): Unit = listeners.addIfAbsent(target)

  def post(event: AnyRef): Unit =
    for (target <- listeners.asScala; method <- target.getClass.getMethods
         if method.isAnnotationPresent(classOf[SubscribeEvent]) && method.getParameterTypes.length == 1
           && method.getParameterTypes()(0).isInstance(event))
      try method.invoke(target, event) catch { case e: InvocationTargetException => throw e.getCause }
}
