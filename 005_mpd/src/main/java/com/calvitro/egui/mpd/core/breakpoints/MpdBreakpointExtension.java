package com.calvitro.egui.mpd.core.breakpoints;

import com.ibm.icu.text.MessageFormat;
import com.calvitro.egui.mpd.service.IMpdProcesses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.dsf.debug.service.IDsfBreakpointExtension;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.core.internal.propertytester.StringMatcher;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

/**
 * Restricts where a breakpoint is installed by matching processor names from the marker's context
 * filter against MPD container contexts.
 */
public class MpdBreakpointExtension implements IDsfBreakpointExtension {

    /**
     * Comma-separated list of processor-name patterns, for example "cpu*, dsp0".
     */
    public final static String CONTEXT_FILTER_ATTR = "com.calvitro.egui.mpd.context_filter"; //$NON-NLS-1$	

	/** The breakpoint we're extending */
	private ICBreakpoint fBreakpoint;
	
	/**
	 * Set of targets this breakpoint is installed in - independent of
	 * other IBreakpointExtension instances attached to the same ICBreakpoint
	 */
	private final Set<IRunControl.IContainerDMContext> fActiveTargets 
		= Collections.synchronizedSet(new HashSet<IRunControl.IContainerDMContext>());

	@Override
	public void initialize(ICBreakpoint breakpoint) throws CoreException {
		fBreakpoint = breakpoint;
	}
	
	/**
	 * Add a target to the set of targets on which to install this breakpoint.
	 */
	@Override
	public void setTargetFilter(IRunControl.IContainerDMContext target) throws CoreException {
		// The set is synchronized, so adds may come from any thread.
		fActiveTargets.add(target);
	}
	
	/**
	 * Remove a target from the set of targets on which to install this breakpoint.
	 */
	@Override
	public void removeTargetFilter(IRunControl.IContainerDMContext target) throws CoreException {
		fActiveTargets.remove(target);
	}
	
	@Override
	public void setThreadFilters(IRunControl.IExecutionDMContext[] threads) throws CoreException {
		// Thread filters are not supported
	}
	
	@Override
	public void removeThreadFilters(IRunControl.IExecutionDMContext[] threads) throws CoreException {
		// Thread filters are not supported
	}

	
	/**
	 * Returns the list of targets on which this breakpoint will be installed.
	 */
	@Override
	public IRunControl.IContainerDMContext[] getTargetFilters() throws CoreException {
		// With no context filter the breakpoint goes to every active target.
		Set<String> enabledProcessorNames = getContextNames(fBreakpoint);
		if (enabledProcessorNames.isEmpty()) {
			return fActiveTargets.toArray(new IRunControl.IContainerDMContext[fActiveTargets.size()]);
		}
		
		// Each filter entry is a wildcard pattern, so "cpu*" matches "cpu0" and "cpu1".
		Set<StringMatcher> enabledProcessorNameMatchers = enabledProcessorNames.stream().map(StringMatcher::new).collect(Collectors.toSet());

		List<IRunControl.IContainerDMContext> contexts = new ArrayList<IRunControl.IContainerDMContext>();
		// Iterating a synchronized set requires holding its lock, or a concurrent add or remove
		// can break the iteration.
		synchronized(fActiveTargets) {
			for (IRunControl.IContainerDMContext context: fActiveTargets) {
				// Contexts that are not MPD containers or have no processor name are dropped
				// whenever a filter is set.
				if (context instanceof IMpdProcesses.IMpdContainerDMContext) {
					IMpdProcesses.IMpdContainerDMContext mpdContext = (IMpdProcesses.IMpdContainerDMContext)context;
					if (mpdContext.getProcessorName() != null) {
						for (StringMatcher matcher : enabledProcessorNameMatchers) {
							if (matcher.match(mpdContext.getProcessorName())) {
								contexts.add(mpdContext);
								// One matching pattern is enough; break avoids adding the same
								// context twice.
								break;
							}
						}
						
					}
				}
			}
		}
		return contexts.toArray(new IRunControl.IContainerDMContext[contexts.size()]);
	}

	/**
	 * Returns the list of thread filters applied to the breakpoint for the given target.
	 */
	@Override
	public IRunControl.IExecutionDMContext[] getThreadFilters(IRunControl.IContainerDMContext target) throws CoreException {
		// Thread filters are not supported
		return null;
	}

	/**
	 * Splits the filter on commas, trims each entry and skips blanks; "a, ,b" gives {a, b} in
	 * order. A breakpoint with no marker gives an empty set.
	 */
	public static Set<String> getContextNames(ICBreakpoint breakpoint) {
		Set<String> enabledProcessorNames = new LinkedHashSet<>();
		IMarker marker = breakpoint.getMarker();
		if (marker != null) {
			String filterList = marker.getAttribute(CONTEXT_FILTER_ATTR, "");
			String[] filters = filterList.split(",");
			for (String filter : filters) {
				filter = filter.trim();
				if (!filter.isEmpty()) {
					enabledProcessorNames.add(filter);
				}
			}
		}
		return enabledProcessorNames;
	}

	/**
	 * Get a text description to be used in the breakpoints view after the
	 * breakpoint and before the message.
	 * 
	 * @return String related to the behavior of the breakpoint
	 */
	public String getExtensionMessage() {
		IMarker marker = fBreakpoint.getMarker();
		if (marker != null) {
			String filterList = marker.getAttribute(CONTEXT_FILTER_ATTR, ""); //$NON-NLS-1$
			if (filterList != null) {
				filterList = filterList.trim();
				if (filterList.length() > 0) {
					// The raw trimmed attribute is shown, so spacing inside the list is kept as
					// typed.
					return MessageFormat.format("[contexts: {0}]", //$NON-NLS-1$
							new String[] { filterList });
				}
			}
		}
		return ""; //$NON-NLS-1$
	}


}
