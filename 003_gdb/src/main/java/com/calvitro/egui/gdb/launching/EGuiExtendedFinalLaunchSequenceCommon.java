package com.calvitro.egui.gdb.launching;

import com.calvitro.egui.gdb.EGuiGdbConstants;
import com.calvitro.egui.gdb.EGuiGdbPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIRunControl;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Holds the step logic shared by all final launch sequence variants, which reach it through
 * CommonCallbacks.
 */
@SuppressWarnings("restriction")
public class EGuiExtendedFinalLaunchSequenceCommon {
	
	public interface CommonCallbacks {
		String[] getSuperExecutionOrder(String group);
		Map<String, Object> getAttributes();
		DsfSession getSession();
		DsfExecutor getExecutor();
	}
	
	private CommonCallbacks fCallbacks;
	
	public EGuiExtendedFinalLaunchSequenceCommon(CommonCallbacks callbacks) {
		fCallbacks = callbacks;
	}
	
	protected String[] getExecutionOrder(String group) {
		// Only the top-level group is extended; null is returned for any other group, including
		// the sub-groups the base sequence defines.
		if (ReflectionSequence.GROUP_TOP_LEVEL.equals(group)) {
			// Start from the default steps in the sequence.
			List<String> orderList = new ArrayList<String>(
					Arrays.asList(fCallbacks.getSuperExecutionOrder(ReflectionSequence.GROUP_TOP_LEVEL)));

			// Insert the new step just before stepCleanup
			orderList.add(orderList.indexOf("stepCleanup"), "stepRunPostLaunchSource"); //$NON-NLS-1$ //$NON-NLS-2$ 

			// If "stepCleanup" is absent, indexOf returns -1 and add throws
			// IndexOutOfBoundsException, so the base order must contain that step.
			return orderList.toArray(new String[orderList.size()]);
		}
		return null;
	}
	
	// This step sources the post-launch script file, if one is configured.
	public void stepRunPostLaunchSource(final RequestMonitor rm) {
		// Get services we need
		DsfServicesTracker tracker = new DsfServicesTracker(EGuiGdbPlugin.getBundleContext(), fCallbacks.getSession().getId());
		// Stored in a field because the suspended-event handler later needs the same control.
		fControl = tracker.getService(IGDBControl.class);
		IMIRunControl runControl = tracker.getService(IMIRunControl.class);
		// The services are already held, so the tracker can be released before they are used.
		tracker.dispose();

		// The run control is not checked for null here and is dereferenced below.
		if (fControl == null) {
			rm.done(new Status(IStatus.ERROR, EGuiGdbPlugin.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR, "Cannot obtain service", null)); //$NON-NLS-1$
			return;
		}

		// Look for the post-launch source file in the launch attributes
		Object object = fCallbacks.getAttributes().get(EGuiGdbConstants.PREFIX + "GDB_POST_LAUNCH_SOURCE_FILE"); //$NON-NLS-1$
		// A missing, non-string or empty attribute means no script is configured, and the step
		// completes immediately at the final done().
		if (object instanceof String) {
			if (((String) object).length() > 0) {
				fPostLaunchSource = (String) object;

				// Wait for a suspended event before executing the
				// command. This is necessary because the queue
				// will not execute commands until it sees a
				// suspended event.
				// Because it is possible that we may have already had the suspended
				// event (if an early breakpoint is set, during
				// stepInitialApplicationBreakpoint for example) we check that first
				// and send the command now if we are in that state.
				// Otherwise, we will send the command as soon as we receive the suspended
				// event.
				if (runControl.isSuspended(null)) {
					// If we are already suspended don't wait for an event
					doSource(fControl, fPostLaunchSource, rm);
				} else {
					// If not suspended, wait until we are
					fRm = rm;
					// The request monitor is left pending until a suspended event arrives; it is
					// completed only by doSource.
					fControl.getSession().addServiceEventListener(this, null);
				}
				// Returning here leaves completion of rm to the sourced command.
				return;
			}
		}
		rm.done();
	}

	private IGDBControl	fControl;
	private String fPostLaunchSource;
	private RequestMonitor fRm;

	/**
	 * Deregisters on the first suspended event so the script is sourced only once per launch.
	 */
	@DsfServiceEventHandler
	public void eventDispatched(IRunControl.ISuspendedDMEvent e) {
		fControl.getSession().removeServiceEventListener(this);
		
		doSource(fControl, fPostLaunchSource, fRm);
	}
		
	/**
	 * The data monitor wraps rm, so the command's success or failure becomes the step's result.
	 */
	private void doSource(IGDBControl control, String postLaunchSource, RequestMonitor rm) {
		control.queueCommand(
				control.getCommandFactory().createCLISource(control.getContext(), postLaunchSource),
				new DataRequestMonitor<MIInfo>(fCallbacks.getExecutor(), rm));		
	}
}
