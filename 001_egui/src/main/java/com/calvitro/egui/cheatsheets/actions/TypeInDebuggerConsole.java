/*
 * Cheat-sheet action that types its parameter strings, as raw bytes, into the GDB process behind
 * the Debugger Console currently shown. On the calling thread it opens the console view, takes its
 * current console and requires a GdbLaunch; it then moves to the launch's DSF session executor to
 * fetch the GDB control and backend services and choose the stream to write to. Each failure is
 * logged and the action ends without telling the user.
 */
package com.calvitro.egui.cheatsheets.actions;

import com.calvitro.egui.EGuiPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.cdt.debug.internal.ui.views.debuggerconsole.DebuggerConsoleView;
import org.eclipse.cdt.debug.ui.debuggerconsole.IDebuggerConsole;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbUIPlugin;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.pty.PTY;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.ICheatSheetAction;
import org.eclipse.ui.cheatsheets.ICheatSheetManager;

public class TypeInDebuggerConsole extends Action implements ICheatSheetAction {

    @Override
    public void run(String[] params, ICheatSheetManager manager) {
        try {
            // Only the first parameter is required; a later null simply ends the writing early.
            if (params == null || params[0] == null) {
                EGuiPlugin.log("No parameters (param1) provided to TypeInDebuggerConsole");
                return;
            }

            // showView opens the view if needed and brings it to the front before its console is
            // read.
            IViewPart v = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(DebuggerConsoleView.DEBUGGER_CONSOLE_VIEW_ID);
            if (!(v instanceof DebuggerConsoleView)) {
                EGuiPlugin.log("Debugger Console view failed to open or not found.");
                return;
            }

            DebuggerConsoleView debuggerConsoleView = (DebuggerConsoleView) v;

            final IDebuggerConsole currentConsole = debuggerConsoleView.getCurrentConsole();
            if (currentConsole == null) {
                EGuiPlugin.log("No active console to issue TypeInDebuggerConsole commands to.");
                return;
            }

            ILaunch launch = currentConsole.getLaunch();
            if (!(launch instanceof GdbLaunch)) {
                EGuiPlugin.log("The active console is for an unsupported type of launch.");
                return;
            }

            GdbLaunch gdbLaunch = (GdbLaunch) launch;
            final DsfSession session = gdbLaunch.getSession();

            // The services are looked up and the stream written on the session's executor thread,
            // so run returns before the text is sent.
            session.getExecutor().execute(() -> {
                try {
                    DsfServicesTracker dsfTracker = new DsfServicesTracker(GdbUIPlugin.getBundleContext(), session.getId());
                    IGDBControl controlService = dsfTracker.getService(IGDBControl.class);
                    IGDBBackend backendService = dsfTracker.getService(IGDBBackend.class);
                    // The tracker is disposed as soon as both services are fetched; the service
                    // references stay in use after that.
                    dsfTracker.dispose();
                    if (controlService == null) {
                        EGuiPlugin.log("IGDBControl service is missing.");
                        return;
                    }

                    if (backendService == null) {
                        EGuiPlugin.log("IGDBBackend service is missing.");
                        return;
                    }

                    OutputStream outputStream;

                    // With full GDB console support the text goes to the PTY that console uses;
                    // otherwise it goes to the GDB process's standard input.
                    if (backendService.isFullGdbConsoleSupported()) {
                        PTY pty = backendService.getProcessPty();
                        outputStream = pty.getOutputStream();
                    } else {
                        Process backGdbProcess = controlService.getGDBBackendProcess();
                        outputStream = backGdbProcess.getOutputStream();
                    }

                    writeToStream(params, outputStream);
                }
                catch (Exception e) {
                    EGuiPlugin.log("Failed to type in Debugger Console", e);
                }
            });
        }
        catch (Exception e) {
            EGuiPlugin.log("Failed to type in Debugger Console", e);
        }
    }

    private void writeToStream(String[] params, OutputStream outputStream) throws UnsupportedEncodingException, IOException {
        for (String param : params) {
            // Writing stops at the first null, so params {"break main\n", null, "run\n"} sends
            // only the first string.
            if (param == null) {
                break;
            }

            // No separator or newline is added, so any line ending must already be in the
            // parameter text.
            byte buf[] = param.getBytes("UTF-8");
            outputStream.write(buf);
            // Flushed after each parameter so each string is sent before the next is written.
            outputStream.flush();
        }
    }
}
