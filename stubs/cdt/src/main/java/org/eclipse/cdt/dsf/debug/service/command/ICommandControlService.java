/*
 * Stand-in for CDT's DSF ICommandControlService: the command control of a session as a DSF service, with its root context.
 */
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface ICommandControlService extends ICommandControl, IDsfService {

	/** The root context of a session's model: the connection to the backend. */
	interface ICommandControlDMContext extends IDMContext {
		String getCommandControlId();
	}

	/** The connection to the backend is up. */
	interface ICommandControlInitializedDMEvent extends IDMEvent<ICommandControlDMContext> {
	}

	/** The connection to the backend is shut down. */
	interface ICommandControlShutdownDMEvent extends IDMEvent<ICommandControlDMContext> {
	}

	String getId();

	ICommandControlDMContext getContext();

	/** Whether commands are accepted (the connection is up). */
	boolean isActive();
}
