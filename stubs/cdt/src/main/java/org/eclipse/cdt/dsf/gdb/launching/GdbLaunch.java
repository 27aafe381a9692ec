/*
 * Stand-in for DSF-GDB's launch: a platform launch that owns a DSF session (with its executor,
 * made when the launch is made) and the services factory the launch delegate chose. Every
 * service created through getServiceFactory() is remembered, and shutdownSession shuts them down
 * in the reverse order and ends the session. The session has the launch as its ILaunch model
 * adapter. Terminating the launch shuts the session down and then terminates its processes; the
 * launch also shuts the session down when the command control reports its shutdown.
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.internal.provisional.model.IMemoryBlockRetrievalManager;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlShutdownDMEvent;
import org.eclipse.cdt.dsf.gdb.internal.memory.GdbMemoryBlockRetrievalManager;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class GdbLaunch extends Launch {

	/** The debug model (and plug-in) id of DSF-GDB sessions. */
	public static final String GDB_DEBUG_MODEL_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$

	/** The IProcess.ATTR_PROCESS_TYPE of the debugger's process in the launch. */
	public static final String GDB_PROCESS_TYPE = GDB_DEBUG_MODEL_ID + ".gdbProcess"; //$NON-NLS-1$

	private final DefaultDsfExecutor fExecutor;
	private final DsfSession fSession;
	private IDsfDebugServicesFactory fServiceFactory;
	/** The services made through getServiceFactory(), in the order they were made. */
	private final List<IDsfService> fServices = Collections.synchronizedList(new ArrayList<>());
	private String fGDBVersion;
	private String fCLILabel;
	private GdbMemoryBlockRetrievalManager fMemRetrievalManager;

	// Confined to the executor: null before shutdownSession, then the monitors waiting for it.
	private List<RequestMonitor> fShutdownWaiters;
	private volatile boolean fShutDown;
	private boolean fTerminateFired;

	private final IDsfDebugServicesFactory fRecordingFactory = new IDsfDebugServicesFactory() {
		@Override
		public <V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments) {
			V service = fServiceFactory.createService(clazz, session, optionalArguments);
			if (service instanceof IDsfService) {
				fServices.add((IDsfService) service);
			}
			return service;
		}
	};

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
		fExecutor = new DefaultDsfExecutor(GDB_DEBUG_MODEL_ID);
		fSession = DsfSession.startSession(fExecutor, GDB_DEBUG_MODEL_ID);
		fExecutor.execute(() -> {
			fSession.registerModelAdapter(ILaunch.class, GdbLaunch.this);
			fSession.addServiceEventListener(GdbLaunch.this, null);
		});
	}

	public DsfExecutor getDsfExecutor() {
		return fExecutor;
	}

	public DsfSession getSession() {
		return fSession;
	}

	/** The factory of this launch's services; the launch shuts down what it makes. */
	public IDsfDebugServicesFactory getServiceFactory() {
		return fRecordingFactory;
	}

	void setServiceFactory(IDsfDebugServicesFactory factory) {
		fServiceFactory = factory;
	}

	/** The debugger program of the launch configuration. */
	public IPath getGDBPath() {
		try {
			return LaunchUtils.getGDBPath(getLaunchConfiguration());
		} catch (CoreException e) {
			return new Path("gdb"); //$NON-NLS-1$
		}
	}

	/** The version of the debugger, as the launch delegate found it or "<gdb> --version" tells. */
	public String getGDBVersion() throws CoreException {
		if (fGDBVersion == null) {
			fGDBVersion = LaunchUtils.getGDBVersion(getLaunchConfiguration());
		}
		return fGDBVersion;
	}

	void setGDBVersion(String version) {
		fGDBVersion = version;
	}

	/** The label of the debugger's process, as the launch delegate chose it. */
	String getCLILabel() {
		return fCLILabel;
	}

	void setCLILabel(String label) {
		fCLILabel = label;
	}

	/**
	 * Called once the services are up: makes the session's memory block retrieval manager its
	 * IMemoryBlockRetrievalManager model adapter.
	 */
	public void initializeControl() throws CoreException {
		try {
			fExecutor.submit(() -> {
				fMemRetrievalManager = new GdbMemoryBlockRetrievalManager(GDB_DEBUG_MODEL_ID, getLaunchConfiguration(), fSession);
				fSession.registerModelAdapter(IMemoryBlockRetrievalManager.class, fMemRetrievalManager);
				fSession.addServiceEventListener(fMemRetrievalManager, null);
				return null;
			}).get();
		} catch (InterruptedException | ExecutionException | RejectedExecutionException e) {
			Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
			if (cause instanceof CoreException) {
				throw (CoreException) cause;
			}
			throw new CoreException(new Status(IStatus.ERROR, GDB_DEBUG_MODEL_ID, "Cannot initialize the debugger's memory retrieval", cause)); //$NON-NLS-1$
		}
	}

	/**
	 * Adds the command control's backend process to the launch as the debugger's process, with the
	 * label given. To be called on the executor, once the command control is up.
	 */
	public void addCLIProcessFromExecutorThread(String label) {
		DsfServicesTracker tracker = new DsfServicesTracker(getBundleContext(), fSession.getId());
		IGDBControl control = tracker.getService(IGDBControl.class);
		tracker.dispose();
		Process process = control != null ? control.getGDBBackendProcess() : null;
		if (process == null) {
			DebugPlugin.log(new Status(IStatus.ERROR, GDB_DEBUG_MODEL_ID, "No debugger process to add to " + this)); //$NON-NLS-1$
			return;
		}
		Map<String, String> attributes = new HashMap<>();
		attributes.put(IProcess.ATTR_PROCESS_TYPE, GDB_PROCESS_TYPE);
		DebugPlugin.newProcess(this, process, label, attributes);
	}

	/**
	 * Shuts down the services made through the factory, last made first, and ends the session.
	 * To be called on the executor; a second call completes when the first shutdown is done.
	 */
	public void shutdownSession(final RequestMonitor rm) {
		if (fShutDown) {
			rm.done();
			return;
		}
		if (fShutdownWaiters != null) {
			fShutdownWaiters.add(rm);
			return;
		}
		fShutdownWaiters = new ArrayList<>();
		fShutdownWaiters.add(rm);
		if (fMemRetrievalManager != null) {
			fSession.removeServiceEventListener(fMemRetrievalManager);
			fMemRetrievalManager.dispose();
			fMemRetrievalManager = null;
		}
		List<IDsfService> services;
		synchronized (fServices) {
			services = new ArrayList<>(fServices);
			fServices.clear();
		}
		Collections.reverse(services);
		shutdownServices(services.iterator(), new RequestMonitor(fExecutor, null) {
			@Override
			protected void handleCompleted() {
				fSession.removeServiceEventListener(GdbLaunch.this);
				DsfSession.endSession(fSession);
				fShutDown = true;
				for (RequestMonitor waiter : fShutdownWaiters) {
					waiter.done();
				}
				fireChanged();
				if (isTerminated()) {
					fireTerminate();
				}
			}
		});
	}

	private void shutdownServices(final Iterator<IDsfService> services, final RequestMonitor rm) {
		if (!services.hasNext()) {
			rm.done();
			return;
		}
		IDsfService service = services.next();
		RequestMonitor next = new RequestMonitor(fExecutor, null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					DebugPlugin.log(getStatus());
				}
				shutdownServices(services, rm);
			}
		};
		try {
			service.shutdown(next);
		} catch (RuntimeException e) {
			next.done(new Status(IStatus.ERROR, GDB_DEBUG_MODEL_ID, "Error shutting down " + service, e)); //$NON-NLS-1$
		}
	}

	/** The command control went down (the debugger exited or was shut down): end the session. */
	@DsfServiceEventHandler
	public void eventDispatched(ICommandControlShutdownDMEvent event) {
		shutdownSession(new RequestMonitor(ImmediateExecutor.getInstance(), null));
	}

	@Override
	public boolean canTerminate() {
		return !fShutDown || super.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return fShutDown && (getProcesses().length == 0 || super.isTerminated());
	}

	/** Shuts the session down, then terminates the processes still left in the launch. */
	@Override
	public void terminate() throws DebugException {
		if (!fShutDown) {
			Query<Object> shutdown = new Query<Object>() {
				@Override
				protected void execute(DataRequestMonitor<Object> rm) {
					shutdownSession(rm);
				}
			};
			try {
				fExecutor.execute(shutdown);
				shutdown.get();
			} catch (RejectedExecutionException e) {
				// the executor is gone, so is the session
			} catch (InterruptedException | ExecutionException e) {
				throw new DebugException(new Status(IStatus.ERROR, GDB_DEBUG_MODEL_ID, "Error shutting down the debug session", e)); //$NON-NLS-1$
			}
		}
		// The debugger's exit ends the processes it ran: give them a moment before ending the rest.
		long deadline = System.currentTimeMillis() + 3000;
		for (IProcess process : getProcesses()) {
			while (!process.isTerminated() && System.currentTimeMillis() < deadline) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		super.terminate();
	}

	@Override
	protected void fireTerminate() {
		synchronized (this) {
			if (fTerminateFired) {
				return;
			}
			fTerminateFired = true;
		}
		super.fireTerminate();
	}

	/** A removed launch shuts its session down, if still up, and then its executor. */
	@Override
	public void launchRemoved(ILaunch launch) {
		super.launchRemoved(launch);
		if (this == launch) {
			try {
				fExecutor.execute(() -> shutdownSession(new RequestMonitor(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						fExecutor.shutdown();
					}
				}));
			} catch (RejectedExecutionException e) {
				// already shut down
			}
		}
	}

	static BundleContext getBundleContext() {
		Bundle bundle = FrameworkUtil.getBundle(GdbLaunch.class);
		return bundle != null ? bundle.getBundleContext() : null;
	}
}
