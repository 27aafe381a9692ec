/*
 * Stand-in for CDT's MI processes service: the processes (thread groups) and threads of the
 * backend, as its notifications report them (=thread-group-started/-exited,
 * =thread-created/-exited); attach (-target-attach), detach and terminate; the container
 * started/exited events.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.debug.service.IDisassembly.IDisassemblyDMContext;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExitedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IStartedDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MINotifyAsyncOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Keeps two maps keyed by thread-group id, fPids and fThreads, which only eventReceived changes as
 * command-control notifications arrive, and builds every container and thread context from them.
 * createProcessContext looks a pid up among the known groups and falls back to an empty group id.
 * In that case equals() compares the two contexts by pid.
 */
public class MIProcesses extends AbstractDsfService implements IMIProcesses, IEventListener {

	/** A process of the backend: its thread group, and the pid once it runs. */
	public static class MIContainerDMC extends AbstractDMContext
			implements IMIContainerDMContext, IMIProcessDMContext, IMemoryDMContext, IBreakpointsTargetDMContext, IDisassemblyDMContext {
		private final String fGroupId;
		private final String fPid;

		public MIContainerDMC(String sessionId, ICommandControlDMContext controlDmc, String groupId, String pid) {
			super(sessionId, new IDMContext[] { controlDmc });
			fGroupId = groupId;
			fPid = pid;
		}

		@Override public String getGroupId() { return fGroupId; }
		@Override public String getProcId() { return fPid; }

		/** Same group; a process whose group is not known yet is told by its pid. */
		@Override
		public boolean equals(Object obj) {
			return baseEquals(obj) && fGroupId.equals(((MIContainerDMC) obj).fGroupId)
					&& (!fGroupId.isEmpty() || fPid.equals(((MIContainerDMC) obj).fPid));
		}

		@Override
		public int hashCode() {
			return baseHashCode() ^ fGroupId.hashCode();
		}

		@Override
		public String toString() {
			return baseToString() + ".threadGroup[" + fGroupId + "," + fPid + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** A thread of a process. */
	public static class MIExecutionDMC extends AbstractDMContext implements IMIExecutionDMContext, IThreadDMContext {
		private final String fThreadId;

		public MIExecutionDMC(String sessionId, IContainerDMContext containerDmc, String threadId) {
			super(sessionId, new IDMContext[] { containerDmc });
			fThreadId = threadId;
		}

		@Override public String getThreadId() { return fThreadId; }

		@Override
		public boolean equals(Object obj) {
			return baseEquals(obj) && fThreadId.equals(((MIExecutionDMC) obj).fThreadId);
		}

		@Override
		public int hashCode() {
			return baseHashCode() ^ fThreadId.hashCode();
		}

		@Override
		public String toString() {
			return baseToString() + ".thread[" + fThreadId + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static class ContainerStartedDMEvent extends AbstractDMEvent<IExecutionDMContext> implements IStartedDMEvent {
		public ContainerStartedDMEvent(IContainerDMContext context) {
			super(context);
		}
	}

	public static class ContainerExitedDMEvent extends AbstractDMEvent<IExecutionDMContext> implements IExitedDMEvent {
		public ContainerExitedDMEvent(IContainerDMContext context) {
			super(context);
		}
	}

	private IMICommandControl fCommandControl;
	/** The started processes: group id to pid, and to its threads. */
	private final Map<String, String> fPids = new LinkedHashMap<String, String>();
	private final Map<String, Set<String>> fThreads = new LinkedHashMap<String, Set<String>>();

	public MIProcesses(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(MIProcesses.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				fCommandControl = getServicesTracker().getService(IMICommandControl.class);
				fCommandControl.addEventListener(MIProcesses.this);
				register(new String[] { IProcesses.class.getName(), IMIProcesses.class.getName(), MIProcesses.class.getName() },
						new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		fCommandControl.removeEventListener(this);
		super.shutdown(rm);
	}

	protected IMICommandControl getCommandControl() {
		return fCommandControl;
	}

	/** Follows the backend's process and thread notifications. */
	@Override
	public void eventReceived(Object output) {
		if (!(output instanceof MIOutput)) {
			return;
		}
		for (MIOOBRecord oob : ((MIOutput) output).getMIOOBRecords()) {
			if (!(oob instanceof MINotifyAsyncOutput)) {
				continue;
			}
			MINotifyAsyncOutput notify = (MINotifyAsyncOutput) oob;
			String id = valueOf(notify, "id"); //$NON-NLS-1$
			String groupId = valueOf(notify, "group-id"); //$NON-NLS-1$
			switch (notify.getAsyncClass()) {
			case "thread-group-started": //$NON-NLS-1$
				fPids.put(id, valueOf(notify, "pid")); //$NON-NLS-1$
				fThreads.put(id, new LinkedHashSet<String>());
				getSession().dispatchEvent(new ContainerStartedDMEvent(createContainerContextFromGroupId(fCommandControl.getContext(), id)), getProperties());
				break;
			case "thread-group-exited": //$NON-NLS-1$
				IContainerDMContext container = createContainerContextFromGroupId(fCommandControl.getContext(), id);
				fPids.remove(id);
				fThreads.remove(id);
				getSession().dispatchEvent(new ContainerExitedDMEvent(container), getProperties());
				break;
			case "thread-created": //$NON-NLS-1$
				fThreads.computeIfAbsent(groupId, g -> new LinkedHashSet<String>()).add(id);
				break;
			case "thread-exited": //$NON-NLS-1$
				if (fThreads.containsKey(groupId)) {
					fThreads.get(groupId).remove(id);
				}
				break;
			default:
				break;
			}
		}
	}

	private static String valueOf(MINotifyAsyncOutput notify, String variable) {
		for (MIResult result : notify.getMIResults()) {
			if (variable.equals(result.getVariable()) && result.getMIValue() instanceof MIConst) {
				return ((MIConst) result.getMIValue()).getString();
			}
		}
		return ""; //$NON-NLS-1$
	}

	@Override
	public IThreadDMContext createThreadContext(IProcessDMContext processDmc, String threadId) {
		return new MIExecutionDMC(getSession().getId(), (IContainerDMContext) processDmc, threadId);
	}

	/** The process of pid: its thread group when the backend reported one for it. */
	@Override
	public IProcessDMContext createProcessContext(ICommandControlDMContext controlDmc, String pid) {
		for (Map.Entry<String, String> group : fPids.entrySet()) {
			if (group.getValue().equals(pid)) {
				return new MIContainerDMC(getSession().getId(), controlDmc, group.getKey(), pid);
			}
		}
		return new MIContainerDMC(getSession().getId(), controlDmc, "", pid); //$NON-NLS-1$
	}

	@Override
	public IMIExecutionDMContext createExecutionContext(IContainerDMContext containerDmc, IThreadDMContext threadDmc, String threadId) {
		return threadDmc instanceof IMIExecutionDMContext ? (IMIExecutionDMContext) threadDmc
				: new MIExecutionDMC(getSession().getId(), containerDmc, threadId);
	}

	@Override
	public IMIContainerDMContext createContainerContext(IProcessDMContext processDmc, String groupId) {
		ICommandControlDMContext controlDmc = DMContexts.getAncestorOfType(processDmc, ICommandControlDMContext.class);
		return new MIContainerDMC(getSession().getId(), controlDmc, groupId, ((IMIProcessDMContext) processDmc).getProcId());
	}

	/** The group of the thread; with one process only, that one. */
	@Override
	public IMIContainerDMContext createContainerContextFromThreadId(ICommandControlDMContext controlDmc, String threadId) {
		for (Map.Entry<String, Set<String>> group : fThreads.entrySet()) {
			if (group.getValue().contains(threadId) || fThreads.size() == 1) {
				return createContainerContextFromGroupId(controlDmc, group.getKey());
			}
		}
		return null;
	}

	@Override
	public IMIContainerDMContext createContainerContextFromGroupId(ICommandControlDMContext controlDmc, String groupId) {
		String pid = fPids.get(groupId);
		return new MIContainerDMC(getSession().getId(), controlDmc, groupId, pid == null ? "" : pid); //$NON-NLS-1$
	}

	@Override
	public IMIExecutionDMContext[] getExecutionContexts(IMIContainerDMContext containerDmc) {
		List<IMIExecutionDMContext> threads = new ArrayList<IMIExecutionDMContext>();
		for (String threadId : fThreads.getOrDefault(containerDmc.getGroupId(), new LinkedHashSet<String>())) {
			threads.add(new MIExecutionDMC(getSession().getId(), containerDmc, threadId));
		}
		return threads.toArray(new IMIExecutionDMContext[threads.size()]);
	}

	@Override
	public void getExecutionData(IThreadDMContext dmc, DataRequestMonitor<IThreadDMData> rm) {
		final String name;
		final String id;
		if (dmc instanceof IMIExecutionDMContext) {
			id = ((IMIExecutionDMContext) dmc).getThreadId();
			name = "Thread " + id; //$NON-NLS-1$
		} else if (dmc instanceof MIContainerDMC) {
			id = ((MIContainerDMC) dmc).getProcId();
			name = "Process " + id; //$NON-NLS-1$
		} else {
			rm.done(invalidContext(dmc));
			return;
		}
		rm.done(new IThreadDMData() {
			@Override public String getName() { return name; }
			@Override public String getId() { return id; }
			@Override public boolean isDebuggerAttached() { return true; }
		});
	}

	@Override
	public void getDebuggingContext(IThreadDMContext dmc, DataRequestMonitor<IDMContext> rm) {
		rm.done(dmc);
	}

	/** The threads of a process, or else the started processes. */
	@Override
	public void getProcessesBeingDebugged(IDMContext dmc, DataRequestMonitor<IDMContext[]> rm) {
		IMIContainerDMContext container = DMContexts.getAncestorOfType(dmc, IMIContainerDMContext.class);
		if (container != null) {
			rm.done(getExecutionContexts(container));
			return;
		}
		ICommandControlDMContext controlDmc = DMContexts.getAncestorOfType(dmc, ICommandControlDMContext.class);
		List<IDMContext> containers = new ArrayList<IDMContext>();
		for (String groupId : fPids.keySet()) {
			containers.add(createContainerContextFromGroupId(controlDmc, groupId));
		}
		rm.done(containers.toArray(new IDMContext[containers.size()]));
	}

	/** The processes of this machine, for an attach. */
	@Override
	public void getRunningProcesses(IDMContext dmc, DataRequestMonitor<IProcessDMContext[]> rm) {
		ICommandControlDMContext controlDmc = DMContexts.getAncestorOfType(dmc, ICommandControlDMContext.class);
		rm.done(ProcessHandle.allProcesses().map(p -> createProcessContext(controlDmc, Long.toString(p.pid()))).toArray(IProcessDMContext[]::new));
	}

	/** While no process is debugged. */
	@Override
	public void isDebuggerAttachSupported(IDMContext dmc, DataRequestMonitor<Boolean> rm) {
		rm.done(fPids.isEmpty());
	}

	/** -target-attach: the process is then known by its thread group, which is answered. */
	@Override
	public void attachDebuggerToProcess(final IProcessDMContext procCtx, final DataRequestMonitor<IDMContext> rm) {
		final ICommandControlDMContext controlDmc = DMContexts.getAncestorOfType(procCtx, ICommandControlDMContext.class);
		final String pid = ((IMIProcessDMContext) procCtx).getProcId();
		fCommandControl.queueCommand(new MICommand<MIInfo>(controlDmc, "-target-attach", new String[] { pid }), //$NON-NLS-1$
				new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						rm.done(createProcessContext(controlDmc, pid));
					}
				});
	}

	@Override
	public void canDetachDebuggerFromProcess(IDMContext dmc, DataRequestMonitor<Boolean> rm) {
		rm.done(!fPids.isEmpty());
	}

	/** The backend reports the process exited (=thread-group-exited). */
	@Override
	public void detachDebuggerFromProcess(IDMContext dmc, RequestMonitor rm) {
		fCommandControl.queueCommand(fCommandControl.getCommandFactory().createCLIDetach(dmc), new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	@Override
	public void canTerminate(IThreadDMContext thread, DataRequestMonitor<Boolean> rm) {
		rm.done(true);
	}

	/** Ends the debugger, which detaches from attached processes and kills started ones. */
	@Override
	public void terminate(IThreadDMContext thread, RequestMonitor rm) {
		fCommandControl.queueCommand(fCommandControl.getCommandFactory().createMIGDBExit(fCommandControl.getContext()),
				new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	/** The launch starts its program itself (not through this service). */
	@Override
	public void isRunNewProcessSupported(IDMContext dmc, DataRequestMonitor<Boolean> rm) {
		rm.done(false);
	}

	@Override
	public void runNewProcess(IDMContext dmc, String file, Map<String, Object> attributes, DataRequestMonitor<IProcessDMContext> rm) {
		rm.done(notSupported());
	}

	@Override
	public void isDebugNewProcessSupported(IDMContext dmc, DataRequestMonitor<Boolean> rm) {
		rm.done(false);
	}

	@Override
	public void debugNewProcess(IDMContext dmc, String file, Map<String, Object> attributes, DataRequestMonitor<IDMContext> rm) {
		rm.done(notSupported());
	}

	protected static IStatus notSupported() {
		return new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "Not supported"); //$NON-NLS-1$
	}

	private static IStatus invalidContext(IDMContext dmc) {
		return new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "Invalid context " + dmc); //$NON-NLS-1$
	}
}
