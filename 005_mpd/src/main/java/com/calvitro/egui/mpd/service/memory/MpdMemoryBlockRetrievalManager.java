package com.calvitro.egui.mpd.service.memory;

import com.calvitro.egui.mpd.core.MpdPlugin;

import org.eclipse.cdt.dsf.gdb.internal.memory.GdbMemoryBlockRetrievalManager;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;

public class MpdMemoryBlockRetrievalManager extends GdbMemoryBlockRetrievalManager {

	public MpdMemoryBlockRetrievalManager(String modelId, ILaunchConfiguration config,
            DsfSession session) {
		super(modelId, config, session);
	}
	
    /**
     * Creates a new MemoryBlockRetrieval.
     * <p>
     * This is a factory method and to allow sub-classing.
     * </p>
     * 
     * @param modelId
     *            the ID of the IModelFactory responsible for the
     *            MemoryBlockRetrieval.
     * @param launch
     *            the launch configuration for the MemoryBlockRetrieval
     * @param session
     *            the Dsf session to use for Dsf marker events
     * @return the newly created MemoryBlockRetrieval object, or null if it
     *         could not be created.
     */
    @Override
	protected IMemoryBlockRetrieval createMemoryBlockRetrieval(
        String modelId, ILaunchConfiguration launch, final DsfSession session ) {
    	// Stays null if construction throws, so callers can get null back.
    	MpdMemoryBlockRetrieval mbr = null;
    	try {
			// Builds the subclass so the empty-memento handling applies to every retrieval this
			// manager creates.
			mbr = new MpdMemoryBlockRetrieval(modelId, launch, session);
		} catch (DebugException e) {
			// The error is logged and not rethrown; the method returns null as its contract
			// allows.
			MpdPlugin.getDefault().getLog().log(e.getStatus());
		}
        return mbr;
    }


}
