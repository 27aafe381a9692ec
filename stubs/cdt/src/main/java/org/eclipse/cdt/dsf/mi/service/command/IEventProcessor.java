/*
 * Stand-in for CDT's MI IEventProcessor: turns the backend's output and command results into
 * DSF events; the command control feeds it and disposes it when processing stops.
 */
package org.eclipse.cdt.dsf.mi.service.command;

import org.eclipse.cdt.dsf.debug.service.command.ICommandListener;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;

public interface IEventProcessor extends IEventListener, ICommandListener {

	void dispose();
}
