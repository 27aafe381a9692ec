/*
 * Stand-in for CDT's breakpoint type bits, kept in ICBreakpoint.TYPE.
 */
package org.eclipse.cdt.debug.core.model;

public interface ICBreakpointType {

	int REGULAR = 0x0;
	int TEMPORARY = 0x1;
	int HARDWARE = 0x2;
}
