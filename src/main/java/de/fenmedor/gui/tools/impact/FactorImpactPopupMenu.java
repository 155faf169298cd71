/*
 * Builds the right-click menu for a factor-impact diagram, whose items read and change settings on
 * a FactorImpactControl. The constructor stores the control, the action registry and the target,
 * then builds every item once, so checkbox states come from the control as it is at that moment.
 * Background choices come from a menu that gets its entries from buildItems, each item ticked when
 * its key matches the control's current background. Before each display, show re-reads the legend
 * setting so its checkbox matches the control.
 */
package de.fenmedor.gui.tools.impact;

import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.swing.ActionMenuItem2;
import de.fenmedor.gui.util.GridBagUtils;
import de.fenmedor.i18n.I18N;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class FactorImpactPopupMenu extends JPopupMenu {
    private FactorImpactControl control;

    private IActionRegistry registry;

    /**
     * Passed as the only argument to the print action, so printing acts on this diagram's target.
     */
    private String target;

    private String legendKey = "FactorImpactPopup.showLegend";

    private JCheckBoxMenuItem legendItem;

    private String axisMenuKey = "FactorImpactPopup.axisMenu";

    private String backgroundMenuKey = "FactorImpactPopup.backgroundMenu";

    /**
     * Holds the background menu built by createBackgroundMenu.
     */
    private JMenu axisMenu;

    private String scrollBarKey = "FactorImpactPopup.showScrollBar";

    private JCheckBoxMenuItem scrollBarItem;

    /**
     * Creates a new instance of FactorImpactPopupMenu.
     */
    public FactorImpactPopupMenu(FactorImpactControl control,
            IActionRegistry registry, String target) {
        this.control = control;
        this.registry = registry;
        this.target = target;
        // Must run after the fields are set, because the item factories read control and registry.
        buildMenu();
    }

    private void buildMenu() {
        add(axisMenu = createBackgroundMenu());
        add(legendItem = createLegendItem());
        add(scrollBarItem = createScrollBarItem());
        add(createSaveAsItem());
        // The print action is looked up under a key joined from two parts and bound to the target,
        // unlike the save-as and properties actions, which take no arguments.
        String printKey = GridBagUtils.joinDotted("DiagramTool", "print");
        add(registry.getAction(printKey).withArguments(new Object[] { target })
                .asMenuItem());
        addSeparator();
        add(createPropertiesItem());
    }

    private JMenuItem createPropertiesItem() {
        return registry.getAction("FactorImpactTool.showProperties")
                .asMenuItem();
    }

    private JMenuItem createSaveAsItem() {
        return registry.getAction("FactorImpactTool.saveAs").asMenuItem();
    }

    @SuppressWarnings("serial")
    private JCheckBoxMenuItem createLegendItem() {
        JCheckBoxMenuItem item = new ActionMenuItem2(new ArgumentAction(
                legendKey) {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // The new value is the control's current value inverted, not the checkbox state,
                // so the control stays the single source of truth.
                boolean newSetting = !control.getShowLegend();
                control.setShowLegend(newSetting);
            }
        });
        // Mirrors the control when the menu is built; show later refreshes this state.
        item.setSelected(control.getShowLegend());
        return item;
    }

    @SuppressWarnings("serial")
    private JCheckBoxMenuItem createScrollBarItem() {
        JCheckBoxMenuItem item = new ActionMenuItem2(new ArgumentAction(
                scrollBarKey) {
            @Override
            public void actionPerformed(ActionEvent ev) {
                boolean newSetting = !control.getShowScrollBar();
                control.setShowScrollBar(newSetting);
            }
        });
        // Set only here: show does not re-read this value, so it reflects the control as it was at
        // build time.
        item.setSelected(control.getShowScrollBar());
        return item;
    }

    @SuppressWarnings("serial")
    private DecisiveMenu createBackgroundMenu() {
        DecisiveMenu menu = new DecisiveMenu("local") {
            @Override
            public List buildItems(Object[] args) {
                List items = new ArrayList();
                items
                        .add(createBackgroundItem(
                                "FactorImpactTool.ImpactTimesRBBackground"));
                items.add(createBackgroundItem(
                        "FactorImpactTool.ImpactPlusRBBackground"));
                items.add(createBackgroundItem(
                        "FactorImpactTool.QuadrantBackground"));
                return items;
            }
        };
        // The label comes from the GUI resource bundle under backgroundMenuKey.
        menu.setText(I18N.get("GUI").getString(backgroundMenuKey));
        return menu;
    }

    @SuppressWarnings("serial")
    private JMenuItem createBackgroundItem(final String backgroundKey) {
        // Each action captures its own backgroundKey, so clicking an item sets exactly that key as
        // the control's background.
        JMenuItem item = new ActionMenuItem2(new ArgumentAction("local") {
            @Override
            public void actionPerformed(ActionEvent ev) {
                control.setBackground(backgroundKey);
            }
        });
        item.setText(I18N.get("GUI").getString(backgroundKey));
        // Keys are compared with equals: if the control's background is
        // "FactorImpactTool.QuadrantBackground", only the quadrant item is ticked, and a null
        // background ticks none.
        item.setSelected(backgroundKey.equals(control.getBackground()));
        return item;
    }

    private void refreshLegendState() {
        legendItem.setSelected(control.getShowLegend());
    }

    @Override
    public void show(Component invoker, int x, int y) {
        // Runs before super.show so the checkbox reflects legend changes made elsewhere since the
        // menu was last opened.
        refreshLegendState();
        super.show(invoker, x, y);
    }
}
