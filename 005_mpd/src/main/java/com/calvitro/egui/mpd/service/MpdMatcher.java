/*
 * Single-method string predicate. ALWAYS accepts any value it is given.
 */
package com.calvitro.egui.mpd.service;

@FunctionalInterface
public interface MpdMatcher {
	static MpdMatcher ALWAYS = value -> true;
	public boolean match (String value);
}
