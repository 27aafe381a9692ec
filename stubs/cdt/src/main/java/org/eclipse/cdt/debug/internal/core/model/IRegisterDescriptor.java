/*
 * Stand-in for CDT's register descriptor: one register of a register group descriptor.
 */
package org.eclipse.cdt.debug.internal.core.model;

public interface IRegisterDescriptor {

	String getName();

	String getGroupName();
}
