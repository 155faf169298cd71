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
        final String modelName = application.getModel().getProject().getName();
        // Search is enabled only for projects with one of these two names.
        if (!"Causal_analysis".equals(modelName) && !"Quantification".equals(modelName)) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
    }
}
