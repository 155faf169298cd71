/*
 * Action that asks the Olap instance to update the factors of the current project when triggered.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.model.ContextManager2;

import java.awt.event.ActionEvent;

public class RefreshDataAction extends DecisiveAction {
    private final Olap olap;
    private final ContextManager2 project;

    public RefreshDataAction(Olap olap, ContextManager2 project) {
        super("OlapExplorerTool.refreshData");
        this.olap = olap;
        this.project = project;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // The project is fetched at each trigger, not captured when the action is built.
        olap.updateFactors(project.getProject());
    }
}
