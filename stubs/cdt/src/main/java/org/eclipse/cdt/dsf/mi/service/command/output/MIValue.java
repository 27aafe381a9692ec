/*
 * Stand-in for CDT's GDB/MI output model: a value of an MI result (a constant, a tuple or a list).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public abstract class MIValue {
}
