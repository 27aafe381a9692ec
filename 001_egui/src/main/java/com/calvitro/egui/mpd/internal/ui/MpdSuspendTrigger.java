package com.calvitro.egui.mpd.internal.ui;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.contexts.ISuspendTrigger;
import org.eclipse.debug.ui.contexts.ISuspendTriggerListener;
import org.eclipse.swt.widgets.Display;

/**
 * Suspend trigger of an MPD launch: tells the debug UI (which then activates the debug context and
 * perspective) each time a context of the session suspends. Listens to the session's service events
 * from construction until the session ends.
 */
public class MpdSuspendTrigger implements ISuspendTrigger {

	private final DsfSession fSession;
	private final ILaunch fLaunch;
	/**
	 * ListenerList can be iterated while listeners are added or removed.
	 */
	private final ListenerList<ISuspendTriggerListener> fListeners = new ListenerList<>();

	public MpdSuspendTrigger(DsfSession session, ILaunch launch) {
		fSession = session;
		fLaunch = launch;
		// Registration runs on the session executor; a null filter means every service event
		// reaches the handlers.
		fSession.getExecutor().execute(() -> fSession.addServiceEventListener(MpdSuspendTrigger.this, null));
	}

	@Override
	public void addSuspendTriggerListener(ISuspendTriggerListener listener) {
		fListeners.add(listener);
	}

	@Override
	public void removeSuspendTriggerListener(ISuspendTriggerListener listener) {
		fListeners.remove(listener);
	}

	/**
	 * The listeners are UI code, so they are told on the UI thread; the suspended context goes with
	 * the launch.
	 */
	@DsfServiceEventHandler
	public void eventDispatched(final IRunControl.ISuspendedDMEvent event) {
		// With no listeners there is nothing to post to the UI thread.
		if (fListeners.isEmpty()) {
			return;
		}
		Display display = Display.getDefault();
		// Display.asyncExec throws on a disposed display, for example while the workbench shuts
		// down.
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(() -> {
			// The listeners are read when the runnable runs, so a listener added after the event
			// was queued is told too.
			for (ISuspendTriggerListener listener : fListeners) {
				listener.suspended(fLaunch, event.getDMContext());
			}
		});
	}
}
