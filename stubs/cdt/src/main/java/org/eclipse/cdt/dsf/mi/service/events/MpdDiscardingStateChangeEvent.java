/*
 * Glue of the project placed in the CDT stand-in's package (see DESIGN.md): the command control
 * started or stopped discarding backend events (see AbstractMIControlGlue).
 */
package org.eclipse.cdt.dsf.mi.service.events;

import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;

public class MpdDiscardingStateChangeEvent extends AbstractDMEvent<ICommandControlDMContext> {

	private final boolean fDiscarding;

	public MpdDiscardingStateChangeEvent(ICommandControlDMContext context, boolean discarding) {
		super(context);
		fDiscarding = discarding;
	}

	public boolean isDiscarding() {
		return fDiscarding;
	}
}
