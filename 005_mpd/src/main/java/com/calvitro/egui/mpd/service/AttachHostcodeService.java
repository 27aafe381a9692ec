/*
 * DSF service that starts a CDT attach-debug launch against the host process whose pid comes from
 * an MPD connection-info command, and tracks whether that host code is running. Initialization
 * looks up the command control and backend services, registers the service, and caches the
 * connection info. launchAttachHostcode builds the attach configuration, listens to the launch
 * manager and starts the launch on the UI thread. When the matching GdbLaunch appears, its
 * session's suspend and resume events drive the running flag, and its termination clears the
 * tracked configuration. Each real change of that flag is dispatched as an
 * IAttachHostcodeStateChanged event.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.command.MpdCommandFactory;
import com.calvitro.egui.mpd.service.command.MpdConnectionInfoInfo;

import java.util.Hashtable;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControlDMContext;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;

/**
 * CDT Service component for handling actions relating to using
 * an external tool to debug a simulation model through a hostcall.
 *
 */
public class AttachHostcodeService extends AbstractDsfService implements
		IAttachHostcodeService {

	/**
	 * These five fields are filled by doInitialize; the cache stays null until the first
	 * connection-info query succeeds.
	 */
	private ICommandControlService fConnection;
	private MpdCommandFactory fCommandFactory;
	private GDBControlDMContext fControlDmc;
	private IGDBBackend fMIBackend;
	private MpdConnectionInfoInfo fMpdConnectionInfoCache;
	/**
	 * Non-null from the moment an attach launch is requested until that launch terminates;
	 * canLaunchAttachHostcode refuses a second launch while it is set. It is volatile because the
	 * launch manager's threads read and clear it.
	 */
	private volatile ILaunchConfiguration fLaunchedConfig;
	private GdbLaunch fLaunch;
	/**
	 * One listener instance is kept so the same object can be removed both on termination and in
	 * shutdown.
	 */
	private LaunchesListener fLaunchesListener = new LaunchesListener();
	private LaunchedGdbListeners fLaunchedGdbListeners = new LaunchedGdbListeners();
	/**
	 * Starts true, so the first suspend of the attached process changes the state and dispatches
	 * an event.
	 */
	private boolean fHostcodeRunning = true;

	private class LaunchesListener implements ILaunchesListener2 {
		@Override
		public void launchesTerminated(ILaunch[] launches) {
			for (ILaunch launch : launches) {
				// After fLaunchedConfig is cleared, equals(null) is false, so later terminations
				// are ignored.
				if (launch.getLaunchConfiguration().equals(fLaunchedConfig)) {
					fLaunchedConfig = null;
					// Termination resets the state to running and detaches the listener; the next
					// launchAttachHostcode adds it again.
					setHostcodeRunning(true);
					DebugPlugin.getDefault().getLaunchManager()
							.removeLaunchListener(this);
				}
			}
		}

		@Override
		public void launchesRemoved(ILaunch[] launches) {
		}

		@Override
		public void launchesChanged(ILaunch[] launches) {
		}

		@Override
		public void launchesAdded(ILaunch[] launches) {
			for (ILaunch launch : launches) {
				// Only a GdbLaunch exposes the DSF session whose run-control events are needed.
				if (launch.getLaunchConfiguration().equals(fLaunchedConfig)
						&& launch instanceof GdbLaunch) {
					fLaunch = (GdbLaunch) launch;
					fLaunch.getSession().addServiceEventListener(
							fLaunchedGdbListeners, null);
					// The host code is marked stopped as soon as the attach launch is added,
					// before any suspend event arrives.
					setHostcodeRunning(false);
				}
			}
		}
	}

	/**
	 * Subscribed to the attached debugger's session; a suspend sets the state to not running and a
	 * resume sets it to running.
	 */
	protected class LaunchedGdbListeners {
		@DsfServiceEventHandler
		public void event(IRunControl.ISuspendedDMEvent event) {
			setHostcodeRunning(false);
		}

		@DsfServiceEventHandler
		public void event(IRunControl.IResumedDMEvent event) {
			setHostcodeRunning(true);
		}
	}

	/**
	 * @param session
	 *            the DSF session.
	 */
	public AttachHostcodeService(DsfSession session) {
		super(session);
	}

	/**
	 * Get the OSGi bundle context associated to this service.
	 * 
	 * @return Bundle context.
	 */
	protected BundleContext getBundleContext() {
		return MpdPlugin.getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		// doInitialize runs only if the base initialization succeeds; a base failure is passed on
		// to rm by the wrapping monitor.
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				doInitialize(rm);
			}
		});
	}

	/**
	 * The command control and command factory must be set before getMpdConnectionInfo queues its
	 * command. rm is completed only when that query finishes, so a failed query also fails
	 * initialization.
	 */
	private void doInitialize(RequestMonitor rm) {
		fConnection = getServicesTracker().getService(
				ICommandControlService.class);
		fCommandFactory = getServicesTracker().getService(
				IMpdCommandControl.class).getCommandFactory();
		fMIBackend = getServicesTracker().getService(IGDBBackend.class);
		fControlDmc = new GDBControlDMContext(getSession().getId(),
				fMIBackend.getId());

		// And register this service.
		register(new String[] { IAttachHostcodeService.class.getName() },
				new Hashtable<String, String>());

		// load in the connection info so no need to retrieve
		// every time
		getMpdConnectionInfo(new DataRequestMonitor<MpdConnectionInfoInfo>(
				getExecutor(), rm));
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		// The launch listener is removed before unregistering, so no launch events reach a service
		// that is shutting down.
		DebugPlugin.getDefault().getLaunchManager()
				.removeLaunchListener(fLaunchesListener);
		unregister();
		super.shutdown(rm);
	}

	private void getMpdConnectionInfo(
			final DataRequestMonitor<MpdConnectionInfoInfo> rm) {
		// Until a query succeeds, each call queues its own command. A failed query leaves the
		// cache null, so the next call tries again. Once the cache is filled, callers are answered
		// immediately.
		if (fMpdConnectionInfoCache == null) {
			fConnection.queueCommand(fCommandFactory
					.createMpdConnectionInfo(fControlDmc),
					new DataRequestMonitor<MpdConnectionInfoInfo>(
							getExecutor(), rm) {
						@Override
						public void handleSuccess() {
							fMpdConnectionInfoCache = getData();
							rm.done(fMpdConnectionInfoCache);
						}
					});
		} else {
			rm.done(fMpdConnectionInfoCache);
		}
	}

	@Override
	public void launchAttachHostcode(final RequestMonitor rm) {
		getMpdConnectionInfo(new DataRequestMonitor<MpdConnectionInfoInfo>(
				getExecutor(), rm) {
			@Override
			public void handleSuccess() {
				try {
					// The pid comes from the connection info. If createLaunchConfig throws, the
					// field keeps its earlier value.
					fLaunchedConfig = createLaunchConfig(getData()
							.getHostPid());
					// The listener is added before the launch starts, so launchesAdded sees the
					// new GdbLaunch.
					DebugPlugin.getDefault().getLaunchManager()
							.addLaunchListener(fLaunchesListener);
					// DebugUITools.launch is run on the display thread, so rm completes before the
					// launch itself has started.
					Display.getDefault().asyncExec(
							() -> DebugUITools.launch(fLaunchedConfig,
									ILaunchManager.DEBUG_MODE));
				} catch (CoreException e) {
					rm.setStatus(new Status(IStatus.ERROR,
							MpdPlugin.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED,
							"Cannot attach to simulator.", e));
				}
				// Reached on both paths, so rm always completes, carrying the error status if the
				// configuration could not be built.
				rm.done();
			}
		});
	}

	protected ILaunchConfiguration createLaunchConfig(int pid)
			throws CoreException {
		ILaunchManager launchManager = DebugPlugin.getDefault()
				.getLaunchManager();
		ILaunchConfigurationType type = launchManager
				.getLaunchConfigurationType("org.eclipse.cdt.launch.attachLaunchType");
		// A new working copy of the CDT attach launch type is returned without being saved.
		ILaunchConfigurationWorkingCopy ret = type.newInstance(null,
				"Attach Hostcode Launch");
		ret.setAttribute(
				ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, ICDTLaunchConfigurationConstants.DEBUGGER_MODE_ATTACH);
		// Passing a null String removes the working-directory attribute.
		ret.setAttribute(ICDTLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY,
				(String) null);
		ret.setAttribute(ICDTLaunchConfigurationConstants.ATTR_ATTACH_PROCESS_ID,
				pid);
		// Only on Windows is the debugger executable set explicitly, from the CALVITRO_HOME and
		// CALVITRO_ARCH environment variables; elsewhere the default applies.
		if (System.getProperty("os.name").toLowerCase()
				.indexOf("windows") != -1) {
			ret.setAttribute(LaunchUtils.ATTR_DEBUG_NAME,
					"${env_var:CALVITRO_HOME}/lib/${env_var:CALVITRO_ARCH}/gdb/host-gdb.exe");
		}
		return ret;
	}

	@Override
	public void canLaunchAttachHostcode(
			DataRequestMonitor<Boolean> rm) {
		getMpdConnectionInfo(new DataRequestMonitor<MpdConnectionInfoInfo>(
				getExecutor(), rm) {
			@Override
			public void handleSuccess() {
				MpdConnectionInfoInfo info = getData();
				boolean canLaunch;
				// For example, with no tracked launch and MPD and host hostnames both equal, the
				// result is true. A missing MPD hostname, or differing hostnames, gives false.
				if (fLaunchedConfig != null)
					canLaunch = false;
				else if (info.getMpdHostname() == null)
					canLaunch = false;
				else if (!info.getMpdHostname().equals(
						info.getHostHostname()))
					canLaunch = false;
				else
					canLaunch = true;
				rm.done(canLaunch);
			}
		});
	}

	/**
	 * Immutable event value that carries the new running state.
	 */
	protected static class AttachHostcodeStateChanged implements
	IAttachHostcodeStateChanged {

		private boolean running;

		/**
		 * @param running whether the hostcode is running
		 */
		public AttachHostcodeStateChanged(boolean running) {
			this.running = running;
		}

		@Override
		public boolean isHostcodeRunning() {
			return running;
		}

	}
	
	/**
	 * For example, from true, a suspend sets false and dispatches one event, and a second suspend
	 * dispatches nothing.
	 */
	private synchronized void setHostcodeRunning(boolean running) {
		// Events are dispatched only on a real change, so repeated suspend or resume notifications
		// stay silent. The launch manager's, the attached session's and this executor's threads
		// all call this, so the check and the change are made under one lock.
		if (running != fHostcodeRunning) {
			fHostcodeRunning = running;
			getSession().dispatchEvent(new AttachHostcodeStateChanged(running), getProperties());
		}
	}

}
