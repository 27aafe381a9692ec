package com.calvitro.egui.mpd.viewmodel;

import com.calvitro.egui.mpd.service.IMpdEvents;
import com.calvitro.egui.mpd.service.IMpdProcesses;
import com.calvitro.egui.mpd.service.MpdMatcher;
import com.calvitro.egui.views.ProgrammersVMProvider;
import com.calvitro.egui.views.ProgrammersViewColumnPresentation;
import com.calvitro.egui.views.ProgrammersViewFilterEvent;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.breakpoints.BreakpointsChangedEvent;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ICheckUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Base of the Programmers view's nodes: they show the processor of the view's input (the thread or
 * frame selected in the Debug view), honour the view's register name filter, fill the name and
 * value columns, and check the rows whose breakpoints (MPD events) are installed and enabled.
 * A stop, a new filter or a breakpoint change refreshes the view.
 */
@SuppressWarnings("restriction")
abstract class AbstractProgrammersVMNode extends AbstractMpdVMNode {

	AbstractProgrammersVMNode(AbstractVMProvider provider, DsfSession session) {
		super(provider, session);
	}

	/** The view's active register name filter; everything matches without one. */
	protected MpdMatcher getMatcher() {
		// Other providers have no filter, so every name matches.
		if (getVMProvider() instanceof ProgrammersVMProvider) {
			return ((ProgrammersVMProvider) getVMProvider()).getActiveFilterEvent().getMatcher();
		}
		return MpdMatcher.ALWAYS;
	}

	protected boolean hasFilter() {
		// Lets callers skip per-register queries when no filter is set.
		return getVMProvider() instanceof ProgrammersVMProvider && ((ProgrammersVMProvider) getVMProvider()).getActiveFilterEvent().hasMatcher();
	}

	/** The processor the view shows, or null when its input is no processor's. */
	protected IMpdProcesses.IMpdContainerDMContext getProcessor(IViewerUpdate update) {
		// Searches the viewer input and the element path for a processor context.
		return findDmcInPath(update.getViewerInput(), update.getElementPath(), IMpdProcesses.IMpdContainerDMContext.class);
	}

	/** Sets the name (with the image) and value columns; only the name when there are no columns. */
	protected static void setColumns(ILabelUpdate update, String name, String value, ImageDescriptor image) {
		String[] columns = update.getColumnIds();
		// With no columns, only the label and image at index 0 are set.
		if (columns == null) {
			update.setLabel(name, 0);
			update.setImageDescriptor(image, 0);
			return;
		}
		for (int i = 0; i < columns.length; i++) {
			if (ProgrammersViewColumnPresentation.COL_GROUP.equals(columns[i])) {
				update.setLabel(name, i);
				update.setImageDescriptor(image, i);
			} else if (ProgrammersViewColumnPresentation.COL_VALUE.equals(columns[i])) {
				// A null value shows as an empty cell; columns other than the name and value are
				// left alone.
				update.setLabel(value != null ? value : "", i); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Sets the check box from the events of dmc that the filter selects (checked when any is
	 * installed and enabled, grayed when only some are), then completes the update.
	 */
	protected void setCheckedAndDone(final ILabelUpdate update, IDMContext dmc) {
		IMpdEvents events = getService(IMpdEvents.class);
		// A non-check update, or an ended session, is completed without a check state.
		if (!(update instanceof ICheckUpdate) || events == null) {
			update.done();
			return;
		}
		events.getEventsInstalledAndEnabled(dmc, getMatcher(), new DataRequestMonitor<IMpdEvents.IMpdEventsHaveInstalledAndEnabled>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				// On failure the check box is left as it was, but the update still completes.
				if (isSuccess()) {
					setChecked(update, getData());
				}
				update.done();
			}
		});
	}

	protected static void setChecked(ILabelUpdate update, IMpdEvents.IMpdEventsHaveInstalledAndEnabled state) {
		// For example, with three selected events of which two are installed and enabled, the box
		// is checked and grayed; with all three it is checked and not grayed; with none it is
		// unchecked.
		boolean any = state.anyInstalledAndEnabled();
		((ICheckUpdate) update).setChecked(any, any && !state.allInstalledAndEnabled());
	}

	@Override
	public int getDeltaFlags(Object event) {
		// Each of these events refreshes the content below this node's elements; any other event
		// changes nothing.
		if (event instanceof IRunControl.ISuspendedDMEvent || event instanceof ProgrammersViewFilterEvent
				|| event instanceof BreakpointsChangedEvent) {
			return IModelDelta.CONTENT;
		}
		return IModelDelta.NO_CHANGE;
	}
}
