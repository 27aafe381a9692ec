/*
 * Stand-in for DSF-GDB's final launch sequence: the command control's complete-initialization
 * sequence, run once the services are up. Its steps are methods found by name; the top-level
 * group is flat: stepInitializeFinalLaunchSequence (takes the services), stepSetSourceSubstitutePath
 * (tells the debugger the path mappings of the launch's and the common source lookup directors),
 * stepAttachToProcess (attach configurations with a process id), stepDataModelInitializationComplete
 * (dispatches DataModelInitializedEvent) and stepCleanup.
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.internal.core.sourcelookup.MapEntrySourceContainer;
import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses.IProcessDMContext;
import org.eclipse.cdt.dsf.gdb.service.IGDBProcesses;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;

/**
 * Runs a fixed chain of named steps on the session's executor to prepare a debugger session once
 * its services exist. The first step stores the command control and processes services in fields,
 * and every later step reads fields that step sets, so it must stay first. Path mappings are
 * gathered recursively from nested source containers and sent as one command each; that step
 * finishes when all replies arrive. Attaching happens only in attach mode with an Integer process
 * id, and the last step releases the services tracker.
 */
public class FinalLaunchSequence extends ReflectionSequence {

	private final DsfSession fSession;
	private final Map<String, Object> fAttributes;
	private DsfServicesTracker fTracker;
	private IGDBControl fCommandControl;
	private IGDBProcesses fProcService;

	public FinalLaunchSequence(DsfSession session, Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		super(session.getExecutor(), rm, LaunchMessages.getString("FinalLaunchSequence_0"), //$NON-NLS-1$
				LaunchMessages.getString("FinalLaunchSequence_1")); //$NON-NLS-1$
		fSession = session;
		fAttributes = attributes;
	}

	@Override
	protected String[] getExecutionOrder(String group) {
		if (GROUP_TOP_LEVEL.equals(group)) {
			return new String[] {
					"stepInitializeFinalLaunchSequence", //$NON-NLS-1$
					"stepSetSourceSubstitutePath", //$NON-NLS-1$
					"stepAttachToProcess", //$NON-NLS-1$
					"stepDataModelInitializationComplete", //$NON-NLS-1$
					"stepCleanup", //$NON-NLS-1$
			};
		}
		return null;
	}

	protected DsfSession getSession() {
		return fSession;
	}

	@Execute
	public void stepInitializeFinalLaunchSequence(RequestMonitor rm) {
		fTracker = new DsfServicesTracker(GdbLaunch.getBundleContext(), fSession.getId());
		fCommandControl = fTracker.getService(IGDBControl.class);
		fProcService = fTracker.getService(IGDBProcesses.class);
		if (fCommandControl == null || fProcService == null) {
			rm.done(new Status(IStatus.ERROR, GdbLaunch.GDB_DEBUG_MODEL_ID, "Cannot obtain the debugger services")); //$NON-NLS-1$
			return;
		}
		rm.done();
	}

	/** "-gdb-set substitute-path FROM TO" for each path mapping. */
	@Execute
	public void stepSetSourceSubstitutePath(RequestMonitor rm) {
		List<MapEntrySourceContainer> entries = new ArrayList<>();
		try {
			ILaunch launch = (ILaunch) fSession.getModelAdapter(ILaunch.class);
			if (launch != null && launch.getSourceLocator() instanceof ISourceLookupDirector) {
				collectMapEntries(((ISourceLookupDirector) launch.getSourceLocator()).getSourceContainers(), entries);
			}
			collectMapEntries(CDebugCorePlugin.getDefault().getCommonSourceLookupDirector().getSourceContainers(), entries);
		} catch (CoreException e) {
			rm.done(e.getStatus());
			return;
		}
		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		for (MapEntrySourceContainer entry : entries) {
			fCommandControl.queueCommand(
					new MICommand<MIInfo>(fCommandControl.getContext(), "-gdb-set", //$NON-NLS-1$
							new String[] { "substitute-path", entry.getBackendPathStr(), entry.getLocalPath().toOSString() }), //$NON-NLS-1$
					new DataRequestMonitor<MIInfo>(getExecutor(), crm));
		}
		crm.setDoneCount(entries.size());
	}

	private static void collectMapEntries(ISourceContainer[] containers, List<MapEntrySourceContainer> entries) throws CoreException {
		for (ISourceContainer container : containers) {
			if (container instanceof MapEntrySourceContainer) {
				entries.add((MapEntrySourceContainer) container);
			} else if (container.isComposite()) {
				collectMapEntries(container.getSourceContainers(), entries);
			}
		}
	}

	/** Attaches to ATTR_ATTACH_PROCESS_ID when the configuration's start mode is attach. */
	@Execute
	public void stepAttachToProcess(RequestMonitor rm) {
		Object pid = fAttributes.get(ICDTLaunchConfigurationConstants.ATTR_ATTACH_PROCESS_ID);
		if (!ICDTLaunchConfigurationConstants.DEBUGGER_MODE_ATTACH.equals(fAttributes.get(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE))
				|| !(pid instanceof Integer)) {
			rm.done();
			return;
		}
		IProcessDMContext procDmc = fProcService.createProcessContext(fCommandControl.getContext(), pid.toString());
		fProcService.attachDebuggerToProcess(procDmc, (String) fAttributes.get(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME),
				new DataRequestMonitor<IDMContext>(getExecutor(), rm));
	}

	@Execute
	public void stepDataModelInitializationComplete(RequestMonitor rm) {
		fSession.dispatchEvent(new DataModelInitializedEvent(fCommandControl.getContext()), fCommandControl.getProperties());
		rm.done();
	}

	@Execute
	public void stepCleanup(RequestMonitor rm) {
		fTracker.dispose();
		fTracker = null;
		rm.done();
	}
}
