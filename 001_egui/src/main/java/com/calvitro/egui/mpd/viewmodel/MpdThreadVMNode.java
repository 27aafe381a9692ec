/*
 * Lists a container's execution contexts from IRunControl.getExecutionContexts. A label takes two
 * or three asynchronous steps. IProcesses.getExecutionData gives the name and id; a running thread
 * is labelled at that point, and a suspended one waits on IRunControl.getExecutionData for the
 * stop reason. Every successful path ends in setLabel, which sets text and icon and completes the
 * update. For deltas, each context of an event is mapped to its thread under the parent delta's
 * processor and added at most once, with the flags from getDeltaFlags.
 */
package com.calvitro.egui.mpd.viewmodel;

import com.calvitro.egui.mpd.service.IMpdProcesses;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.launch.FullStackRefreshEvent;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;

/**
 * The thread of each processor in the Debug view, labelled with its leaf name, the processor's
 * variant and type, and the run state with the reason of the last stop when known, e.g.
 * "cpu0 [generic or1k] (Suspended : BREAKPOINT)". The thread that stopped is expanded to show its
 * frames.
 */
@SuppressWarnings("restriction")
public class MpdThreadVMNode extends AbstractMpdVMNode {

	public MpdThreadVMNode(AbstractVMProvider provider, DsfSession session) {
		super(provider, session);
	}

	@Override
	protected void updateElementsInSessionThread(final IChildrenUpdate update) {
		IRunControl runControl = getService(IRunControl.class);
		IDMContext parent = getParentDMContext(update.getElement());
		// The parent must be a container; the check also guards the cast that follows.
		if (runControl == null || !(parent instanceof IRunControl.IContainerDMContext)) {
			handleFailedUpdate(update);
			return;
		}
		runControl.getExecutionContexts((IRunControl.IContainerDMContext) parent,
				new DataRequestMonitor<IRunControl.IExecutionDMContext[]>(getExecutor(), null) {
					@Override
					protected void handleCompleted() {
						fillUpdate(update, this);
					}
				});
	}

	@Override
	protected void updateLabelInSessionThread(final ILabelUpdate update) {
		final IDMContext dmc = ((IDMVMContext) update.getElement()).getDMContext();
		final IRunControl runControl = getService(IRunControl.class);
		IProcesses processes = getService(IProcesses.class);
		// The element's context is later also cast to IExecutionDMContext, so it is expected to be
		// both a thread context and an execution context.
		if (runControl == null || processes == null || !(dmc instanceof IProcesses.IThreadDMContext)) {
			handleFailedUpdate(update);
			return;
		}
		processes.getExecutionData((IProcesses.IThreadDMContext) dmc, new DataRequestMonitor<IProcesses.IThreadDMData>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					requestFailed(update, this);
					return;
				}
				final IProcesses.IThreadDMData data = getData();
				// MPD thread data supply a leaf name; other thread data fall back to getName().
				final String name = data instanceof IMpdProcesses.IMpdThreadDMData ? ((IMpdProcesses.IMpdThreadDMData) data).getLeafName() : data.getName();
				// The id is shown in brackets only when non-empty: id "generic or1k" gives "
				// [generic or1k]", while null or "" gives nothing.
				final String details = data.getId() == null || data.getId().isEmpty() ? "" : " [" + data.getId() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
				final IRunControl.IExecutionDMContext execDmc = (IRunControl.IExecutionDMContext) dmc;
				// isSuspended answers at once, so a running thread is labelled without a second
				// request; setLabel completes the update, hence the return.
				if (!runControl.isSuspended(execDmc)) {
					setLabel(update, name + details + " (Running)", false); //$NON-NLS-1$
					return;
				}
				runControl.getExecutionData(execDmc, new DataRequestMonitor<IRunControl.IExecutionDMData>(getExecutor(), null) {
					@Override
					protected void handleCompleted() {
						// A failed request or an UNKNOWN reason gives a plain " (Suspended)";
						// reason BREAKPOINT gives "cpu0 [x] (Suspended : BREAKPOINT)".
						IRunControl.StateChangeReason why = isSuccess() ? getData().getStateChangeReason() : null;
						String reason = why != null && why != IRunControl.StateChangeReason.UNKNOWN ? " : " + why : ""; //$NON-NLS-1$ //$NON-NLS-2$
						setLabel(update, name + details + " (Suspended" + reason + ")", true); //$NON-NLS-1$ //$NON-NLS-2$
					}
				});
			}
		});
	}

	/**
	 * Completes the update, so callers must not touch it afterwards.
	 */
	private static void setLabel(ILabelUpdate update, String text, boolean suspended) {
		update.setLabel(text, 0);
		update.setImageDescriptor(DebugUITools.getImageDescriptor(suspended ? IDebugUIConstants.IMG_OBJS_THREAD_SUSPENDED : IDebugUIConstants.IMG_OBJS_THREAD_RUNNING), 0);
		update.done();
	}

	@Override
	public int getDeltaFlags(Object event) {
		if (event instanceof IRunControl.ISuspendedDMEvent) {
			// A suspend also expands the thread, so the frames node beneath can select the top
			// frame; a resume only refreshes the state and content.
			return IModelDelta.STATE | IModelDelta.CONTENT | IModelDelta.EXPAND;
		}
		if (event instanceof IRunControl.IResumedDMEvent || event instanceof FullStackRefreshEvent) {
			return IModelDelta.STATE | IModelDelta.CONTENT;
		}
		return IModelDelta.NO_CHANGE;
	}

	/** Adds the thread of each context of the event that is under the parent processor. */
	@Override
	public void buildDelta(Object event, ModelDelta parentDelta, int nodeOffset, RequestMonitor rm) {
		int flags = getDeltaFlags(event);
		IDMContext parent = getParentDMContext(parentDelta.getElement());
		for (IDMContext dmc : getEventContexts(event)) {
			IRunControl.IExecutionDMContext thread = getChildOnPath(dmc, parent, IRunControl.IExecutionDMContext.class);
			// Skips a thread already in the delta, so one added by another context of the same
			// event is not added twice.
			if (thread != null && parentDelta.getChildDelta(createVMContext(thread)) == null) {
				parentDelta.addNode(createVMContext(thread), flags);
			}
		}
		rm.done();
	}
}
