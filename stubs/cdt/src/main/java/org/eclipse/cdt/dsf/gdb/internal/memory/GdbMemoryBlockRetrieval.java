/*
 * Stand-in for CDT's GDB memory block retrieval: the memory blocks of a session, each reading its
 * memory context through the session's memory service; they are saved to the launch configuration
 * as a memento, with the thread group of their context, and made again from it in the next session,
 * each on the container of its thread group.
 */
package org.eclipse.cdt.dsf.gdb.internal.memory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfLog;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.MemoryByte;

public class GdbMemoryBlockRetrieval extends PlatformObject implements IMemoryBlockRetrieval {

	private static final String ATTR_MEMORY_BLOCKS = "org.eclipse.dsf.launch.MEMORY_BLOCKS"; //$NON-NLS-1$
	private static final Pattern BLOCK = Pattern.compile("<block address=\"(\\d+)\" length=\"(\\d+)\"(?: group=\"([^\"]*)\")?/>"); //$NON-NLS-1$

	private final String fModelId;
	private final ILaunchConfiguration fLaunchConfig;
	private final DsfSession fSession;
	private IMemoryDMContext fContext;

	/**
	 * A block of memory, read anew each time it is asked for its bytes. A block made from the
	 * memento has the thread group of its context, which it finds on its first read.
	 */
	private class MemoryBlock extends PlatformObject implements IMemoryBlock {
		private IMemoryDMContext fBlockContext;
		private final String fGroupId;
		private final long fStart;
		private final long fLength;

		MemoryBlock(long start, long length, IMemoryDMContext context, String groupId) {
			fStart = start;
			fLength = length;
			fBlockContext = context;
			IMIContainerDMContext container = DMContexts.getAncestorOfType(context, IMIContainerDMContext.class);
			fGroupId = container != null ? container.getGroupId() : groupId;
		}

		@Override public long getStartAddress() { return fStart; }
		@Override public long getLength() { return fLength; }
		/**
		 * Memory is read-only in this stub, since this returns false and setValue always throws.
		 * CDT's DSF memory blocks support value modification and write it through the memory
		 * service.
		 */
		@Override public boolean supportsValueModification() { return false; }
		@Override public String getModelIdentifier() { return fModelId; }
		@Override public IDebugTarget getDebugTarget() { return null; }
		@Override public ILaunch getLaunch() { return (ILaunch) fSession.getModelAdapter(ILaunch.class); }

		/** The memory block manager finds a block's retrieval this way. */
		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return adapter == IMemoryBlockRetrieval.class ? adapter.cast(GdbMemoryBlockRetrieval.this) : super.getAdapter(adapter);
		}

		@Override
		public void setValue(long offset, byte[] bytes) throws DebugException {
			throw new DebugException(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, DebugException.NOT_SUPPORTED,
					"Memory blocks are read-only", null)); //$NON-NLS-1$
		}

		@Override
		public byte[] getBytes() throws DebugException {
			Query<MemoryByte[]> query = new Query<MemoryByte[]>() {
				@Override
				protected void execute(DataRequestMonitor<MemoryByte[]> rm) {
					DsfServicesTracker tracker = new DsfServicesTracker(null, fSession.getId());
					IMemory memory = tracker.getService(IMemory.class);
					IMIProcesses processes = tracker.getService(IMIProcesses.class);
					tracker.dispose();
					if (fBlockContext == null && processes != null) {
						fBlockContext = DMContexts.getAncestorOfType(processes.createContainerContextFromGroupId(
								DMContexts.getAncestorOfType(fContext, ICommandControlDMContext.class), fGroupId), IMemoryDMContext.class);
					}
					if (memory == null) {
						rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "No memory service")); //$NON-NLS-1$
					} else {
						memory.getMemory(fBlockContext, BigInteger.valueOf(fStart), 0, 1, (int) fLength, rm);
					}
				}
			};
			fSession.getExecutor().execute(query);
			try {
				MemoryByte[] memoryBytes = query.get();
				byte[] bytes = new byte[memoryBytes.length];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = memoryBytes[i].getValue();
				}
				return bytes;
			} catch (InterruptedException | ExecutionException e) {
				throw new DebugException(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "Cannot read memory", e)); //$NON-NLS-1$
			}
		}
	}

	public GdbMemoryBlockRetrieval(String modelId, ILaunchConfiguration config, DsfSession session) throws DebugException {
		fModelId = modelId;
		fLaunchConfig = config;
		fSession = session;
	}

	/**
	 * Sets the memory context new blocks read from (the one last selected); the first time, makes
	 * again the blocks the launch configuration keeps, on that context.
	 */
	public void initialize(IMemoryDMContext context) {
		boolean first = fContext == null;
		fContext = context;
		if (!first) {
			return;
		}
		try {
			Matcher matcher = BLOCK.matcher(fLaunchConfig.getAttribute(ATTR_MEMORY_BLOCKS, "")); //$NON-NLS-1$
			List<IMemoryBlock> blocks = new ArrayList<IMemoryBlock>();
			while (matcher.find()) {
				blocks.add(new MemoryBlock(Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)),
						matcher.group(3) == null ? context : null, matcher.group(3)));
			}
			DebugPlugin.getDefault().getMemoryBlockManager().addMemoryBlocks(blocks.toArray(new IMemoryBlock[blocks.size()]));
		} catch (CoreException e) {
			DsfLog.log(e.getStatus());
		}
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return true;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return new MemoryBlock(startAddress, length, fContext, null);
	}

	/** The blocks of this retrieval, as the launch configuration keeps them. */
	public String getMemento() throws CoreException {
		StringBuilder memento = new StringBuilder("<memoryBlocks>"); //$NON-NLS-1$
		for (IMemoryBlock block : DebugPlugin.getDefault().getMemoryBlockManager().getMemoryBlocks(this)) {
			memento.append("<block address=\"").append(block.getStartAddress()).append("\" length=\"") //$NON-NLS-1$ //$NON-NLS-2$
					.append(block.getLength()).append('"');
			String groupId = block instanceof MemoryBlock ? ((MemoryBlock) block).fGroupId : null;
			memento.append(groupId != null ? " group=\"" + groupId + "\"/>" : "/>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return memento.append("</memoryBlocks>").toString(); //$NON-NLS-1$
	}

	public void saveMemoryBlocks() {
		try {
			ILaunchConfigurationWorkingCopy wc = fLaunchConfig.getWorkingCopy();
			wc.setAttribute(ATTR_MEMORY_BLOCKS, getMemento());
			wc.doSave();
		} catch (CoreException e) {
			DsfLog.log(e.getStatus());
		}
	}
}
