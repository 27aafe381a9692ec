/*
 * Decides whether a newly proposed debug view selection should replace the current one, and what
 * to select when the current one becomes invalid. overrides lets a stack frame from another
 * execution context replace a sticky selection only when both frames share a command control
 * ancestor, which mpdFrameOverrides checks. replaceInvalidSelection moves an invalid single frame
 * selection up to its parent path.
 */
package com.calvitro.egui.views;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IStack;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.launch.DefaultDsfSelectionPolicy;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;

public class MpdDsfSelectionPolicy extends DefaultDsfSelectionPolicy {
	public MpdDsfSelectionPolicy(IDMContext dmContext) {
		super(dmContext);
	}

	@Override
	protected boolean overrides(Object existing, Object candidate) {
		// No current selection, or the same element again, is always replaced.
		if (existing == null || existing.equals(candidate)) {
			return true;
        }

        if (existing instanceof IDMVMContext && candidate instanceof IDMVMContext) {
            IDMContext curr = ((IDMVMContext)existing).getDMContext();
            IDMContext cand = ((IDMVMContext)candidate).getDMContext();

			if (curr instanceof IStack.IFrameDMContext && cand instanceof IStack.IFrameDMContext) {
                // Both are frames, so their execution context ancestors are compared. If the
                // current frame has none, the frame branch is skipped and the sticky rule at the
                // end decides.
                IRunControl.IExecutionDMContext currExecContext = DMContexts.getAncestorOfType(
                    curr, IRunControl.IExecutionDMContext.class);
                if (currExecContext != null) {
                    IRunControl.IExecutionDMContext candExecContext = DMContexts.getAncestorOfType(
                    cand, IRunControl.IExecutionDMContext.class);

                    // A candidate with no execution ancestor also counts as different, because
                    // equals against null is false by its contract.
                    if (!currExecContext.equals(candExecContext)) {
                        // If the new context and the current context are in different
                        // execution contexts, allow selecting by Sticky so long as the active 
						// frame overrides and is from the same MPD domain
                        if (!isSticky(existing) || mpdFrameOverrides((IStack.IFrameDMContext)curr, (IStack.IFrameDMContext)cand)) { 
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                    // Normal default action
                    return true;

                }
            }
        }
		// Everything else, including non-frame contexts and elements that are not DM contexts, is
		// replaced only when the current selection is not sticky.
		return !isSticky(existing);

	}
	
	// True if both frames belong to the same command control context
	protected boolean mpdFrameOverrides(IStack.IFrameDMContext curr, IStack.IFrameDMContext cand) {
		// A frame with no command control ancestor never matches, even when the other frame has
		// none either.
		ICommandControlService.ICommandControlDMContext currContext = DMContexts.getAncestorOfType(curr,ICommandControlService.ICommandControlDMContext.class);
		ICommandControlService.ICommandControlDMContext candContext = DMContexts.getAncestorOfType(cand,ICommandControlService.ICommandControlDMContext.class);
		if (currContext != null && currContext.equals(candContext)) {
			return true;
		}
		return false;
	}

	
	  /**
     * Selection of the closest parent that isn't a stack frame for all stack frame selections
     */
    @Override
    public ISelection replaceInvalidSelection(ISelection invalidSelection, ISelection newSelection) {
        if (invalidSelection instanceof ITreeSelection) {
            ITreeSelection treeSelection = (ITreeSelection)invalidSelection;
            // Only a single-path selection is rewritten; selections with several paths fall
            // through to the proposed selection.
            if (treeSelection.getPaths().length == 1) {
                TreePath path = treeSelection.getPaths()[0];
                // More than one segment guarantees a non-empty parent path; for example, a
                // four-segment path ending in a frame becomes its three-segment parent, and only
                // that one level is dropped.
                if (path.getSegmentCount() > 1) {
                	Object lastSegment = path.getLastSegment();
                	if (lastSegment instanceof IDMVMContext) {
                		IDMVMContext context = (IDMVMContext)lastSegment;
                		
                		if (context.getDMContext() instanceof IStack.IFrameDMContext) {
                			return new TreeSelection(path.getParentPath());
                		}
                	}
                }
            }
        }
        return newSelection;
    }

}
