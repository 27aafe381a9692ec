/*
 * Stand-in for CDT's DSF ReflectionSequence: a sequence whose steps are public methods
 * "void name(RequestMonitor)" of the sequence (marked @Execute), run in the order
 * getExecutionOrder(GROUP_TOP_LEVEL) gives; a name for which getExecutionOrder answers a
 * non-null order is a group and is replaced by that order. The order is asked for when the
 * sequence starts, not when it is constructed.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class ReflectionSequence extends Sequence {

	/** Marks a step method of a reflection sequence. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Execute {
	}

	/** The group whose order makes up the whole sequence. */
	public static final String GROUP_TOP_LEVEL = "GROUP_TOP_LEVEL";

	private Step[] fSteps;

	public ReflectionSequence(DsfExecutor executor) {
		super(executor);
	}

	public ReflectionSequence(DsfExecutor executor, RequestMonitor rm) {
		super(executor, rm);
	}

	public ReflectionSequence(DsfExecutor executor, IProgressMonitor pm, String taskName, String rollbackTaskName) {
		super(executor, pm, taskName, rollbackTaskName);
	}

	public ReflectionSequence(DsfExecutor executor, RequestMonitorWithProgress rm, String taskName, String rollbackTaskName) {
		super(executor, rm, taskName, rollbackTaskName);
	}

	/**
	 * The step and group names of a group, in execution order, or null when the name is not a
	 * group.
	 */
	protected abstract String[] getExecutionOrder(String group);

	@Override
	public Step[] getSteps() {
		if (fSteps == null) {
			List<Step> steps = new ArrayList<Step>();
			addSteps(GROUP_TOP_LEVEL, steps, 0);
			fSteps = steps.toArray(new Step[steps.size()]);
		}
		return fSteps;
	}

	private void addSteps(String group, List<Step> steps, int depth) {
		String[] order = getExecutionOrder(group);
		if (order == null) {
			throw new IllegalStateException("No execution order for group " + group);
		}
		for (String name : order) {
			String[] subOrder = depth < 16 && !name.equals(group) ? getExecutionOrder(name) : null;
			if (subOrder != null) {
				addSteps(name, steps, depth + 1);
			} else {
				steps.add(new ReflectionStep(name));
			}
		}
	}

	private class ReflectionStep extends Step {
		private final String fName;

		ReflectionStep(String name) {
			fName = name;
		}

		@Override
		public void execute(RequestMonitor rm) {
			Method method;
			try {
				method = ReflectionSequence.this.getClass().getMethod(fName, RequestMonitor.class);
			} catch (NoSuchMethodException e) {
				rm.done(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
						"No step method " + fName + "(RequestMonitor) in " + ReflectionSequence.this, e));
				return;
			}
			try {
				method.invoke(ReflectionSequence.this, rm);
			} catch (InvocationTargetException e) {
				rm.done(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
						"Step " + fName + " threw an exception", e.getCause()));
			} catch (IllegalAccessException e) {
				rm.done(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
						"Step " + fName + " is not accessible", e));
			}
		}

		@Override
		public String getTaskName() {
			return fName;
		}
	}
}
