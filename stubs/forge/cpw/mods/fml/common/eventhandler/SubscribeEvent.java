// Stand-in for FML's @SubscribeEvent (Minecraft Forge 1.7.10), in Java so that it is seen at run
// time: marks the methods of a registered object that EventBus.post calls.
package cpw.mods.fml.common.eventhandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {}
