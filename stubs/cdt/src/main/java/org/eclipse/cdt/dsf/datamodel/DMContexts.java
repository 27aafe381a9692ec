/*
 * Stand-in for CDT's DSF DMContexts: searches of a context's ancestry.
 */
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.cdt.dsf.concurrent.ThreadSafe;

@ThreadSafe
public class DMContexts {

	/**
	 * The context itself if it is of the type, else the first ancestor of the type (parents
	 * searched depth-first in order); null for a null context or when there is none.
	 */
	public static <V extends IDMContext> V getAncestorOfType(IDMContext ctx, Class<V> ancestorType) {
		if (ctx == null) {
			return null;
		}
		if (ancestorType.isInstance(ctx)) {
			return ancestorType.cast(ctx);
		}
		for (IDMContext parent : ctx.getParents()) {
			V ancestor = getAncestorOfType(parent, ancestorType);
			if (ancestor != null) {
				return ancestor;
			}
		}
		return null;
	}

	/** True when potentialAncestor is dmc itself or one of its ancestors. */
	public static boolean isAncestorOf(IDMContext dmc, IDMContext potentialAncestor) {
		if (dmc == null || potentialAncestor == null) {
			return false;
		}
		if (dmc.equals(potentialAncestor)) {
			return true;
		}
		for (IDMContext parent : dmc.getParents()) {
			if (isAncestorOf(parent, potentialAncestor)) {
				return true;
			}
		}
		return false;
	}
}
