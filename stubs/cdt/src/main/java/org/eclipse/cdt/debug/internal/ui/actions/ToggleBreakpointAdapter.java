/*
 * Stand-in for CDT's breakpoint toggling in the C/C++ editor: the toggle target that Run > Toggle
 * Breakpoint, the ruler's double click and Run > Toggle Method Breakpoint reach through the
 * adapters of the editor (this class is also that adapter factory, registered on CEditor). It
 * removes the C line breakpoint of the selected line, or the C function breakpoint of the
 * function name at the caret, of the editor's file, or makes one there.
 */
package org.eclipse.cdt.debug.internal.ui.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.debug.internal.core.breakpoints.CFunctionBreakpoint;
import org.eclipse.cdt.debug.internal.core.breakpoints.CLineBreakpoint;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;

public class ToggleBreakpointAdapter implements IToggleBreakpointsTarget, IAdapterFactory {

	private static final String FUNCTION = "org.eclipse.cdt.debug.core.function"; //$NON-NLS-1$

	/** An identifier followed by "(": a function's name where it is defined, declared or called. */
	private static final Pattern FUNCTION_NAME = Pattern.compile("([A-Za-z_]\\w*)\\s*\\("); //$NON-NLS-1$

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		return adapterType.isInstance(this) ? adapterType.cast(this) : null;
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IToggleBreakpointsTarget.class };
	}

	@Override
	public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection) {
		return resource(part) != null && selection instanceof ITextSelection;
	}

	@Override
	public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		toggle(part, "org.eclipse.cdt.debug.core.cLineBreakpointMarker", IMarker.LINE_NUMBER, ((ITextSelection) selection).getStartLine() + 1); //$NON-NLS-1$
	}

	@Override
	public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) {
		return resource(part) != null && functionName(part, selection) != null;
	}

	@Override
	public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		toggle(part, "org.eclipse.cdt.debug.core.cFunctionBreakpointMarker", FUNCTION, functionName(part, selection)); //$NON-NLS-1$
	}

	/** C watchpoints are not made in the editor. */
	@Override
	public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection) {
		// This stub always gives false, while CDT's adapter can also toggle a watchpoint on a
		// selected expression.
		return false;
	}

	@Override
	public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
	}

	private static IResource resource(IWorkbenchPart part) {
		return part instanceof ITextEditor ? ((ITextEditor) part).getEditorInput().getAdapter(IResource.class) : null;
	}

	/** The function name that holds the caret (or the selection's start), else null. */
	private static String functionName(IWorkbenchPart part, ISelection selection) {
		if (!(selection instanceof ITextSelection)) {
			return null;
		}
		ITextEditor editor = (ITextEditor) part;
		int offset = ((ITextSelection) selection).getOffset();
		// CDT asks the C model for the enclosing function, but this stub scans the text: any
		// identifier before "(" counts, including keywords such as "if".
		Matcher m = FUNCTION_NAME.matcher(editor.getDocumentProvider().getDocument(editor.getEditorInput()).get());
		while (m.find() && m.start(1) <= offset) {
			if (offset <= m.end(1)) {
				return m.group(1);
			}
		}
		return null;
	}

	/**
	 * Deletes the C breakpoint of the marker type on the editor's file whose attribute (line or
	 * function) has the value; without one, makes one there.
	 */
	private static void toggle(IWorkbenchPart part, String markerType, String attribute, Object value) throws CoreException {
		IResource resource = resource(part);
		for (IBreakpoint bp : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(ICBreakpoint.C_BREAKPOINTS_DEBUG_MODEL_ID)) {
			IMarker marker = bp.getMarker();
			if (resource.equals(marker.getResource()) && markerType.equals(marker.getType()) && value.equals(marker.getAttribute(attribute))) {
				bp.delete();
				return;
			}
		}
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(IBreakpoint.ENABLED, true);
		attributes.put("org.eclipse.cdt.debug.core.sourceHandle", resource.getLocation().toOSString()); //$NON-NLS-1$
		attributes.put(attribute, value);
		if (attribute == FUNCTION) {
			new CFunctionBreakpoint(resource, attributes, true);
		} else {
			new CLineBreakpoint(resource, attributes, true);
		}
	}
}
