package com.evvalio.bpms.server.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the host platform's command mapping: the cmd name (or REST path) a controller method answers. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Mapping {
    String value() default "";

    String desc() default "";

    boolean session() default true;

    String noSessionEvaluate() default "";

    String noSessionReason() default "";

    String method() default "";
}
