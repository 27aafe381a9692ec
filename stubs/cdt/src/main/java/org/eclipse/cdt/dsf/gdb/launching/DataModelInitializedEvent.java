/*
 * Stand-in for DSF-GDB's "data model initialized" event: dispatched on the session by the final
 * launch sequence once the debugger is configured, so that views can fill in.
 */
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;

public class DataModelInitializedEvent extends AbstractDMEvent<ICommandControlDMContext> {

	public DataModelInitializedEvent(ICommandControlDMContext context) {
		super(context);
	}
}
