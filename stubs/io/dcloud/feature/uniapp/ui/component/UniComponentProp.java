/*
 * Stand-in for the uni-app SDK (the runtime that loads native plug-ins), which no registry serves.
 * Only the members that this project's plug-ins use.
 */
package io.dcloud.feature.uniapp.ui.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the setter the runtime calls when the page sets the prop of that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniComponentProp {
    String name();
}
