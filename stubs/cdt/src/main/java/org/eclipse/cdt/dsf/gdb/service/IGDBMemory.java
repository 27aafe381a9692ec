/*
 * Stand-in for CDT's GDB memory interface: memory whose address size and byte order are learnt per
 * memory context before it is read.
 */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IMemory;

public interface IGDBMemory extends IMemory {

	/** Learns address size and endianness of the context; called once a container has started. */
	public void initializeMemoryData(IMemoryDMContext ctx, RequestMonitor rm);

	/** Address size in bytes. */
	public int getAddressSize(IMemoryDMContext context);

	public boolean isBigEndian(IMemoryDMContext context);
}
