/*
 * Stand-in for CDT's C editor text hover: a text hover a C editor may take from the debug
 * session (the session's model adapter of this type).
 */
package org.eclipse.cdt.ui.text.c.hover;

import org.eclipse.jface.text.ITextHover;

public interface ICEditorTextHover extends ITextHover {
}
