package com.calvitro.egui.mpd.service.command;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.MpdRunControl;

import java.io.IOException;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.service.command.GDBBackendCLIProcess;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;

/**
 * Extends the CLI backend process so CLI commands use the active thread
 * context of the MPD run control when one is available.
 *
 */
@SuppressWarnings("restriction")
public class MpdBackendCLIProcess extends GDBBackendCLIProcess {

	/**
	 * Looked up lazily on first use and cached; dispose clears it.
	 */
	private MpdRunControl fMpdRunControl = null;
	
	public MpdBackendCLIProcess(ICommandControlService commandControl, IMIBackend backend) throws IOException {
		super(commandControl, backend);
	}
	
	@Override
	public void dispose() {
		fMpdRunControl = null;
		super.dispose();
	}

	protected IDMContext getCliCommandContext()
	{
		if (fMpdRunControl == null) {
			// A temporary tracker is enough for a single lookup; finally releases it even if the
			// lookup throws.
			DsfServicesTracker tracker = new DsfServicesTracker(MpdPlugin.getBundleContext(), getSession().getId());
			try {
				fMpdRunControl = tracker.getService(MpdRunControl.class);
			} finally {
				tracker.dispose();
			}
		}

		IDMContext activeCtx = null;
		if (fMpdRunControl != null) {
			// if available get the thread context of the currently selected thread
			activeCtx = fMpdRunControl.getActiveThread();
		}
		// Falls back to the command control context when no run control or active thread exists.
		if (activeCtx == null) {
			activeCtx = getCommandControlService().getContext();
		}
		return activeCtx;
	}

}
