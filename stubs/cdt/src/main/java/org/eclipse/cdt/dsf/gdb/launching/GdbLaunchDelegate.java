/*
 * Stand-in for DSF-GDB's launch delegate. getLaunch makes the launch (createGdbLaunch, with a
 * C/C++ source lookup director, which makes the DSF session); launch then asks the debugger's
 * version (getGDBVersion), gives the launch the services factory of that version
 * (newServiceFactory), runs the services sequence (getServicesSequence) on the session's executor,
 * calls initializeControl on the launch and runs the command control's complete-initialization
 * sequence with the configuration's attributes. When any of it fails, the launch is terminated
 * (session shut down, processes ended) and the error is thrown.
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.internal.core.sourcelookup.CSourceLookupDirector;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate2;
import org.eclipse.debug.core.model.ISourceLocator;

public class GdbLaunchDelegate implements ILaunchConfigurationDelegate2 {

	private final boolean fRequireCProject;

	/** @param requireCProject whether the configuration must name an open project */
	public GdbLaunchDelegate(boolean requireCProject) {
		fRequireCProject = requireCProject;
	}

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		CSourceLookupDirector director = new CSourceLookupDirector();
		String memento = configuration.getAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, (String) null);
		if (memento != null) {
			director.initializeFromMemento(memento, configuration);
		} else {
			director.initializeDefaults(configuration);
		}
		return createGdbLaunch(configuration, mode, director);
	}

	protected GdbLaunch createGdbLaunch(ILaunchConfiguration configuration, String mode, ISourceLocator locator) throws CoreException {
		return new GdbLaunch(configuration, mode, locator);
	}

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		SubMonitor pm = SubMonitor.convert(monitor, LaunchMessages.getString("GdbLaunchDelegate_0"), 10); //$NON-NLS-1$
		GdbLaunch gdbLaunch = (GdbLaunch) launch;
		try {
			launchDebugSession(config, gdbLaunch, pm);
		} catch (CoreException | RuntimeException e) {
			try {
				gdbLaunch.terminate();
			} catch (DebugException te) {
				DebugPlugin.log(te);
			}
			throw e;
		} finally {
			pm.done();
		}
	}

	private void launchDebugSession(ILaunchConfiguration config, GdbLaunch launch, SubMonitor pm) throws CoreException {
		if (fRequireCProject) {
			String name = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
			IProject project = name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			if (project == null || !project.isOpen()) {
				throw new CoreException(new Status(IStatus.ERROR, getPluginID(), "The launch needs an open C/C++ project, not \"" + name + '"')); //$NON-NLS-1$
			}
		}
		String version = getGDBVersion(config);
		launch.setGDBVersion(version);
		launch.setServiceFactory(newServiceFactory(config, version));
		launch.setCLILabel(getCLILabel(config, version));
		pm.worked(1);

		final DsfSession session = launch.getSession();
		Sequence servicesSequence = getServicesSequence(session, launch, pm.split(5));
		await(session, servicesSequence, "GdbLaunchDelegate_1"); //$NON-NLS-1$

		launch.initializeControl();

		final Map<String, Object> attributes = config.getAttributes();
		final IProgressMonitor finalPm = pm.split(4);
		Query<Object> completeInitialization = new Query<Object>() {
			@Override
			protected void execute(final DataRequestMonitor<Object> rm) {
				DsfServicesTracker tracker = new DsfServicesTracker(GdbLaunch.getBundleContext(), session.getId());
				IGDBControl control = tracker.getService(IGDBControl.class);
				tracker.dispose();
				if (control == null) {
					rm.done(new Status(IStatus.ERROR, getPluginID(), "No command control in the debug session")); //$NON-NLS-1$
					return;
				}
				control.completeInitialization(attributes, new RequestMonitorWithProgress(ImmediateExecutor.getInstance(), finalPm) {
					@Override
					protected void handleCompleted() {
						rm.done(getStatus());
					}
				});
			}
		};
		await(session, completeInitialization, "GdbLaunchDelegate_2"); //$NON-NLS-1$
	}

	/** Runs the sequence or query on the session's executor and waits for it; its error is thrown. */
	private void await(DsfSession session, Runnable work, String messageKey) throws CoreException {
		try {
			session.getExecutor().execute(work);
			((Future<?>) work).get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof CoreException) {
				throw (CoreException) e.getCause();
			}
			throw new CoreException(new Status(IStatus.ERROR, getPluginID(), LaunchMessages.getString(messageKey), e.getCause()));
		} catch (InterruptedException | RejectedExecutionException e) {
			throw new CoreException(new Status(IStatus.ERROR, getPluginID(), LaunchMessages.getString("GdbLaunchDelegate_3"), e)); //$NON-NLS-1$
		}
	}

	/** The version of the debugger the configuration runs. */
	protected String getGDBVersion(ILaunchConfiguration config) throws CoreException {
		return LaunchUtils.getGDBVersion(config);
	}

	/** The factory of the services for a debugger of this version. */
	protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version) {
		return new GdbDebugServicesFactory(version);
	}

	/** The sequence that creates and initializes the session's services, to run on its executor. */
	protected Sequence getServicesSequence(DsfSession session, ILaunch launch, IProgressMonitor pm) {
		return new ServicesLaunchSequence(session, (GdbLaunch) launch, pm);
	}

	/** The label of the debugger's process in the launch. */
	protected String getCLILabel(ILaunchConfiguration config, String gdbVersion) throws CoreException {
		return LaunchUtils.getGDBPath(config).lastSegment() + " (" + gdbVersion + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The plug-in id in the errors of the launch. */
	protected String getPluginID() {
		return GdbLaunch.GDB_DEBUG_MODEL_ID;
	}

	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) {
		return false;
	}

	@Override
	public boolean finalLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) {
		return true;
	}

	@Override
	public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) {
		return true;
	}
}
