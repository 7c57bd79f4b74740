/*
 * Stand-in for the logsafe Safe annotation: marks a parameter whose value is safe to log.
 */
package com.palantir.logsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
public @interface Safe {}
