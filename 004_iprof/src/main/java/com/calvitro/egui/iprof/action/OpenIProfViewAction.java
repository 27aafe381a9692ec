/*
 * Eclipse editor launcher that hands the opened file's path, as a string, to VapProfView so the
 * profiling results are shown in a view.
 */
package com.calvitro.egui.iprof.action;

import com.calvitro.egui.iprof.views.VapProfView;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

public class OpenIProfViewAction implements IEditorLauncher {
	public OpenIProfViewAction()
	{
	}
		
	public void open(IPath file) {
		// Display the results in a view
		displayProfiling(file);
	}

	private void displayProfiling(IPath file) {				
		VapProfView.displayGprofResults(file.toString());
	}
	
}
