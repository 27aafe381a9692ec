package com.calvitro.egui.mpd.viewmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

/**
 * Base of the MPD view-model nodes: elements and labels are computed on the session executor from
 * the MPD services, the labels by {@link #updateLabelInSessionThread(ILabelUpdate)}.
 */
@SuppressWarnings("restriction")
abstract class AbstractMpdVMNode extends AbstractDMVMNode implements IElementLabelProvider {

	AbstractMpdVMNode(AbstractVMProvider provider, DsfSession session) {
		super(provider, session);
	}

	@Override
	public void update(final ILabelUpdate[] updates) {
		for (final ILabelUpdate update : updates) {
			// A disposed node fails its updates instead of dropping them, so the viewer is not
			// left waiting.
			if (isDisposed()) {
				handleFailedUpdate(update);
				continue;
			}
			try {
				getExecutor().execute(new DsfRunnable() {
					@Override
					public void run() {
						updateLabelInSessionThread(update);
					}
				});
			} catch (RejectedExecutionException e) {
				handleFailedUpdate(update);
			}
		}
	}

	/** Sets the labels of update.getElement(); runs on the session executor and must call update.done(). */
	protected abstract void updateLabelInSessionThread(ILabelUpdate update);

	/** The service of the session, null before the launch registered it or after it ended. */
	protected <V> V getService(Class<V> serviceClass) {
		// May be null; callers must check.
		return getServicesTracker().getService(serviceClass);
	}

	/**
	 * The DM context an element stands for: its own for a DM element, else (the launch, which
	 * stands for the whole platform) the platform's command control context.
	 */
	protected IDMContext getParentDMContext(Object element) {
		if (element instanceof IDMVMContext) {
			return ((IDMVMContext) element).getDMContext();
		}
		// Null when the command control service is not registered.
		ICommandControlService control = getService(ICommandControlService.class);
		return control != null ? control.getContext() : null;
	}

	/**
	 * The contexts an event is about: for a container (platform) event with triggering contexts,
	 * those (the processor that stopped or resumed); else the event's own context.
	 */
	protected static List<IDMContext> getEventContexts(Object event) {
		List<IDMContext> contexts = new ArrayList<>();
		if (event instanceof IRunControl.IContainerSuspendedDMEvent) {
			// A container event can have an empty triggering array; the check below then falls
			// back to the event's own context.
			contexts.addAll(Arrays.asList(((IRunControl.IContainerSuspendedDMEvent) event).getTriggeringContexts()));
		} else if (event instanceof IRunControl.IContainerResumedDMEvent) {
			contexts.addAll(Arrays.asList(((IRunControl.IContainerResumedDMEvent) event).getTriggeringContexts()));
		}
		if (contexts.isEmpty() && event instanceof IDMEvent<?> && ((IDMEvent<?>) event).getDMContext() != null) {
			contexts.add(((IDMEvent<?>) event).getDMContext());
		}
		return contexts;
	}

	/**
	 * Of dmc and its ancestors, the context of the given type that is a child of parent, or null.
	 * For example a thread of processor "a/cpu0" under the launch gives the hierarchy context "a".
	 */
	protected static <T extends IDMContext> T getChildOnPath(IDMContext dmc, IDMContext parent, Class<T> type) {
		// Breadth-first over the parents, so the nearest matching ancestor is found first. The
		// parents must form no cycle, or the loop never ends. A context reachable by two paths may
		// be visited twice.
		LinkedList<IDMContext> todo = new LinkedList<>();
		todo.add(dmc);
		while (!todo.isEmpty()) {
			IDMContext next = todo.removeFirst();
			// Matches only a direct child of parent; a deeper descendant of the right type is
			// passed over.
			if (type.isInstance(next) && Arrays.asList(next.getParents()).contains(parent)) {
				return type.cast(next);
			}
			todo.addAll(Arrays.asList(next.getParents()));
		}
		return null;
	}

	/** Lists the contexts the service answers with as the update's children, then completes it. */
	protected DataRequestMonitor<IDMContext[]> fillUpdateMonitor(final IChildrenUpdate update) {
		// With no parent monitor, the update is finished only by fillUpdate.
		return new DataRequestMonitor<IDMContext[]>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				fillUpdate(update, this);
			}
		};
	}

	/** Lists the contexts a completed request answered with as the update's children, then completes it. */
	protected void fillUpdate(IChildrenUpdate update, DataRequestMonitor<? extends IDMContext[]> rm) {
		// A successful request with no data gives no children and no error status.
		if (rm.isSuccess() && rm.getData() != null) {
			fillUpdateWithVMContexts(update, rm.getData());
		} else if (!rm.isSuccess()) {
			update.setStatus(rm.getStatus());
		}
		// Always completed, so the viewer never waits on a failed request.
		update.done();
	}

	/** Completes the update with the status of a failed request. */
	protected static void requestFailed(IViewerUpdate update, DataRequestMonitor<?> rm) {
		update.setStatus(rm.getStatus());
		update.done();
	}
}
