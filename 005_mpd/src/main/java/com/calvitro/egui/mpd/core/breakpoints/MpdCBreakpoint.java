/*
 * Shared abstract base for this package's breakpoint kinds. Both constructor forms go straight to
 * the CDT breakpoint, so subclasses supply only a marker type and a message.
 */
package com.calvitro.egui.mpd.core.breakpoints;

import java.util.HashMap;

import org.eclipse.cdt.debug.internal.core.breakpoints.CBreakpoint;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public abstract class MpdCBreakpoint extends CBreakpoint {
	public MpdCBreakpoint() {
		super();
	}

	public MpdCBreakpoint(IResource resource, HashMap<String, Object> attributes, boolean add) throws CoreException {
		super(resource, attributes, add);
	}
}
