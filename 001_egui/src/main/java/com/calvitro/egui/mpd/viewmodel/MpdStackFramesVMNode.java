/*
 * Frames are asked from IStack only when IRunControl reports the parent thread suspended. Each
 * frame's label then takes a separate getFrameData request. For deltas, a suspend event makes
 * buildDelta fetch the top frame asynchronously and add it under the thread with SELECT and STATE.
 * A FullStackRefreshEvent reports CONTENT and is left to the base buildDelta; other events report
 * NO_CHANGE. The stack node's selection and the thread node's EXPAND on the same suspend event
 * together open the stopped thread onto its top frame.
 */
package com.calvitro.egui.mpd.viewmodel;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IStack;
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
 * The stack frames of a suspended thread in the Debug view, innermost first, labelled
 * "function() at file:line" (or with the address when there is no source). When the thread
 * stops, its top frame is selected, which makes it the debug context.
 */
@SuppressWarnings("restriction")
public class MpdStackFramesVMNode extends AbstractMpdVMNode {

	public MpdStackFramesVMNode(AbstractVMProvider provider, DsfSession session) {
		super(provider, session);
	}

	@Override
	protected void updateElementsInSessionThread(final IChildrenUpdate update) {
		IStack stack = getService(IStack.class);
		IRunControl runControl = getService(IRunControl.class);
		IDMContext thread = getParentDMContext(update.getElement());
		// Missing services, or a parent that is not an execution context, fail the update; the
		// check also guards the cast below.
		if (stack == null || runControl == null || !(thread instanceof IRunControl.IExecutionDMContext)) {
			handleFailedUpdate(update);
			return;
		}
		// A running thread has no frames to show.
		if (!runControl.isSuspended((IRunControl.IExecutionDMContext) thread)) {
			// Completes with no children instead of failing, so a resumed thread simply collapses
			// to nothing.
			update.done();
			return;
		}
		stack.getFrames(thread, new DataRequestMonitor<IStack.IFrameDMContext[]>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				// fillUpdate receives the completed monitor whether the request succeeded or not.
				fillUpdate(update, this);
			}
		});
	}

	@Override
	protected void updateLabelInSessionThread(final ILabelUpdate update) {
		IStack stack = getService(IStack.class);
		if (stack == null) {
			handleFailedUpdate(update);
			return;
		}
		IStack.IFrameDMContext frame = (IStack.IFrameDMContext) ((IDMVMContext) update.getElement()).getDMContext();
		stack.getFrameData(frame, new DataRequestMonitor<IStack.IFrameDMData>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					requestFailed(update, this);
					return;
				}
				IStack.IFrameDMData data = getData();
				StringBuilder label = new StringBuilder();
				if (data.getFunction() != null && !data.getFunction().isEmpty()) {
					label.append(data.getFunction()).append("() at "); //$NON-NLS-1$
				}
				if (data.getFile() != null && !data.getFile().isEmpty()) {
					label.append(data.getFile()).append(':').append(data.getLine());
				} else {
					label.append(data.getAddress());
				}
				update.setLabel(label.toString(), 0);
				update.setImageDescriptor(DebugUITools.getImageDescriptor(IDebugUIConstants.IMG_OBJS_STACKFRAME), 0);
				update.done();
			}
		});
	}

	@Override
	public int getDeltaFlags(Object event) {
		if (event instanceof IRunControl.ISuspendedDMEvent) {
			// SELECT makes the frame the selection and thus the debug context; STATE refreshes its
			// label.
			return IModelDelta.SELECT | IModelDelta.STATE;
		}
		if (event instanceof FullStackRefreshEvent) {
			return IModelDelta.CONTENT;
		}
		return IModelDelta.NO_CHANGE;
	}

	/** On a stop, selects the top frame of the thread of the parent delta (the thread that stopped). */
	@Override
	public void buildDelta(Object event, final ModelDelta parentDelta, int nodeOffset, final RequestMonitor rm) {
		IStack stack = getService(IStack.class);
		IDMContext thread = getParentDMContext(parentDelta.getElement());
		// Events other than a suspend, or a missing stack service, go to the base class, which
		// covers the FullStackRefreshEvent content refresh.
		if (!(event instanceof IRunControl.ISuspendedDMEvent) || stack == null) {
			super.buildDelta(event, parentDelta, nodeOffset, rm);
			return;
		}
		stack.getTopFrame(thread, new DataRequestMonitor<IStack.IFrameDMContext>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (isSuccess() && getData() != null) {
					// The top frame goes at index 0, where innermost-first ordering places it.
					parentDelta.addNode(createVMContext(getData()), 0, IModelDelta.SELECT | IModelDelta.STATE);
				}
				// Called on every path, so a failed or empty top-frame request still completes the
				// delta, only without a selection.
				rm.done();
			}
		});
	}
}
