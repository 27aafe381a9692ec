/*
 * Stand-in for CDT's source lookup director: looks source names up in its containers.
 */
package org.eclipse.cdt.debug.internal.core.sourcelookup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;

public class CSourceLookupDirector extends AbstractSourceLookupDirector {

	@Override
	public void initializeParticipants() {
		// Names only String objects; CDT's participant also names C stack frames.
		addParticipants(new AbstractSourceLookupParticipant[] { new AbstractSourceLookupParticipant() {
			@Override
			public String getSourceName(Object object) throws CoreException {
				return object instanceof String ? (String) object : null;
			}
		} });
	}
}
