/*
 * Stand-in for CDT's C/C++ editor (id org.eclipse.cdt.ui.editor.CEditor): a plain text editor,
 * the editor files without an editor of their own open in.
 */
package org.eclipse.cdt.ui.editor;

import org.eclipse.ui.editors.text.TextEditor;

public class CEditor extends TextEditor {

	public static final String EDITOR_ID = "org.eclipse.cdt.ui.editor.CEditor"; //$NON-NLS-1$
}
