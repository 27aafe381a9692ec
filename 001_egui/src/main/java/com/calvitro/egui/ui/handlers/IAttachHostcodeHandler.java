package com.calvitro.egui.ui.handlers;

import org.eclipse.debug.core.commands.IDebugCommandHandler;

/**
 * Debug command that attaches a host debugger to the host code of the simulator. It is a model
 * adapter of the DSF session and a launch adapter, so the platform's command service finds it for
 * both the launch and the elements of the Debug view.
 */
public interface IAttachHostcodeHandler extends IDebugCommandHandler {
}
