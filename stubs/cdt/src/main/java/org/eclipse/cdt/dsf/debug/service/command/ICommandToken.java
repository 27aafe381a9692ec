/*
 * Stand-in for CDT's DSF ICommandToken: a command queued in a command control.
 */
package org.eclipse.cdt.dsf.debug.service.command;

public interface ICommandToken {

	ICommand<? extends ICommandResult> getCommand();
}
