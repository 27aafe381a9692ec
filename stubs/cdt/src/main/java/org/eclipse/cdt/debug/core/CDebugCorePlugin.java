/*
 * Stand-in for CDT's debug core plug-in class: only the members this project calls.
 */
package org.eclipse.cdt.debug.core;

import org.eclipse.cdt.debug.internal.core.sourcelookup.CSourceLookupDirector;

public class CDebugCorePlugin {

	public static final String PLUGIN_ID = "org.eclipse.cdt.debug.core"; //$NON-NLS-1$

	private static final CDebugCorePlugin fDefault = new CDebugCorePlugin();

	private final CSourceLookupDirector fCommonSourceLookupDirector = new CSourceLookupDirector();

	public static CDebugCorePlugin getDefault() {
		return fDefault;
	}

	/** The director whose containers every C/C++ launch looks in, beside its own. */
	public CSourceLookupDirector getCommonSourceLookupDirector() {
		return fCommonSourceLookupDirector;
	}
}
