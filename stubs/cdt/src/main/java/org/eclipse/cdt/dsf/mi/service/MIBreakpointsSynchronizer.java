/*
 * Stand-in for CDT's MI breakpoints synchronizer: follows the breakpoints the backend creates,
 * changes and deletes on its own (=breakpoint-created/-modified/-deleted, e.g. from its console),
 * keeps the created ones until the breakpoints service adopts them, and mirrors them as platform
 * breakpoints through the breakpoints manager.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.debug.core.model.ICBreakpointType;
import org.eclipse.cdt.debug.internal.core.breakpoints.CFunctionBreakpoint;
import org.eclipse.cdt.debug.internal.core.breakpoints.CLineBreakpoint;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfLog;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakListInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MINotifyAsyncOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class MIBreakpointsSynchronizer extends AbstractDsfService implements IMIBreakpointsSynchronizer, IEventListener {

	private ICommandControlService fConnection;
	private CommandFactory fCommandFactory;
	private MIBreakpoints fBreakpointsService;
	private MIBreakpointsManager fBreakpointsManager;

	/** Per target context, by number: the breakpoints the backend created and nobody adopted yet. */
	private final Map<IBreakpointsTargetDMContext, Map<String, MIBreakpoint>> fCreatedTargetBreakpoints = new HashMap<>();

	public MIBreakpointsSynchronizer(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(MIBreakpointsSynchronizer.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				fConnection = getServicesTracker().getService(ICommandControlService.class);
				fCommandFactory = getServicesTracker().getService(IMICommandControl.class).getCommandFactory();
				fBreakpointsService = getServicesTracker().getService(MIBreakpoints.class);
				// A manager registered under its interface only (a subclass) is found that way
				IMIBreakpointsManager manager = getServicesTracker().getService(IMIBreakpointsManager.class);
				fBreakpointsManager = manager instanceof MIBreakpointsManager ? (MIBreakpointsManager) manager : null;
				fConnection.addEventListener(MIBreakpointsSynchronizer.this);
				register(new String[] { IMIBreakpointsSynchronizer.class.getName(), MIBreakpointsSynchronizer.class.getName() },
						new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		fConnection.removeEventListener(this);
		super.shutdown(rm);
	}

	/** The breakpoint notifications of the backend's output. */
	@Override
	public void eventReceived(Object output) {
		if (!(output instanceof MIOutput) || fBreakpointsService == null) {
			return;
		}
		for (MIOOBRecord oob : ((MIOutput) output).getMIOOBRecords()) {
			if (!(oob instanceof MINotifyAsyncOutput)) {
				continue;
			}
			String asyncClass = ((MINotifyAsyncOutput) oob).getAsyncClass();
			for (MIResult result : ((MINotifyAsyncOutput) oob).getMIResults()) {
				if ("bkpt".equals(result.getVariable()) && result.getMIValue() instanceof MITuple) { //$NON-NLS-1$
					MIBreakpoint miBpt = fBreakpointsService.createMIBreakpoint((MITuple) result.getMIValue());
					IBreakpointsTargetDMContext ctx = getBreakpointsTargetContext(miBpt);
					if (ctx == null) {
						continue;
					}
					if ("breakpoint-created".equals(asyncClass)) { //$NON-NLS-1$
						targetBreakpointCreated(ctx, miBpt);
					} else if ("breakpoint-modified".equals(asyncClass)) { //$NON-NLS-1$
						targetBreakpointModified(ctx, miBpt);
					}
				} else if ("breakpoint-deleted".equals(asyncClass) && "id".equals(result.getVariable()) //$NON-NLS-1$ //$NON-NLS-2$
						&& result.getMIValue() instanceof MIConst) {
					String number = ((MIConst) result.getMIValue()).getString();
					for (IBreakpointsTargetDMContext ctx : getTrackedContexts()) {
						targetBreakpointDeleted(ctx, number);
					}
				}
			}
		}
	}

	/** The target contexts the breakpoints manager tracks. */
	Collection<IBreakpointsTargetDMContext> getTrackedContexts() {
		return fBreakpointsManager == null ? new ArrayList<IBreakpointsTargetDMContext>()
				: new ArrayList<IBreakpointsTargetDMContext>(fBreakpointsManager.fPlatformToAttributesMaps.keySet());
	}

	/**
	 * Lists the backend's breakpoints of the context and takes in those it does not know yet and
	 * changes of the known; with deleteMissing, known breakpoints the backend no longer has are
	 * taken as deleted.
	 */
	protected void synchronize(final IBreakpointsTargetDMContext context, final boolean deleteMissing) {
		fConnection.queueCommand(fCommandFactory.createMIBreakList(context), new DataRequestMonitor<MIBreakListInfo>(getExecutor(), null) {
			@Override
			protected void handleSuccess() {
				Set<String> listed = new HashSet<String>();
				for (MIBreakpoint miBpt : getData().getMIBreakpoints()) {
					listed.add(miBpt.getNumber());
					if (context.equals(getBreakpointsTargetContext(miBpt))) {
						targetBreakpointModified(context, miBpt);
					}
				}
				if (deleteMissing) {
					Set<String> known = new HashSet<String>();
					Map<String, MIBreakpointDMData> tracked = fBreakpointsService.getBreakpointMap(context);
					if (tracked != null) {
						known.addAll(tracked.keySet());
					}
					Map<String, MIBreakpoint> created = fCreatedTargetBreakpoints.get(context);
					if (created != null) {
						known.addAll(created.keySet());
					}
					known.removeAll(listed);
					for (String number : known) {
						targetBreakpointDeleted(context, number);
					}
				}
			}
		});
	}

	/**
	 * A breakpoint the backend created: kept, and mirrored by a platform breakpoint; unless the
	 * breakpoints service has it (numbers are the backend's, one series for all contexts).
	 */
	private void targetBreakpointCreated(IBreakpointsTargetDMContext context, final MIBreakpoint miBpt) {
		for (IBreakpointsTargetDMContext ctx : getTrackedContexts()) {
			Map<String, MIBreakpointDMData> tracked = fBreakpointsService.getBreakpointMap(ctx);
			if (tracked != null && tracked.containsKey(miBpt.getNumber())) {
				return;
			}
		}
		fCreatedTargetBreakpoints.computeIfAbsent(context, c -> new LinkedHashMap<String, MIBreakpoint>()).put(miBpt.getNumber(), miBpt);
		if (fBreakpointsManager == null) {
			return;
		}
		String fileName = getFileName(miBpt);
		ICBreakpoint found = null;
		for (IBreakpoint bp : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
			if (fBreakpointsManager.supportsBreakpoint(bp) && isPlatformBreakpoint((ICBreakpoint) bp, miBpt, fileName)) {
				found = (ICBreakpoint) bp;
				break;
			}
		}
		if (fBreakpointsService.getBreakpointMap(context) == null) {
			// the breakpoints service adopts it into the context's map, which it may not have yet
			fBreakpointsService.createNewBreakpointMap(context);
		}
		try {
			final ICBreakpoint plBpt = found != null ? found : createPlatformBreakpoint0(fileName, miBpt);
			if (plBpt == null) {
				return;
			}
			// Mapped first, then registered with the platform, whose listener then finds it installed;
			// unless the backend deleted it meanwhile (a temporary breakpoint that was hit)
			fBreakpointsManager.breakpointAdded(plBpt, miBpt, new RequestMonitor(getExecutor(), null) {
				@Override
				protected void handleSuccess() {
					try {
						if (!plBpt.isRegistered() && plBpt.getMarker().exists()) {
							DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(plBpt);
						}
					} catch (CoreException e) {
						DsfLog.log(e.getStatus());
					}
				}
			});
		} catch (CoreException e) {
			DsfLog.log(e.getStatus());
		}
	}

	private void targetBreakpointModified(IBreakpointsTargetDMContext context, MIBreakpoint miBpt) {
		if (fBreakpointsService.targetBreakpointModified(context, miBpt)) {
			return;
		}
		Map<String, MIBreakpoint> created = fCreatedTargetBreakpoints.get(context);
		if (created != null && created.containsKey(miBpt.getNumber())) {
			created.put(miBpt.getNumber(), miBpt);
		} else {
			targetBreakpointCreated(context, miBpt);
		}
	}

	/** The platform breakpoint goes too when it has no other target breakpoint in the context. */
	private void targetBreakpointDeleted(IBreakpointsTargetDMContext context, String number) {
		Map<String, MIBreakpoint> created = fCreatedTargetBreakpoints.get(context);
		if (created != null) {
			created.remove(number);
		}
		IBreakpointDMContext dmc = fBreakpointsService.targetBreakpointDeleted(context, number);
		ICBreakpoint plBpt = dmc == null || fBreakpointsManager == null ? null : fBreakpointsManager.targetBreakpointDeleted(context, dmc);
		if (plBpt != null) {
			try {
				plBpt.delete();
			} catch (CoreException e) {
				DsfLog.log(e.getStatus());
			}
		}
	}

	@Override
	public void getTargetBreakpoint(IBreakpointsTargetDMContext context, Map<String, Object> attributes, DataRequestMonitor<MIBreakpoint> rm) {
		Collection<MIBreakpoint> created = getCreatedTargetBreakpoints(context);
		for (MIBreakpoint miBpt : created == null ? new ArrayList<MIBreakpoint>() : created) {
			if (isTargetBreakpoint(miBpt, attributes)) {
				rm.done(miBpt);
				return;
			}
		}
		rm.done();
	}

	/** Same location (function, address, or file and line) and same temporary/hardware kind. */
	private boolean isTargetBreakpoint(MIBreakpoint miBpt, Map<String, Object> attributes) {
		if (miBpt.isTemporary() != Boolean.TRUE.equals(attributes.get(MIBreakpoints.IS_TEMPORARY))
				|| miBpt.isHardware() != Boolean.TRUE.equals(attributes.get(MIBreakpoints.IS_HARDWARE))) {
			return false;
		}
		Object function = attributes.get(MIBreakpoints.FUNCTION);
		Object address = attributes.get(MIBreakpoints.ADDRESS);
		Object file = attributes.get(MIBreakpoints.FILE_NAME);
		if (isFunctionBreakpoint(miBpt)) {
			return getFunctionName(miBpt).equals(function);
		}
		if (address != null && !address.toString().isEmpty()) {
			return address.toString().equals(miBpt.getAddress());
		}
		String fileName = getFileName(miBpt);
		return file != null && !fileName.isEmpty() && (fileName.endsWith(file.toString()) || file.toString().endsWith(fileName))
				&& Objects.equals(String.valueOf(getLineNumber(miBpt)), String.valueOf(attributes.get(MIBreakpoints.LINE_NUMBER)));
	}

	@Override
	public void removeCreatedTargetBreakpoint(IBreakpointsTargetDMContext context, MIBreakpoint miBpt) {
		Map<String, MIBreakpoint> created = fCreatedTargetBreakpoints.get(context);
		if (created != null) {
			created.remove(miBpt.getNumber());
		}
	}

	/** The backend-created breakpoints of the context not adopted yet, or null. */
	protected Collection<MIBreakpoint> getCreatedTargetBreakpoints(IBreakpointsTargetDMContext context) {
		Map<String, MIBreakpoint> created = fCreatedTargetBreakpoints.get(context);
		return created == null ? null : created.values();
	}

	/**
	 * The platform breakpoint for a backend breakpoint nobody set in the platform, not registered
	 * yet: a function breakpoint, else a line breakpoint (null without file and line); on the
	 * workspace's file at fileName, else on the workspace root. Subclasses create their own kinds.
	 */
	protected ICBreakpoint createPlatformBreakpoint0(String fileName, MIBreakpoint miBpt) throws CoreException {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(IBreakpoint.ENABLED, miBpt.isEnabled());
		attributes.put(ICBreakpoint.CONDITION, miBpt.getCondition());
		attributes.put(ICBreakpoint.IGNORE_COUNT, miBpt.getIgnoreCount());
		attributes.put(ICBreakpoint.TYPE, (miBpt.isTemporary() ? ICBreakpointType.TEMPORARY : 0) | (miBpt.isHardware() ? ICBreakpointType.HARDWARE : 0));
		attributes.put("org.eclipse.cdt.debug.core.sourceHandle", fileName); //$NON-NLS-1$
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IFile[] files = fileName.isEmpty() ? new IFile[0] : root.findFilesForLocationURI(new File(fileName).toURI());
		IResource resource = files.length > 0 ? files[0] : root;
		// Only function and line breakpoints are made here. CDT's synchronizer also creates
		// address breakpoints and watchpoints, so a backend breakpoint set at an address with no
		// file and line gets no platform breakpoint.
		if (isFunctionBreakpoint(miBpt)) {
			attributes.put("org.eclipse.cdt.debug.core.function", getFunctionName(miBpt)); //$NON-NLS-1$
			return new CFunctionBreakpoint(resource, attributes, false);
		}
		attributes.put(IMarker.LINE_NUMBER, getLineNumber(miBpt));
		return fileName.isEmpty() || getLineNumber(miBpt) < 1 ? null : new CLineBreakpoint(resource, attributes, false);
	}

	protected String getFileName(MIBreakpoint miBpt) {
		String fullName = miBpt.getFullName();
		String file = fullName != null && !fullName.isEmpty() ? fullName : miBpt.getFile();
		return file == null ? "" : file; //$NON-NLS-1$
	}

	protected int getLineNumber(MIBreakpoint miBpt) {
		return miBpt.getLine();
	}

	/** Set on a function: its original location is neither "*address" nor ends in ":line". */
	protected boolean isFunctionBreakpoint(MIBreakpoint miBpt) {
		String location = miBpt.getOriginalLocation();
		return location != null && !location.isEmpty() && !location.startsWith("*") && !location.matches(".*:\\d+"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected String getFunctionName(MIBreakpoint miBpt) {
		String function = miBpt.getFunction();
		return function == null ? "" : function; //$NON-NLS-1$
	}

	/** Whether the platform breakpoint's marker describes the backend breakpoint's location. */
	protected boolean isPlatformBreakpoint(ICBreakpoint b, MIBreakpoint miBpt, String fileName) {
		IMarker marker = b.getMarker();
		if (isFunctionBreakpoint(miBpt)) {
			return getFunctionName(miBpt).equals(marker.getAttribute("org.eclipse.cdt.debug.core.function", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String source = marker.getAttribute("org.eclipse.cdt.debug.core.sourceHandle", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return !source.isEmpty() && !fileName.isEmpty() && (source.endsWith(fileName) || fileName.endsWith(source))
				&& marker.getAttribute(IMarker.LINE_NUMBER, -1) == getLineNumber(miBpt);
	}

	/**
	 * The tracked target context of the backend breakpoint: the one whose container's group is
	 * among the breakpoint's thread groups, else the only one; null when there is none.
	 */
	protected IBreakpointsTargetDMContext getBreakpointsTargetContext(MIBreakpoint miBpt) {
		Collection<IBreakpointsTargetDMContext> tracked = getTrackedContexts();
		String[] groupIds = miBpt == null || miBpt.getGroupIds() == null ? new String[0] : miBpt.getGroupIds();
		for (IBreakpointsTargetDMContext ctx : tracked) {
			IMIContainerDMContext container = DMContexts.getAncestorOfType(ctx, IMIContainerDMContext.class);
			for (String groupId : groupIds) {
				if (container != null && groupId.equals(container.getGroupId())) {
					return ctx;
				}
			}
		}
		return tracked.size() == 1 ? tracked.iterator().next() : null;
	}
}
