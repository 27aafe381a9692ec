/*
 * Stand-in for CDT's MI stack service: the frames of a thread from -stack-list-frames, kept until
 * the target runs again.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IStack;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.mi.service.command.events.MIRunningEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent;
import org.eclipse.cdt.dsf.mi.service.command.output.MIFrame;
import org.eclipse.cdt.dsf.mi.service.command.output.MIStackListFramesInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Fetches each thread's frames once through getMIFrames into fFrames, which all the other queries
 * read. The cache is dropped on any running or stopped event and on flushCache. Frame contexts
 * carry only a level, and getFrameData matches that level against the cached MIFrame levels.
 */
public class MIStack extends AbstractDsfService implements IStack, ICachingService {

	/** A frame of a thread, by level (0: innermost). */
	public static class MIFrameDMC extends AbstractDMContext implements IFrameDMContext {
		private final int fLevel;

		public MIFrameDMC(String sessionId, IExecutionDMContext execDmc, int level) {
			super(sessionId, new IDMContext[] { execDmc });
			fLevel = level;
		}

		@Override
		public int getLevel() {
			return fLevel;
		}

		@Override
		public boolean equals(Object other) {
			return baseEquals(other) && ((MIFrameDMC) other).fLevel == fLevel;
		}

		@Override
		public int hashCode() {
			return baseHashCode() ^ fLevel;
		}

		@Override
		public String toString() {
			return baseToString() + ".frame[" + fLevel + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private ICommandControlService fConnection;
	private IMICommandControl fMIControl;
	private final Map<IExecutionDMContext, MIFrame[]> fFrames = new HashMap<IExecutionDMContext, MIFrame[]>();

	public MIStack(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(MIStack.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				fConnection = getServicesTracker().getService(ICommandControlService.class);
				fMIControl = getServicesTracker().getService(IMICommandControl.class);
				getSession().addServiceEventListener(MIStack.this, null);
				register(new String[] { IStack.class.getName(), MIStack.class.getName() }, new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		getSession().removeServiceEventListener(this);
		super.shutdown(rm);
	}

	/** The frames of the thread of ctx, innermost first. */
	private void getMIFrames(IDMContext ctx, final DataRequestMonitor<MIFrame[]> rm) {
		final IExecutionDMContext execDmc = DMContexts.getAncestorOfType(ctx, IExecutionDMContext.class);
		if (execDmc == null) {
			rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "No thread in " + ctx)); //$NON-NLS-1$
			return;
		}
		MIFrame[] frames = fFrames.get(execDmc);
		if (frames != null) {
			rm.done(frames);
			return;
		}
		fConnection.queueCommand(fMIControl.getCommandFactory().createMIStackListFrames(execDmc),
				new DataRequestMonitor<MIStackListFramesInfo>(getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						fFrames.put(execDmc, getData().getMIFrames());
						rm.done(getData().getMIFrames());
					}
				});
	}

	@Override
	public void getFrames(final IDMContext execContext, final DataRequestMonitor<IFrameDMContext[]> rm) {
		getMIFrames(execContext, new DataRequestMonitor<MIFrame[]>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				IExecutionDMContext execDmc = DMContexts.getAncestorOfType(execContext, IExecutionDMContext.class);
				IFrameDMContext[] frames = new IFrameDMContext[getData().length];
				for (int i = 0; i < frames.length; i++) {
					frames[i] = new MIFrameDMC(getSession().getId(), execDmc, getData()[i].getLevel());
				}
				rm.done(frames);
			}
		});
	}

	@Override
	public void getTopFrame(final IDMContext execContext, final DataRequestMonitor<IFrameDMContext> rm) {
		getFrames(execContext, new DataRequestMonitor<IFrameDMContext[]>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				if (getData().length == 0) {
					rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "No stack frames")); //$NON-NLS-1$
				} else {
					rm.done(getData()[0]);
				}
			}
		});
	}

	@Override
	public void getFrameData(final IFrameDMContext frameDmc, final DataRequestMonitor<IFrameDMData> rm) {
		getMIFrames(frameDmc, new DataRequestMonitor<MIFrame[]>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				for (final MIFrame frame : getData()) {
					if (frame.getLevel() == frameDmc.getLevel()) {
						rm.done(new IFrameDMData() {
							@Override public String getAddress() { return frame.getAddress(); }
							@Override public String getFunction() { return frame.getFunction(); }
							@Override public String getFile() { return frame.getFile(); }
							@Override public int getLine() { return frame.getLine(); }
						});
						return;
					}
				}
				rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "No frame at level " + frameDmc.getLevel())); //$NON-NLS-1$
			}
		});
	}

	/** The number of frames, at most maxDepth when that is positive. */
	@Override
	public void getStackDepth(IDMContext dmc, final int maxDepth, final DataRequestMonitor<Integer> rm) {
		getMIFrames(dmc, new DataRequestMonitor<MIFrame[]>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				rm.done(maxDepth > 0 ? Math.min(maxDepth, getData().length) : getData().length);
			}
		});
	}

	@DsfServiceEventHandler
	public void eventDispatched(MIRunningEvent e) {
		fFrames.clear();
	}

	@DsfServiceEventHandler
	public void eventDispatched(MIStoppedEvent e) {
		fFrames.clear();
	}

	@Override
	public void flushCache(IDMContext context) {
		fFrames.clear();
	}
}
