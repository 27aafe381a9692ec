/*
 * Stand-in for CDT's DSF IMemory service: memory of a memory context.
 */
package org.eclipse.cdt.dsf.debug.service;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.debug.core.model.MemoryByte;

public interface IMemory extends IDsfService {

	/** A context with its own memory (an address space). */
	interface IMemoryDMContext extends IDMContext {
	}

	/** Reads count words of wordSize bytes at address + offset. */
	void getMemory(IMemoryDMContext memoryDMC, BigInteger address, long offset, int wordSize, int count,
			DataRequestMonitor<MemoryByte[]> rm);
}
