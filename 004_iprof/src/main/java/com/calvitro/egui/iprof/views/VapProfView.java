package com.calvitro.egui.iprof.views;

import com.calvitro.egui.iprof.parser.VapGprofManager;
import com.calvitro.egui.iprof.view.FProfFunction;
import com.calvitro.egui.iprof.view.TreeElement;
import com.calvitro.egui.iprof.view.fields.ArcsInProfField;
import com.calvitro.egui.iprof.view.fields.ArcsOutProfField;
import com.calvitro.egui.iprof.view.fields.FromToThisProfField;
import com.calvitro.egui.iprof.view.fields.RatioProfField;
import com.calvitro.egui.iprof.view.fields.SamplesInProfField;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.linuxtools.dataviewers.abstractviewers.AbstractSTDataViewersField;
import org.eclipse.linuxtools.dataviewers.abstractviewers.AbstractSTTreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows a profile file as the tree platform, processor, process, source file, function, with the
 * callers and callees of each function, in the columns of the profile fields.
 */
public class VapProfView extends ViewPart {
	public static final String ID = "com.calvitro.egui.iprof.views.VapProfView";

	private AbstractSTTreeViewer viewer;

	/**
	 * Parses the profile file at the path and shows it in the view; a file that cannot be read or
	 * parsed is reported in an error dialog. Runs on the UI thread.
	 */
	public static void displayGprofResults(final String path) {
		// Taken before the try so that both error paths can parent their dialog on its shell.
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		try {
			final VapGprofManager manager = new VapGprofManager(path);
			// Parsing and filling come before showing the view, so a file that fails leaves the
			// view as it was and only opens the dialog.
			manager.processProfFiles();
			manager.fillView();
			// showView creates the part when needed, which runs createPartControl, so viewer is
			// set before it is used below.
			final VapProfView view = (VapProfView) window.getActivePage().showView(ID);
			view.setContentDescription(path);
			// The input must be a Collection: ContentProvider.getElements casts it to one.
			view.viewer.getViewer().setInput(manager.getRootNodes());
			// Down to the functions; their callers and callees stay folded.
			view.viewer.getViewer().expandToLevel(4);
		} catch (final CoreException e) {
			ErrorDialog.openError(window.getShell(), "Profile", null, e.getStatus());
		} catch (final IOException e) {
			final Status status = new Status(IStatus.ERROR, "com.calvitro.egui.iprof.core", path + "\n " + e.getMessage(), e);
			ErrorDialog.openError(window.getShell(), "Profile", null, status);
		}
	}

	@Override
	public void createPartControl(final Composite parent) {
		this.viewer = new AbstractSTTreeViewer(parent) {
			@Override
			protected AbstractSTDataViewersField[] createFields() {
				// The order sets the column indexes: index 1, the samples field, is the initial
				// sort column.
				return new AbstractSTDataViewersField[] { new NameField(), new SamplesInProfField(this),
					new ArcsInProfField(), new ArcsOutProfField(), new FromToThisProfField(), new RatioProfField() };
			}

			@Override
			protected ITreeContentProvider createContentProvider() {
				return new ContentProvider();
			}
		};
		// Busiest first
		this.viewer.sort(this.viewer.getFields()[1]);
	}

	@Override
	public void setFocus() {
		this.viewer.getViewer().getControl().setFocus();
	}

	/**
	 * The input is the collection of platforms; a function's children are its callers and callees
	 * groups, shown when not empty.
	 */
	private static class ContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getElements(final Object input) {
			return ((Collection<?>) input).toArray();
		}

		@Override
		public Object[] getChildren(final Object parent) {
			if (parent instanceof FProfFunction) {
				final FProfFunction function = (FProfFunction) parent;
				// A group is listed only when it has rows, so a function without arcs shows no
				// empty callers or callees node.
				return Stream.of(function.getCallers(), function.getCallees()).filter(g -> !g.getChildren().isEmpty())
					.toArray();
			}
			return ((TreeElement) parent).getChildren().toArray();
		}

		@Override
		public Object getParent(final Object element) {
			return ((TreeElement) element).getParent();
		}

		@Override
		public boolean hasChildren(final Object element) {
			// Builds the children just to count them; for a function this filters the two groups
			// each time.
			return getChildren(element).length > 0;
		}
	}

	/**
	 * The tree column: the name of each row, with the source path as tooltip.
	 */
	private static class NameField extends AbstractSTDataViewersField {
		@Override
		public String getColumnHeaderText() {
			return "Name";
		}

		@Override
		public String getColumnHeaderTooltip() {
			return "Platform, processor, process, source file, function";
		}

		@Override
		public String getValue(final Object obj) {
			return ((TreeElement) obj).getName();
		}

		@Override
		public String getToolTipText(final Object element) {
			return ((TreeElement) element).getSourcePath();
		}

		@Override
		public int compare(final Object obj1, final Object obj2) {
			// Plain case-sensitive string order.
			return getValue(obj1).compareTo(getValue(obj2));
		}

		@Override
		public int getDefaultDirection() {
			return 1;
		}
	}
}
