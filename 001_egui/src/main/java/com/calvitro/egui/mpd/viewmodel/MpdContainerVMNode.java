package com.calvitro.egui.mpd.viewmodel;

import com.calvitro.egui.mpd.service.IMpdProcesses;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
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
 * The processors of the platform in the Debug view, each under the hierarchy level (or the launch)
 * that holds it, labelled with its leaf name and the platform's run state.
 */
@SuppressWarnings("restriction")
public class MpdContainerVMNode extends AbstractMpdVMNode {

	public MpdContainerVMNode(AbstractVMProvider provider, DsfSession session) {
		super(provider, session);
	}

	@Override
	protected void updateElementsInSessionThread(IChildrenUpdate update) {
		IMpdProcesses processes = getService(IMpdProcesses.class);
		IDMContext parent = getParentDMContext(update.getElement());
		// Without the service or a data-model parent there is nothing to list, so the update is
		// failed rather than filled.
		if (processes == null || parent == null) {
			handleFailedUpdate(update);
			return;
		}
		processes.getChildContainers(parent, fillUpdateMonitor(update));
	}

	@Override
	protected void updateLabelInSessionThread(ILabelUpdate update) {
		IMpdProcesses.IMpdContainerDMContext dmc = (IMpdProcesses.IMpdContainerDMContext) ((IDMVMContext) update.getElement()).getDMContext();
		IRunControl runControl = getService(IRunControl.class);
		// Without a run control service the processor is labelled as running.
		boolean suspended = runControl != null && runControl.isSuspended(dmc);
		update.setLabel(dmc.getProcessorLeafName() + (suspended ? " (Suspended)" : " (Running)"), 0); //$NON-NLS-1$ //$NON-NLS-2$
		update.setImageDescriptor(DebugUITools.getImageDescriptor(suspended ? IDebugUIConstants.IMG_OBJS_DEBUG_TARGET_SUSPENDED : IDebugUIConstants.IMG_OBJS_DEBUG_TARGET), 0);
		update.done();
	}

	@Override
	public int getDeltaFlags(Object event) {
		// Started and exited events change which processors exist, so the content changes.
		// Suspended and resumed events only change labels and icons.
		if (event instanceof IRunControl.IStartedDMEvent || event instanceof IRunControl.IExitedDMEvent) {
			return IModelDelta.CONTENT;
		}
		if (event instanceof IRunControl.ISuspendedDMEvent || event instanceof IRunControl.IResumedDMEvent) {
			return IModelDelta.STATE;
		}
		return IModelDelta.NO_CHANGE;
	}

	/**
	 * The processors of a platform run and stop together, so a run state change refreshes all the
	 * processors under the parent; the processor of each context of the event is added too, so the
	 * thread beneath can be expanded.
	 */
	@Override
	public void buildDelta(Object event, ModelDelta parentDelta, int nodeOffset, RequestMonitor rm) {
		int flags = getDeltaFlags(event);
		if (flags != IModelDelta.NO_CHANGE) {
			// Any relevant event refreshes the content of the parent, so every processor under it
			// is refreshed, not just the ones in the event.
			parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT);
		}
		// For started and exited events the parent's content refresh is enough. State changes also
		// add the affected processors so the thread node can build its deltas under them.
		if (flags == IModelDelta.STATE) {
			IDMContext parent = getParentDMContext(parentDelta.getElement());
			for (IDMContext dmc : getEventContexts(event)) {
				IMpdProcesses.IMpdContainerDMContext container = getChildOnPath(dmc, parent, IMpdProcesses.IMpdContainerDMContext.class);
				// Several event contexts can share one processor, and the check keeps it from
				// being added twice.
				if (container != null && parentDelta.getChildDelta(createVMContext(container)) == null) {
					parentDelta.addNode(createVMContext(container), IModelDelta.STATE);
				}
			}
		}
		// The delta is built synchronously, so the monitor completes here.
		rm.done();
	}
}
