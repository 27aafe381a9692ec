/*
 * Stand-in for DSF-GDB's final launch sequence for GDB 7.0 and later: the command control picks
 * it for a debugger of that version; it runs the steps of FinalLaunchSequence.
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.service.DsfSession;

public class FinalLaunchSequence_7_0 extends FinalLaunchSequence {

	public FinalLaunchSequence_7_0(DsfSession session, Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		super(session, attributes, rm);
	}
}
