/*
 * Lists the register groups of the processor shown in the view and labels each row with the group
 * name and a check box. Children are fetched from the registers service on the session executor;
 * without a filter the groups are shown as given, and with one each group is asked for its
 * registers matching the filter, keeping only groups with at least one match. A counting monitor
 * joins these answers so the update completes once, after every group has replied.
 */
package com.calvitro.egui.mpd.viewmodel;

import com.calvitro.egui.mpd.service.IMpdProcesses;
import com.calvitro.egui.mpd.service.IMpdRegisters;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;

/**
 * The register groups of the shown processor. While a register name filter is set, only the
 * groups that hold a matching register are listed.
 */
@SuppressWarnings("restriction")
public class GroupVMNode extends AbstractProgrammersVMNode {

	public GroupVMNode(AbstractVMProvider provider, DsfSession session) {
		super(provider, session);
	}

	@Override
	protected void updateElementsInSessionThread(final IChildrenUpdate update) {
		// With no processor in the view's input, or no registers service yet, the update completes
		// with no children rather than an error.
		IMpdProcesses.IMpdContainerDMContext processor = getProcessor(update);
		final IMpdRegisters registers = getService(IMpdRegisters.class);
		if (processor == null || registers == null) {
			update.done();
			return;
		}
		registers.getRegisterGroups(processor, new DataRequestMonitor<IMpdRegisters.IMpdRegisterGroupDMContext[]>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					requestFailed(update, this);
					return;
				}
				// The service answers no data for a processor without groups.
				IMpdRegisters.IMpdRegisterGroupDMContext[] groups = getData() != null ? getData() : new IMpdRegisters.IMpdRegisterGroupDMContext[0];
				if (!hasFilter()) {
					fillUpdateWithVMContexts(update, groups);
					update.done();
					return;
				}
				filterGroups(update, registers, groups);
			}
		});
	}

	// Keeps the groups, in their order, that hold a register the filter matches.
	private void filterGroups(final IChildrenUpdate update, IMpdRegisters registers, final IMpdRegisters.IMpdRegisterGroupDMContext[] groups) {
		// One slot per group keeps the groups in their original order whatever order the answers
		// arrive in.
		final boolean[] matching = new boolean[groups.length];
		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				List<IDMContext> kept = new ArrayList<>();
				for (int i = 0; i < groups.length; i++) {
					if (matching[i]) {
						kept.add(groups[i]);
					}
				}
				fillUpdateWithVMContexts(update, kept.toArray(new IDMContext[kept.size()]));
				update.done();
			}
		};
		// With zero groups the done count is zero and the monitor completes straight away, giving
		// an empty list.
		crm.setDoneCount(groups.length);
		for (int i = 0; i < groups.length; i++) {
			final int index = i;
			registers.getRegisters(groups[i], getMatcher(), new DataRequestMonitor<IMpdRegisters.IMpdRegisterDMContext[]>(getExecutor(), crm) {
				@Override
				protected void handleSuccess() {
					// A failed request never sets its slot, so that group is left out of the list.
					matching[index] = getData().length > 0;
					super.handleSuccess();
				}
			});
		}
	}

	@Override
	protected void updateLabelInSessionThread(ILabelUpdate update) {
		IMpdRegisters.IMpdRegisterGroupDMContext group = (IMpdRegisters.IMpdRegisterGroupDMContext) ((IDMVMContext) update.getElement()).getDMContext();
		// A group has no value of its own, so the value column is blank and no image is set.
		setColumns(update, group.getName(), "", null); //$NON-NLS-1$
		// Also completes the update, once the events service has answered for this group.
		setCheckedAndDone(update, group);
	}
}
