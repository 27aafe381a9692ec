package com.calvitro.egui.tests.probe;

import static com.calvitro.egui.tests.probe.DebugViews.all;
import static com.calvitro.egui.tests.probe.DebugViews.rows;
import static com.calvitro.egui.tests.probe.DebugViews.select;
import static com.calvitro.egui.tests.probe.DebugViews.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * The debug hover of the C editor in an MPD session: an OVPsim launch stopped at main, a C file
 * open in the editor; the mouse rests on a variable with cpu0's frame selected, on white space, and
 * on a register with cpu1's frame selected. Writes "hover <word> on <frame>: <hover text>".
 */
public class Hover implements Probe.Scenario {

	/**
	 * The three spaces after counter give a hover target that is pure white space. indexOf finds
	 * that run before any other.
	 */
	private static final String SOURCE = "int main(void)\n{\n\treturn counter   + r2;\n}\n";

	@Override
	public void run(List<String> seen) throws Exception {
		ILaunchConfigurationWorkingCopy wc = new Launch().config("com.calvitro.egui.mpd.core.OVPSimLaunch", "hover", false);
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, true);
		wc.setAttribute("com.calvitro.egui.gdb.core.continueOnStartup", true);
		IWorkbenchPage page = ui(() -> PlatformUI.getWorkbench().showPerspective("org.eclipse.debug.ui.DebugPerspective", PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		TreeViewer debug = (TreeViewer) ((IDebugView) ui(() -> page.showView(IDebugUIConstants.ID_DEBUG_VIEW))).getViewer();
		wc.doSave().launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		// The editor is opened only after both cpu1's _start frame and cpu0's main frame are in
		// the view.
		rows(debug, r -> r.stream().anyMatch(l -> l.contains("_start() at crt0.S:11")) && r.stream().anyMatch(l -> l.contains("main() at")));
		Path file = Paths.get(System.getenv("LAUNCH_DIR"), "hover.c");
		// An existing hover.c is kept. Offsets are always taken from SOURCE, so they match only if
		// the file does.
		if (!Files.exists(file)) {
			Files.writeString(file, SOURCE);
		}
		IEditorPart editor = ui(() -> IDE.openEditorOnFileStore(page, EFS.getStore(file.toUri())));
		StyledText text = (StyledText) editor.getAdapter(Control.class);
		for (String[] hover : new String[][] { { "main() at", "counter" }, { "main() at", "   " }, { "_start() at crt0.S:11", "r2" } }) {
			select(debug, hover[0]);
			// The offset is one past the word's start, inside the word. counter starts at 25 (15 +
			// 2 for the first two lines, then tab, "return" and a space), so the mouse goes to 26.
			seen.add("hover '" + hover[1] + "' on " + hover[0] + ": " + hover(text, SOURCE.indexOf(hover[1]) + 1));
		}
	}

	/**
	 * Moves the mouse into the editor's text, then onto the offset, and lets it rest there; the text
	 * of the hover that shows (empty if none shows within 5 s).
	 */
	private static String hover(StyledText text, int offset) throws Exception {
		Shell window = ui(text::getShell);
		// The mouse first enters the text near its corner, so the control sees it arrive before it
		// moves to the word.
		for (Point at : ui(() -> new Point[] { text.toDisplay(1, 1), text.toDisplay(text.getLocationAtOffset(offset)) })) {
			ui(() -> {
				Event move = new Event();
				move.type = SWT.MouseMove;
				// The 3-pixel offset puts the pointer inside the character, not on its top-left
				// edge.
				move.x = at.x + 3;
				move.y = at.y + 3;
				return Display.getDefault().post(move);
			});
			Thread.sleep(300);
		}
		// The mouse rests 1.2 s before polling, then 20 polls of 200 ms follow.
		Thread.sleep(1200);
		String shown = "";
		for (int i = 0; i < 20 && shown.isEmpty(); i++) {
			Thread.sleep(200);
			// The hover is the first visible shell other than the editor's window that holds a
			// StyledText. Its text is returned, or "" if there is none.
			shown = ui(() -> Arrays.stream(Display.getDefault().getShells()).filter(s -> s.isVisible() && s != window).flatMap(s -> all(s).stream())
					.filter(c -> c instanceof StyledText).map(c -> ((StyledText) c).getText()).findFirst().orElse(""));
		}
		return shown;
	}
}
