package com.calvitro.egui.tests.probe;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Opens $IPROF_FILE as the IDE opens a file (its editor launcher shows it in the profile view), reads
 * the view's rows, sorts by "Samples In" with a header click and reads them again; then opens
 * $IPROF_BAD_FILE and reads the error dialog.
 */
public class Iprof implements Probe.Scenario {

	@Override
	public void run(List<String> seen) throws Exception {
		Display display = Display.getDefault();
		// Each UI step records its failure as an "error" line instead of throwing, so later steps
		// still run.
		display.syncExec(() -> {
			try {
				open(System.getenv("IPROF_FILE"));
				Tree tree = find(display.getShells(), Tree.class, "Samples In");
				seen.add("sorted by " + tree.getSortColumn().getText() + (tree.getSortDirection() == SWT.DOWN ? " down" : " up"));
				rows(tree, tree.getItems(), "", seen);
			} catch (Exception e) {
				seen.add("error " + e);
			}
		});
		display.syncExec(() -> {
			try {
				Tree tree = find(display.getShells(), Tree.class, "Samples In");
				for (TreeColumn column : tree.getColumns()) {
					if (column.getText().equals("Samples In")) {
						// A header click is simulated by notifying the column's listeners, which
						// set the sort column and direction read below.
						column.notifyListeners(SWT.Selection, new Event());
					}
				}
				seen.add("sorted by " + tree.getSortColumn().getText() + (tree.getSortDirection() == SWT.DOWN ? " down" : " up"));
				rows(tree, tree.getItems(), "", seen);
			} catch (Exception e) {
				seen.add("error " + e);
			}
		});
		// The error dialog is modal and would hold a syncExec until closed. So the open runs
		// async, and the loop below finds and closes the dialog.
		display.asyncExec(() -> {
			try {
				open(System.getenv("IPROF_BAD_FILE"));
			} catch (Exception e) {
				seen.add("error " + e);
			}
		});
		// The loop polls up to 50 times, 200 ms apart, for 10 s, and stops once any "dialog" line
		// is written.
		for (int i = 0; i < 50 && seen.stream().noneMatch(l -> l.startsWith("dialog ")); i++) {
			Thread.sleep(200);
			display.syncExec(() -> {
				for (Shell shell : display.getShells()) {
					if (shell.getText().equals("Profile")) {
						Label label = find(new Shell[] { shell }, Label.class, "Unexpected");
						// The text is null if no label contains "Unexpected". Newlines are escaped
						// to keep the line single.
						seen.add("dialog " + shell.getText() + ": " + (label == null ? null : label.getText().replace("\n", "\\n")));
						shell.close();
					}
				}
			});
		}
	}

	private static void open(String file) throws Exception {
		IDE.openEditorOnFileStore(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
			EFS.getLocalFileSystem().getStore(new Path(file)));
	}

	/** Expands each row as a click on its expander does, and writes its cells. */
	private static void rows(Tree tree, TreeItem[] items, String indent, List<String> seen) {
		for (TreeItem item : items) {
			List<String> cells = new ArrayList<>();
			for (int i = 0; i < tree.getColumnCount(); i++) {
				cells.add(item.getText(i));
			}
			seen.add("row " + indent + String.join(" | ", cells));
			Event expand = new Event();
			expand.item = item;
			// The Expand event is what a click sends, and it lets the view fill the row's
			// children. setExpanded alone sends no event.
			tree.notifyListeners(SWT.Expand, expand);
			item.setExpanded(true);
			rows(tree, item.getItems(), indent + "  ", seen);
		}
	}

	/** The first control of the type under the shells whose text (a label) or a column (a tree) has the text. */
	private static <T extends Control> T find(Control[] controls, Class<T> type, String text) {
		for (Control control : controls) {
			// A Label matches when its text contains the string, and a Tree when a column's text
			// equals it. Other types never match.
			if (type.isInstance(control) && (control instanceof Label && ((Label) control).getText().contains(text)
				|| control instanceof Tree && List.of(((Tree) control).getColumns()).stream().anyMatch(c -> c.getText().equals(text)))) {
				return type.cast(control);
			}
			if (control instanceof Composite) {
				T found = find(((Composite) control).getChildren(), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
