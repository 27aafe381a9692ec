/*
 * Turns a check or uncheck of a row in the programmers view into a request to set or clear a
 * platform breakpoint on that row's data-model context, and reports the outcome on the view's
 * status line. setChecked resolves the context and session on the calling thread, then runs the
 * service call on the session executor. The completion callback and the early failures all report
 * through displayError, which posts the status-line change to the UI thread.
 */
package com.calvitro.egui.views;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.IMpdEvents;
import com.calvitro.egui.mpd.service.IMpdRegisters;
import com.calvitro.egui.mpd.service.MpdMatcher;
import com.calvitro.egui.mpd.viewmodel.ProcInfoVMNode;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.VMHandlerUtils;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.DefaultVMModelProxyStrategy;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ICheckboxModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.ui.IWorkbenchPart;

/**
 * MPD bespoke strategy to support breakpoints
 */
@SuppressWarnings("restriction")
public class ProgrammersVMModelProxyStrategy extends DefaultVMModelProxyStrategy implements ICheckboxModelProxy{

	public ProgrammersVMModelProxyStrategy(AbstractVMProvider provider, Object rootElementType) {
		super(provider, rootElementType);
	}

	@Override
	public boolean setChecked(IPresentationContext context, Object viewerInput, TreePath path, boolean checked) {
		
		// Clear any notification
		displayError(context, null);
		
		// Only the last segment of the tree path, the clicked row, is used; its ancestors play no
		// part.
		Object lastSegment = path.getLastSegment();
		boolean newIsBreakpoint = checked;
		final IDMContext dmc = Adapters.adapt(lastSegment, IDMContext.class);
		// A row that does not adapt to a data-model context cannot carry a breakpoint; it is
		// reported by name unless the path gave a null segment.
		if (dmc == null) {
			if (lastSegment != null) {
				displayError(context, lastSegment);
			}
			return false;
		}
		
		final DsfSession session = DsfSession.getSession(dmc.getSessionId());
		// A context whose session is no longer registered is dropped without an error message.
		if (session == null) {
			return false;
		}
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
			
				// The tracker is created and disposed inside the executor task, so services are
				// looked up on the session's own thread.
				DsfServicesTracker tracker =
						new DsfServicesTracker(MpdPlugin.getBundleContext(),session.getId());			
				try {
					IMpdEvents mpdEvents = tracker.getService(IMpdEvents.class);
					if (mpdEvents != null) {
						// TODO - need to create a VM context so we pick up the correct filter event from the local provider
						
						IVMProvider vmProviderForPart = VMHandlerUtils.getVMProviderForPart(context.getPart());
						// Default to the standard behaviour
						MpdMatcher matcher = MpdMatcher.ALWAYS;				
						// The matcher selects the processors the breakpoint applies to; it comes
						// from the view's active filter only when the part's provider is a
						// ProgrammersVMProvider, otherwise MpdMatcher.ALWAYS is used.
						if (vmProviderForPart instanceof ProgrammersVMProvider) {
							ProgrammersVMProvider vmProvider = (ProgrammersVMProvider) vmProviderForPart;
							matcher = vmProvider.getActiveFilterEvent().getMatcher();
						}
				
						mpdEvents.setPlatformBreakpoint(dmc, newIsBreakpoint, matcher, new DataRequestMonitor<Boolean>(session.getExecutor(), null) {

							@Override
							protected void handleCompleted() {
								// A failed request may carry no data, and counts as not installed.
								if (!isSuccess() || !getData()) {
									// Failed to install this breakpoint at all, or on at least one of the processors in the matcher subset
									displayError(context, lastSegment);
								} else {
									displayError(context, null);
								}
							}
						});
					}
				} finally {
					tracker.dispose();
				}
			}
		};
		
		session.getExecutor().execute(runnable);
		// Returns false on every path, before the request has run; success or failure appears only
		// later, on the status line.
		return false;
	}

	private void displayError(IPresentationContext context, Object lastSegment) {
		// Only a ProgrammersView part gets a status-line update; for any other part the call does
		// nothing.
		IWorkbenchPart part = context.getPart();
		if (part instanceof ProgrammersView) {
			ProgrammersView viewPart = (ProgrammersView) part;    			
			// The status line is a UI object, so the change is posted with asyncExec to the
			// display thread and callers on the session executor never wait on the UI.
			viewPart.getViewSite().getShell().getDisplay().asyncExec(() -> {
				IStatusLineManager statusLineManager = viewPart.getViewSite().getActionBars().getStatusLineManager();
				if (lastSegment == null) {
					// Remove the error message and return
					statusLineManager.setErrorMessage(null);
				} else {
					String lastSegDesc = null;
					// The description tries register group, then register, then processor
					// information field; a register named PC, for example, gives "Register 'PC'
					// has no applicable breakpoints that can be installed."
					IMpdRegisters.IMpdRegisterGroupDMContext registerGroup = Adapters.adapt(lastSegment, IMpdRegisters.IMpdRegisterGroupDMContext.class);
					if (registerGroup != null) {
						lastSegDesc = "Register group '" + registerGroup.getName() + "'";
					} else {
						IMpdRegisters.IMpdRegisterDMContext register = Adapters.adapt(lastSegment, IMpdRegisters.IMpdRegisterDMContext.class);
						if (register != null) {
							lastSegDesc = "Register '" + register.getRegName() + "'";
						} else {
							ProcInfoVMNode.ProcInfoVMContext procInfoField = Adapters.adapt(lastSegment, ProcInfoVMNode.ProcInfoVMContext.class);
							if (procInfoField != null) {
								lastSegDesc = "Processor information field '" + procInfoField.getField() + "'";
							} else {
								// Ensure there is something to display that is meaningful
								lastSegDesc = String.valueOf(lastSegment);
							}
						}
					}
					statusLineManager.setErrorMessage(lastSegDesc + " has no applicable breakpoints that can be installed.");
				}
			});
		}
	}

}
