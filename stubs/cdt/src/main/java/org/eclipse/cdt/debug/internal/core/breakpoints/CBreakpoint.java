/*
 * Stand-in for CDT's C/C++ breakpoint base: a platform breakpoint on a real marker of the
 * subclass's marker type. The marker carries the attributes given at creation and a message built
 * by getMarkerMessage(); the install count lives in memory, as it only describes the running
 * sessions. Extensions come from org.eclipse.cdt.debug.core.BreakpointExtension contributions.
 */
package org.eclipse.cdt.debug.internal.core.breakpoints;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.debug.core.model.ICBreakpoint2;
import org.eclipse.cdt.debug.core.model.ICBreakpointExtension;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;

public abstract class CBreakpoint extends Breakpoint implements ICBreakpoint, ICBreakpoint2 {

	public static final String EXTENSION_POINT_BREAKPOINT_EXTENSIONS = CDebugCorePlugin.PLUGIN_ID + ".BreakpointExtension"; //$NON-NLS-1$

	private int fInstallCount = 0;

	private final Map<String, ICBreakpointExtension> fExtensions = new HashMap<>();

	/** For the breakpoint manager, which restores the breakpoint from its marker with setMarker. */
	public CBreakpoint() {
	}

	/**
	 * Creates the marker on the resource with the given attributes; with add, the breakpoint is
	 * also added to the breakpoint manager.
	 */
	public CBreakpoint(final IResource resource, final Map<String, Object> attributes, final boolean add) throws CoreException {
		IWorkspaceRunnable wr = monitor -> {
			IMarker marker = resource.createMarker(getMarkerType());
			setMarker(marker);
			marker.setAttributes(attributes);
			// The breakpoint manager restores at startup only the breakpoints whose marker has a model id
			marker.setAttribute(IBreakpoint.ID, attributes.getOrDefault(IBreakpoint.ID, getModelIdentifier()));
			marker.setAttribute(IMarker.MESSAGE, getMarkerMessage());
			if (add) {
				DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
			} else {
				setRegistered(false);
			}
		};
		run(getMarkerRule(resource), wr);
	}

	/** The marker type this breakpoint creates. */
	public abstract String getMarkerType();

	@Override
	public String getModelIdentifier() {
		return C_BREAKPOINTS_DEBUG_MODEL_ID;
	}

	/** The text of the marker's message. */
	protected String getMarkerMessage() throws CoreException {
		return CDebugUtils.getBreakpointText(this, false);
	}

	@Override
	public void refreshMessage() throws CoreException {
		setAttribute(IMarker.MESSAGE, getMarkerMessage());
	}

	@Override
	public synchronized boolean isInstalled() throws CoreException {
		return fInstallCount > 0;
	}

	@Override
	public synchronized int incrementInstallCount() throws CoreException {
		fInstallCount++;
		installCountChanged();
		return fInstallCount;
	}

	@Override
	public synchronized int decrementInstallCount() throws CoreException {
		if (fInstallCount > 0) {
			fInstallCount--;
			installCountChanged();
		}
		return fInstallCount;
	}

	@Override
	public synchronized void resetInstallCount() throws CoreException {
		if (fInstallCount != 0) {
			fInstallCount = 0;
			installCountChanged();
		}
	}

	/** Lets the views show the new installed state. */
	private void installCountChanged() throws CoreException {
		if (markerExists() && isRegistered()) {
			DebugPlugin.getDefault().getBreakpointManager().fireBreakpointChanged(this);
		}
	}

	@Override
	public String getCondition() throws CoreException {
		return ensureMarker().getAttribute(CONDITION, ""); //$NON-NLS-1$
	}

	@Override
	public void setCondition(String condition) throws CoreException {
		setAttribute(CONDITION, condition);
		refreshMessage();
	}

	@Override
	public int getIgnoreCount() throws CoreException {
		return ensureMarker().getAttribute(IGNORE_COUNT, 0);
	}

	@Override
	public void setIgnoreCount(int ignoreCount) throws CoreException {
		setAttribute(IGNORE_COUNT, ignoreCount);
		refreshMessage();
	}

	@Override
	public int getType() throws CoreException {
		return ensureMarker().getAttribute(TYPE, 0);
	}

	@Override
	public <V extends ICBreakpointExtension> V getExtension(String debugModelId, Class<V> extensionType) throws CoreException {
		ICBreakpointExtension extension;
		synchronized (fExtensions) {
			extension = fExtensions.get(debugModelId);
			if (extension == null) {
				extension = createExtension(debugModelId);
				fExtensions.put(debugModelId, extension);
			}
		}
		if (!extensionType.isInstance(extension)) {
			throw new CoreException(new Status(IStatus.ERROR, CDebugCorePlugin.PLUGIN_ID,
					"Breakpoint extension of " + debugModelId + " is not a " + extensionType.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return extensionType.cast(extension);
	}

	private ICBreakpointExtension createExtension(String debugModelId) throws CoreException {
		IMarker marker = ensureMarker();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_BREAKPOINT_EXTENSIONS)) {
			String markerType = element.getAttribute("markerType"); //$NON-NLS-1$
			if (debugModelId.equals(element.getAttribute("debugModelId")) //$NON-NLS-1$
					&& markerType != null && marker.isSubtypeOf(markerType)) {
				ICBreakpointExtension extension = (ICBreakpointExtension) element.createExecutableExtension("class"); //$NON-NLS-1$
				extension.initialize(this);
				return extension;
			}
		}
		throw new CoreException(new Status(IStatus.ERROR, CDebugCorePlugin.PLUGIN_ID,
				"No breakpoint extension of " + debugModelId + " for marker type " + marker.getType())); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
