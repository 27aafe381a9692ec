/*
 * Stand-in for CDT's DSF AbstractDMContext: base of model contexts. Subclasses build equals and
 * hashCode from baseEquals/baseHashCode (same class, session and parents) plus their own fields.
 * Adapters are looked up among the model adapters of the context's session; the memory block
 * retrieval is the one the session's IMemoryBlockRetrievalManager hands out for this context.
 */
package org.eclipse.cdt.dsf.datamodel;

import java.util.Arrays;

import org.eclipse.cdt.dsf.concurrent.Immutable;
import org.eclipse.cdt.dsf.debug.internal.provisional.model.IMemoryBlockRetrievalManager;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;

@Immutable
public abstract class AbstractDMContext extends PlatformObject implements IDMContext {

	private final String fSessionId;
	private final IDMContext[] fParents;

	public AbstractDMContext(IDsfService service, IDMContext[] parents) {
		this(service.getSession().getId(), parents);
	}

	public AbstractDMContext(String sessionId, IDMContext[] parents) {
		fSessionId = sessionId;
		fParents = parents != null ? parents : new IDMContext[0];
	}

	@Override
	public String getSessionId() {
		return fSessionId;
	}

	@Override
	public IDMContext[] getParents() {
		return fParents;
	}

	protected boolean baseEquals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		AbstractDMContext dmc = (AbstractDMContext) other;
		return dmc.fSessionId.equals(fSessionId) && Arrays.equals(dmc.fParents, fParents);
	}

	protected int baseHashCode() {
		return fSessionId.hashCode() ^ Arrays.hashCode(fParents);
	}

	/** The parents' descriptions (or the session id for a root context). */
	protected String baseToString() {
		if (fParents.length == 0) {
			return fSessionId;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fParents.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(fParents[i]);
		}
		return sb.toString();
	}

	@Override
	public <T> T getAdapter(Class<T> adapterType) {
		DsfSession session = DsfSession.getSession(fSessionId);
		if (session != null) {
			Object adapter = session.getModelAdapter(adapterType);
			if (adapterType == IMemoryBlockRetrieval.class) {
				Object manager = session.getModelAdapter(IMemoryBlockRetrievalManager.class);
				adapter = manager instanceof IMemoryBlockRetrievalManager ? ((IMemoryBlockRetrievalManager) manager).getMemoryBlockRetrieval(this) : null;
			}
			if (adapterType.isInstance(adapter)) {
				return adapterType.cast(adapter);
			}
		}
		return super.getAdapter(adapterType);
	}
}
