/*
 * Stand-in for CDT's DSF ICommandControl: queues commands to a debugger backend; each result completes the request monitor given with it.
 */
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;

public interface ICommandControl {

	<V extends ICommandResult> ICommandToken queueCommand(ICommand<V> command, DataRequestMonitor<V> rm);

	void addCommandListener(ICommandListener listener);

	void removeCommandListener(ICommandListener listener);

	void addEventListener(IEventListener listener);

	void removeEventListener(IEventListener listener);
}
