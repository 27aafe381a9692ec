/*
 * Stand-in for CDT's MI breakpoints manager: installs the platform's C breakpoints on every
 * breakpoint target context it tracks (through the breakpoints service, honouring the breakpoint
 * extension's target and thread filters), follows platform additions, changes and removals, and
 * keeps the installed count of each platform breakpoint.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.debug.core.model.ICBreakpointExtension;
import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfLog;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.debug.service.IDsfBreakpointExtension;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExitedDMEvent;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IBreakpointsListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class MIBreakpointsManager extends AbstractDsfService implements IMIBreakpointsManager, IBreakpointsListener {

	private final String fDebugModelId;
	private IBreakpoints fBreakpointsService;
	private IBreakpointManager fBreakpointManager;

	// Per tracked target context: the marker attributes each platform breakpoint was installed
	// with, its target breakpoints, the reverse map, and the threads it was installed for
	final Map<IBreakpointsTargetDMContext, Map<ICBreakpoint, Map<String, Object>>> fPlatformToAttributesMaps = new HashMap<>();
	final Map<IBreakpointsTargetDMContext, Map<ICBreakpoint, Vector<IBreakpointDMContext>>> fPlatformToBPsMaps = new HashMap<>();
	final Map<IBreakpointsTargetDMContext, Map<IBreakpointDMContext, ICBreakpoint>> fBPToPlatformMaps = new HashMap<>();
	final Map<IBreakpointsTargetDMContext, Map<ICBreakpoint, Set<String>>> fPlatformToBPThreadsMaps = new HashMap<>();

	/** The model id names the breakpoint extension that filters where a breakpoint goes. */
	public MIBreakpointsManager(DsfSession session, String debugModelId) {
		super(session);
		fDebugModelId = debugModelId;
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(MIBreakpointsManager.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				fBreakpointsService = getServicesTracker().getService(IBreakpoints.class);
				fBreakpointManager = DebugPlugin.getDefault().getBreakpointManager();
				fBreakpointManager.addBreakpointListener(MIBreakpointsManager.this);
				getSession().addServiceEventListener(MIBreakpointsManager.this, null);
				register(new String[] { IMIBreakpointsManager.class.getName(), MIBreakpointsManager.class.getName() },
						new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		fBreakpointManager.removeBreakpointListener(this);
		getSession().removeServiceEventListener(this);
		for (IBreakpointsTargetDMContext ctx : fPlatformToAttributesMaps.keySet().toArray(new IBreakpointsTargetDMContext[0])) {
			stopTracking(ctx);
		}
		super.shutdown(rm);
	}

	/** C breakpoints (of the C debug model) whose marker exists. */
	public boolean supportsBreakpoint(IBreakpoint bp) {
		IMarker marker = bp.getMarker();
		return bp instanceof ICBreakpoint && fDebugModelId.equals(bp.getModelIdentifier()) && marker != null && marker.exists();
	}

	@Override
	public void startTrackingBpForProcess(IDMContext dmc, RequestMonitor rm) {
		IBreakpointsTargetDMContext ctx = DMContexts.getAncestorOfType(dmc, IBreakpointsTargetDMContext.class);
		if (ctx == null) {
			rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "No breakpoint target context in " + dmc)); //$NON-NLS-1$
			return;
		}
		if (fPlatformToAttributesMaps.containsKey(ctx)) {
			rm.done();
			return;
		}
		fPlatformToAttributesMaps.put(ctx, new HashMap<ICBreakpoint, Map<String, Object>>());
		fPlatformToBPsMaps.put(ctx, new HashMap<ICBreakpoint, Vector<IBreakpointDMContext>>());
		fBPToPlatformMaps.put(ctx, new HashMap<IBreakpointDMContext, ICBreakpoint>());
		fPlatformToBPThreadsMaps.put(ctx, new HashMap<ICBreakpoint, Set<String>>());
		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		int count = 0;
		for (IBreakpoint bp : fBreakpointManager.getBreakpoints()) {
			if (supportsBreakpoint(bp)) {
				installBreakpoint(ctx, (ICBreakpoint) bp, crm);
				count++;
			}
		}
		crm.setDoneCount(count);
	}

	/** The target is gone: its breakpoints are forgotten without talking to the backend. */
	@DsfServiceEventHandler
	public void eventDispatched(IExitedDMEvent e) {
		IBreakpointsTargetDMContext ctx = DMContexts.getAncestorOfType(e.getDMContext(), IBreakpointsTargetDMContext.class);
		if (ctx != null && fPlatformToAttributesMaps.containsKey(ctx)) {
			stopTracking(ctx);
		}
	}

	private void stopTracking(IBreakpointsTargetDMContext ctx) {
		fPlatformToAttributesMaps.remove(ctx);
		fPlatformToBPThreadsMaps.remove(ctx);
		fBPToPlatformMaps.remove(ctx);
		for (ICBreakpoint bp : fPlatformToBPsMaps.remove(ctx).keySet()) {
			try {
				bp.decrementInstallCount();
			} catch (CoreException e) {
				DsfLog.log(e.getStatus());
			}
		}
	}

	/**
	 * A platform breakpoint to install: on every tracked target context where it is not yet. With
	 * miBpt, the backend created it already; here it is then adopted when the installation asks the
	 * synchronizer for a matching target breakpoint. Called on the session executor.
	 */
	public void breakpointAdded(IBreakpoint breakpoint, MIBreakpoint miBpt, RequestMonitor rm) {
		if (!supportsBreakpoint(breakpoint)) {
			rm.done();
			return;
		}
		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		crm.setDoneCount(fPlatformToAttributesMaps.size());
		for (IBreakpointsTargetDMContext ctx : fPlatformToAttributesMaps.keySet().toArray(new IBreakpointsTargetDMContext[0])) {
			installBreakpoint(ctx, (ICBreakpoint) breakpoint, crm);
		}
	}

	/**
	 * Inserts the breakpoint once per thread it applies to. A failed insertion is logged, not
	 * passed on: one bad breakpoint must not fail the tracking of a process.
	 */
	private void installBreakpoint(final IBreakpointsTargetDMContext ctx, final ICBreakpoint bp, final RequestMonitor rm) {
		Map<ICBreakpoint, Map<String, Object>> attributesMap = fPlatformToAttributesMaps.get(ctx);
		if (attributesMap == null || attributesMap.containsKey(bp) || !isInstallTarget(ctx, bp)) {
			rm.done();
			return;
		}
		Map<String, Object> attributes;
		try {
			attributes = bp.getMarker().getAttributes();
		} catch (CoreException e) {
			DsfLog.log(e.getStatus());
			rm.done();
			return;
		}
		attributesMap.put(bp, attributes);
		final Vector<IBreakpointDMContext> targetBps = new Vector<IBreakpointDMContext>();
		fPlatformToBPsMaps.get(ctx).put(bp, targetBps);
		Set<String> threads = getThreadIds(ctx, bp);
		fPlatformToBPThreadsMaps.get(ctx).put(bp, threads);
		Map<String, Object> targetAttributes = convertToTargetBreakpoint(bp, attributes);

		final CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		crm.setDoneCount(threads.size());
		for (String threadId : threads) {
			Map<String, Object> threadAttributes = new HashMap<String, Object>(targetAttributes);
			threadAttributes.put(MIBreakpoints.THREAD_ID, threadId);
			fBreakpointsService.insertBreakpoint(ctx, threadAttributes, new DataRequestMonitor<IBreakpointDMContext>(getExecutor(), null) {
				@Override
				protected void handleCompleted() {
					if (!isSuccess()) {
						DsfLog.log(getStatus());
					} else if (fPlatformToBPsMaps.containsKey(ctx) && fPlatformToBPsMaps.get(ctx).get(bp) == targetBps) {
						targetBps.add(getData());
						fBPToPlatformMaps.get(ctx).put(getData(), bp);
						incrementInstallCount(bp);
					} else {
						// Removed (or the target gone) while inserting: take it out again
						fBreakpointsService.removeBreakpoint(getData(), new RequestMonitor(getExecutor(), null));
					}
					crm.done();
				}
			});
		}
	}

	private void uninstallBreakpoint(IBreakpointsTargetDMContext ctx, final ICBreakpoint bp, RequestMonitor rm) {
		fPlatformToAttributesMaps.get(ctx).remove(bp);
		fPlatformToBPThreadsMaps.get(ctx).remove(bp);
		Vector<IBreakpointDMContext> targetBps = fPlatformToBPsMaps.get(ctx).remove(bp);
		if (targetBps == null) {
			rm.done();
			return;
		}
		final CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		crm.setDoneCount(targetBps.size());
		for (IBreakpointDMContext dmc : targetBps) {
			fBPToPlatformMaps.get(ctx).remove(dmc);
			fBreakpointsService.removeBreakpoint(dmc, new RequestMonitor(getExecutor(), null) {
				@Override
				protected void handleCompleted() {
					if (!isSuccess()) {
						DsfLog.log(getStatus());
					}
					decrementInstallCount(bp);
					crm.done();
				}
			});
		}
	}

	/**
	 * Follows a changed platform breakpoint: installs or removes it where its target filter now
	 * says so, else updates its target breakpoints, reinstalling them when needsResinstallation.
	 */
	private void breakpointChanged(final ICBreakpoint bp, RequestMonitor rm) {
		Map<String, Object> newAttributes;
		try {
			newAttributes = bp.getMarker().getAttributes();
		} catch (CoreException e) {
			rm.done(e.getStatus());
			return;
		}
		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		crm.setDoneCount(fPlatformToAttributesMaps.size());
		for (final IBreakpointsTargetDMContext ctx : fPlatformToAttributesMaps.keySet().toArray(new IBreakpointsTargetDMContext[0])) {
			Map<ICBreakpoint, Map<String, Object>> attributesMap = fPlatformToAttributesMaps.get(ctx);
			boolean target = isInstallTarget(ctx, bp);
			if (!attributesMap.containsKey(bp)) {
				if (target) {
					installBreakpoint(ctx, bp, crm);
				} else {
					crm.done();
				}
				continue;
			}
			if (!target) {
				uninstallBreakpoint(ctx, bp, crm);
				continue;
			}
			Map<String, Object> delta = getDelta(convertToPlatformAttributes(attributesMap.get(bp)), convertToPlatformAttributes(newAttributes));
			attributesMap.put(bp, newAttributes);
			if (delta.isEmpty()) {
				crm.done();
			} else if (needsResinstallation(delta)) {
				final RequestMonitor installRm = crm;
				uninstallBreakpoint(ctx, bp, new RequestMonitor(getExecutor(), crm) {
					@Override
					protected void handleSuccess() {
						installBreakpoint(ctx, bp, installRm);
					}
				});
			} else {
				Vector<IBreakpointDMContext> targetBps = fPlatformToBPsMaps.get(ctx).get(bp);
				CountingRequestMonitor updateRm = new CountingRequestMonitor(getExecutor(), crm);
				updateRm.setDoneCount(targetBps.size());
				for (IBreakpointDMContext dmc : targetBps) {
					fBreakpointsService.updateBreakpoint(dmc, delta, updateRm);
				}
			}
		}
	}

	private static Map<String, Object> getDelta(Map<String, Object> oldAttributes, Map<String, Object> newAttributes) {
		Map<String, Object> delta = new HashMap<String, Object>();
		Set<String> keys = new HashSet<String>(oldAttributes.keySet());
		keys.addAll(newAttributes.keySet());
		for (String key : keys) {
			if (!Objects.equals(oldAttributes.get(key), newAttributes.get(key))) {
				delta.put(key, newAttributes.get(key));
			}
		}
		return delta;
	}

	private void breakpointRemoved(ICBreakpoint bp, RequestMonitor rm) {
		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		crm.setDoneCount(fPlatformToAttributesMaps.size());
		for (IBreakpointsTargetDMContext ctx : fPlatformToAttributesMaps.keySet().toArray(new IBreakpointsTargetDMContext[0])) {
			uninstallBreakpoint(ctx, bp, crm);
		}
	}

	/**
	 * Forgets a target breakpoint the backend deleted itself. Answers its platform breakpoint when
	 * no other target breakpoint of the context is left for it, else null.
	 */
	ICBreakpoint targetBreakpointDeleted(IBreakpointsTargetDMContext ctx, IBreakpointDMContext dmc) {
		Map<IBreakpointDMContext, ICBreakpoint> bpToPlatform = fBPToPlatformMaps.get(ctx);
		ICBreakpoint bp = bpToPlatform == null ? null : bpToPlatform.remove(dmc);
		if (bp == null) {
			return null;
		}
		decrementInstallCount(bp);
		Vector<IBreakpointDMContext> targetBps = fPlatformToBPsMaps.get(ctx).get(bp);
		targetBps.remove(dmc);
		if (!targetBps.isEmpty()) {
			return null;
		}
		fPlatformToBPsMaps.get(ctx).remove(bp);
		fPlatformToAttributesMaps.get(ctx).remove(bp);
		fPlatformToBPThreadsMaps.get(ctx).remove(bp);
		return bp;
	}

	/** Whether the breakpoint goes to the context: the breakpoint extension may restrict it. */
	private boolean isInstallTarget(IBreakpointsTargetDMContext ctx, ICBreakpoint bp) {
		IContainerDMContext container = DMContexts.getAncestorOfType(ctx, IContainerDMContext.class);
		try {
			IDsfBreakpointExtension extension = getFilterExtension(bp);
			if (extension == null || container == null) {
				return true;
			}
			// The extension filters among the targets it was given
			extension.setTargetFilter(container);
			return Arrays.asList(extension.getTargetFilters()).contains(container);
		} catch (CoreException e) {
			// No extension for the model: no filter
			return true;
		}
	}

	/** The thread ids of the thread filter, or "0" (all threads). */
	private Set<String> getThreadIds(IBreakpointsTargetDMContext ctx, ICBreakpoint bp) {
		Set<String> threads = new HashSet<String>();
		IContainerDMContext container = DMContexts.getAncestorOfType(ctx, IContainerDMContext.class);
		if (supportsThreads(bp) && container != null) {
			try {
				IDsfBreakpointExtension extension = getFilterExtension(bp);
				IExecutionDMContext[] filters = extension == null ? null : extension.getThreadFilters(container);
				for (IExecutionDMContext thread : filters == null ? new IExecutionDMContext[0] : filters) {
					if (thread instanceof IMIExecutionDMContext) {
						threads.add(((IMIExecutionDMContext) thread).getThreadId());
					}
				}
			} catch (CoreException e) {
				// No extension for the model: no thread filter
			}
		}
		if (threads.isEmpty()) {
			threads.add("0"); //$NON-NLS-1$
		}
		return threads;
	}

	private static void incrementInstallCount(ICBreakpoint bp) {
		try {
			bp.incrementInstallCount();
		} catch (CoreException e) {
			DsfLog.log(e.getStatus());
		}
	}

	private static void decrementInstallCount(ICBreakpoint bp) {
		try {
			bp.decrementInstallCount();
		} catch (CoreException e) {
			DsfLog.log(e.getStatus());
		}
	}

	/** The breakpoint's extension of this manager's debug model (target and thread filters). */
	protected IDsfBreakpointExtension getFilterExtension(ICBreakpoint bp) throws CoreException {
		return (IDsfBreakpointExtension) bp.getExtension(fDebugModelId, ICBreakpointExtension.class);
	}

	protected boolean supportsThreads(ICBreakpoint breakpoint) {
		return true;
	}

	/** The breakpoints service's attributes (MIBreakpoints keys) of a platform breakpoint. */
	protected Map<String, Object> convertToTargetBreakpoint(ICBreakpoint breakpoint, Map<String, Object> attributes) {
		Map<String, Object> properties = convertToPlatformAttributes(attributes);
		// This stub chooses only between a breakpoint and a watchpoint, by whether the marker has
		// an expression. The CDT class chooses by the platform breakpoint's own type and also
		// produces tracepoint and dynamic-printf attributes.
		properties.put(MIBreakpoints.BREAKPOINT_TYPE, properties.containsKey(MIBreakpoints.EXPRESSION) ? MIBreakpoints.WATCHPOINT : MIBreakpoints.BREAKPOINT);
		Object type = attributes.get(ICBreakpoint.TYPE);
		if (type instanceof Integer) {
			properties.put(MIBreakpoints.IS_TEMPORARY, ((Integer) type & 1) == 1);
			properties.put(MIBreakpoints.IS_HARDWARE, ((Integer) type & 2) == 2);
		}
		if (!fBreakpointManager.isEnabled()) {
			properties.put(MIBreakpoints.IS_ENABLED, false);
		}
		return properties;
	}

	/** Marker attributes under the breakpoints service's keys; only those the marker has. */
	protected Map<String, Object> convertToPlatformAttributes(Map<String, Object> cdtAttributes) {
		Map<String, Object> result = new HashMap<String, Object>();
		String[][] keys = {
				{ ICBreakpoint.CONDITION, MIBreakpoints.CONDITION },
				{ ICBreakpoint.IGNORE_COUNT, MIBreakpoints.IGNORE_COUNT },
				{ IBreakpoint.ENABLED, MIBreakpoints.IS_ENABLED },
				{ "org.eclipse.cdt.debug.core.sourceHandle", MIBreakpoints.FILE_NAME }, //$NON-NLS-1$
				{ IMarker.LINE_NUMBER, MIBreakpoints.LINE_NUMBER },
				{ "org.eclipse.cdt.debug.core.function", MIBreakpoints.FUNCTION }, //$NON-NLS-1$
				{ "org.eclipse.cdt.debug.core.address", MIBreakpoints.ADDRESS }, //$NON-NLS-1$
				{ "org.eclipse.cdt.debug.core.expression", MIBreakpoints.EXPRESSION }, //$NON-NLS-1$
				{ "org.eclipse.cdt.debug.core.read", MIBreakpoints.READ }, //$NON-NLS-1$
				{ "org.eclipse.cdt.debug.core.write", MIBreakpoints.WRITE } }; //$NON-NLS-1$
		for (String[] key : keys) {
			if (cdtAttributes.containsKey(key[0])) {
				result.put(key[1], cdtAttributes.get(key[0]));
			}
		}
		return result;
	}

	/** True when a change cannot be made in place (location, kind). */
	protected boolean needsResinstallation(Map<String, Object> delta) {
		for (String key : new String[] { MIBreakpoints.FILE_NAME, MIBreakpoints.LINE_NUMBER, MIBreakpoints.FUNCTION,
				MIBreakpoints.ADDRESS, MIBreakpoints.EXPRESSION, MIBreakpoints.READ, MIBreakpoints.WRITE }) {
			if (delta.containsKey(key)) {
				return true;
			}
		}
		return false;
	}

	// Platform breakpoint listener: the work goes to the session executor

	@Override
	public void breakpointsAdded(final IBreakpoint[] bps) {
		getExecutor().execute(() -> {
			for (IBreakpoint bp : bps) {
				breakpointAdded(bp, null, new RequestMonitor(getExecutor(), null));
			}
		});
	}

	@Override
	public void breakpointsChanged(final IBreakpoint[] bps, IMarkerDelta[] deltas) {
		getExecutor().execute(() -> {
			for (IBreakpoint bp : bps) {
				if (supportsBreakpoint(bp)) {
					breakpointChanged((ICBreakpoint) bp, new RequestMonitor(getExecutor(), null));
				}
			}
		});
	}

	@Override
	public void breakpointsRemoved(final IBreakpoint[] bps, IMarkerDelta[] deltas) {
		getExecutor().execute(() -> {
			for (IBreakpoint bp : bps) {
				if (bp instanceof ICBreakpoint) {
					breakpointRemoved((ICBreakpoint) bp, new RequestMonitor(getExecutor(), null));
				}
			}
		});
	}
}
