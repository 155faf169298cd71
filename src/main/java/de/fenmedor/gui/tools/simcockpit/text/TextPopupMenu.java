/*
 * Builds the popup menu for a cockpit text label, with items for font color, background color and
 * removal. Each item's action gets this menu, through which it can reach the text control.
 */
package de.fenmedor.gui.tools.simcockpit.text;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.i18n.I18N;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class TextPopupMenu extends JPopupMenu {

    final SimCockpitTextControl control;

    String title = I18N.get("GUI").getString(
            "SimCockpitTextControl.colorChooserTitle");

    public TextPopupMenu(SimCockpitTextControl owner) {
        super();
        this.control = owner;
        buildMenu();
    }

    private void buildMenu() {
        this.add(createForegroundItem());
        this.add(createBackgroundItem());
        this.add(createRemoveItem());
    }

    private JMenuItem createForegroundItem() {
        return new DecisiveMenuItem(new FontColorAction(this,
                "SimCockpitTextControl.foregroundItem"));
    }

    private JMenuItem createBackgroundItem() {
        return new DecisiveMenuItem(new BackgroundColorAction(this,
                "SimCockpitTextControl.backgroundItem"));
    }

    private JMenuItem createRemoveItem() {
        // The remove action receives the screen state's action registry along with the menu.
        IActionRegistry reg = control.screenState.getActionRegistry();
        return new RemoveLabelAction(this, "SimCockpitTextControl.remove", reg).asMenuItem();
    }

}
