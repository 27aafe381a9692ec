package com.calvitro.egui.tests.probe;

import static com.calvitro.egui.tests.probe.DebugViews.all;
import static com.calvitro.egui.tests.probe.DebugViews.button;
import static com.calvitro.egui.tests.probe.DebugViews.rows;
import static com.calvitro.egui.tests.probe.DebugViews.select;
import static com.calvitro.egui.tests.probe.DebugViews.ui;
import static com.calvitro.egui.tests.probe.DebugViews.waitFor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Memory monitors of an MPD session, kept across an IDE restart. Phase "add" ($MEMORY_PHASE)
 * launches a new OVPsim configuration stopped at main and, with a frame of each processor selected
 * in the Debug view, adds a monitor at an address in the Memory view; phase "restore", the next IDE
 * run on the same workspace, launches that configuration again and shows each monitor the view
 * lists in a new rendering (cpu0's frame selected). Closing the IDE ends the session. Writes
 * "<phase> <address> [monitors [...], row <address> <words>]".
 */
public class Memory implements Probe.Scenario {

	@Override
	public void run(List<String> seen) throws Exception {
		String phase = System.getenv("MEMORY_PHASE");
		ILaunchConfiguration config;
		if (phase.equals("add")) {
			ILaunchConfigurationWorkingCopy wc = new Launch().config("com.calvitro.egui.mpd.core.OVPSimLaunch", "memory", false);
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, true);
			wc.setAttribute("com.calvitro.egui.gdb.core.continueOnStartup", true);
			config = wc.doSave();
		} else {
			config = Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()).filter(c -> c.getName().equals("memory")).findFirst().get();
		}
		IWorkbenchPage page = ui(() -> PlatformUI.getWorkbench().showPerspective("org.eclipse.debug.ui.DebugPerspective", PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		TreeViewer debug = (TreeViewer) ((IDebugView) ui(() -> page.showView(IDebugUIConstants.ID_DEBUG_VIEW))).getViewer();
		config.launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		rows(debug, r -> r.stream().anyMatch(l -> l.contains("_start() at crt0.S:11")) && r.stream().anyMatch(l -> l.contains("main() at")));
		IViewPart memory = ui(() -> page.showView(IDebugUIConstants.ID_MEMORY_VIEW));
		Composite part = (Composite) ui(() -> memory.getSite().getService(MPart.class).getWidget());
		for (String[] monitor : new String[][] { { "main() at", "3000" }, { "_start() at crt0.S:11", "4000" } }) {
			if (phase.equals("add")) {
				select(debug, monitor[0]);
				addMonitor(part, monitor[1]);
			} else {
				TreeItem item = waitFor(() -> Arrays.stream(((Tree) all(part).stream().filter(c -> c instanceof Tree).findFirst().get()).getItems())
						.filter(i -> i.getText().equals(monitor[1])).findFirst().orElse(null), i -> i != null);
				ui(() -> {
					item.getParent().setSelection(item);
					Event e = new Event();
					e.item = item;
					item.getParent().notifyListeners(SWT.Selection, e);
					return null;
				});
				Thread.sleep(500);
				ui(() -> {
					all(part).stream().filter(c -> c.isVisible() && c instanceof Button && ((Button) c).getText().equals("Add Rendering(s)"))
							.findFirst().get().notifyListeners(SWT.Selection, new Event());
					return null;
				});
			}
			seen.add(phase + " " + monitor[1] + " " + shown(part, monitor[1]));
		}
	}

	/** Add Memory Monitor, as a click on the Memory view's button does: the address, 8 bytes. */
	private static void addMonitor(Composite part, String address) throws Exception {
		ToolItem add = ui(() -> all(part).stream().filter(c -> c instanceof ToolBar).flatMap(t -> Arrays.stream(((ToolBar) t).getItems()))
				.filter(i -> "Add Memory Monitor".equals(i.getToolTipText())).findFirst().get());
		Display.getDefault().asyncExec(() -> add.notifyListeners(SWT.Selection, new Event()));
		Shell dialog = waitFor(() -> Arrays.stream(Display.getDefault().getShells()).filter(s -> s.isVisible() && "Monitor Memory".equals(s.getText())).findFirst().orElse(null), s -> s != null);
		ui(() -> {
			List<Control> controls = all(dialog);
			controls.stream().filter(c -> c instanceof Combo).forEach(c -> ((Combo) c).setText("0x" + address));
			controls.stream().filter(c -> c instanceof Text).forEach(c -> ((Text) c).setText("8"));
			button(dialog, "OK").notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** The monitors the view lists and the rows of the rendering it shows, once that is the address's. */
	private static List<String> shown(Composite part, String address) throws Exception {
		return waitFor(() -> {
			List<String> out = new ArrayList<>();
			for (Control c : all(part)) {
				if (c instanceof Tree) {
					out.add("monitors " + Arrays.stream(((Tree) c).getItems()).map(TreeItem::getText).toList());
				} else if (c instanceof Table && c.isVisible()) {
					for (TableItem item : ((Table) c).getItems()) {
						StringBuilder row = new StringBuilder("row");
						for (int i = 0; i < ((Table) c).getColumnCount(); i++) {
							row.append(' ').append(item.getText(i));
						}
						out.add(row.toString().trim());
					}
				}
			}
			return out;
		}, v -> v.stream().anyMatch(r -> r.startsWith("row 0000" + address)));
	}
}
