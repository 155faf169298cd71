package de.fenmedor.gui.layout;

import de.fenmedor.LicenceFlags;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;

import java.util.ArrayList;
import java.util.List;

public class ToggleExplorersMenuAction extends DecisiveMenu {

    /**
     * action registry
     */
    private IActionRegistry actionRegistry;

    public ToggleExplorersMenuAction(IActionRegistry actionRegistry) {
        super("explorer.ToggleExplorersAction");
        this.actionRegistry = actionRegistry;
    }

    /**
     * items of the explorer toggle menu; the OLAP explorer toggle only when
     * the licence flag is set
     */
    @Override
    public List buildItems(Object[] stateParams) {
        List result = new ArrayList();

        result.add(actionRegistry.getAction("explorer.ToggleModelExplorerAction"));

        // A null entry is added before the OLAP item as the menu's separator marker.
        if (LicenceFlags.standardLicence) {
            result.add(null);
            result.add(actionRegistry.getAction("OlapExplorerTool.showPaloExplorer"));
        }

        return result;
    }
}
