/*
 * Tree model over issue elements, rooted at the given group. fireWorkstepChanged tells every
 * registered listener that the tree structure changed from the root down, with the workstep as
 * event source, so views redraw all rows, for example with the new workstep's colors.
 */
package de.fenmedor.gui.tools.issues;

import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Workstep;
import de.fenmedor.model.ProjectTreeModel;

import java.util.Iterator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public class IssueTreeModel extends ProjectTreeModel {
    public IssueTreeModel(IIssueElement rootGroup) {
        super(rootGroup);
    }

    protected void fireWorkstepChanged(Workstep wstep) {
        Object[] p = this.getElementPath((Element2) this.getRoot()).toArray();
        TreeModelEvent e = new TreeModelEvent(wstep, p);
        for (Iterator i = this.treeModelListeners.iterator(); i.hasNext();) {
            TreeModelListener l = (TreeModelListener) i.next();
            l.treeStructureChanged(e);
        }
    }
}
