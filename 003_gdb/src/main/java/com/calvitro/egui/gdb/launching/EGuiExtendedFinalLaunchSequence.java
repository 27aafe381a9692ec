/*
 * Adds one step to GDB's final launch sequence by handing the work to a shared helper. The helper
 * rebuilds the top-level step order from this class's base order and puts the new step just before
 * stepCleanup. It calls back through this class for the base order, session, executor and launch
 * attributes.
 */
package com.calvitro.egui.gdb.launching;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.gdb.launching.FinalLaunchSequence;
import org.eclipse.cdt.dsf.service.DsfSession;

@SuppressWarnings("restriction")
public class EGuiExtendedFinalLaunchSequence extends FinalLaunchSequence implements EGuiExtendedFinalLaunchSequenceCommon.CommonCallbacks {
	
	public EGuiExtendedFinalLaunchSequence(DsfSession session, Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		super(session, attributes, rm);
		fAttributes = attributes;
	}

	private Map<String, Object>	fAttributes;

	private EGuiExtendedFinalLaunchSequenceCommon	fCommon = new EGuiExtendedFinalLaunchSequenceCommon(this);
	
	@Override
	protected String[] getExecutionOrder(String group) {
		return fCommon.getExecutionOrder(group);
	}
	
	/**
	 * The method name must match the string the helper inserts into the step order, because the
	 * sequence finds its steps by that name.
	 */
	@ReflectionSequence.Execute
	public void stepRunPostLaunchSource(RequestMonitor rm) {
		fCommon.stepRunPostLaunchSource(rm);
	}

	/**
	 * This calls super directly, because going through getExecutionOrder would loop back into the
	 * helper.
	 */
	@Override
	public String[] getSuperExecutionOrder(String group) {
		return super.getExecutionOrder(group);
	}

	@Override
	public DsfSession getSession() {
		return super.getSession();
	}

	@Override
	public DsfExecutor getExecutor() {
		return super.getExecutor();
	}

	@Override
	public Map<String, Object> getAttributes() {
		return fAttributes;
	}
}
