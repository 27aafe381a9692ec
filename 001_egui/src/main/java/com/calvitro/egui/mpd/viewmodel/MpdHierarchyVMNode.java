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
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * The levels of the platform's processor hierarchy in the Debug view: under the launch the top
 * levels, under a level the levels it holds (the node is its own child node). A processor named
 * "a/b/cpu0" is shown under "a", then "b".
 */
@SuppressWarnings("restriction")
public class MpdHierarchyVMNode extends AbstractMpdVMNode {

	public MpdHierarchyVMNode(AbstractVMProvider provider, DsfSession session) {
		super(provider, session);
	}

	@Override
	protected void updateElementsInSessionThread(IChildrenUpdate update) {
		IMpdProcesses processes = getService(IMpdProcesses.class);
		IDMContext parent = getParentDMContext(update.getElement());
		if (processes == null || parent == null) {
			handleFailedUpdate(update);
			return;
		}
		processes.getChildHierarchies(parent, fillUpdateMonitor(update));
	}

	@Override
	protected void updateLabelInSessionThread(ILabelUpdate update) {
		IDMContext dmc = ((IDMVMContext) update.getElement()).getDMContext();
		// The label is a single path segment, so "a/b/cpu0" gives the rows "a" and then "b".
		update.setLabel(((IMpdProcesses.IMpdHierarchyDMContext) dmc).getSegment(), 0);
		update.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER), 0);
		update.done();
	}

	/** Processors that come or go change the levels; other events pass through to the processors. */
	@Override
	public int getDeltaFlags(Object event) {
		if (event instanceof IRunControl.IStartedDMEvent || event instanceof IRunControl.IExitedDMEvent) {
			return IModelDelta.CONTENT;
		}
		return IModelDelta.NO_CHANGE;
	}

	/**
	 * Adds the level that holds each context of the event, so the nodes beneath can add the
	 * processor and thread deltas under it.
	 */
	@Override
	public void buildDelta(Object event, ModelDelta parentDelta, int nodeOffset, RequestMonitor rm) {
		// Processor start and exit are left to the base class's delta building.
		if (getDeltaFlags(event) != IModelDelta.NO_CHANGE) {
			super.buildDelta(event, parentDelta, nodeOffset, rm);
			return;
		}
		// Other events only mark the path. Each level is added with NO_CHANGE as an anchor for the
		// processor and thread deltas. The existing-delta check keeps a level shared by several
		// contexts from being added twice.
		IDMContext parent = getParentDMContext(parentDelta.getElement());
		for (IDMContext dmc : getEventContexts(event)) {
			IMpdProcesses.IMpdHierarchyDMContext level = getChildOnPath(dmc, parent, IMpdProcesses.IMpdHierarchyDMContext.class);
			if (level != null && parentDelta.getChildDelta(createVMContext(level)) == null) {
				parentDelta.addNode(createVMContext(level), IModelDelta.NO_CHANGE);
			}
		}
		rm.done();
	}
}
