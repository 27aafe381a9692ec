/*
 * Stand-in for CDT's DSF IEventListener: receives the output the backend sends on its own (events, streams).
 */
package org.eclipse.cdt.dsf.debug.service.command;

public interface IEventListener {

	void eventReceived(Object output);
}
