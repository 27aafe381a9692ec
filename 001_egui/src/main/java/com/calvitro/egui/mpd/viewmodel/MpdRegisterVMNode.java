/*
 * Builds children through a chain of two requests: the processor data decides whether this node
 * applies, by comparing isPse() with showsPseRegisters(), and only then does IMpdRegisters list
 * the group's registers through the matcher. The PSE subclass only flips showsPseRegisters, so
 * each node lists registers only for its own kind of processor. Labels are made on a pool thread.
 * They read the register value and, for check-aware viewers, the events' installed-and-enabled
 * state through the shared SyncRegisterDataAccess given at construction.
 */
package com.calvitro.egui.mpd.viewmodel;

import com.calvitro.egui.EGuiPlugin;
import com.calvitro.egui.mpd.service.IMpdEvents;
import com.calvitro.egui.mpd.service.IMpdProcesses;
import com.calvitro.egui.mpd.service.IMpdRegisters;
import com.calvitro.egui.mpd.service.IProcessorInfo;

import java.util.concurrent.CompletableFuture;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.SyncRegisterDataAccess;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ICheckUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;

/**
 * The registers of a register group that the filter matches, with their values, for processors
 * that are not PSEs (whose registers {@link MpdPseRegisterVMNode} shows). A register's check box
 * stands for its watchpoint.
 */
@SuppressWarnings("restriction")
public class MpdRegisterVMNode extends AbstractProgrammersVMNode {

	/**
	 * Supplied by the provider and used only from updateLabel, which runs off the session
	 * executor.
	 */
	private final SyncRegisterDataAccess fSyncRegisterDataAccess;

	public MpdRegisterVMNode(AbstractVMProvider provider, DsfSession session, SyncRegisterDataAccess syncRegisterDataAccess) {
		super(provider, session);
		fSyncRegisterDataAccess = syncRegisterDataAccess;
	}

	/** Whether this node shows the registers of PSE processors rather than of the others. */
	protected boolean showsPseRegisters() {
		// Default false: this node lists registers only for processors whose isPse() is false.
		return false;
	}

	@Override
	protected void updateElementsInSessionThread(final IChildrenUpdate update) {
		IMpdProcesses.IMpdContainerDMContext processor = getProcessor(update);
		IProcessorInfo info = getService(IProcessorInfo.class);
		final IMpdRegisters registers = getService(IMpdRegisters.class);
		final IDMContext group = getParentDMContext(update.getElement());
		// A missing processor or service, or a parent that is not a register group, completes the
		// update with no children and no error.
		if (processor == null || info == null || registers == null || !(group instanceof IMpdRegisters.IMpdRegisterGroupDMContext)) {
			update.done();
			return;
		}
		info.getProcessorData(processor, new DataRequestMonitor<IProcessorInfo.IProcessorDMData>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					requestFailed(update, this);
				} else if (getData().isPse() != showsPseRegisters()) {
					update.done();
				} else {
					registers.getRegisters(group, getMatcher(), new DataRequestMonitor<IMpdRegisters.IMpdRegisterDMContext[]>(getExecutor(), null) {
						@Override
						protected void handleCompleted() {
							fillUpdate(update, this);
						}
					});
				}
			}
		});
	}

	/**
	 * The value and the check state are read through the shared register data access, which waits
	 * for the session, so the label is made off the session executor.
	 */
	@Override
	protected void updateLabelInSessionThread(final ILabelUpdate update) {
		// runAsync without an executor uses ForkJoinPool.commonPool(); the update is finished
		// later by updateLabel on that thread, not here.
		CompletableFuture.runAsync(() -> updateLabel(update));
	}

	private void updateLabel(ILabelUpdate update) {
		final IMpdRegisters.IMpdRegisterDMContext register = (IMpdRegisters.IMpdRegisterDMContext) ((IDMVMContext) update.getElement()).getDMContext();
		// The lambda runs as the session-side request, so the service is looked up there. A
		// missing service ends the request with an error status, and when data comes back null the
		// value column is left empty.
		IMpdRegisters.IMpdRegisterDMData data = fSyncRegisterDataAccess.<IMpdRegisters.IMpdRegisterDMData>getData(rm -> {
			IMpdRegisters registers = getService(IMpdRegisters.class);
			if (registers == null) {
				rm.done(unavailable());
			} else {
				registers.getRegisterData(register, rm);
			}
		});
		setColumns(update, register.getRegName(), data != null ? data.getValue() : "", null); //$NON-NLS-1$
		if (update instanceof ICheckUpdate) {
			// The check state covers the register's events that the matcher selects, and it is
			// read only when the viewer asked for a check update.
			final IMpdEvents.IMpdEventsHaveInstalledAndEnabled state = fSyncRegisterDataAccess.<IMpdEvents.IMpdEventsHaveInstalledAndEnabled>getData(rm -> {
				IMpdEvents events = getService(IMpdEvents.class);
				if (events == null) {
					rm.done(unavailable());
				} else {
					events.getEventsInstalledAndEnabled(register, getMatcher(), rm);
				}
			});
			// When the state cannot be had, the check box is left unset, but the update is still
			// completed below.
			if (state != null) {
				setChecked(update, state);
			}
		}
		update.done();
	}

	/**
	 * Error status used when a service is gone by the time the request runs.
	 */
	private static IStatus unavailable() {
		return new Status(IStatus.ERROR, EGuiPlugin.PLUGIN_ID, "The debug session has ended"); //$NON-NLS-1$
	}
}
