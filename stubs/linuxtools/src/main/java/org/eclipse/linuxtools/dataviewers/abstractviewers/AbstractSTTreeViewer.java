/* Stand-in for Linux Tools' data-viewer tree: a JFace tree viewer with one column per field the subclass
   creates; a click on a column header sorts the rows by that field (first in the field's default direction,
   then reversed at each click), and a percentage field paints its own cells. */
package org.eclipse.linuxtools.dataviewers.abstractviewers;

import java.util.Arrays;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public abstract class AbstractSTTreeViewer {

	private final TreeViewer viewer;
	private final AbstractSTDataViewersField[] fields;
	private AbstractSTDataViewersField sortField;
	private int direction;

	public AbstractSTTreeViewer(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		Tree tree = viewer.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		viewer.setContentProvider(createContentProvider());
		fields = createFields();
		for (AbstractSTDataViewersField field : fields) {
			TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
			column.getColumn().setText(field.getColumnHeaderText());
			column.getColumn().setToolTipText(field.getColumnHeaderTooltip());
			column.getColumn().setWidth(field == fields[0] ? 300 : 95);
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return field.getValue(element);
				}

				@Override
				public String getToolTipText(Object element) {
					return field.getToolTipText(element);
				}
			});
			column.getColumn().addListener(SWT.Selection, e -> sort(field));
		}
		ColumnViewerToolTipSupport.enableFor(viewer);
		// The tree does not draw the text of a percentage cell: the field paints the cell.
		tree.addListener(SWT.EraseItem, e -> {
			if (fields[e.index] instanceof AbstractPercentageDrawerField) {
				e.detail &= ~SWT.FOREGROUND;
			}
		});
		tree.addListener(SWT.PaintItem, e -> {
			if (fields[e.index] instanceof AbstractPercentageDrawerField) {
				((AbstractPercentageDrawerField) fields[e.index]).handleEvent(e);
			}
		});
		viewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer v, Object e1, Object e2) {
				return sortField == null ? 0 : direction * sortField.compare(e1, e2);
			}
		});
	}

	/** The columns, in order; the first holds the tree. */
	protected abstract AbstractSTDataViewersField[] createFields();

	protected abstract ITreeContentProvider createContentProvider();

	public TreeViewer getViewer() {
		return viewer;
	}

	public AbstractSTDataViewersField[] getFields() {
		return fields;
	}

	/** Sorts the rows by the field: in its default direction when newly chosen, else reversed. */
	public void sort(AbstractSTDataViewersField field) {
		direction = field == sortField ? -direction : field.getDefaultDirection();
		sortField = field;
		Tree tree = viewer.getTree();
		TreeColumn column = tree.getColumn(Arrays.asList(fields).indexOf(field));
		tree.setSortColumn(column);
		tree.setSortDirection(direction > 0 ? SWT.UP : SWT.DOWN);
		viewer.refresh();
	}
}
