/*
 * Stand-in for CDT's register group descriptor: a named group of registers as the user arranged
 * them, which the registers service saves with the launch configuration.
 */
package org.eclipse.cdt.debug.internal.core.model;

public interface IRegisterGroupDescriptor {

	String getName();

	boolean isEnabled();

	IRegisterDescriptor[] getChildren();
}
