/*
 * Stand-in for CDT's DSF IMemoryBlockRetrievalManager: a session model adapter that hands out
 * the memory block retrieval for a model context.
 */
package org.eclipse.cdt.dsf.debug.internal.provisional.model;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;

public interface IMemoryBlockRetrievalManager {

	IMemoryBlockRetrieval getMemoryBlockRetrieval(IDMContext dmc);

	void dispose();
}
