/*
 * Toggle that flips the global show-Palo-icon flag in LicenceFeatures and refreshes views. It is
 * enabled only while the active view's current method is named "Causal_analysis" or
 * "Quantification".
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.LicenceFeatures;
import de.fenmedor.actions.ToggleDecisiveAction;
import de.fenmedor.gui.GuiContext;

import java.awt.event.ActionEvent;

/**
 * Toggles showing the Palo icon.
 */
public class ShowPaloIconAction extends ToggleDecisiveAction {
    private GuiContext context;

    public ShowPaloIconAction(GuiContext context) {
        super("OlapExplorerTool.showPaloIcon", LicenceFeatures.isShowPaloIcon());
        this.context = context;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        LicenceFeatures.setShowPaloIcon(!LicenceFeatures.isShowPaloIcon());
        // The (Object) cast picks the Object overload of refreshView, passing null as its target.
        context.getViewRegistry().refreshView((Object) null);
    }


    @Override
    public void refreshState() {
        // The comparison is exact and case-sensitive; any other method name disables the toggle.
        String methodName = context.getActiveView().getCurrentMethod().getName();
        if ("Causal_analysis".equals(methodName)
                || "Quantification".equals(methodName)) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }
}
