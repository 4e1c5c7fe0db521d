// A stand-in for Capacitor's CapacitorPlugin: the name that the web app calls a plugin by.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Capacitor gives name an empty default; here it is required.
     */
    String name();
}
