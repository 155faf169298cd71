/*
 * Builds the right-click menu for a parameter list on a cockpit: delete, show description, edit
 * contents and, when a cockpit is given, bring to front or back. The first three items do no work
 * themselves; each looks up an action registered under a fixed key in the screen state's registry
 * and runs it with the selected list as the only argument. setSelection must be called before the
 * menu is used, because those items read the list it stores at click time.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation.parameters;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.simcockpit.Cockpit;
import de.fenmedor.model.elems.Inputlist;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ParamlistPopupMenu extends JPopupMenu {

    private ScreenState2 screenState;
    private JMenuItem deleteItem;
    private JMenuItem addOrRemoveItem;
    /**
     * Optional; when null the front and back items are left out of the menu.
     */
    private Cockpit popupProvider;
    private Inputlist selectedInputlist;

    public ParamlistPopupMenu(ScreenState2 screenState,
            Cockpit popupProvider) {
        super();
        this.screenState = screenState;
        this.popupProvider = popupProvider;
        buildMenu();
    }

    /**
     * Stores the list twice: as the "selection" value on the delete and edit actions, which read
     * it back with getValue, and in a field that the description item reads.
     */
    public void setSelection(Inputlist inputlist) {
        selectedInputlist = inputlist;
        deleteItem.getAction().putValue("selection", inputlist);
        addOrRemoveItem.getAction().putValue("selection", inputlist);
    }

    private void buildMenu() {
        deleteItem = createDeleteItem();
        add(deleteItem);
        add(createDescriptionItem());
        addOrRemoveItem = createAddOrRemoveItem();
        add(addOrRemoveItem);
        if (popupProvider != null) {
            add(popupProvider.getPopupMenu().createToFrontItem());
            add(popupProvider.getPopupMenu().createToBackItem());
        }
    }

    private JMenuItem createDeleteItem() {
        final IActionRegistry registry = screenState.getActionRegistry();
        return new AbstractDecisiveAction("ParamlistPopup.delete") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Resolved from the registry on each click, so whatever action the parameter list
                // tool registered under this key does the removal.
                Inputlist inputlist = (Inputlist) getValue("selection");
                IDecisiveAction da = registry.getAction(
                        "ParamlistTool.delete").withArguments(new Object[] {
                        inputlist });
                da.actionPerformed(e);
            }
        }.asMenuItem();
    }

    private JMenuItem createAddOrRemoveItem() {
        final IActionRegistry registry = screenState.getActionRegistry();
        return new AbstractDecisiveAction("ParamlistPopup.addOrRemove") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Inputlist inputlist = (Inputlist) getValue("selection");
                registry.getAction("ParamlistTool.addOrRemove").withArguments(
                        new Object[] { inputlist }).actionPerformed(e);
            }
        }.asMenuItem();
    }

    /**
     * Unlike the other two items, this one reads the selectedInputlist field rather than an action
     * value.
     */
    private JMenuItem createDescriptionItem() {
        return new AbstractDecisiveAction("SimcockpitDescriptionTool.showDescription") {

            @Override
            public void actionPerformed(ActionEvent e) {
                    screenState
                            .getActionRegistry()
                            .getAction("SimcockpitDescriptionTool.showDescription")
                            .withArguments(
                                    new Object[] { selectedInputlist })
                            .actionPerformed(e);
            }
        }.asMenuItem();
    }
}
