/*
 * Launch-attribute keys namespaced by the plugin ID plus a dot, with one default value.
 */
package com.calvitro.egui.gdb;

public class EGuiGdbConstants {
	public static final String PREFIX = EGuiGdbPlugin.PLUGIN_ID + ".";
	public static final String ATTR_EGUI_CONTINUE_ON_STARTUP = PREFIX + "continueOnStartup";
	public static final boolean EGUI_CONTINUE_ON_STARTUP_DEFAULT = false;
}
