/*
 * Turns the view's filter text into a matcher carried on a DSF event for a given context. Null,
 * empty or "*" text matches everything. Otherwise the text is a case-insensitive wildcard prefix,
 * and a trailing space turns it into an exact pattern.
 */
package com.calvitro.egui.views;

import com.calvitro.egui.mpd.service.MpdMatcher;

import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.text.StringMatcher;

public class ProgrammersViewFilterEvent extends AbstractDMEvent<IDMContext>
{
	private MpdMatcher matcher;

	public ProgrammersViewFilterEvent(IDMContext dmc, String text)
	{
		super(dmc);
		
		// null, empty or "*" text all select MpdMatcher.ALWAYS, which hasMatcher reports as no
		// filter.
		if (text != null && !text.isEmpty() && !text.equals("*"))
		{
			String effectivePattern = text;
			// A trailing space requests an exact match: "r1 " becomes pattern "r1", matching only
			// "r1", while "r1" becomes "r1*", which also matches "r10".
			if (text.endsWith(" "))
			{
				effectivePattern = text.substring(0, text.length() - 1);
				// no wildcard appended.
			}
			else
				effectivePattern += "*";

			// The true argument ignores case; the false argument keeps * and ? active as
			// wildcards.
			StringMatcher stringMatcher = new StringMatcher(effectivePattern, true, false);
			// The method reference adapts StringMatcher.match to the MpdMatcher interface.
			this.matcher = stringMatcher::match;
		}
		else
			this.matcher = MpdMatcher.ALWAYS;
	}

	public MpdMatcher getMatcher()
	{
		return this.matcher;
	}

	public boolean hasMatcher()
	{
		// Identity comparison: only the shared ALWAYS instance counts as no filter.
		if (this.matcher != MpdMatcher.ALWAYS)
			return true;

		return false;
	}


}
