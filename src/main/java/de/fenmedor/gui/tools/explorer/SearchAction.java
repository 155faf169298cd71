/*
 * Opens the explorer tool's find dialog when the action is triggered. On each refresh it enables
 * itself only while the application's current work step is Causal_analysis or Quantification.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.ScreenState2;

import java.awt.event.ActionEvent;

public class SearchAction extends AbstractDecisiveAction {
    private ModelExplorerTool tool;
    private ScreenState2 application;

    public SearchAction(ModelExplorerTool t, ScreenState2 application) {
        super("explorer.search");
        tool = t;
        this.application = application;
    }

    public void actionPerformed(ActionEvent ev) {
        FindDialog findDialog = tool.getFindDialog();
        findDialog.showDialog();
    }

    @Override
    public void refresh() {
        // Names are compared exactly and case-sensitively, so any other spelling leaves the action
        // disabled.
        final String wsName = application.getModel().getCurrentWorkstep().getName();
        // Search is enabled only in these two work steps.
        if (!"Causal_analysis".equals(wsName) && !"Quantification".equals(wsName)) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
    }
}
