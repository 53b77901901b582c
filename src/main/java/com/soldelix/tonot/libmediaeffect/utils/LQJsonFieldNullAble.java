/*
 * Runtime-readable marker. When value() is true on a SerializedName field, the non-null adapter
 * factory skips that field.
 */
package com.soldelix.tonot.libmediaeffect.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LQJsonFieldNullAble {
    boolean value();

    boolean[] alternate() default {};
}
