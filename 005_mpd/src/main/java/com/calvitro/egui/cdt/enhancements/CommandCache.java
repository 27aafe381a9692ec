package com.calvitro.egui.cdt.enhancements;

import com.calvitro.egui.mpd.core.MpdPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Caches the results of debugger commands. Equal commands (for MI commands: same class, context
 * and text) share one result until reset(); a request for a command already on its way waits for
 * that reply instead of sending it again. A command is sent only while its context is available: the
 * availability set for the context itself, else for the nearest ancestor it was set for. Results
 * already cached are served whatever the availability; failed commands are not cached.
 */
@ConfinedToDsfExecutor("fSession#getExecutor")
public class CommandCache {

	private final DsfSession fSession;
	private final ICommandControl fCommandControl;

	/**
	 * Keys rely on the commands' equals and hashCode: equal commands share one entry here and in
	 * fWaitingRequests.
	 */
	private final Map<ICommand<?>, ICommandResult> fCachedResults = new HashMap<ICommand<?>, ICommandResult>();

	/** The requests waiting for each command sent and not answered yet. */
	private final Map<ICommand<?>, List<DataRequestMonitor<?>>> fWaitingRequests = new HashMap<ICommand<?>, List<DataRequestMonitor<?>>>();

	private final Map<IDMContext, Boolean> fContextAvailable = new HashMap<IDMContext, Boolean>();

	public CommandCache(DsfSession session, ICommandControl control) {
		fSession = session;
		fCommandControl = control;
	}

	/**
	 * Sets whether commands for the context, and for those below it that have no setting of
	 * their own, may be sent: a target that runs cannot answer them.
	 */
	public void setContextAvailable(IDMContext context, boolean available) {
		fContextAvailable.put(context, available);
	}

	private boolean isContextAvailable(IDMContext context) {
		if (context == null) {
			// A command without a context is never sent; its request fails.
			return false;
		}
		Boolean available = fContextAvailable.get(context);
		if (available != null) {
			return available;
		}
		// Without a setting of its own, a context is available if any parent resolves to
		// available; one with neither a setting nor parents is unavailable.
		for (IDMContext parent : context.getParents()) {
			if (isContextAvailable(parent)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public <V extends ICommandResult> void execute(final ICommand<V> command, DataRequestMonitor<V> rm) {
		ICommandResult result = fCachedResults.get(command);
		if (result != null) {
			// Served even while the context is unavailable.
			rm.setData((V) result);
			rm.done();
			return;
		}
		List<DataRequestMonitor<?>> waiting = fWaitingRequests.get(command);
		if (waiting != null) {
			// Joins the command already sent; it is answered with that reply, and the command is
			// not sent twice.
			waiting.add(rm);
			return;
		}
		if (!isContextAvailable(command.getContext())) {
			rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED,
					"Target not available to run " + command, null)); //$NON-NLS-1$
			rm.done();
			return;
		}

		final List<DataRequestMonitor<?>> requests = new ArrayList<DataRequestMonitor<?>>();
		requests.add(rm);
		// Registered before queueing, so an equal request made before the reply joins this list.
		fWaitingRequests.put(command, requests);
		fCommandControl.queueCommand(command, new DataRequestMonitor<V>(fSession.getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				// After a reset the command no longer maps to these requests: the reply may be stale,
				// so it goes to them but is not kept.
				if (fWaitingRequests.get(command) == requests) {
					fWaitingRequests.remove(command);
					if (isSuccess()) {
						// Failures are not stored, so the next equal request sends the command
						// again.
						fCachedResults.put(command, getData());
					}
				}
				for (DataRequestMonitor<?> request : requests) {
					if (isSuccess()) {
						((DataRequestMonitor<V>) request).setData(getData());
					} else {
						request.setStatus(getStatus());
					}
					request.done();
				}
			}
		});
	}

	/**
	 * Forgets every result; commands on their way still answer their requests.
	 */
	public void reset() {
		fCachedResults.clear();
		// Requests made from now on send their command anew instead of joining one on its way.
		// Availability settings are kept.
		fWaitingRequests.clear();
	}
}
