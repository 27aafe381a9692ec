/*
 * Stand-in for CDT's DSF IDisassembly service type, with its context type.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IDisassembly extends IDsfService {

	/** A context in which code can be disassembled. */
	interface IDisassemblyDMContext extends IDMContext {
	}
}
