package de.fenmedor.gui.tools.issues;

import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.Workstep;
import de.fenmedor.model.ProjectTreeModel;

import java.util.Iterator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public class IssueTreeModel extends ProjectTreeModel {
    public IssueTreeModel(IIssueElement rootGroup) {
        super(rootGroup);
    }

    /**
     * Sends treeStructureChanged with the workstep as the event source and the path to the root,
     * which IssuesControl uses to update the renderer's workstep.
     */
    protected void fireWorkstepChanged(Workstep wstep) {
        Object[] p = this.getPath((ModelElement) this.getRoot()).toArray();
        TreeModelEvent e = new TreeModelEvent(wstep, p);
        for (Iterator i = this.listeners.iterator(); i.hasNext();) {
            TreeModelListener l = (TreeModelListener) i.next();
            l.treeStructureChanged(e);
        }
    }
}
