/*
 * Stand-in for CDT's @ConfinedToDsfExecutor annotation: names the executor a member must be
 * called on.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfinedToDsfExecutor {
	String value();
}
