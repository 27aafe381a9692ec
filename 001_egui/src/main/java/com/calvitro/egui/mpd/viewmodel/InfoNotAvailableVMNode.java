/*
 * Gives every parent exactly one synthetic child whose label is the string passed to the
 * constructor. The child count is always one and has-children is always true, so the viewer always
 * offers to expand the parent. A new InfoVMContext is built for each children request, and its
 * equality lets the viewer treat repeated answers as the same element. Each update is completed
 * with done() once filled.
 */
package com.calvitro.egui.mpd.viewmodel;

import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;

/**
 * A single placeholder element with a fixed label under each parent, shown in place of content
 * that cannot be had now (e.g. "..." while MPD discards its events).
 */
@SuppressWarnings("restriction")
public class InfoNotAvailableVMNode extends AbstractVMNode implements IElementLabelProvider {

	/**
	 * The text shown for the placeholder, also used in the context's hash and toString; fixed for
	 * the life of the node.
	 */
	private final String fLabel;

	/** The placeholder under one parent element; equal for the same node and parent. */
	private class InfoVMContext extends AbstractVMContext {
		private final Object fParent;

		InfoVMContext(Object parent) {
			super(InfoNotAvailableVMNode.this);
			fParent = parent;
		}

		@Override
		public boolean equals(Object obj) {
			// Compares the node by identity and the parent by equals; the label need not be
			// compared because one node always has one label. The parent must not be null, since
			// equals and hashCode dereference it.
			return obj instanceof InfoVMContext && ((InfoVMContext) obj).getVMNode() == getVMNode()
					&& ((InfoVMContext) obj).fParent.equals(fParent);
		}

		@Override
		public int hashCode() {
			// Stays consistent with equals: equal contexts share a node, so they share a label,
			// and they have equal parents.
			return fParent.hashCode() ^ fLabel.hashCode();
		}

		@Override
		public String toString() {
			return fLabel;
		}
	}

	public InfoNotAvailableVMNode(AbstractVMProvider provider, String label) {
		super(provider);
		fLabel = label;
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate update : updates) {
			update.setChildCount(1);
			update.done();
		}
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate update : updates) {
			// The only child sits at index 0, so it is set only when the requested window covers
			// 0: the offset is at most 0 and either the length is negative (the whole list) or the
			// window ends past 0. For example, offset 0 and length 1 sets it, while offset 1 and
			// length 5 sets nothing and still completes.
			if (update.getOffset() <= 0 && (update.getLength() < 0 || update.getOffset() + update.getLength() > 0)) {
				update.setChild(new InfoVMContext(update.getElement()), 0);
			}
			update.done();
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate update : updates) {
			update.setHasChilren(true);
			update.done();
		}
	}

	@Override
	public void update(ILabelUpdate[] updates) {
		for (ILabelUpdate update : updates) {
			update.setLabel(fLabel, 0);
			update.done();
		}
	}
}
