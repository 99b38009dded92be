// Stand-in for Mixin's @ModifyArg: replaces one argument of a call inside the target method.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ModifyArg {
    String[] method();

    At at();

    int index() default -1;
}
