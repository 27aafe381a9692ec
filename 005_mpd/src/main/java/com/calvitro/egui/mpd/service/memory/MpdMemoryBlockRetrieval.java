/*
 * Extends the GDB memory block retrieval so that the memento is an empty string when the memory
 * block manager holds no blocks for this retrieval. It adds saveMemoryBlocks, which writes that
 * memento into the launch configuration only when it differs from the stored value. The
 * constructor keeps the configuration so that this later save can reach it.
 */
package com.calvitro.egui.mpd.service.memory;

import com.calvitro.egui.mpd.core.MpdPlugin;

import java.util.Objects;

import org.eclipse.cdt.dsf.gdb.internal.memory.GdbMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IMemoryBlock;

/**
 * This class avoids getting {@link GdbMemoryBlockRetrieval} to add an empty
 * MemoryBlock in the launched config file.
 */
public class MpdMemoryBlockRetrieval extends GdbMemoryBlockRetrieval {

	private static final String DSF_LAUNCH_ID = "org.eclipse.dsf.launch"; //$NON-NLS-1$
	/**
	 * The key under which the memento is stored; saveMemoryBlocks reads it with an empty-string
	 * default.
	 */
	private static final String ATTR_DEBUGGER_MEMORY_BLOCKS = DSF_LAUNCH_ID + ".MEMORY_BLOCKS"; //$NON-NLS-1$
	private ILaunchConfiguration fLaunchConfig;

	public MpdMemoryBlockRetrieval(String modelId, ILaunchConfiguration config,
            DsfSession session) throws DebugException {
		super(modelId, config, session);
	    fLaunchConfig = config;
    }

	@Override
	public String getMemento() throws CoreException {
		IMemoryBlock[] mbs = DebugPlugin.getDefault().getMemoryBlockManager().getMemoryBlocks(this) ;
		// Returning an empty string here makes an empty block set equal the empty default that
		// saveMemoryBlocks reads, so no write happens.
		if (mbs.length == 0) {
			return "";
		}
		return super.getMemento();
	}
	
	/**
	 * Writes the memory block memento to the launch configuration when it
	 * differs from the stored one.
	 */
	public void saveMemoryBlocks() {
        try {
			String newMemento = getMemento();
			String existingMemento = fLaunchConfig.getAttribute(ATTR_DEBUGGER_MEMORY_BLOCKS, ""); //$NON-NLS-1$
			// A write happens only when the memento has changed; errors from reading, copying or
			// saving are logged, not thrown.
			if (!Objects.equals(existingMemento, newMemento)) {
				ILaunchConfigurationWorkingCopy wc = fLaunchConfig.getWorkingCopy();
				wc.setAttribute(ATTR_DEBUGGER_MEMORY_BLOCKS, newMemento);
				wc.doSave();
			}
		} catch (CoreException e) {
			MpdPlugin.getDefault().getLog().log(e.getStatus());
		}
	}

 
}
