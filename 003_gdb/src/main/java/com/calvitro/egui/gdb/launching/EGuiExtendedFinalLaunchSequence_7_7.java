/*
 * Hooks the shared post-launch source step into the 7.7 final launch sequence. The helper takes
 * the base top-level order that this class exposes and inserts its step before stepCleanup. It
 * then calls back here for the session, executor and launch attributes when the step runs.
 */
package com.calvitro.egui.gdb.launching;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.gdb.launching.FinalLaunchSequence_7_7;
import org.eclipse.cdt.dsf.service.DsfSession;

@SuppressWarnings("restriction")
public class EGuiExtendedFinalLaunchSequence_7_7 extends FinalLaunchSequence_7_7 implements EGuiExtendedFinalLaunchSequenceCommon.CommonCallbacks {
	
	public EGuiExtendedFinalLaunchSequence_7_7(DsfSession session, Map<String, Object> attributes, RequestMonitorWithProgress rm) {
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
	 * The step is looked up by method name, so this name must match the entry the helper adds to
	 * the order.
	 */
	@ReflectionSequence.Execute
	public void stepRunPostLaunchSource(RequestMonitor rm) {
		fCommon.stepRunPostLaunchSource(rm);
	}

	/**
	 * This bypasses the overridden getExecutionOrder, so the helper gets the base steps instead of
	 * recursing.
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

	/**
	 * Returns the map given to the constructor, in which the helper looks up the post-launch
	 * source file key.
	 */
	@Override
	public Map<String, Object> getAttributes() {
		return fAttributes;
	}
}
