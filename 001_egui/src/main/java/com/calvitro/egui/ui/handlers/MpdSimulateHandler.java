/*
 * Resumes a simulation from the Debug view through the session's DSF services, for one selected
 * element. Both canExecute and execute first turn that element into its execution context on the
 * calling thread. They then hand the work to the session executor through runOnExecutor, and every
 * service lookup and request completion happens there. Enablement asks the run control whether a
 * seconds resume is possible, and then whether a count resume is. Execute asks only about the kind
 * of the chosen options, then starts a relative simulate request or, for an absolute target, sets
 * a stop through the mpd command control before resuming. Each path ends in request.done().
 */
package com.calvitro.egui.ui.handlers;

import com.calvitro.egui.EGuiPlugin;
import com.calvitro.egui.mpd.service.IMpdCommandControl;
import com.calvitro.egui.mpd.service.IMpdRunControl;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IEnabledStateRequest;

/**
 * Resumes the simulation through the session's IMpdRunControl. Like the other DSF commands it acts
 * on a single selected element, here the execution context (thread, processor or hierarchy node) it
 * belongs to; the run control decides whether that context can be simulated. Breakpoints stop the
 * run as usual.
 */
public class MpdSimulateHandler implements ISimulateHandler {

    /**
     * The session whose executor and services every request uses; its id selects the services.
     */
    private final DsfSession fSession;

    public MpdSimulateHandler(DsfSession session) {
        fSession = session;
    }

    @Override
    public void canExecute(final IEnabledStateRequest request) {
        // Null when the selection is not a single DM element or has no execution context above it;
        // the command is then disabled without touching the executor.
        final IExecutionDMContext dmc = getExecutionContext(request.getElements());
        if (dmc == null || !runOnExecutor(new DsfRunnable() {
            @Override
            public void run() {
                final IMpdRunControl runControl = getRunControl();
                if (runControl == null) {
                    request.setEnabled(false);
                    request.done();
                    return;
                }
                // Enabled when either kind of resume is possible; the dialog offers both.
                runControl.canSimulateSeconds(dmc, new DataRequestMonitor<Boolean>(fSession.getExecutor(), null) {
                    @Override
                    protected void handleCompleted() {
                        // A positive seconds answer settles it. A failed or false one falls
                        // through to the count query, so a context that only supports instruction
                        // counts still enables the command.
                        if (isSuccess() && Boolean.TRUE.equals(getData())) {
                            request.setEnabled(true);
                            request.done();
                            return;
                        }
                        runControl.canSimulateCount(dmc, new DataRequestMonitor<Boolean>(fSession.getExecutor(), null) {
                            @Override
                            protected void handleCompleted() {
                                request.setEnabled(isSuccess() && Boolean.TRUE.equals(getData()));
                                request.done();
                            }
                        });
                    }
                });
            }
        })) {
            // Reached when dmc is null or the runnable could not be queued; the answer is given on
            // the calling thread.
            request.setEnabled(false);
            request.done();
        }
    }

    /**
     * Resumes with the most recent options of SimulateHandler. Returns true: the command stays
     * enabled until the resume event updates it.
     */
    @Override
    public boolean execute(final IDebugCommandRequest request) {
        final IExecutionDMContext dmc = getExecutionContext(request.getElements());
        // Read on the calling thread, so the runnable resumes with the options current at this
        // call even if the MRU list changes before it runs.
        final SimulateHandlerOptions options = SimulateHandler.getMostRecentOptions();
        if (dmc == null || !runOnExecutor(new DsfRunnable() {
            @Override
            public void run() {
                IMpdRunControl runControl = getRunControl();
                if (runControl == null) {
                    failed(request, "Simulation control is not available for this session"); //$NON-NLS-1$
                    return;
                }
                DataRequestMonitor<Boolean> canRm = new DataRequestMonitor<Boolean>(fSession.getExecutor(), null) {
                    @Override
                    protected void handleCompleted() {
                        if (!isSuccess() || !Boolean.TRUE.equals(getData())) {
                            // For the options Resume for 2.5 seconds the request fails with Cannot
                            // resume for 2.5 seconds, which failed also writes to the log.
                            failed(request, "Cannot " + options.toTooltip().toLowerCase()); //$NON-NLS-1$
                            return;
                        }
                        DataRequestMonitor<Object> rm = new DataRequestMonitor<Object>(fSession.getExecutor(), null) {
                            @Override
                            protected void handleCompleted() {
                                if (!isSuccess()) {
                                    EGuiPlugin.log(getStatus());
                                    request.setStatus(getStatus());
                                }
                                request.done();
                            }
                        };
                        // Absolute options are tested first, so a target taken as a point to stop
                        // at never goes to simulateSeconds or simulateCount, whose amounts are
                        // relative.
                        if (options.isAbsolute()) {
                            resumeUntil(dmc, options, rm);
                        } else if (options.isSeconds()) {
                            runControl.simulateSeconds(dmc, options.getSeconds(), false, rm);
                        } else {
                            runControl.simulateCount(dmc, options.getInstructionCount(), false, rm);
                        }
                    }
                };
                // The precheck follows only the kind of the options, seconds or instruction count;
                // whether they are absolute plays no part here.
                if (options.isSeconds()) {
                    runControl.canSimulateSeconds(dmc, canRm);
                } else {
                    runControl.canSimulateCount(dmc, canRm);
                }
            }
        })) {
            // The selection gave no execution context, or the session no longer takes work.
            failed(request, "No simulation to resume"); //$NON-NLS-1$
        }
        return true;
    }

    /**
     * The run control's simulate requests stop after a time or count relative to now; resuming
     * until an absolute one sets that stop with the mpd command, then resumes the platform.
     */
    private void resumeUntil(final IExecutionDMContext dmc, SimulateHandlerOptions options, final DataRequestMonitor<Object> rm) {
        // Called from canRm's completion, so both lookups run on the executor thread.
        IMpdCommandControl control = getService(IMpdCommandControl.class);
        final IRunControl runControl = getService(IRunControl.class);
        if (control == null || runControl == null) {
            rm.done(new Status(IStatus.ERROR, EGuiPlugin.PLUGIN_ID, "Simulation control is not available for this session")); //$NON-NLS-1$
            return;
        }
        // The stop is the target itself: for Resume until instruction count 1000,
        // createMpdBreakIcount gets 1000.
        ICommand<MIInfo> setStop = options.isSeconds()
                ? control.getCommandFactory().createMpdBreakTime(dmc, options.getSeconds(), true)
                : control.getCommandFactory().createMpdBreakIcount(dmc, options.getInstructionCount(), true);
        // rm is the parent of this monitor, so under DSF's default failure handling a failed
        // set-stop command completes rm with its status and resume is never called.
        control.queueCommand(setStop, new DataRequestMonitor<MIInfo>(fSession.getExecutor(), rm) {
            @Override
            protected void handleSuccess() {
                // Resume is issued only after the stop command succeeded, so the stop is in place
                // before the simulation runs.
                runControl.resume(dmc, rm);
            }
        });
    }

    /**
     * The error status is logged and also set on the request; done is called last.
     */
    private static void failed(IDebugCommandRequest request, String message) {
        IStatus status = new Status(IStatus.ERROR, EGuiPlugin.PLUGIN_ID, message);
        EGuiPlugin.log(status);
        request.setStatus(status);
        request.done();
    }

    // The execution context of a single selected element, or null.
    private static IExecutionDMContext getExecutionContext(Object[] elements) {
        if (elements == null || elements.length != 1 || !(elements[0] instanceof IDMVMContext)) {
            return null;
        }
        IDMContext dmc = ((IDMVMContext) elements[0]).getDMContext();
        // getAncestorOfType checks the context itself and then its parents, so a thread yields
        // itself and a stack frame yields the thread above it; null if none matches.
        return DMContexts.getAncestorOfType(dmc, IExecutionDMContext.class);
    }

    private IMpdRunControl getRunControl() {
        return getService(IMpdRunControl.class);
    }

    private <V> V getService(Class<V> type) {
        // A new tracker per lookup, disposed right away; it returns null when no service of the
        // type is registered under this session id.
        DsfServicesTracker tracker = new DsfServicesTracker(EGuiPlugin.getBundleContext(), fSession.getId());
        try {
            return tracker.getService(type);
        } finally {
            tracker.dispose();
        }
    }

    // Returns false when the session no longer accepts work.
    private boolean runOnExecutor(DsfRunnable runnable) {
        // An ended session is refused before its executor is touched. An executor that has shut
        // down in the meantime throws RejectedExecutionException, which is treated the same way.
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
