/*
 * Stand-in for CDT's DSF ICommandListener: told when a queued command got its result.
 */
package org.eclipse.cdt.dsf.debug.service.command;

public interface ICommandListener {

	void commandDone(ICommandToken token, ICommandResult result);
}
