/*
 * Breakpoint service for a DSF debug session that adds two breakpoint kinds, eventpoints and
 * register watchpoints, on top of the inherited GDB 7.6 breakpoint handling. insertBreakpoint
 * checks the context and the type attribute, sends these two kinds to their own add methods, and
 * passes every other type to the superclass. Each add method first asks the breakpoints
 * synchronizer whether the target has already reported a matching breakpoint and adopts it if so.
 * Otherwise it queues an Mpd command inside a run-control step, stores the reply in the
 * per-context breakpoint map and dispatches BreakpointAddedEvent. The three service fields are set
 * only after the superclass has initialized, so inserts depend on initialize having completed.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.command.MpdCommandFactory;
import com.calvitro.egui.mpd.service.command.output.MpdBreakpoint;

import java.util.Hashtable;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.debug.service.IBreakpointsExtension;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.service.GDBBreakpointsGlue_7_4;
import org.eclipse.cdt.dsf.gdb.service.GDBBreakpointsGlue_7_6;
import org.eclipse.cdt.dsf.gdb.service.GDBBreakpoints_7_0;
import org.eclipse.cdt.dsf.gdb.service.GDBBreakpoints_7_2;
import org.eclipse.cdt.dsf.mi.service.IMIBreakpointsSynchronizer;
import org.eclipse.cdt.dsf.mi.service.IMIRunControl;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointDMData;
import org.eclipse.cdt.dsf.mi.service.MIBreakpoints;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MpdBreakpoints extends GDBBreakpointsGlue_7_6 {
	/**
	 * Set in doInitialize and used by the insertion steps; null until initialization succeeds.
	 */
	private ICommandControl fConnection;
	private IMIRunControl fRunControl;
	private MpdCommandFactory fCommandFactory;

	/**
	 * Status message for every failed eventpoint insertion: an empty reply, an empty breakpoint
	 * number or a backend error.
	 */
	public static final String EVENTPOINT_INSERTION_FAILURE = "Eventpoint insertion failure";
	public static final String REGWATCHPOINT_INSERTION_FAILURE = "Reg Watch Point insertion failure";
	/**
	 * Matched exactly, and case-sensitively, against the BREAKPOINT_TYPE attribute in
	 * insertBreakpoint; any other value goes to the superclass.
	 */
	public static final String EVENTPOINT = "eventpoint";
	public static final String REGWATCHPOINT = "regwatchpoint";
	/**
	 * Attribute keys read by the doAdd methods; a missing key defaults to an empty string.
	 */
	public static final String EVENTPOINT_PATH = "org.eclipse.cdt.dsf.debug.breakpoint.eventpoint_path";
	public static final String REGWATCHPOINT_PROCESSOR = "org.eclipse.cdt.dsf.debug.breakpoint.regwatchpoint_processor";
	public static final String REGWATCHPOINT_REGISTER = "org.eclipse.cdt.dsf.debug.breakpoint.regwatchpoint_register";

	public MpdBreakpoints(DsfSession session) {
		super(session);
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		// doInitialize runs only if the superclass initialized successfully; on failure rm gets
		// the error through the wrapping monitor and the fields stay unset.
		super.initialize(
				new ImmediateRequestMonitor(rm) {
					@Override
					protected void handleSuccess() {
						doInitialize(rm);
					}
				});
	}

	private void doInitialize(RequestMonitor rm) {
		fConnection = getServicesTracker().getService(ICommandControl.class);
		fRunControl = getServicesTracker().getService(IMIRunControl.class);
		// The command factory comes from the Mpd command control service because only it builds
		// the eventpoint and register watchpoint commands.
		fCommandFactory = getServicesTracker().getService(IMpdCommandControl.class).getCommandFactory();

		// Registered under every ancestor interface and class name, so a lookup by any of them
		// finds this one instance; no service properties are added.
		register(
				new String[] { 
						IBreakpoints.class.getName(), 
						IBreakpointsExtension.class.getName(),
						MIBreakpoints.class.getName(),
						GDBBreakpoints_7_0.class.getName(),
						GDBBreakpoints_7_2.class.getName(), 
						GDBBreakpointsGlue_7_4.class.getName(),
						GDBBreakpointsGlue_7_6.class.getName(),
						MpdBreakpoints.class.getName() }, 	// publish newest interface
						new Hashtable<String, String>());

		// Completes initialization only after registration, so callers waiting on rm can already
		// find the service.
		rm.done();
	}

	@Override
	public void shutdown(RequestMonitor requestMonitor) {
		// Unregisters before the superclass shuts down, so no new lookups reach a service that is
		// being torn down.
		unregister();
		super.shutdown(requestMonitor);
	}

	
	@Override
	public void insertBreakpoint(IBreakpointsTargetDMContext context, Map<String, Object> attributes,
			final DataRequestMonitor<IBreakpointDMContext> drm) {

		// A null context fails at once with REQUEST_FAILED, before any breakpoint map is touched.
		if (context == null) {
			drm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID,
					IDsfStatusConstants.REQUEST_FAILED, "Unknown execution context", null));
			drm.done();
			return;
		}
		// Makes sure a map exists for this context, so the later lookup in doAddEventPoint or
		// doAddRegWatchPoint does not fail with "Unknown breakpoint context".
		Map<String, MIBreakpointDMData> breakpointContext = getBreakpointMap(context);
		if (breakpointContext == null) {
			breakpointContext = createNewBreakpointMap(context);
		}

		// The type attribute must be a String; a missing type fails the request instead of falling
		// back to the superclass.
		String type = (String) attributes.get(BREAKPOINT_TYPE);
		if (type == null) {
			drm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID,
					IDsfStatusConstants.REQUEST_FAILED, "Unknown breakpoint type", null));
			drm.done();
			return;
		}
		if (type.equals(EVENTPOINT)) {
			addEventPoint(context, attributes, drm);
		} else if (type.equals(REGWATCHPOINT)) {
			addRegWatchPoint(context, attributes, drm);
		} else {
			super.insertBreakpoint(context, attributes, drm);
		}
	}

	protected void addEventPoint(final IBreakpointsTargetDMContext context,
			final Map<String, Object> attributes, final DataRequestMonitor<IBreakpointDMContext> drm) {
		final IMIBreakpointsSynchronizer bs = getServicesTracker().getService(IMIBreakpointsSynchronizer.class);
		if (bs != null) {
			// The synchronizer may already hold a target breakpoint that matches these attributes;
			// if so it is adopted instead of being inserted a second time.
			bs.getTargetBreakpoint(
					context, 
					attributes, 
					new DataRequestMonitor<MIBreakpoint>(getExecutor(), drm) {
						@ConfinedToDsfExecutor("fExecutor")
						@Override
						protected void handleSuccess() {
							MIBreakpoint miBpt = getData();
							// Null means no matching target breakpoint, so a new eventpoint is
							// inserted.
							if (miBpt != null) {
								// The backend already reported this breakpoint; drop it from the
								// synchronizer's created list and track it here instead.
								bs.removeCreatedTargetBreakpoint(context, miBpt);

								MIBreakpointDMData newBreakpoint = createMIBreakpointDMData(miBpt);
								// The map is keyed by breakpoint number, so an existing entry with
								// the same number is replaced.
								getBreakpointMap(context).put(newBreakpoint.getNumber(), newBreakpoint);
								// dispatch event
								final IBreakpointDMContext dmc = new MIBreakpointDMContext(MpdBreakpoints.this,
										new IDMContext[] { context }, newBreakpoint.getNumber());
								// The data is set before the event is dispatched and the monitor
								// completes, so listeners and the caller see the same context.
								drm.setData(dmc);
								getSession().dispatchEvent(new BreakpointAddedEvent(MpdBreakpoints.this, dmc),
										getProperties());
								drm.done();
							} else {
								doAddEventPoint(context, attributes, drm);
							}
						}
					});
		} else {
			// With no synchronizer service, a command is always issued.
			doAddEventPoint(context, attributes, drm);
		}
	}

	protected void doAddEventPoint(IBreakpointsTargetDMContext context, Map<String, Object> attributes,
			DataRequestMonitor<IBreakpointDMContext> finalRm) {
		final Map<String, MIBreakpointDMData> contextBreakpoints = getBreakpointMap(context);
		if (contextBreakpoints == null) {
			finalRm.done(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID,
					IDsfStatusConstants.REQUEST_FAILED, "Unknown breakpoint context", null));
			return;
		}
		// Defaults for missing attributes: empty path, enabled, not temporary, no condition,
		// ignore count 0 and thread "0".
		String path = (String)getProperty(attributes, MpdBreakpoints.EVENTPOINT_PATH, "");
		Boolean enabled = (Boolean)getProperty(attributes, IS_ENABLED, true);
		Boolean isTemporary = (Boolean)getProperty(attributes, IS_TEMPORARY, false);
		String condition = (String)getProperty(attributes, CONDITION, "");
		Integer ignoreCount = (Integer)getProperty(attributes, IGNORE_COUNT, 0);
		String threadId = (String)getProperty(attributes, THREAD_ID, "0");
		// A thread id that is not an integer, for example "abc", throws NumberFormatException
		// here, before any command is queued.
		int tid = Integer.parseInt(threadId);
		
		// Wrapped as a one-step sequence so run control can run it while the target can accept
		// commands; rm belongs to the step, and finalRm completes when the sequence ends.
		Sequence.Step insertEventPoint = new Sequence.Step() {
			@Override
			public void execute(final RequestMonitor rm) {
				// The command takes a disabled flag, so the enabled attribute is inverted: enabled
				// true is sent as disabled false.
				fConnection.queueCommand(
					fCommandFactory.createMpdBreakEvent(
							context,
							isTemporary,
							condition,
							ignoreCount,
							tid,
							!enabled, 
							path),
						new DataRequestMonitor<MIBreakInsertInfo>(getExecutor(), rm) {
							@Override
							protected void handleSuccess() {
								// A successful reply that has no breakpoint in it still counts as
								// a failed insertion.
								if (getData().getMIBreakpoints().length == 0) {
									rm.done(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID,
											IDsfStatusConstants.REQUEST_FAILED,
											MpdBreakpoints.EVENTPOINT_INSERTION_FAILURE, null));
									return;
								}

								// Only the first breakpoint of the reply is recorded; any others
								// are ignored.
								MIBreakpointDMData newBreakpoint = createMIBreakpointDMData(getData().getMIBreakpoints()[0]);
								final String reference = newBreakpoint.getNumber();
								// The number is used both as the map key and as the context id, so
								// an empty number is treated as a failure.
								if ("".equals(reference)) {
									rm.done(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID,
											IDsfStatusConstants.REQUEST_FAILED,
											MpdBreakpoints.EVENTPOINT_INSERTION_FAILURE, null));
									return;
								}
								contextBreakpoints.put(reference, newBreakpoint);

								final IBreakpointDMContext dmc = new MIBreakpointDMContext(MpdBreakpoints.this,
										new IDMContext[] { context }, reference);
								// Only the data is set on finalRm here; the sequence completes
								// finalRm after rm is done.
								finalRm.setData(dmc);
								getSession().dispatchEvent(new BreakpointAddedEvent(MpdBreakpoints.this, dmc),
										getProperties());
								rm.done();
							}

							@Override
							protected void handleError() {
								// Any backend error is reported with the eventpoint failure
								// message while keeping the exception from the original status.
								rm.done(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID,
										IDsfStatusConstants.REQUEST_FAILED,
										MpdBreakpoints.EVENTPOINT_INSERTION_FAILURE, getStatus().getException()));
							}

						});
			}
		};

		// finalRm receives the outcome of the whole sequence, including errors from the step.
		fRunControl.executeWithTargetAvailable(
				context,
				new Sequence.Step[] { insertEventPoint },
				finalRm);
	}

	protected void addRegWatchPoint(final IBreakpointsTargetDMContext context,
			final Map<String, Object> attributes, final DataRequestMonitor<IBreakpointDMContext> drm) {
		final IMIBreakpointsSynchronizer bs = getServicesTracker().getService(IMIBreakpointsSynchronizer.class);
		if (bs != null) {
			// Same adoption check as for eventpoints, but a miss falls through to a register
			// watchpoint insertion.
			bs.getTargetBreakpoint(
					context, 
					attributes, 
					new DataRequestMonitor<MIBreakpoint>(getExecutor(), drm) {
						@ConfinedToDsfExecutor("fExecutor")
						@Override
						protected void handleSuccess() {
							MIBreakpoint miBpt = getData();
							if (miBpt != null) {
								// The backend already reported this breakpoint; drop it from the
								// synchronizer's created list and track it here instead.
								bs.removeCreatedTargetBreakpoint(context, miBpt);

								MIBreakpointDMData newBreakpoint = createMIBreakpointDMData(miBpt);
								getBreakpointMap(context).put(newBreakpoint.getNumber(), newBreakpoint);
								// dispatch event
								final IBreakpointDMContext dmc = new MIBreakpointDMContext(MpdBreakpoints.this,
										new IDMContext[] { context }, newBreakpoint.getNumber());
								drm.setData(dmc);
								getSession().dispatchEvent(new BreakpointAddedEvent(MpdBreakpoints.this, dmc),
										getProperties());
								drm.done();
							} else {
								doAddRegWatchPoint(context, attributes, drm);
							}
						}
					});
		} else {
			doAddRegWatchPoint(context, attributes, drm);
		}
	}

	protected void doAddRegWatchPoint(IBreakpointsTargetDMContext context, Map<String, Object> attributes,
			DataRequestMonitor<IBreakpointDMContext> finalRm) {
		final Map<String, MIBreakpointDMData> contextBreakpoints = getBreakpointMap(context);
		if (contextBreakpoints == null) {
			finalRm.done(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID,
					IDsfStatusConstants.REQUEST_FAILED, "Unknown breakpoint context", null));
			return;
		}
		// Processor and register default to empty strings when absent; the other defaults match
		// those of eventpoints.
		String processor = (String)getProperty(attributes, REGWATCHPOINT_PROCESSOR, "");
		String register = (String)getProperty(attributes, REGWATCHPOINT_REGISTER, "");
		Boolean enabled = (Boolean)getProperty(attributes, IS_ENABLED, true);
		Boolean isTemporary = (Boolean)getProperty(attributes, IS_TEMPORARY, false);
		String condition = (String)getProperty(attributes, CONDITION, "");
		Integer ignoreCount = (Integer)getProperty(attributes, IGNORE_COUNT, 0);
		String threadId = (String)getProperty(attributes, THREAD_ID, "0");
		int tid = Integer.parseInt(threadId);
		
		// Same single-step structure as the eventpoint insertion; only the command and the failure
		// message differ.
		Sequence.Step insertRegWatchPoint = new Sequence.Step() {
			@Override
			public void execute(final RequestMonitor rm) {
				fConnection.queueCommand(
					fCommandFactory.createMpdRegWatchPoint(
							context,
							isTemporary,
							condition,
							ignoreCount,
							tid,
							!enabled, 
							processor,
							register
						),
						new DataRequestMonitor<MIBreakInsertInfo>(getExecutor(), rm) {
							@Override
							protected void handleSuccess() {
								// An empty reply and an empty breakpoint number both fail with the
								// register watchpoint failure message.
								if (getData().getMIBreakpoints().length == 0) {
									rm.done(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID,
											IDsfStatusConstants.REQUEST_FAILED,
											MpdBreakpoints.REGWATCHPOINT_INSERTION_FAILURE, null));
									return;
								}

								MIBreakpointDMData newBreakpoint = createMIBreakpointDMData(getData().getMIBreakpoints()[0]);
								final String reference = newBreakpoint.getNumber();
								if ("".equals(reference)) {
									rm.done(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID,
											IDsfStatusConstants.REQUEST_FAILED,
											MpdBreakpoints.REGWATCHPOINT_INSERTION_FAILURE, null));
									return;
								}
								contextBreakpoints.put(reference, newBreakpoint);

								final IBreakpointDMContext dmc = new MIBreakpointDMContext(MpdBreakpoints.this,
										new IDMContext[] { context }, reference);
								finalRm.setData(dmc);
								getSession().dispatchEvent(new BreakpointAddedEvent(MpdBreakpoints.this, dmc),
										getProperties());
								rm.done();
							}

							@Override
							protected void handleError() {
								// Backend errors keep their exception but take the register
								// watchpoint failure message.
								rm.done(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID,
										IDsfStatusConstants.REQUEST_FAILED,
										MpdBreakpoints.REGWATCHPOINT_INSERTION_FAILURE, getStatus().getException()));
							}

						});
			}
		};

		fRunControl.executeWithTargetAvailable(
				context,
				new Sequence.Step[] { insertRegWatchPoint },
				finalRm);
	}

	@ThreadSafe
	@Override
	public MpdBreakpointDMData createMIBreakpointDMData(MIBreakpoint breakpoint) {
		// Holds when breakpoints come from createMIBreakpoint below; with assertions disabled, any
		// other MIBreakpoint makes the cast throw ClassCastException.
		assert breakpoint instanceof MpdBreakpoint : breakpoint;
		
		return new MpdBreakpointDMData((MpdBreakpoint)breakpoint);
	}

	@ThreadSafe
	@Override
	public MpdBreakpoint createMIBreakpoint(MITuple tuple) {
		// Factory hook used when MI tuples are parsed, so parsed breakpoints are MpdBreakpoint
		// instances as createMIBreakpointDMData expects.
		return new MpdBreakpoint(tuple);
	}

	protected IBreakpointDMContext trackBreakpoint(IBreakpointsTargetDMContext context, MIBreakpoint miBpt) {
		// Starts tracking a breakpoint reported by the backend; returns null without a synchronizer.
		IMIBreakpointsSynchronizer bs = getServicesTracker().getService(IMIBreakpointsSynchronizer.class);
		if (bs != null) {
			bs.removeCreatedTargetBreakpoint(context, miBpt);

			MIBreakpointDMData newBreakpoint = createMIBreakpointDMData(miBpt);
			// Expects a map to exist for the context already, as insertBreakpoint ensures before
			// the add paths run.
			getBreakpointMap(context).put(newBreakpoint.getNumber(), newBreakpoint);
			// dispatch event
			IBreakpointDMContext dmc = new MIBreakpointDMContext(this,
					new IDMContext[] { context }, newBreakpoint.getNumber());
			// Dispatched after the map is updated, so a listener that queries the breakpoint finds
			// its data.
			getSession().dispatchEvent(new BreakpointAddedEvent(this, dmc), getProperties());
			return dmc;
		}
		return null;
	}
}
