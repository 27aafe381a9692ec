/*
 * Stand-in for CDT's DSF AbstractDMEvent: an event holding the context it is about (may be null).
 */
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.cdt.dsf.concurrent.Immutable;

@Immutable
public abstract class AbstractDMEvent<V extends IDMContext> implements IDMEvent<V> {

	private final V fModelContext;

	public AbstractDMEvent(V context) {
		fModelContext = context;
	}

	@Override
	public V getDMContext() {
		return fModelContext;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + fModelContext + ")";
	}
}
