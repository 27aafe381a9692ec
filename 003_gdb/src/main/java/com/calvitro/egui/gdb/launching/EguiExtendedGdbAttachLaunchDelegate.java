package com.calvitro.egui.gdb.launching;

/**
 * Launch delegate for attaching to an EGUI debug session.
 */
@SuppressWarnings("restriction")
public class EguiExtendedGdbAttachLaunchDelegate extends EguiExtendedGdbLaunchDelegate {

	/**
	 * This identifier must match the one the delegate is registered under.
	 */
	public static final String ID = "com.calvitro.egui.gdb.launch.eguiExtendedGdbAttachLaunchDelegate";
	
	/**
	 * Constructor that requires this delegate to behave in attach mode
	 */
	public EguiExtendedGdbAttachLaunchDelegate() {
		// The false flag passed to the parent constructor selects attach mode.
		super(false);
	}
}
