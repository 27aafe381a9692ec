/*
 * Stand-in for CDT's DSF ICommand: a command for a debugger backend, aimed at a model context.
 */
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface ICommand<V extends ICommandResult> {

	/** The context the command is aimed at. */
	IDMContext getContext();
}
