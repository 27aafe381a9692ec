/*
 * Stand-in for CDT's @Immutable annotation: documents the threading contract of a class or member.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Immutable {
}
