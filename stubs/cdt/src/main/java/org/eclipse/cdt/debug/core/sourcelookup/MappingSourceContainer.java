/*
 * Stand-in for CDT's path mapping source container: a named list of map entries.
 */
package org.eclipse.cdt.debug.core.sourcelookup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.internal.core.sourcelookup.MapEntrySourceContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;

public class MappingSourceContainer extends AbstractSourceContainer {

	private final String fName;
	private final List<MapEntrySourceContainer> fEntries = new ArrayList<>();

	public MappingSourceContainer(String name) {
		fName = name;
	}

	public void addMapEntry(MapEntrySourceContainer entry) {
		fEntries.add(entry);
	}

	@Override
	public Object[] findSourceElements(String name) throws CoreException {
		for (MapEntrySourceContainer entry : fEntries) {
			Object[] found = entry.findSourceElements(name);
			if (found.length > 0) {
				return found;
			}
		}
		return EMPTY;
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	public ISourceContainer[] getSourceContainers() throws CoreException {
		return fEntries.toArray(new ISourceContainer[fEntries.size()]);
	}

	@Override
	public String getName() {
		return fName;
	}

	/**
	 * This stub gives null here, whereas CDT's container returns its registered source container
	 * type.
	 */
	@Override
	public ISourceContainerType getType() {
		return null;
	}
}
