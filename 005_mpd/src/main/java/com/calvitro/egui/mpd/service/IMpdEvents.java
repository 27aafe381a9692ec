package com.calvitro.egui.mpd.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMData;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * Models a pool of events. No groups of events are modelled
 *
 */
public interface IMpdEvents extends IDsfService {
	/**
	 * An event in MPD is identified by an internal "Event selection" value.
	 * Events can be grouped in MPD skills to allow quicker registration with
	 * the debug backend. A group with a single member is equivalent to not
	 * being in a group.
	 */
	interface IMpdEventDMContext extends IDMContext {
	}

	/**
	 * An event in MPD is identified by an internal "Event selection" value.
	 * Events can be grouped in MPD skills to allow quicker registration with
	 * the debug backend. This interece provides isInstalledAndEnabled field
	 */
	interface IMpdEventDMData extends IDMData {
		public String getName();
		public boolean isInstalledAndEnabled();
	}

    /**
     * Summary over a filtered set of events of whether any, or every, one is installed and
     * enabled.
     */
    public static interface IMpdEventsHaveInstalledAndEnabled extends IDMData {
        boolean anyInstalledAndEnabled();
        boolean allInstalledAndEnabled();
    }

	/**
	 * Return an array of event contexts that match the specified filter.
	 * 
	 * @param ctx
	 * @param filter
	 * @param rm
	 */
	public void getEvents(IDMContext ctx, MpdMatcher filter,
			DataRequestMonitor<IMpdEventDMContext[]> rm);

	/**
	 * Return an IMpdDMData for specified event context.
	 * 
	 * @param ctx
	 * @param rm
	 */
	public void getEventData(IDMContext ctx,
			DataRequestMonitor<IMpdEventDMData> rm);

	/**
	 * Turn on a breakpoint on the platform
	 * 
	 * @param ctx
	 * @param enable
	 * @param matcher
	 * @param rm
	 */
	public void setPlatformBreakpoint(IDMContext ctx, boolean enable,
			MpdMatcher matcher, DataRequestMonitor<Boolean> rm);

	/**
	 * Reports the installed-and-enabled summary for the events selected by filter, without
	 * fetching each event's data.
	 */
	void getEventsInstalledAndEnabled(IDMContext ctx, MpdMatcher filter,
			DataRequestMonitor<IMpdEventsHaveInstalledAndEnabled> rm);

}
