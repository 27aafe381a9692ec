/*
 * Stand-in for CDT's second GDB memory interface: adds the addressable size (bytes per address).
 */
package org.eclipse.cdt.dsf.gdb.service;

public interface IGDBMemory2 extends IGDBMemory {

	public int getAddressableSize(IMemoryDMContext context);
}
