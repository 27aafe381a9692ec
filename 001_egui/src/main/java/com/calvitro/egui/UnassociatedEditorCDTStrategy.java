package com.calvitro.egui;

import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.ide.IUnassociatedEditorStrategy;

/**
 * This class specifies the use of the default CDT editor (org.eclipse.cdt.ui.editor.CEditor)
 * instead of the default system editor 
 *
 */
public class UnassociatedEditorCDTStrategy implements IUnassociatedEditorStrategy 
{

	@Override
	public IEditorDescriptor getEditorDescriptor(String filename, IEditorRegistry editorReg) 
	{
		// Every file without an associated editor opens in the CDT C editor, whatever its name.
		return editorReg.findEditor("org.eclipse.cdt.ui.editor.CEditor");
	}

}
