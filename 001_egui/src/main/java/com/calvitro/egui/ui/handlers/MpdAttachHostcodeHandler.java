package com.calvitro.egui.ui.handlers;

import com.calvitro.egui.EGuiPlugin;
import com.calvitro.egui.mpd.service.IAttachHostcodeService;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IEnabledStateRequest;

/**
 * Attaches to the host code through the session's IAttachHostcodeService. Both the enablement
 * query and the attach run on the session executor; the request is completed from there.
 */
public class MpdAttachHostcodeHandler implements IAttachHostcodeHandler {

    private final DsfSession fSession;

    public MpdAttachHostcodeHandler(DsfSession session) {
        fSession = session;
    }

    @Override
    public void canExecute(final IEnabledStateRequest request) {
        // A session that has ended cannot attach; the request is answered at once.
        if (!runOnExecutor(new DsfRunnable() {
            @Override
            public void run() {
                IAttachHostcodeService service = getService();
                if (service == null) {
                    request.setEnabled(false);
                    request.done();
                    return;
                }
                // Only reached on the session executor. A failed query counts as disabled, so the
                // request is always completed.
                service.canLaunchAttachHostcode(new DataRequestMonitor<Boolean>(fSession.getExecutor(), null) {
                    @Override
                    protected void handleCompleted() {
                        // Only a successful TRUE enables. A null result or an error disables the
                        // command.
                        request.setEnabled(isSuccess() && Boolean.TRUE.equals(getData()));
                        request.done();
                    }
                });
            }
        })) {
            // The runnable was never queued, so nothing else will complete the request; it would
            // otherwise stay pending.
            request.setEnabled(false);
            request.done();
        }
    }

    /**
     * Starts the attach; a failure is passed on as the request's status and logged. Returns false:
     * while the attach launch is active the service answers that no further attach is possible.
     */
    @Override
    public boolean execute(final IDebugCommandRequest request) {
        if (!runOnExecutor(new DsfRunnable() {
            @Override
            public void run() {
                IAttachHostcodeService service = getService();
                if (service == null) {
                    request.setStatus(new Status(IStatus.ERROR, EGuiPlugin.PLUGIN_ID, "Attach to host code is not available for this session")); //$NON-NLS-1$
                    request.done();
                    return;
                }
                service.launchAttachHostcode(new RequestMonitor(fSession.getExecutor(), null) {
                    @Override
                    protected void handleCompleted() {
                        // A failed attach is logged and passed on. Success leaves the request's
                        // status as it was.
                        if (!isSuccess()) {
                            EGuiPlugin.log(getStatus());
                            request.setStatus(getStatus());
                        }
                        request.done();
                    }
                });
            }
        })) {
            // As in canExecute, the runnable did not run, so the request must be finished here.
            request.setStatus(new Status(IStatus.ERROR, EGuiPlugin.PLUGIN_ID, "Debug session has ended")); //$NON-NLS-1$
            request.done();
        }
        return false;
    }

    // Looked up per request: the service is registered only once the launch sequence has run.
    private IAttachHostcodeService getService() {
        // A new tracker per lookup, disposed in finally so its service references are released
        // even when the lookup throws.
        DsfServicesTracker tracker = new DsfServicesTracker(EGuiPlugin.getBundleContext(), fSession.getId());
        try {
            return tracker.getService(IAttachHostcodeService.class);
        } finally {
            tracker.dispose();
        }
    }

    // Returns false when the session no longer accepts work.
    private boolean runOnExecutor(DsfRunnable runnable) {
        // Checked first for a clear answer. The executor can still reject work once shutdown has
        // begun, which is caught below.
        if (!fSession.isActive()) {
            return false;
        }
        try {
            fSession.getExecutor().execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }
}
