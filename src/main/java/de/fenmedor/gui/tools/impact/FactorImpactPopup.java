/*
 * Context menu for the factor impact chart, built once in the constructor. It holds a background
 * submenu, legend and scroll bar check boxes, and the save-as, print and show-properties actions
 * taken from the action registry. Every toggle and background choice goes through the
 * FactorImpactControl, which holds the actual state, and show re-reads the legend state before
 * each display.
 */
package de.fenmedor.gui.tools.impact;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.swing.ActionMenuItem2;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.i18n.I18N;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Popup menu of the factor impact chart: set the background, toggle legend
 * and scroll bar, save, print and show the properties.
 */

public class FactorImpactPopup extends JPopupMenu
    {

    private FactorImpactControl controller;

    private IActionRegistry actionRegistry;
    private String printTitle;

    /**
     * Resource keys; the legend and scroll bar keys also name the actions behind their check
     * boxes.
     */
    private String showLegendKey = "FactorImpactPopup.showLegend";
    private JCheckBoxMenuItem showLegendItem;
    private String axisMenuKey = "FactorImpactPopup.axisMenu";
    private String backgroundMenuKey = "FactorImpactPopup.backgroundMenu";
    /**
     * Holds the background submenu that createAxisMenu builds.
     */
    private JMenu axisMenu;
    private String showScrollBarKey = "FactorImpactPopup.showScrollBar";
    private JCheckBoxMenuItem showScrollBarItem;

    public FactorImpactPopup(FactorImpactControl controller, IActionRegistry registry, String printTitle)
        {
        super();
        this.controller = controller;
        this.actionRegistry = registry;
        this.printTitle = printTitle;
        // The print, save-as and show-properties actions are fetched from the registry right here,
        // during construction.
        buildMenu();
        }

    /**
     * Build the popup menu.
     */
    private void buildMenu()
        {
        add(axisMenu = createAxisMenu());
        add(showLegendItem = createShowLegendItem());
        add(showScrollBarItem = createShowScrollBarItem());
        add(getSaveAsItem());
        // The print action is looked up under the DiagramTool prefix and receives printTitle as
        // its only argument.
        String action = LayoutUtilities.joinWithDot("DiagramTool", "print");
        add(actionRegistry.getAction(action).withArguments(new Object[]
            { printTitle }).asMenuItem());
        addSeparator();
        add(getShowPropertiesItem());
        }

    private JMenuItem getShowPropertiesItem()
        {
        return actionRegistry.getAction("FactorImpactTool.showProperties").asMenuItem();
        }

    private JMenuItem getSaveAsItem()
        {
        return actionRegistry.getAction("FactorImpactTool.saveAs").asMenuItem();
        }

    private JCheckBoxMenuItem createShowLegendItem()
        {
        JCheckBoxMenuItem item = new ActionMenuItem2(new AbstractDecisiveAction(showLegendKey)
            {
            public void actionPerformed(ActionEvent e)
                {
                // The new value negates the controller's state rather than the check box's, so the
                // controller stays authoritative.
                boolean newValue = !controller.getShowLegend();
                controller.setShowLegend(newValue);
                }
            });

        item.setSelected(controller.getShowLegend());
        return item;
        }
    private JCheckBoxMenuItem createShowScrollBarItem()
        {
        JCheckBoxMenuItem item = new ActionMenuItem2(new AbstractDecisiveAction(showScrollBarKey)
            {
            public void actionPerformed(ActionEvent e)
                {
                boolean newValue = !controller.getShowScrollBar();
                controller.setShowScrollBar(newValue);
                }
            });

        // Unlike the legend item, this check mark is set only here; show does not resync it.
        item.setSelected(controller.getShowScrollBar());
        return item;
        }

    private DecisiveMenu createAxisMenu()
        {
        // buildItems creates fresh background items on every call, so each item's check mark
        // reflects the controller's background at that moment.
        DecisiveMenu menu = new DecisiveMenu("local")
            {
            @Override
            public List buildItems(Object[] arguments)
                {
                List items = new ArrayList();

                items.add(createBackgroundItem("FactorImpactTool.ImpactTimesRBBackground"));
                items.add(createBackgroundItem("FactorImpactTool.ImpactPlusRBBackground"));
                items.add(createBackgroundItem("FactorImpactTool.QuadrantBackground"));

                return items;
                }

            };

        menu.setText(I18N.get("GUI").getString(backgroundMenuKey));

        return menu;
        }

    /**
     * backgroundKey serves both as the resource key for the label and as the value handed to the
     * controller.
     */
    private JMenuItem createBackgroundItem(final String backgroundKey)
        {
        JMenuItem item = new ActionMenuItem2(new AbstractDecisiveAction("local")
            {
            public void actionPerformed(ActionEvent e)
                {
                controller.setBackground(backgroundKey);
                }
            });
        item.setText(I18N.get("GUI").getString(backgroundKey));
        item.setSelected(backgroundKey.equals(controller.getBackground()));
        return item;
        }

    private void syncShowLegendState()
        {
        showLegendItem.setSelected(controller.getShowLegend());
        }

    public void show(java.awt.Component invoker, int x, int y)
        {
        // The legend can be toggled from elsewhere, so its check mark is refreshed before each
        // display.
        syncShowLegendState();
        super.show(invoker, x, y);
        }

    }
