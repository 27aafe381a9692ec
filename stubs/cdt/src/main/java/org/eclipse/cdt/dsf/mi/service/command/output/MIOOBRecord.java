/*
 * Stand-in for CDT's GDB/MI output model: an out-of-band record (async or stream), not the answer to a command.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public abstract class MIOOBRecord {
}
