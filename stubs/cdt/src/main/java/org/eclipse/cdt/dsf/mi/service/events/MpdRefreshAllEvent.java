/*
 * Glue of the project placed in the CDT stand-in's package (see DESIGN.md): the backend asked
 * ("=mpd-refresh-all") that every cache of the session be refreshed.
 */
package org.eclipse.cdt.dsf.mi.service.events;

import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;

public class MpdRefreshAllEvent extends AbstractDMEvent<ICommandControlDMContext> {

	public MpdRefreshAllEvent(ICommandControlDMContext context) {
		super(context);
	}
}
