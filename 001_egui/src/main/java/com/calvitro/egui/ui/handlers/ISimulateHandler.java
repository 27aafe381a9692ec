package com.calvitro.egui.ui.handlers;

import org.eclipse.debug.core.commands.IDebugCommandHandler;

/**
 * Debug command that resumes the simulation for, or until, a number of seconds or instructions: the
 * most recent options of {@link SimulateHandler}, which the user has just chosen when the command
 * runs. It is a model adapter of the DSF session, found through the elements of the Debug view.
 */
public interface ISimulateHandler extends IDebugCommandHandler {
}
