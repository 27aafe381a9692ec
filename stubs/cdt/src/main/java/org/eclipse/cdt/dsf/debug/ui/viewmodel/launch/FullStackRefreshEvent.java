/*
 * Stand-in for CDT's DSF FullStackRefreshEvent: a view-model event, handled after an execution
 * context suspended, asking for all of its stack frames to be shown again (once quick steps
 * have settled, a newer one replaces those still waiting).
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.launch;

import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

public class FullStackRefreshEvent extends AbstractDMEvent<IExecutionDMContext> {

	public FullStackRefreshEvent(IExecutionDMContext execCtx) {
		super(execCtx);
	}
}
