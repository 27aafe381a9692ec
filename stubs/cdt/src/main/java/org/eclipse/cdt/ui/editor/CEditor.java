/*
 * Stand-in for CDT's C/C++ editor (id org.eclipse.cdt.ui.editor.CEditor): a plain text editor,
 * the editor files without an editor of their own open in. Its text hover is the debug context's
 * ICEditorTextHover adapter when it has one, else the plain text hover.
 */
package org.eclipse.cdt.ui.editor;

import org.eclipse.cdt.ui.text.c.hover.ICEditorTextHover;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public class CEditor extends TextEditor {

	public static final String EDITOR_ID = "org.eclipse.cdt.ui.editor.CEditor"; //$NON-NLS-1$

	@Override
	protected void initializeEditor() {
		super.initializeEditor();
		setSourceViewerConfiguration(new TextSourceViewerConfiguration(getPreferenceStore()) {
			@Override
			public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
				ITextHover plain = super.getTextHover(sourceViewer, contentType);
				return new ITextHover() {
					@Override
					public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
						return hover(plain).getHoverRegion(textViewer, offset);
					}

					@Override
					public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
						return hover(plain).getHoverInfo(textViewer, hoverRegion);
					}
				};
			}
		});
	}

	/** The debug context's hover, asked for on the UI thread (hovers are computed off it). */
	private static ITextHover hover(ITextHover plain) {
		ITextHover[] hover = { plain };
		Display.getDefault().syncExec(() -> {
			ICEditorTextHover debug = Adapters.adapt(DebugUITools.getDebugContext(), ICEditorTextHover.class);
			hover[0] = debug != null ? debug : plain;
		});
		return hover[0];
	}
}
