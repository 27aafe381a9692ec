/*
 * Stand-in for DSF-GDB's Debug view provider: the view model of the Debug view for a GDB session.
 * Its layout is made by createNodes() (by default: the launch, and under it its processes).
 * Changes and terminations of launches, and process events, become view-model events; after
 * each suspension a FullStackRefreshEvent for the suspended context follows. While an event is
 * being handled, a new event may skip waiting ones: canSkipHandlingEvent2 is asked from the
 * newest waiting event back, SKIP dropping it, NEXT keeping it and going on, DONT_SKIP keeping
 * it and stopping; by default run-state changes of a context replace older ones still waiting.
 * A launch event handled under a new layout (another root node) may find the launch's rows made
 * anew, collapsed (a layout that hid them came before): unless a resumption followed the last
 * suspension, the last suspension of each context it was about (the triggering contexts of a
 * container's) is then handled again, oldest first and none skipped, so that the rows they
 * expanded come back, and the last one's selection.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerSuspendedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IResumedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.launch.FullStackRefreshEvent;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.launch.LaunchRootVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.launch.LaunchRootVMNode.LaunchesEvent;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IRootVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMModelProxy;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

@SuppressWarnings("restriction")
public class LaunchVMProvider extends AbstractDMVMProvider {

	public enum SKIP_RESULT {
		SKIP, NEXT, DONT_SKIP
	}

	private final ILaunchesListener2 fLaunchesListener = new ILaunchesListener2() {
		@Override
		public void launchesChanged(ILaunch[] launches) {
			handleEvent(new LaunchesEvent(launches, LaunchesEvent.Type.CHANGED));
		}

		@Override
		public void launchesTerminated(ILaunch[] launches) {
			handleEvent(new LaunchesEvent(launches, LaunchesEvent.Type.TERMINATED));
		}

		@Override
		public void launchesAdded(ILaunch[] launches) {
		}

		@Override
		public void launchesRemoved(ILaunch[] launches) {
		}
	};

	/** Events of the processes of the launches this provider shows. */
	private final IDebugEventSetListener fDebugEventListener = events -> {
		for (DebugEvent event : events) {
			if (event.getSource() instanceof IProcess && isShown(((IProcess) event.getSource()).getLaunch())) {
				handleEvent(event);
			}
		}
	};

	/**
	 * The last suspension of each context, the newest last; whether a resumption followed the
	 * newest; the root node the launch's rows were last shown under; the suspensions handled again.
	 */
	private final Map<Object, Object> fSuspensions = new LinkedHashMap<>();
	private volatile boolean fResumed;
	private volatile IRootVMNode fShownRoot;
	private volatile List<Object> fReplays = new ArrayList<>();

	public LaunchVMProvider(AbstractVMAdapter adapter, IPresentationContext presentationContext, DsfSession session) {
		super(adapter, presentationContext, session);
		createNodes();
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(fLaunchesListener);
		DebugPlugin.getDefault().addDebugEventListener(fDebugEventListener);
	}

	/** Makes the layout: the launch root with the launch's processes. */
	protected void createNodes() {
		IRootVMNode launchNode = new LaunchRootVMNode(this);
		setRootNode(launchNode);
		addChildNodes(launchNode, new IVMNode[] { new GdbStandardProcessVMNode(this) });
	}

	private boolean isShown(ILaunch launch) {
		for (IVMModelProxy proxy : getActiveModelProxies()) {
			if (proxy.getRootElement() == launch) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void dispose() {
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(fLaunchesListener);
		DebugPlugin.getDefault().removeDebugEventListener(fDebugEventListener);
		super.dispose();
	}

	@Override
	public void handleEvent(Object event) {
		super.handleEvent(event);
		if (event instanceof ISuspendedDMEvent) {
			Object context = event instanceof IContainerSuspendedDMEvent
					? Arrays.asList(((IContainerSuspendedDMEvent) event).getTriggeringContexts()) : ((ISuspendedDMEvent) event).getDMContext();
			synchronized (fSuspensions) {
				fSuspensions.remove(context);
				fSuspensions.put(context, event);
				fResumed = false;
			}
			super.handleEvent(new FullStackRefreshEvent(((ISuspendedDMEvent) event).getDMContext()));
		} else if (event instanceof IResumedDMEvent) {
			fResumed = true;
		} else if (event instanceof LaunchesEvent && getRootVMNode() != fShownRoot) {
			fShownRoot = getRootVMNode();
			List<Object> replays = new ArrayList<>();
			synchronized (fSuspensions) {
				if (!fResumed) {
					replays.addAll(fSuspensions.values());
				}
			}
			fReplays = replays;
			replays.forEach(super::handleEvent);
		}
	}

	@Override
	protected void skipQueuedEvents(Object newEvent, LinkedList<Object> queue) {
		for (ListIterator<Object> it = queue.listIterator(queue.size()); it.hasPrevious();) {
			Object eventToSkip = it.previous();
			SKIP_RESULT result = fReplays.contains(eventToSkip) ? SKIP_RESULT.NEXT : canSkipHandlingEvent2(newEvent, eventToSkip);
			if (result == SKIP_RESULT.SKIP) {
				it.remove();
			} else if (result == SKIP_RESULT.DONT_SKIP) {
				break;
			}
		}
	}

	/** Whether newEvent makes the waiting eventToSkip needless, or the next waiting one is to be asked. */
	protected SKIP_RESULT canSkipHandlingEvent2(Object newEvent, Object eventToSkip) {
		return canSkipHandlingEvent(newEvent, eventToSkip) ? SKIP_RESULT.SKIP : SKIP_RESULT.NEXT;
	}

	/** A run-state change (suspended, resumed) of a context covers an older one of the same context. */
	@Override
	protected boolean canSkipHandlingEvent(Object newEvent, Object eventToSkip) {
		return isRunStateEvent(newEvent) && isRunStateEvent(eventToSkip)
				&& ((IDMEvent<?>) newEvent).getDMContext().equals(((IDMEvent<?>) eventToSkip).getDMContext());
	}

	private static boolean isRunStateEvent(Object event) {
		return (event instanceof ISuspendedDMEvent || event instanceof IResumedDMEvent)
				&& ((IDMEvent<?>) event).getDMContext() != null;
	}
}
