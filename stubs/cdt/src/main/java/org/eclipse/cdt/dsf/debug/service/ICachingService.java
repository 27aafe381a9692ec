/*
 * Stand-in for CDT's DSF ICachingService: a service that caches backend data and can drop the cache.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface ICachingService {

	/** Drops what is cached for the context (everything for null). */
	void flushCache(IDMContext context);
}
