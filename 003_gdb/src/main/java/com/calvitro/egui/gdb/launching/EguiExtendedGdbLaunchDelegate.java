/*
 * Makes GDB launches use a services factory whose command control picks one of the EGUI final
 * launch sequences by the debugger's version. The delegate passes the version to
 * newServiceFactory, and the factory creates a GDBControlGlue. That control's
 * getCompleteInitializationSequence then chooses the sequence that completes initialization.
 */
package com.calvitro.egui.gdb.launching;

import com.calvitro.egui.gdb.EGuiGdbPlugin;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunchDelegate;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControlGlue;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * GDB launch delegate whose launches end with the EGUI final launch sequence of the debugger's
 * version, which sources the post-launch file before the sequence cleans up.
 */
@SuppressWarnings("restriction")
public class EguiExtendedGdbLaunchDelegate extends GdbLaunchDelegate {

	public EguiExtendedGdbLaunchDelegate(boolean requireCProject) {
		super(requireCProject);
	}

	@Override
	protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version) {
		// The configuration is not used here; only the version reaches the factory and decides the
		// sequence later.
		return new EguiExtendedServicesFactory(version);
	}

	@Override
	protected String getPluginID() {
		return EGuiGdbPlugin.PLUGIN_ID;
	}

	/**
	 * The GDB services, with a command control that completes the launch with the EGUI sequence.
	 */
	private static class EguiExtendedServicesFactory extends GdbDebugServicesFactory {

		EguiExtendedServicesFactory(String version) {
			super(version);
		}

		@Override
		protected ICommandControl createCommandControl(DsfSession session, ILaunchConfiguration config) {
			return new GDBControlGlue(session, true, true, config, new CommandFactory()) {
				@Override
				protected Sequence getCompleteInitializationSequence(Map<String, Object> attributes, RequestMonitorWithProgress rm) {
					// Checked from the newest version down, so the first match wins: a 7.12 or
					// later debugger gets the 7_12 sequence, 7.8 gets 7_7, and 7.1 gets 7_0.
					if (isAtLeastVersion("7.12")) { //$NON-NLS-1$
						return new EGuiExtendedFinalLaunchSequence_7_12(getSession(), attributes, rm);
					}
					if (isAtLeastVersion("7.7")) { //$NON-NLS-1$
						return new EGuiExtendedFinalLaunchSequence_7_7(getSession(), attributes, rm);
					}
					if (isAtLeastVersion("7.2")) { //$NON-NLS-1$
						return new EGuiExtendedFinalLaunchSequence_7_2(getSession(), attributes, rm);
					}
					if (isAtLeastVersion("7.0")) { //$NON-NLS-1$
						return new EGuiExtendedFinalLaunchSequence_7_0(getSession(), attributes, rm);
					}
					// Debuggers older than 7.0 get the base EGUI sequence.
					return new EGuiExtendedFinalLaunchSequence(getSession(), attributes, rm);
				}
			};
		}
	}
}
