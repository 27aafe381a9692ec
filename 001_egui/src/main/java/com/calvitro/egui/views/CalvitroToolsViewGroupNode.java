/*
 * Holds one named group of tool commands for a tree view, keyed by command name.
 */
package com.calvitro.egui.views;

import com.calvitro.egui.mpd.service.IMpdTools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tree node for a named group of tool commands.
 */
public class CalvitroToolsViewGroupNode {
	private String group;
	/**
	 * LinkedHashMap keeps insertion order, so the tree lists commands in the order they were put;
	 * getContents hands out this live map for callers to fill.
	 */
	private Map<String, IMpdTools.ICommandInfo> contents = new LinkedHashMap<>();

	public CalvitroToolsViewGroupNode(String group) {
		this.group = group;
	}

	public Map<String, IMpdTools.ICommandInfo> getContents() {
		return contents;
	}

	public String getGroup() {
		return group;
	}

	@Override
	public String toString() {
		return String.valueOf(group);
	}
}
