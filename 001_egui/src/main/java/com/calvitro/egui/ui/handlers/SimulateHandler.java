package com.calvitro.egui.ui.handlers;

import java.util.LinkedList;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.debug.ui.actions.DebugCommandHandler;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler of the resume-simulation command. Enablement follows the ISimulateHandler adapter of the
 * selected debug context. Running it asks for the options in a SimulateOptionsDialog, which starts
 * from the most recently used options, puts the chosen ones at the head of the most-recently-used
 * list and runs the ISimulateHandler, which resumes with them.
 */
public class SimulateHandler extends DebugCommandHandler {

    // Options offered when nothing has been chosen yet: resume for one second.
    private static final SimulateHandlerOptions DEFAULT_OPTIONS = SimulateHandlerOptions.createSecondsOptions(false, 1);

    private static final int MRU_SIZE = 10;

    // Most recent first, without duplicates; shared by all windows.
    private static final LinkedList<SimulateHandlerOptions> mruList = new LinkedList<>();

    @Override
    protected Class<?> getCommandType() {
        return ISimulateHandler.class;
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        SimulateOptionsDialog dialog = new SimulateOptionsDialog(HandlerUtil.getActiveShellChecked(event), getMostRecentOptions());
        // Cancel, or a dialog without options, leaves the MRU list unchanged and resumes nothing.
        if (dialog.open() != Window.OK || dialog.getOptions() == null) {
            return null;
        }
        // Recorded before super.execute, because MpdSimulateHandler reads the head of this list
        // when it runs.
        addToMRUList(dialog.getOptions());
        return super.execute(event);
    }

    public static synchronized SimulateHandlerOptions getMostRecentOptions() {
        return mruList.isEmpty() ? DEFAULT_OPTIONS : mruList.getFirst();
    }

    static synchronized void addToMRUList(SimulateHandlerOptions options) {
        // Removing first keeps one entry per value, by SimulateHandlerOptions.equals. Re-adding
        // moves a reused entry to the head.
        mruList.remove(options);
        mruList.addFirst(options);
        // Caps the list at 10 entries: an eleventh distinct entry drops the oldest.
        if (mruList.size() > MRU_SIZE) {
            mruList.removeLast();
        }
    }

    public static synchronized void resetMRUList() {
        mruList.clear();
    }
}
