/*
 * Stand-in for CDT's DSF IBreakpoints service: breakpoints installed in a target, described
 * by attribute maps, with the events reporting changes to them.
 */
package org.eclipse.cdt.dsf.debug.service;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMData;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IBreakpoints extends IDsfService {

	/** A context breakpoints are installed in (a process). */
	interface IBreakpointsTargetDMContext extends IDMContext {
	}

	/** One breakpoint installed in a target. */
	interface IBreakpointDMContext extends IDMContext {
	}

	interface IBreakpointDMData extends IDMData {
		String getBreakpointType();

		boolean isEnabled();
	}

	interface IBreakpointsChangedEvent extends IDMEvent<IBreakpointsTargetDMContext> {
		IBreakpointDMContext[] getBreakpoints();
	}

	interface IBreakpointsAddedEvent extends IBreakpointsChangedEvent {
	}

	interface IBreakpointsRemovedEvent extends IBreakpointsChangedEvent {
	}

	interface IBreakpointsUpdatedEvent extends IBreakpointsChangedEvent {
	}

	void getBreakpoints(IBreakpointsTargetDMContext context, DataRequestMonitor<IBreakpointDMContext[]> rm);

	void getBreakpointDMData(IBreakpointDMContext dmc, DataRequestMonitor<IBreakpointDMData> rm);

	void insertBreakpoint(IBreakpointsTargetDMContext context, Map<String, Object> attributes, DataRequestMonitor<IBreakpointDMContext> rm);

	void removeBreakpoint(IBreakpointDMContext dmc, RequestMonitor rm);

	void updateBreakpoint(IBreakpointDMContext dmc, Map<String, Object> delta, RequestMonitor rm);
}
