/*
 * Stand-in for CDT's path map entry: maps a path as the backend knows it to a local path.
 */
package org.eclipse.cdt.debug.internal.core.sourcelookup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

public class MapEntrySourceContainer extends AbstractSourceContainer {

	private final String fBackendPath;
	private final IPath fLocalPath;

	public MapEntrySourceContainer(String backendPath, IPath localPath) {
		fBackendPath = backendPath;
		fLocalPath = localPath;
	}

	public String getBackendPathStr() {
		return fBackendPath;
	}

	public IPath getLocalPath() {
		return fLocalPath;
	}

	/** The local path of a backend path under this entry's backend path, or null. */
	public IPath mapBackendPath(String backendPath) {
		IPath prefix = new Path(fBackendPath);
		IPath path = new Path(backendPath);
		if (!prefix.isPrefixOf(path)) {
			return null;
		}
		return fLocalPath.append(path.removeFirstSegments(prefix.segmentCount()).setDevice(null));
	}

	@Override
	public Object[] findSourceElements(String name) throws CoreException {
		IPath local = mapBackendPath(name);
		if (local != null && local.toFile().isFile()) {
			return new Object[] { new LocalFileStorage(local.toFile()) };
		}
		return EMPTY;
	}

	@Override
	public String getName() {
		return fBackendPath + " - " + fLocalPath.toOSString(); //$NON-NLS-1$
	}

	/**
	 * This stub gives null, while CDT's entry gives its registered map entry container type.
	 */
	@Override
	public ISourceContainerType getType() {
		return null;
	}

}
