/*
 * Stand-in for DSF-GDB's debug text hover: while a stack frame of a session whose debug models
 * include getModelId() is the debug context, hovering an identifier shows its value as the
 * debugger evaluates it in that frame (-data-evaluate-expression); otherwise there is no hover.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IStack.IFrameDMContext;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.ui.text.c.hover.ICEditorTextHover;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.model.IDebugModelProvider;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.widgets.Display;

public class GdbDebugTextHover implements ICEditorTextHover {

	/** The debug model the hover serves. */
	protected String getModelId() {
		return GdbLaunch.GDB_DEBUG_MODEL_ID;
	}

	/**
	 * The hovered text is only the run of identifier characters around the offset. CDT's debug
	 * hover first takes a selection that contains the offset as the hovered text, and looks for a
	 * word only when there is no such selection.
	 */
	@Override
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		IDocument document = textViewer.getDocument();
		int start = offset;
		int end = offset;
		try {
			while (start > 0 && Character.isJavaIdentifierPart(document.getChar(start - 1))) {
				start--;
			}
			while (end < document.getLength() && Character.isJavaIdentifierPart(document.getChar(end))) {
				end++;
			}
		} catch (BadLocationException e) {
			return null;
		}
		return end > start ? new Region(start, end - start) : null;
	}

	@Override
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		final IFrameDMContext frame = getFrame();
		if (frame == null || hoverRegion == null) {
			return null;
		}
		final String expression;
		try {
			expression = textViewer.getDocument().get(hoverRegion.getOffset(), hoverRegion.getLength());
		} catch (BadLocationException e) {
			return null;
		}
		DsfSession session = DsfSession.getSession(frame.getSessionId());
		if (session == null) {
			return null;
		}
		Query<MIInfo> query = new Query<MIInfo>() {
			@Override
			protected void execute(DataRequestMonitor<MIInfo> rm) {
				DsfServicesTracker tracker = new DsfServicesTracker(GdbUIPlugin.getBundleContext(), session.getId());
				IGDBControl control = tracker.getService(IGDBControl.class);
				tracker.dispose();
				if (control == null) {
					rm.done(new Status(IStatus.ERROR, GdbUIPlugin.PLUGIN_ID, "No debugger")); //$NON-NLS-1$
					return;
				}
				// The value comes from sending -data-evaluate-expression to the debugger directly.
				// CDT's DSF hover instead evaluates through the session's expressions service.
				control.queueCommand(new MICommand<MIInfo>(frame, "-data-evaluate-expression", new String[] { expression }), rm); //$NON-NLS-1$
			}
		};
		try {
			session.getExecutor().execute(query);
			MIInfo info = query.get();
			if (info.isError() || info.getMIOutput().getMIResultRecord() == null) {
				return null;
			}
			for (MIResult result : info.getMIOutput().getMIResultRecord().getMIResults()) {
				if ("value".equals(result.getVariable()) && result.getMIValue() instanceof MIConst) { //$NON-NLS-1$
					return expression + " = " + ((MIConst) result.getMIValue()).getString(); //$NON-NLS-1$
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException | RejectedExecutionException e) {
			// The debugger could not evaluate it: no hover.
		}
		return null;
	}

	/** The frame of the debug context, when its session's debug models include getModelId(). */
	private IFrameDMContext getFrame() {
		final Object[] context = new Object[1];
		Display.getDefault().syncExec(() -> context[0] = DebugUITools.getDebugContext());
		IDebugModelProvider models = Adapters.adapt(context[0], IDebugModelProvider.class);
		if (!(context[0] instanceof IDMVMContext) || models == null
				|| !Arrays.asList(models.getModelIdentifiers()).contains(getModelId())) {
			return null;
		}
		return DMContexts.getAncestorOfType(((IDMVMContext) context[0]).getDMContext(), IFrameDMContext.class);
	}
}
