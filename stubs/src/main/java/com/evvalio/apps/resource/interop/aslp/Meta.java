package com.evvalio.apps.resource.interop.aslp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the host platform's ASLP parameter description: "name:'x',required:true,desc:'...'" per parameter. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Meta {
    String[] parameter() default {};
}
