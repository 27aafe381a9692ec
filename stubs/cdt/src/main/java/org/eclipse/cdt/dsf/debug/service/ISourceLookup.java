/*
 * Stand-in for CDT's DSF ISourceLookup service type, with its context type.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface ISourceLookup extends IDsfService {

	/** A context for which sources are looked up (the command control's root context). */
	interface ISourceLookupDMContext extends IDMContext {
	}
}
