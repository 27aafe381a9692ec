/*
 * Rows are fixed: one ProcInfoVMContext per name in FIELDS, wrapping the processor context. They
 * are listed only after the processor's data has been fetched successfully. Each label fetches the
 * processor data again and maps the row's field name to a getter in getValue. setCheckedAndDone is
 * then given the processor context and finishes the update. The field strings tie FIELDS, the
 * context and getValue's switch together, so they must stay identical in all three.
 */
package com.calvitro.egui.mpd.viewmodel;

import com.calvitro.egui.mpd.service.IMpdProcesses;
import com.calvitro.egui.mpd.service.IProcessorInfo;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;

/**
 * The information fields of the shown processor (name, variant, instruction count, ...), one row
 * each with its value. A row's check box stands for the processor's own breakpoints.
 */
@SuppressWarnings("restriction")
public class ProcInfoVMNode extends AbstractProgrammersVMNode {

	/**
	 * The array order is the row order and index. Each name needs its own case in getValue; a name
	 * with no case falls to the default, which returns the addressable size.
	 */
	private static final String[] FIELDS = { "Name", "Variant", "Instruction Count", "Mode", "Last Exception", "Type", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"Endian", "PSE", "Address Size", "Addressable Size" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** A field of a processor: equal for the same processor and field. */
	public class ProcInfoVMContext extends DMVMContext {
		private final String fField;

		public ProcInfoVMContext(IDMContext processor, String field) {
			super(processor);
			fField = field;
		}

		public String getField() {
			return fField;
		}

		@Override
		public boolean equals(Object obj) {
			// super.equals covers the wrapped processor context; the field must match too, so the
			// ten rows of one processor stay distinct.
			return super.equals(obj) && obj instanceof ProcInfoVMContext && ((ProcInfoVMContext) obj).fField.equals(fField);
		}

		@Override
		public int hashCode() {
			// Consistent with equals: the same processor and field give the same hash.
			return super.hashCode() ^ fField.hashCode();
		}

		@Override
		public String toString() {
			return super.toString() + ".field[" + fField + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public ProcInfoVMNode(AbstractVMProvider provider, DsfSession session) {
		super(provider, session);
	}

	@Override
	protected void updateElementsInSessionThread(final IChildrenUpdate update) {
		final IMpdProcesses.IMpdContainerDMContext processor = getProcessor(update);
		IProcessorInfo info = getService(IProcessorInfo.class);
		// With no processor or service, the update completes with no rows.
		if (processor == null || info == null) {
			update.done();
			return;
		}
		// The fields are listed once the processor's data can be had.
		info.getProcessorData(processor, new DataRequestMonitor<IProcessorInfo.IProcessorDMData>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					requestFailed(update, this);
					return;
				}
				// A negative length asks for the whole list. Otherwise the end is capped at the
				// field count: offset 8 and length 5 give end min(10, 13) = 10, so rows 8 and 9
				// are set.
				int end = update.getLength() < 0 ? FIELDS.length : Math.min(FIELDS.length, update.getOffset() + update.getLength());
				// A negative offset is clamped to 0, so indexes stay inside FIELDS.
				for (int i = Math.max(0, update.getOffset()); i < end; i++) {
					update.setChild(new ProcInfoVMContext(processor, FIELDS[i]), i);
				}
				update.done();
			}
		});
	}

	@Override
	protected void updateLabelInSessionThread(final ILabelUpdate update) {
		// The cast holds because this node creates only ProcInfoVMContext children.
		final ProcInfoVMContext element = (ProcInfoVMContext) update.getElement();
		IProcessorInfo info = getService(IProcessorInfo.class);
		if (info == null) {
			handleFailedUpdate(update);
			return;
		}
		// Each row makes its own getProcessorData request for the same processor.
		info.getProcessorData(element.getDMContext(), new DataRequestMonitor<IProcessorInfo.IProcessorDMData>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					requestFailed(update, this);
					return;
				}
				setColumns(update, element.getField(), getValue(getData(), element.getField()), null);
				setCheckedAndDone(update, element.getDMContext());
			}
		});
	}

	private static String getValue(IProcessorInfo.IProcessorDMData data, String field) {
		switch (field) {
		case "Name": //$NON-NLS-1$
			return data.getName();
		case "Variant": //$NON-NLS-1$
			return data.getVariant();
		case "Instruction Count": //$NON-NLS-1$
			return data.getInstructionCount();
		case "Mode": //$NON-NLS-1$
			return data.getMode();
		case "Last Exception": //$NON-NLS-1$
			return data.getLastException();
		case "Type": //$NON-NLS-1$
			return data.getType();
		case "Endian": //$NON-NLS-1$
			return data.getEndian();
		case "PSE": //$NON-NLS-1$
			// Shown as "true" or "false".
			return Boolean.toString(data.isPse());
		case "Address Size": //$NON-NLS-1$
			return data.getAddressSize();
		// Reached by "Addressable Size" and by any name that has no case above.
		default:
			return data.getAddressableSize();
		}
	}
}
