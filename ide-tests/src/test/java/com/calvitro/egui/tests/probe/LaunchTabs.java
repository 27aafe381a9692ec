/*
 * Drives the MPD launch tabs without the real dialog: open builds a type's debug-mode tab group on
 * an unopened shell with a minimal Dialog, the helpers find fields by label, group title or
 * check-box text and type into them, and valid applies the tabs and reports the first invalid one.
 * Both scenarios edit fields step by step to record validity, apply and save, read the stored
 * values back by reflection, then reopen the saved configuration to see what the tabs load. All
 * widget work runs on the UI thread inside run.
 */
package com.calvitro.egui.tests.probe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Does what Run > Debug Configurations does for the two MPD launch types: creates the type's tab
 * group for debug mode, each tab's control on a shell, initializes them from a new configuration,
 * types into the fields, asks each tab whether it is valid, applies them and reads the attributes
 * back through com.calvitro.egui.mpd.launch.MpdLaunchUtils.
 */
@SuppressWarnings("restriction")
public class LaunchTabs implements Probe.Scenario {

	/**
	 * tabs belongs to the most recent open and is what Dialog.getTabs returns; wc is the working
	 * copy that valid applies to, set only from open's result at the start of each scenario.
	 */
	private List<String> seen;
	private ILaunchConfigurationTab[] tabs;
	private ILaunchConfigurationWorkingCopy wc;

	@Override
	public void run(List<String> seen) throws Exception {
		this.seen = seen;
		// An exception thrown on the UI thread is kept here and rethrown unchanged on the caller's
		// thread.
		Exception[] failure = new Exception[1];
		Display.getDefault().syncExec(() -> {
			try {
				connect();
				ovpsim();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	private void connect() throws Exception {
		wc = open("com.calvitro.egui.mpd.core.connectToOVPSimLaunch", null);
		Composite tab = control("MPD Debugger");
		// Recorded before any edit, so the validity of the defaults is on record.
		valid("default");
		text(tab, "Simulator &Host:", "simhost");
		text(tab, "&Simulator Port:", "5000");
		check(tab, "Automatically allocate MI port for EGui to MPD communication", false);
		// 70000 is above the highest TCP port, 65535, to see whether the tab rejects it; 6000 is
		// typed in its place next.
		text(tab, "&MI Port (0 to allow MPD to automatically allocate):", "70000");
		valid("mi port 70000");
		text(tab, "&MI Port (0 to allow MPD to automatically allocate):", "6000");
		check(tab, "Save MPD output to log file", true);
		valid("set");
		apply(wc);
		ILaunchConfiguration saved = wc.doSave();
		read(saved, "getSimHost", "getSimPort", "isAutoMiPort", "getMiPort", "isLogOutputOn", "getMpdLogFile", "isUseSimCwd");
		// Reopening replaces tabs with a new set initialized from the saved configuration; the
		// working copy it returns is not kept, and the texts are only read.
		open(saved.getType().getIdentifier(), saved);
		seen.add("loaded host " + text(control("MPD Debugger"), "Simulator &Host:", null) + " port " + text(control("MPD Debugger"), "&Simulator Port:", null));
	}

	private void ovpsim() throws Exception {
		wc = open("com.calvitro.egui.mpd.core.OVPSimLaunch", null);
		Composite simulator = control("Simulator");
		valid("default");
		// The path goes through a relative one, a missing file, a directory and finally the
		// platform from $SIMULATOR, recording validity after each.
		text(group(simulator, "Simulator:"), null, "relative/platform.exe");
		valid("relative");
		text(group(simulator, "Simulator:"), null, "/nonexistent/platform.exe");
		valid("missing");
		text(group(simulator, "Simulator:"), null, "/tmp");
		valid("directory");
		text(group(simulator, "Simulator:"), null, System.getenv("SIMULATOR"));
		valid("simulator");
		// A project that does not exist is checked, then the field is cleared before the debugger
		// tab is edited.
		text(group(control("Project"), "Project:"), null, "NoSuchProject");
		valid("project");
		text(group(control("Project"), "Project:"), null, "");
		Composite debugger = control("MPD Debugger");
		check(debugger, "Automatically allocate RSP port for MPD to Simulator communication", false);
		text(debugger, "&RSP Port (0 to allow Simulator to automatically allocate):", "7000");
		text(debugger, "&RSP Port File (blank for EGui to use random temp file):", "/tmp/rsp.port");
		check(debugger, "Set working directory to simulator working directory", false);
		check(debugger, "Enable history and command line editing in Debugger Console", false);
		valid("set");
		apply(wc);
		ILaunchConfiguration saved = wc.doSave();
		seen.add("ATTR_PROGRAM_NAME " + saved.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, ""));
		// Start mode read by its literal key.
		seen.add("DEBUGGER_START_MODE " + saved.getAttribute("org.eclipse.cdt.launch.DEBUGGER_START_MODE", ""));
		read(saved, "isAutoSimPort", "getSimPort", "getSimPortFile", "isUseSimCwd", "isNewUi");
		open(saved.getType().getIdentifier(), saved);
		seen.add("loaded simulator " + text(group(control("Simulator"), "Simulator:"), null, null) + " port " + text(control("MPD Debugger"), "&RSP Port (0 to allow Simulator to automatically allocate):", null));
	}

	// Opens the type's tabs as the launch dialog does, on a saved configuration or else on a new one
	// with the tabs' defaults.
	private ILaunchConfigurationWorkingCopy open(String typeId, ILaunchConfiguration saved) throws Exception {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(typeId);
		seen.add("type " + typeId + " " + (type == null ? "missing" : type.getName() + " public " + type.isPublic() + " debug " + type.supportsMode("debug")));
		// The tab group registered for the type in debug mode; createTabs fills it before getTabs.
		ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(type, "debug");
		ILaunchConfigurationDialog dialog = new Dialog();
		group.createTabs(dialog, "debug");
		tabs = group.getTabs();
		Shell shell = new Shell(Display.getDefault());
		List<String> names = new ArrayList<>();
		// Each tab gets the dialog before its control is built, as the launch dialog orders it.
		for (ILaunchConfigurationTab tab : tabs) {
			tab.setLaunchConfigurationDialog(dialog);
			tab.createControl(shell);
			names.add(tab.getName());
		}
		seen.add("tabs " + String.join(", ", names));
		if (saved != null) {
			// A saved configuration is loaded into the tabs and a fresh working copy of it is
			// returned.
			group.initializeFrom(saved);
			return saved.getWorkingCopy();
		}
		ILaunchConfigurationWorkingCopy config = type.newInstance(null, "LaunchTabs");
		// Defaults go in before initializeFrom, so the fields show them.
		group.setDefaults(config);
		group.initializeFrom(config);
		return config;
	}

	/**
	 * Returns the top control of the tab with exactly this name; an unknown name fails with an
	 * AssertionError.
	 */
	private Composite control(String tabName) {
		for (ILaunchConfigurationTab tab : tabs) {
			if (tab.getName().equals(tabName)) {
				return (Composite) tab.getControl();
			}
		}
		throw new AssertionError("no tab " + tabName);
	}

	// As the dialog does after each edit: applies the tabs, then shows the first invalid one's message.
	private void valid(String step) {
		apply(wc);
		for (ILaunchConfigurationTab tab : tabs) {
			if (!tab.isValid(wc)) {
				// Prefers the error message; a tab that is invalid without one shows its plain
				// message.
				seen.add("valid " + step + ": " + tab.getName() + " " + (tab.getErrorMessage() != null ? tab.getErrorMessage() : "message " + tab.getMessage()));
				return;
			}
		}
		seen.add("valid " + step + ": ok");
	}

	private void apply(ILaunchConfigurationWorkingCopy wc) {
		for (ILaunchConfigurationTab tab : tabs) {
			tab.performApply(wc);
		}
	}

	/**
	 * Each getter must be a static MpdLaunchUtils method taking the configuration; a missing one
	 * throws NoSuchMethodException.
	 */
	private void read(ILaunchConfiguration config, String... getters) throws Exception {
		Class<?> utils = Class.forName("com.calvitro.egui.mpd.launch.MpdLaunchUtils");
		for (String getter : getters) {
			Method method = utils.getMethod(getter, ILaunchConfiguration.class);
			seen.add("MpdLaunchUtils." + getter + " " + method.invoke(null, config));
		}
	}

	private static Composite group(Composite parent, String text) {
		// Searches all descendants, depth first, for a Group whose title equals text exactly.
		for (Control child : all(parent)) {
			if (child instanceof Group && text.equals(((Group) child).getText())) {
				return (Composite) child;
			}
		}
		throw new AssertionError("no group " + text);
	}

	// Types into the Text after the label (or the first Text when label is null), as a user does;
	// with a null value only reads it.
	private static String text(Composite parent, String label, String value) {
		// after turns true at the matching Label and stays so; e.g. with Label A, Text 1, Label B,
		// Text 2, label B returns Text 2.
		boolean after = label == null;
		for (Control child : all(parent)) {
			if (child instanceof Label && ((Label) child).getText().equals(label)) {
				after = true;
			} else if (after && child instanceof Text) {
				// setText fires the Text's modify listeners, which is how the tab sees the edit.
				if (value != null) {
					((Text) child).setText(value);
				}
				return ((Text) child).getText();
			}
		}
		throw new AssertionError("no text after " + label);
	}

	/**
	 * setSelection sends no Selection event in SWT, so one is sent by hand for the tab's listener
	 * to react as to a click.
	 */
	private static void check(Composite parent, String text, boolean selected) {
		for (Control child : all(parent)) {
			if (child instanceof Button && ((Button) child).getText().equals(text)) {
				((Button) child).setSelection(selected);
				((Button) child).notifyListeners(SWT.Selection, null);
				return;
			}
		}
		throw new AssertionError("no check box " + text);
	}

	/**
	 * Pre-order: each child comes before its own descendants, which the label-then-field search
	 * depends on.
	 */
	private static List<Control> all(Composite parent) {
		List<Control> controls = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			controls.add(child);
			if (child instanceof Composite) {
				controls.addAll(all((Composite) child));
			}
		}
		return controls;
	}

	/** The launch dialog as far as the tabs use it. */
	private class Dialog implements ILaunchConfigurationDialog {
		@Override
		public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
			// Runs the work synchronously on the calling thread, ignoring fork and cancelable.
			runnable.run(new NullProgressMonitor());
		}

		@Override
		public void updateButtons() {
		}

		@Override
		public void updateMessage() {
		}

		@Override
		public void setName(String name) {
		}

		@Override
		public String generateName(String name) {
			// Delegates to the launch manager, which makes the name unique among existing
			// configurations.
			return DebugPlugin.getDefault().getLaunchManager().generateLaunchConfigurationName(name);
		}

		@Override
		public ILaunchConfigurationTab[] getTabs() {
			return tabs;
		}

		@Override
		public ILaunchConfigurationTab getActiveTab() {
			return tabs[0];
		}

		@Override
		public String getMode() {
			return "debug";
		}

		@Override
		public void setActiveTab(ILaunchConfigurationTab tab) {
		}

		@Override
		public void setActiveTab(int index) {
		}
	}
}
