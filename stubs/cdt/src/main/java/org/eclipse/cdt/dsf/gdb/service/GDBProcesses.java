/*
 * Stand-in for CDT's GDB processes service: MI processes whose attach also loads the program's
 * symbols, learns the process's memory layout and installs the breakpoints in it.
 */
package org.eclipse.cdt.dsf.gdb.service;

import java.util.Hashtable;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIBreakpointsManager;
import org.eclipse.cdt.dsf.mi.service.MIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;

public class GDBProcesses extends MIProcesses implements IGDBProcesses {

	public GDBProcesses(DsfSession session) {
		super(session);
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				register(new String[] { IGDBProcesses.class.getName(), GDBProcesses.class.getName() }, new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	/** "-file-exec-and-symbols file" when a binary is given, then the attach of MIProcesses. */
	@Override
	public void attachDebuggerToProcess(final IProcessDMContext procCtx, String file, final DataRequestMonitor<IDMContext> rm) {
		if (file == null || file.isEmpty()) {
			attachDebuggerToProcess(procCtx, rm);
			return;
		}
		getCommandControl().queueCommand(new MICommand<MIInfo>(getCommandControl().getContext(), "-file-exec-and-symbols", new String[] { file }), //$NON-NLS-1$
				new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						attachDebuggerToProcess(procCtx, rm);
					}
				});
	}

	@Override
	public void attachDebuggerToProcess(IProcessDMContext procCtx, final DataRequestMonitor<IDMContext> rm) {
		super.attachDebuggerToProcess(procCtx, new DataRequestMonitor<IDMContext>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				final IDMContext container = getData();
				final IMIBreakpointsManager breakpoints = getServicesTracker().getService(IMIBreakpointsManager.class);
				IGDBMemory memory = getServicesTracker().getService(IGDBMemory.class);
				RequestMonitor trackRm = new RequestMonitor(getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						if (breakpoints == null) {
							rm.done(container);
						} else {
							breakpoints.startTrackingBpForProcess(container, new RequestMonitor(getExecutor(), rm) {
								@Override
								protected void handleSuccess() {
									rm.done(container);
								}
							});
						}
					}
				};
				if (memory != null && container instanceof IMemoryDMContext) {
					memory.initializeMemoryData((IMemoryDMContext) container, trackRm);
				} else {
					trackRm.done();
				}
			}
		});
	}

	@Override
	public void canRestart(IContainerDMContext containerDmc, DataRequestMonitor<Boolean> rm) {
		// This stub always answers false, whereas CDT's processes service can restart a local
		// launch that it started itself.
		rm.done(false);
	}

	@Override
	public void restart(IContainerDMContext containerDmc, Map<String, Object> attributes, DataRequestMonitor<IContainerDMContext> rm) {
		// This stub completes restart, and start below, with notSupported(), where CDT's service
		// restarts or starts the inferior process.
		rm.done(notSupported());
	}

	@Override
	public void start(IContainerDMContext containerDmc, Map<String, Object> attributes, DataRequestMonitor<IContainerDMContext> rm) {
		rm.done(notSupported());
	}
}
