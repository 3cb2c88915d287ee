/*
 * Marks a public method as an EventBus handler for the given event id, kept at runtime for
 * reflection.
 */
package com.jalvebex.chushou.event.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventMethod {
    /**
     * 事件ID
     */
    int eventId() default -1;
}
