/*
 * Lists breakpoint events for an owner context: the register found on the element path if there is
 * one, otherwise the processor of the update. Each list is asked from IMpdEvents with this node's
 * matcher and handed to fillUpdate. Each row's label needs a separate getEventData request. The
 * event name goes in the first column, the second column stays empty, and the icon and check state
 * both follow the installed-and-enabled flag.
 */
package com.calvitro.egui.mpd.viewmodel;

import com.calvitro.egui.CalvitroSharedImages;
import com.calvitro.egui.mpd.service.IMpdEvents;
import com.calvitro.egui.mpd.service.IMpdRegisters;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ICheckUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;

/**
 * The breakpoints (MPD events) of a pseudo register or, at the top of the view, of the shown
 * processor itself. A row is checked while its breakpoint is installed and enabled.
 */
@SuppressWarnings("restriction")
public class MpdPseBreakpointVMNode extends AbstractProgrammersVMNode {

	public MpdPseBreakpointVMNode(AbstractVMProvider provider, DsfSession session) {
		super(provider, session);
	}

	@Override
	protected void updateElementsInSessionThread(final IChildrenUpdate update) {
		// Walks the update's element path for a register context, so rows under a pseudo register
		// list that register's events; otherwise the search falls back to the processor.
		IDMContext owner = findDmcInPath(null, update.getElementPath(), IMpdRegisters.IMpdRegisterDMContext.class);
		if (owner == null) {
			owner = getProcessor(update);
		}
		IMpdEvents events = getService(IMpdEvents.class);
		// With no owner or no service, the update completes with no children rather than through
		// handleFailedUpdate, as the label path does.
		if (owner == null || events == null) {
			update.done();
			return;
		}
		events.getEvents(owner, getMatcher(), new DataRequestMonitor<IMpdEvents.IMpdEventDMContext[]>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				fillUpdate(update, this);
			}
		});
	}

	@Override
	protected void updateLabelInSessionThread(final ILabelUpdate update) {
		IMpdEvents events = getService(IMpdEvents.class);
		if (events == null) {
			handleFailedUpdate(update);
			return;
		}
		// Runs on the session thread; the callback is posted to the same executor, where
		// getService and the update are used.
		events.getEventData(((IDMVMContext) update.getElement()).getDMContext(), new DataRequestMonitor<IMpdEvents.IMpdEventDMData>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					requestFailed(update, this);
					return;
				}
				boolean active = getData().isInstalledAndEnabled();
				setColumns(update, getData().getName(), "", CalvitroSharedImages.getImageDescriptor( //$NON-NLS-1$
						active ? CalvitroSharedImages.IMG_PSE_BREAKPOINT_ACTIVE : CalvitroSharedImages.IMG_PSE_BREAKPOINT_DISABLED));
				// Only check-aware viewers send ICheckUpdate; the second argument to setChecked is
				// the grayed state, always false here.
				if (update instanceof ICheckUpdate) {
					((ICheckUpdate) update).setChecked(active, false);
				}
				update.done();
			}
		});
	}
}
