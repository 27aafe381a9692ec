/*
 * Stand-in for DSF-GDB's command control, as the glue class the project names (see DESIGN.md),
 * with the hooks MpdControl overrides. initialize() takes the session's backend, starts command
 * processing on its MI streams (AbstractMIControlGlue), makes the debugger's process
 * (createBackendProcess), registers the control under its interfaces and class names, and, when
 * asked to, reads the debugger's features (-list-features). completeInitialization runs the
 * sequence getCompleteInitializationSequence gives (by default the final launch sequence of the
 * debugger's version). The control shuts down (ICommandControlShutdownDMEvent) when the backend
 * ends or when the control is shut down, which first asks the debugger to exit.
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.launching.FinalLaunchSequence;
import org.eclipse.cdt.dsf.gdb.launching.FinalLaunchSequence_7_0;
import org.eclipse.cdt.dsf.gdb.launching.FinalLaunchSequence_7_12;
import org.eclipse.cdt.dsf.gdb.launching.FinalLaunchSequence_7_2;
import org.eclipse.cdt.dsf.gdb.launching.FinalLaunchSequence_7_7;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.IMIBackend.BackendStateChangedEvent;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControlGlue;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIList;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class GDBControlGlue extends AbstractMIControlGlue implements IGDBControl {

	/** The command control went down. */
	public static class GDBControlShutdownDMEvent extends AbstractDMEvent<ICommandControlDMContext>
			implements ICommandControlShutdownDMEvent {
		public GDBControlShutdownDMEvent(ICommandControlDMContext context) {
			super(context);
		}
	}

	private static final AtomicInteger fgControlCount = new AtomicInteger();

	private final String fId;
	private final boolean fListFeatures;
	private final ILaunchConfiguration fLaunchConfiguration;
	private IMIBackend fBackend;
	private Process fBackendProcess;
	private List<String> fFeatures = Collections.emptyList();
	private boolean fShutdownDispatched;

	/**
	 * @param useThreadAndFrameOptions whether commands get "--thread"/"--frame" options
	 * @param listFeatures whether the control asks the debugger its features when it starts
	 */
	public GDBControlGlue(DsfSession session, boolean useThreadAndFrameOptions, boolean listFeatures, ILaunchConfiguration config,
			CommandFactory factory) {
		super(session, useThreadAndFrameOptions, factory);
		fListFeatures = listFeatures;
		fLaunchConfiguration = config;
		fId = "gdbControl[" + fgControlCount.incrementAndGet() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected BundleContext getBundleContext() {
		Bundle bundle = FrameworkUtil.getBundle(GDBControlGlue.class);
		return bundle != null ? bundle.getBundleContext() : null;
	}

	@Override
	public String getId() {
		return fId;
	}

	public ILaunchConfiguration getLaunchConfiguration() {
		return fLaunchConfiguration;
	}

	@Override
	protected ICommandControlDMContext createComandControlContext() {
		return new GDBControlDMContext(getSession().getId(), getId());
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				doInitialize(rm);
			}
		});
	}

	private void doInitialize(final RequestMonitor rm) {
		fBackend = getServicesTracker().getService(IMIBackend.class);
		if (fBackend == null || fBackend.getState() != IMIBackend.State.STARTED) {
			rm.done(new Status(IStatus.ERROR, GdbLaunch.GDB_DEBUG_MODEL_ID, "The debugger is not running")); //$NON-NLS-1$
			return;
		}
		getSession().addServiceEventListener(this, null);
		startCommandProcessing(fBackend.getMIInputStream(), fBackend.getMIOutputStream());
		try {
			fBackendProcess = createBackendProcess();
		} catch (IOException e) {
			rm.done(new Status(IStatus.ERROR, GdbLaunch.GDB_DEBUG_MODEL_ID, "Cannot make the debugger's process", e)); //$NON-NLS-1$
			return;
		}
		register(new String[] { ICommandControl.class.getName(), ICommandControlService.class.getName(),
				IMICommandControl.class.getName(), IGDBControl.class.getName(), AbstractMIControlGlue.class.getName(),
				GDBControlGlue.class.getName(), getClass().getName() }, new Hashtable<String, String>());
		if (!fListFeatures) {
			rm.done();
			return;
		}
		queueCommand(new MICommand<MIInfo>(getContext(), "-list-features"), new DataRequestMonitor<MIInfo>(getExecutor(), rm) { //$NON-NLS-1$
			@Override
			protected void handleCompleted() {
				// A debugger without the command has no features to tell.
				if (isSuccess()) {
					fFeatures = readFeatures(getData());
				}
				rm.done();
			}
		});
	}

	/** The strings of "features=[...]" in the reply. */
	private static List<String> readFeatures(MIInfo info) {
		List<String> features = new ArrayList<>();
		for (MIResult result : info.getMIOutput().getMIResultRecord().getMIResults()) {
			if ("features".equals(result.getVariable()) && result.getMIValue() instanceof MIList) { //$NON-NLS-1$
				for (MIValue value : ((MIList) result.getMIValue()).getMIValues()) {
					if (value instanceof MIConst) {
						features.add(((MIConst) value).getCString());
					}
				}
			}
		}
		return Collections.unmodifiableList(features);
	}

	@Override
	public List<String> getFeatures() {
		return fFeatures;
	}

	@Override
	public Process getGDBBackendProcess() {
		return fBackendProcess;
	}

	/**
	 * The debugger's process for the launch: without I/O when the backend has a full console,
	 * else the CLI process that runs what is typed as CLI commands.
	 */
	protected Process createBackendProcess() throws IOException {
		if (fBackend instanceof IGDBBackend && ((IGDBBackend) fBackend).isFullGdbConsoleSupported()) {
			return new GDBBackendProcessWithoutIO(this, (IGDBBackend) fBackend);
		}
		return new GDBBackendCLIProcess(this, fBackend);
	}

	@Override
	public void completeInitialization(Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		getExecutor().execute(getCompleteInitializationSequence(attributes, rm));
	}

	/** The final launch sequence for the debugger's version (the launch's GDB version). */
	protected Sequence getCompleteInitializationSequence(Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		String version = "0"; //$NON-NLS-1$
		Object launch = getSession().getModelAdapter(ILaunch.class);
		if (launch instanceof GdbLaunch) {
			try {
				version = ((GdbLaunch) launch).getGDBVersion();
			} catch (CoreException e) {
				// unknown: the base sequence
			}
		}
		if (LaunchUtils.compareVersions(version, "7.12") >= 0) { //$NON-NLS-1$
			return new FinalLaunchSequence_7_12(getSession(), attributes, rm);
		}
		if (LaunchUtils.compareVersions(version, "7.7") >= 0) { //$NON-NLS-1$
			return new FinalLaunchSequence_7_7(getSession(), attributes, rm);
		}
		if (LaunchUtils.compareVersions(version, "7.2") >= 0) { //$NON-NLS-1$
			return new FinalLaunchSequence_7_2(getSession(), attributes, rm);
		}
		if (LaunchUtils.compareVersions(version, "7.0") >= 0) { //$NON-NLS-1$
			return new FinalLaunchSequence_7_0(getSession(), attributes, rm);
		}
		return new FinalLaunchSequence(getSession(), attributes, rm);
	}

	/**
	 * Asks the debugger to exit; rm completes when it answered, or after 2 s, when a debugger
	 * still running is killed.
	 */
	@Override
	public void terminate(final RequestMonitor rm) {
		if (!isActive()) {
			rm.done();
			return;
		}
		final boolean[] finished = { false };
		final Runnable finish = () -> {
			if (!finished[0]) {
				finished[0] = true;
				rm.done();
			}
		};
		IDMContext context = getContext();
		queueCommand(getCommandFactory().createMIGDBExit(context), new DataRequestMonitor<MIInfo>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				finish.run();
			}
		});
		getExecutor().schedule(() -> {
			if (fBackend.getState() != IMIBackend.State.TERMINATED) {
				fBackend.destroy();
			}
			finish.run();
		}, 2, TimeUnit.SECONDS);
	}

	/** The backend ended: the control is down. */
	@DsfServiceEventHandler
	public void eventDispatched(BackendStateChangedEvent event) {
		if (event.getState() == IMIBackend.State.TERMINATED && fBackend.getId().equals(event.getBackendId())) {
			stopCommandProcessing();
			dispatchShutdown();
		}
	}

	private void dispatchShutdown() {
		if (!fShutdownDispatched) {
			fShutdownDispatched = true;
			getSession().dispatchEvent(new GDBControlShutdownDMEvent(getContext()), getProperties());
		}
	}

	/**
	 * Lets the debugger exit, reports the shutdown, and stops once the handlers of that event
	 * have run.
	 */
	@Override
	public void shutdown(final RequestMonitor rm) {
		terminate(new ImmediateRequestMonitor() {
			@Override
			protected void handleCompleted() {
				dispatchShutdown();
				// Events are delivered in order on the executor: this runs after the handlers.
				getExecutor().execute(() -> {
					getSession().removeServiceEventListener(GDBControlGlue.this);
					GDBControlGlue.super.shutdown(rm);
				});
			}
		});
	}
}
