/*
 * Stand-in for CDT's GDB memory block retrieval manager: answers the session's memory block
 * retrieval (made through createMemoryBlockRetrieval) for contexts with memory, telling it which
 * memory context was asked for; disposing it saves the retrieval's blocks.
 */
package org.eclipse.cdt.dsf.gdb.internal.memory;

import org.eclipse.cdt.dsf.concurrent.DsfLog;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.internal.provisional.model.IMemoryBlockRetrievalManager;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;

public class GdbMemoryBlockRetrievalManager implements IMemoryBlockRetrievalManager {

	private final String fModelId;
	private final ILaunchConfiguration fLaunchConfig;
	private final DsfSession fSession;
	private IMemoryBlockRetrieval fRetrieval;

	public GdbMemoryBlockRetrievalManager(String modelId, ILaunchConfiguration config, DsfSession session) {
		fModelId = modelId;
		fLaunchConfig = config;
		fSession = session;
	}

	/** The retrieval, for a context with memory; null otherwise. */
	@Override
	public synchronized IMemoryBlockRetrieval getMemoryBlockRetrieval(IDMContext dmc) {
		IMemoryDMContext memoryDmc = DMContexts.getAncestorOfType(dmc, IMemoryDMContext.class);
		if (memoryDmc == null) {
			return null;
		}
		if (fRetrieval == null) {
			fRetrieval = createMemoryBlockRetrieval(fModelId, fLaunchConfig, fSession);
		}
		if (fRetrieval instanceof GdbMemoryBlockRetrieval) {
			((GdbMemoryBlockRetrieval) fRetrieval).initialize(memoryDmc);
		}
		return fRetrieval;
	}

	/** Makes the retrieval; null if it could not be made. Subclasses make their own kind. */
	protected IMemoryBlockRetrieval createMemoryBlockRetrieval(String modelId, ILaunchConfiguration config, DsfSession session) {
		try {
			return new GdbMemoryBlockRetrieval(modelId, config, session);
		} catch (DebugException e) {
			DsfLog.log(e.getStatus());
			return null;
		}
	}

	@Override
	public synchronized void dispose() {
		if (fRetrieval instanceof GdbMemoryBlockRetrieval) {
			((GdbMemoryBlockRetrieval) fRetrieval).saveMemoryBlocks();
		}
		fRetrieval = null;
	}
}
