/*
 * Supplies a tree whose root is the group map itself, whose branches are the group nodes and whose
 * leaves are command name strings. The map is compared by identity, so the viewer input must be
 * the same map instance that was passed to the constructor.
 */
package com.calvitro.egui.views;

import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class CalvitroToolsViewTreeContentProvider implements ITreeContentProvider {
	private Map<String, CalvitroToolsViewGroupNode> fToolCommandGroups;


	CalvitroToolsViewTreeContentProvider(Map<String, CalvitroToolsViewGroupNode> toolCommandGroups) {
		fToolCommandGroups = toolCommandGroups;
	}


	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof CalvitroToolsViewGroupNode) {
			CalvitroToolsViewGroupNode groupNode = (CalvitroToolsViewGroupNode)element;
			return !groupNode.getContents().isEmpty();
		}
		if (element == fToolCommandGroups) {
			// The root counts as having children only when at least one group is non-empty.
			return fToolCommandGroups.values().stream().anyMatch(n -> hasChildren(n));
		}
		return false;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof CalvitroToolsViewGroupNode) {
			return fToolCommandGroups;
		}
		if (element instanceof String) {
			// Finds the first group, in map order, that holds this command name, so a name used in
			// two groups always reports the first one.
			return fToolCommandGroups.values().stream().filter(n -> n.getContents().keySet().contains(element)).findFirst().orElse(null);
		}
		return null;
	}

	@Override
	public Object[] getElements(Object inputElement)
	{
		return getChildren(inputElement);
	}


	@Override
	public Object[] getChildren(Object parentElement) {
		// With no map, every element, including the input, shows as empty.
		if (fToolCommandGroups == null) {
			return new Object[0];
		}
		if (fToolCommandGroups == parentElement) {
			return fToolCommandGroups.values().toArray();
		}
		if (parentElement instanceof CalvitroToolsViewGroupNode) {
			CalvitroToolsViewGroupNode groupNode = (CalvitroToolsViewGroupNode)parentElement;
			return groupNode.getContents().keySet().toArray();
		}
		return new Object[0];
	}
	
}
