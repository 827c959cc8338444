// Stand-in for FML's @Mod (Minecraft Forge 1.7.10), in Java so that it is seen at run time: marks a
// mod's main class, and with @Mod.EventHandler the methods the server calls as it starts and stops.
package cpw.mods.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String modid();
    String version() default "";
    String name() default "";
    String acceptableRemoteVersions() default "";
    String modLanguage() default "java";

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface EventHandler {}
}
