/*
 * Stand-in for CDT's MI breakpoints service: inserts, updates and removes backend breakpoints
 * through the command control, keeps per target context a map of breakpoint number to data, and
 * dispatches the breakpoint added/updated/removed events.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.debug.service.IBreakpointsExtension;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class MIBreakpoints extends AbstractDsfService implements IBreakpointsExtension {

	// Target breakpoint attributes, as the breakpoints manager writes them
	public static final String PREFIX = "org.eclipse.cdt.dsf.debug.breakpoint"; //$NON-NLS-1$
	public static final String BREAKPOINT_TYPE = PREFIX + ".type"; //$NON-NLS-1$
	public static final String BREAKPOINT = "breakpoint"; //$NON-NLS-1$
	public static final String WATCHPOINT = "watchpoint"; //$NON-NLS-1$
	public static final String FILE_NAME = PREFIX + ".fileName"; //$NON-NLS-1$
	public static final String LINE_NUMBER = PREFIX + ".lineNumber"; //$NON-NLS-1$
	public static final String FUNCTION = PREFIX + ".function"; //$NON-NLS-1$
	public static final String ADDRESS = PREFIX + ".address"; //$NON-NLS-1$
	public static final String EXPRESSION = PREFIX + ".expression"; //$NON-NLS-1$
	public static final String READ = PREFIX + ".read"; //$NON-NLS-1$
	public static final String WRITE = PREFIX + ".write"; //$NON-NLS-1$
	public static final String CONDITION = PREFIX + ".condition"; //$NON-NLS-1$
	public static final String IGNORE_COUNT = PREFIX + ".ignoreCount"; //$NON-NLS-1$
	public static final String IS_ENABLED = PREFIX + ".isEnabled"; //$NON-NLS-1$
	public static final String COMMANDS = PREFIX + ".commands"; //$NON-NLS-1$
	// What the backend reported
	public static final String NUMBER = PREFIX + ".mi.number"; //$NON-NLS-1$
	public static final String TYPE = PREFIX + ".mi.type"; //$NON-NLS-1$
	public static final String THREAD_ID = PREFIX + ".mi.threadId"; //$NON-NLS-1$
	public static final String FULL_NAME = PREFIX + ".mi.fullName"; //$NON-NLS-1$
	public static final String HITS = PREFIX + ".mi.hits"; //$NON-NLS-1$
	public static final String IS_TEMPORARY = PREFIX + ".mi.isTemporary"; //$NON-NLS-1$
	public static final String IS_HARDWARE = PREFIX + ".mi.isHardware"; //$NON-NLS-1$

	/** A breakpoint of the backend, by its number, below its target context. */
	public static final class MIBreakpointDMContext extends AbstractDMContext implements IBreakpointDMContext {
		private final String fReference;

		public MIBreakpointDMContext(MIBreakpoints service, IDMContext[] parents, String reference) {
			super(service, parents);
			fReference = reference;
		}

		public String getReference() {
			return fReference;
		}

		@Override
		public boolean equals(Object obj) {
			return baseEquals(obj) && fReference.equals(((MIBreakpointDMContext) obj).fReference);
		}

		@Override
		public int hashCode() {
			return baseHashCode() + fReference.hashCode();
		}

		@Override
		public String toString() {
			return baseToString() + ".reference(" + fReference + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** A breakpoint of a target context changed; the context is the breakpoint's target. */
	public static class BreakpointsChangedEvent extends AbstractDMEvent<IBreakpointsTargetDMContext> implements IBreakpointsChangedEvent {
		private final IBreakpointDMContext[] fBreakpoints;

		BreakpointsChangedEvent(IBreakpointDMContext bp) {
			super(DMContexts.getAncestorOfType(bp, IBreakpointsTargetDMContext.class));
			fBreakpoints = new IBreakpointDMContext[] { bp };
		}

		@Override
		public IBreakpointDMContext[] getBreakpoints() {
			return fBreakpoints;
		}
	}

	/** Sent by the service when it inserted or adopted a breakpoint. */
	public static class BreakpointAddedEvent extends BreakpointsChangedEvent implements IBreakpointsAddedEvent {
		public BreakpointAddedEvent(MIBreakpoints service, IBreakpointDMContext bp) {
			super(bp);
		}
	}

	public static class BreakpointUpdatedEvent extends BreakpointsChangedEvent implements IBreakpointsUpdatedEvent {
		public BreakpointUpdatedEvent(MIBreakpoints service, IBreakpointDMContext bp) {
			super(bp);
		}
	}

	public static class BreakpointRemovedEvent extends BreakpointsChangedEvent implements IBreakpointsRemovedEvent {
		public BreakpointRemovedEvent(MIBreakpoints service, IBreakpointDMContext bp) {
			super(bp);
		}
	}

	private ICommandControlService fConnection;
	private CommandFactory fCommandFactory;
	private final Map<IBreakpointsTargetDMContext, Map<String, MIBreakpointDMData>> fBreakpoints = new HashMap<IBreakpointsTargetDMContext, Map<String, MIBreakpointDMData>>();

	public MIBreakpoints(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(MIBreakpoints.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				fConnection = getServicesTracker().getService(ICommandControlService.class);
				fCommandFactory = getServicesTracker().getService(IMICommandControl.class).getCommandFactory();
				register(new String[] { IBreakpoints.class.getName(), IBreakpointsExtension.class.getName(), MIBreakpoints.class.getName() },
						new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		unregister();
		super.shutdown(rm);
	}

	/** The breakpoints of a target context by number, or null for a context never used. */
	public Map<String, MIBreakpointDMData> getBreakpointMap(IBreakpointsTargetDMContext ctx) {
		return fBreakpoints.get(ctx);
	}

	public Map<String, MIBreakpointDMData> createNewBreakpointMap(IBreakpointsTargetDMContext ctx) {
		Map<String, MIBreakpointDMData> map = new HashMap<String, MIBreakpointDMData>();
		fBreakpoints.put(ctx, map);
		return map;
	}

	/** The attribute, or the default when it is absent or null. */
	protected Object getProperty(Map<String, Object> attributes, String key, Object defaultValue) {
		Object value = attributes.get(key);
		return value != null ? value : defaultValue;
	}

	@ThreadSafe
	public MIBreakpoint createMIBreakpoint(MITuple tuple) {
		return new MIBreakpoint(tuple);
	}

	@ThreadSafe
	public MIBreakpointDMData createMIBreakpointDMData(MIBreakpoint breakpoint) {
		return new MIBreakpointDMData(breakpoint, null);
	}

	@Override
	public void getBreakpoints(IBreakpointsTargetDMContext context, DataRequestMonitor<IBreakpointDMContext[]> rm) {
		// This stub answers from the cached map alone; the library service first lists the
		// backend's breakpoints (-break-list) and rebuilds the map from the reply, so breakpoints
		// the backend added or dropped on its own show there but not here.
		Map<String, MIBreakpointDMData> breakpoints = getBreakpointMap(context);
		if (breakpoints == null) {
			rm.done(unknownContext());
			return;
		}
		IBreakpointDMContext[] result = new IBreakpointDMContext[breakpoints.size()];
		int i = 0;
		for (String reference : breakpoints.keySet()) {
			result[i++] = new MIBreakpointDMContext(this, new IDMContext[] { context }, reference);
		}
		rm.done(result);
	}

	@Override
	public void getBreakpointDMData(IBreakpointDMContext dmc, DataRequestMonitor<IBreakpointDMData> rm) {
		MIBreakpointDMData data = findBreakpoint(dmc);
		if (data == null) {
			rm.done(unknownBreakpoint());
		} else {
			rm.done(data);
		}
	}

	private MIBreakpointDMData findBreakpoint(IBreakpointDMContext dmc) {
		IBreakpointsTargetDMContext ctx = DMContexts.getAncestorOfType(dmc, IBreakpointsTargetDMContext.class);
		Map<String, MIBreakpointDMData> breakpoints = getBreakpointMap(ctx);
		return breakpoints == null || !(dmc instanceof MIBreakpointDMContext) ? null
				: breakpoints.get(((MIBreakpointDMContext) dmc).getReference());
	}

	/**
	 * Adopts the matching breakpoint the backend created itself (see the synchronizer), else
	 * inserts a breakpoint or watchpoint as the attributes describe.
	 */
	@Override
	public void insertBreakpoint(final IBreakpointsTargetDMContext context, final Map<String, Object> attributes,
			final DataRequestMonitor<IBreakpointDMContext> drm) {
		if (getBreakpointMap(context) == null) {
			createNewBreakpointMap(context);
		}
		final IMIBreakpointsSynchronizer bs = getServicesTracker().getService(IMIBreakpointsSynchronizer.class);
		if (bs == null) {
			doInsertBreakpoint(context, attributes, drm);
			return;
		}
		bs.getTargetBreakpoint(context, attributes, new DataRequestMonitor<MIBreakpoint>(getExecutor(), drm) {
			@Override
			protected void handleSuccess() {
				if (getData() == null) {
					doInsertBreakpoint(context, attributes, drm);
				} else {
					bs.removeCreatedTargetBreakpoint(context, getData());
					drm.done(addBreakpoint(context, createMIBreakpointDMData(getData())));
				}
			}
		});
	}

	/** Enters the breakpoint in the context's map and tells the session. */
	IBreakpointDMContext addBreakpoint(IBreakpointsTargetDMContext context, MIBreakpointDMData data) {
		getBreakpointMap(context).put(data.getNumber(), data);
		IBreakpointDMContext dmc = new MIBreakpointDMContext(this, new IDMContext[] { context }, data.getNumber());
		getSession().dispatchEvent(new BreakpointAddedEvent(this, dmc), getProperties());
		return dmc;
	}

	private void doInsertBreakpoint(final IBreakpointsTargetDMContext context, Map<String, Object> attributes,
			final DataRequestMonitor<IBreakpointDMContext> drm) {
		final ICommand<MIBreakInsertInfo> command;
		// Any type but watchpoint is inserted as a breakpoint here, a catchpoint included; the
		// library service inserts catchpoints on their own and fails the request for a type it
		// does not know.
		if (WATCHPOINT.equals(getProperty(attributes, BREAKPOINT_TYPE, BREAKPOINT))) {
			command = fCommandFactory.createMIBreakWatch(context, (Boolean) getProperty(attributes, READ, false),
					(Boolean) getProperty(attributes, WRITE, false), (String) getProperty(attributes, EXPRESSION, "")); //$NON-NLS-1$
		} else {
			String location = formatLocation(attributes);
			if (location.isEmpty()) {
				drm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "Breakpoint without a location")); //$NON-NLS-1$
				return;
			}
			command = fCommandFactory.createMIBreakInsert(context, (Boolean) getProperty(attributes, IS_TEMPORARY, false),
					(Boolean) getProperty(attributes, IS_HARDWARE, false), (String) getProperty(attributes, CONDITION, null),
					(Integer) getProperty(attributes, IGNORE_COUNT, 0), location, (String) getProperty(attributes, THREAD_ID, "0"), //$NON-NLS-1$
					!(Boolean) getProperty(attributes, IS_ENABLED, true), false);
		}
		executeWithTargetAvailable(context, new Sequence.Step() {
			@Override
			public void execute(final RequestMonitor rm) {
				fConnection.queueCommand(command, new DataRequestMonitor<MIBreakInsertInfo>(getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						MIBreakpoint[] inserted = getData().getMIBreakpoints();
						if (inserted.length == 0) {
							rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "Breakpoint insertion failure")); //$NON-NLS-1$
							return;
						}
						drm.setData(addBreakpoint(context, createMIBreakpointDMData(inserted[0])));
						rm.done();
					}
				});
			}
		}, drm);
	}

	/** "file:line", "file:function", "function" or "*address", as -break-insert takes them. */
	private String formatLocation(Map<String, Object> attributes) {
		String file = (String) getProperty(attributes, FILE_NAME, ""); //$NON-NLS-1$
		Object line = getProperty(attributes, LINE_NUMBER, -1);
		String function = (String) getProperty(attributes, FUNCTION, ""); //$NON-NLS-1$
		String address = (String) getProperty(attributes, ADDRESS, ""); //$NON-NLS-1$
		if (!address.isEmpty()) {
			return "*" + address; //$NON-NLS-1$
		}
		String prefix = file.isEmpty() ? "" : file + ":"; //$NON-NLS-1$ //$NON-NLS-2$
		if (!function.isEmpty()) {
			return prefix + function;
		}
		return Integer.parseInt(line.toString()) > 0 && !file.isEmpty() ? prefix + line : ""; //$NON-NLS-1$
	}

	@Override
	public void removeBreakpoint(final IBreakpointDMContext dmc, RequestMonitor rm) {
		final MIBreakpointDMData data = findBreakpoint(dmc);
		if (data == null) {
			rm.done(unknownBreakpoint());
			return;
		}
		final IBreakpointsTargetDMContext context = DMContexts.getAncestorOfType(dmc, IBreakpointsTargetDMContext.class);
		executeWithTargetAvailable(context, new Sequence.Step() {
			@Override
			public void execute(final RequestMonitor stepRm) {
				fConnection.queueCommand(fCommandFactory.createMIBreakDelete(context, new String[] { data.getNumber() }),
						new DataRequestMonitor<MIInfo>(getExecutor(), stepRm) {
							@Override
							protected void handleSuccess() {
								getBreakpointMap(context).remove(data.getNumber());
								getSession().dispatchEvent(new BreakpointRemovedEvent(MIBreakpoints.this, dmc), getProperties());
								stepRm.done();
							}
						});
			}
		}, rm);
	}

	/**
	 * Changes condition, ignore count and enablement in place; other changes need the breakpoint
	 * removed and inserted again (the breakpoints manager does that).
	 */
	@Override
	public void updateBreakpoint(final IBreakpointDMContext dmc, final Map<String, Object> delta, RequestMonitor rm) {
		final MIBreakpointDMData data = findBreakpoint(dmc);
		if (data == null) {
			rm.done(unknownBreakpoint());
			return;
		}
		final IBreakpointsTargetDMContext context = DMContexts.getAncestorOfType(dmc, IBreakpointsTargetDMContext.class);
		final String number = data.getNumber();
		final MIBreakpointDMData updated = data.copy();
		executeWithTargetAvailable(context, new Sequence.Step() {
			@Override
			public void execute(final RequestMonitor stepRm) {
				CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), stepRm) {
					@Override
					protected void handleSuccess() {
						getBreakpointMap(context).put(updated.getNumber(), updated);
						getSession().dispatchEvent(new BreakpointUpdatedEvent(MIBreakpoints.this, dmc), getProperties());
						stepRm.done();
					}
				};
				int count = 0;
				if (delta.containsKey(CONDITION)) {
					String condition = (String) getProperty(delta, CONDITION, ""); //$NON-NLS-1$
					queue(fCommandFactory.createMIBreakCondition(context, number, condition), crm);
					updated.getProperties().put(CONDITION, condition);
					count++;
				}
				if (delta.containsKey(IGNORE_COUNT)) {
					Integer ignoreCount = (Integer) getProperty(delta, IGNORE_COUNT, 0);
					queue(fCommandFactory.createMIBreakAfter(context, number, ignoreCount), crm);
					updated.getProperties().put(IGNORE_COUNT, ignoreCount);
					count++;
				}
				if (delta.containsKey(IS_ENABLED)) {
					Boolean enabled = (Boolean) getProperty(delta, IS_ENABLED, true);
					queue(enabled ? fCommandFactory.createMIBreakEnable(context, new String[] { number })
							: fCommandFactory.createMIBreakDisable(context, new String[] { number }), crm);
					updated.getProperties().put(IS_ENABLED, enabled);
					count++;
				}
				crm.setDoneCount(count);
			}
		}, rm);
	}

	private void queue(ICommand<MIInfo> command, RequestMonitor rm) {
		fConnection.queueCommand(command, new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	/** Runs the step with the target stopped when a run control can arrange that, else directly. */
	private void executeWithTargetAvailable(IDMContext ctx, Sequence.Step step, RequestMonitor rm) {
		IMIRunControl runControl = getServicesTracker().getService(IMIRunControl.class);
		if (runControl == null) {
			step.execute(rm);
		} else {
			runControl.executeWithTargetAvailable(ctx, new Sequence.Step[] { step }, rm);
		}
	}

	/**
	 * Takes a breakpoint the backend changed on its own (hit count, enablement...): its data is
	 * replaced and the change dispatched. False when the breakpoint is not tracked here.
	 */
	boolean targetBreakpointModified(IBreakpointsTargetDMContext context, MIBreakpoint miBpt) {
		Map<String, MIBreakpointDMData> breakpoints = getBreakpointMap(context);
		MIBreakpointDMData old = breakpoints == null ? null : breakpoints.get(miBpt.getNumber());
		if (old == null) {
			return false;
		}
		MIBreakpoint was = old.getBreakpoint();
		if (Objects.equals(was.getTimes(), miBpt.getTimes()) && was.isEnabled() == miBpt.isEnabled()
				&& Objects.equals(was.getCondition(), miBpt.getCondition()) && was.getIgnoreCount() == miBpt.getIgnoreCount()) {
			return true;
		}
		breakpoints.put(miBpt.getNumber(), createMIBreakpointDMData(miBpt));
		getSession().dispatchEvent(new BreakpointUpdatedEvent(this, new MIBreakpointDMContext(this, new IDMContext[] { context }, miBpt.getNumber())), getProperties());
		return true;
	}

	/** Forgets a breakpoint the backend deleted on its own; its context, or null when not tracked here. */
	IBreakpointDMContext targetBreakpointDeleted(IBreakpointsTargetDMContext context, String number) {
		Map<String, MIBreakpointDMData> breakpoints = getBreakpointMap(context);
		if (breakpoints == null || breakpoints.remove(number) == null) {
			return null;
		}
		IBreakpointDMContext dmc = new MIBreakpointDMContext(this, new IDMContext[] { context }, number);
		getSession().dispatchEvent(new BreakpointRemovedEvent(this, dmc), getProperties());
		return dmc;
	}

	private static IStatus unknownContext() {
		return new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "Unknown breakpoint context"); //$NON-NLS-1$
	}

	private static IStatus unknownBreakpoint() {
		return new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "Unknown breakpoint"); //$NON-NLS-1$
	}
}
