/*
 * Column layout for the programmer's view with two fixed columns, name and value. These reuse the
 * DSF standard column ids, so the view-model nodes fill them like ordinary DSF name and value
 * columns. getHeader maps each id to its display title. The provider returns a new instance for
 * every element, and ID ties them together.
 */
package com.calvitro.egui.views;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.resource.ImageDescriptor;

public class ProgrammersViewColumnPresentation implements IColumnPresentation {

    /**
     * Returned by ProgrammersVMProvider.getColumnPresentationId, so every element of the view
     * shares this presentation.
     */
    public final static String ID = "com.calvitro.egui.COLUMNS_ID";

    // Re-use DSF standard column IDs
    public final static String COL_GROUP = "org.eclipse.cdt.dsf.ui.COLUMN_ID__NAME"; 
    public final static String COL_VALUE = "org.eclipse.cdt.dsf.ui.COLUMN_ID__VALUE"; 

    public final static String COL_GROUP_NAME = "Group";
    public final static String COL_VALUE_NAME = "Value";

    public ProgrammersViewColumnPresentation() {
        // Empty constructor.
    }
    
    @Override
    public void init(IPresentationContext context) {}

    @Override
    public void dispose() {}

	@Override
	public String[] getAvailableColumns() 
    {
        // Returns a new array on each call; getInitialColumns returns the same two ids, so both
        // columns are shown from the start.
        return new String[] { COL_GROUP, COL_VALUE };
    }

    @Override
    public String[] getInitialColumns() {
        return getAvailableColumns();
    }

    @Override
    public String getHeader(String id) {
        // Any id other than the two known ones gets a null header.
        if (COL_GROUP.equals(id)) return COL_GROUP_NAME; 
        else if (COL_VALUE.equals(id)) return COL_VALUE_NAME; 
        return null;
    }

    @Override
    public ImageDescriptor getImageDescriptor(String id) { return null; }
    
    @Override
    public String getId() { return ID; }

    @Override 
    public boolean isOptional() { return false; }    
}
