/*
 * Builds the right-click menu for a factor impact view: a background submenu, check items that
 * toggle the legend and the scroll bar, and save-as, print and properties entries. Save-as, print
 * and properties come from the action registry, and the print action is copied with the sheet name
 * as its argument. The other entries are local actions that read and flip state on the shared
 * FactorImpactControl. Check items take their first state from the control when built, and show()
 * resynchronizes the legend item before each display.
 */
package de.fenmedor.gui.tools.impact;

import de.fenmedor.actions.BaseDecisiveAction;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.swing.ActionCheckBox;
import de.fenmedor.gui.util.Translator;
import de.fenmedor.i18n.I18N;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * FactorImpactPopupMenu.
 * 
 */
public class FactorImpactPopupMenu extends JPopupMenu
{
	/**
	 * Shared with the menu's local actions, which read and write the legend, scroll bar and
	 * background settings on it.
	 */
	private FactorImpactControl control;

	private IActionRegistry actionRegistry;

	// argument for print action
	private String sheetName;

	private String showLegendKey = "FactorImpactPopup.showLegend";

	/**
	 * Kept as a field so show() can set its check state from the control again.
	 */
	private JCheckBoxMenuItem showLegendItem;

	private String axisMenuKey = "FactorImpactPopup.axisMenu";

	private String backgroundMenuKey = "FactorImpactPopup.backgroundMenu";

	/**
	 * Holds the background submenu returned by createBackgroundMenu.
	 */
	private JMenu axisMenu;

	private String showScrollBarKey = "FactorImpactPopup.showScrollBar";

	private JCheckBoxMenuItem showScrollBarItem;


	/**
	 * Constructor.
	 * 
	 * @param control
	 * @param actionRegistry
	 * @param sheetName
	 */
	public FactorImpactPopupMenu( FactorImpactControl control_, IActionRegistry actionRegistry_,
			String sheetName_)
	{
		super();
		control = control_;
		actionRegistry = actionRegistry_;
		sheetName = sheetName_;
		// Runs only after all fields are assigned, because building the items reads both the
		// control and the registry.
		buildMenu();
	}


	/**
	 * Initializes the menu.
	 */
	private void buildMenu()
	{
		axisMenu = createBackgroundMenu();
		add( axisMenu);

		showLegendItem = createShowLegendItem();
		add( showLegendItem);

		showScrollBarItem = createShowScrollBarItem();
		add( showScrollBarItem);

		JMenuItem saveAsItem = createSaveAsItem();
		add( saveAsItem);

		// The registered print action is not added directly; a copy carrying the sheet name as its
		// only argument backs this menu item.
		String printKey = Translator.getActionKey( "DiagramTool", "print");
		IDecisiveAction action = actionRegistry.getAction( printKey);
		action = action.copyWithArgs( new Object[] { sheetName});
		JMenuItem printItem = action.createMenuItem();
		add( printItem);

		addSeparator();

		JMenuItem propertiesItem = createPropertiesItem();
		add( propertiesItem);
	}


	/**
	 * @return the properties item.
	 */
	private JMenuItem createPropertiesItem()
	{
		return actionRegistry.getAction( "FactorImpactTool.showProperties").createMenuItem();
	}


	/**
	 * @return the save-as menu item.
	 */
	private JMenuItem createSaveAsItem()
	{
		return actionRegistry.getAction( "FactorImpactTool.saveAs").createMenuItem();
	}


	/**
	 * @return the show-legend-items.
	 */
	private JCheckBoxMenuItem createShowLegendItem()
	{
		JCheckBoxMenuItem item = null;
		BaseDecisiveAction action = new BaseDecisiveAction( showLegendKey)
		{
			@Override
			public void actionPerformed( ActionEvent arg0)
			{
				// Negates the control's current value rather than reading the check box, e.g. a
				// shown legend (true) becomes false.
				boolean showLegend = !control.getShowLegend();
				control.setShowLegend( showLegend);
			}
		};
		item = new ActionCheckBox( action);
		item.setSelected( control.getShowLegend());
		return item;
	}


	private JCheckBoxMenuItem createShowScrollBarItem()
	{
		JCheckBoxMenuItem item = null;
		BaseDecisiveAction action = new BaseDecisiveAction( showScrollBarKey)
		{
			@Override
			public void actionPerformed( ActionEvent arg0)
			{
				// Same toggling rule as the legend item: a scroll bar currently shown (true) is
				// set to false.
				boolean showScrollBar = !control.getShowScrollBar();
				control.setShowScrollBar( showScrollBar);
			}
		};
		item = new ActionCheckBox( action);
		item.setSelected( control.getShowScrollBar());
		return item;
	}


	private DecisiveMenu createBackgroundMenu()
	{
		DecisiveMenu decisiveMenu = new DecisiveMenu( "local")
		{
			@Override
			public List buildItems( Object[] args)
			{
				List items = new ArrayList();
				items.add( createBackgroundItem( "FactorImpactTool.ImpactTimesRBBackground"));
				items.add( createBackgroundItem( "FactorImpactTool.ImpactPlusRBBackground"));
				items.add( createBackgroundItem( "FactorImpactTool.QuadrantBackground"));
				return items;
			}
		};
		// The submenu title is translated from backgroundMenuKey.
		decisiveMenu.setText( I18N.get( "GUI").getString( backgroundMenuKey));
		return decisiveMenu;
	}


	private JMenuItem createBackgroundItem( String background)
	{
		JMenuItem item = null;

		// create action with implicite argument
		// (will call setBackgound( 'background'))
		BaseDecisiveAction action = new BaseDecisiveAction( "local")
		{
			@Override
			public void actionPerformed( ActionEvent e)
			{
				// The captured background key is passed unchanged to the control; the same key
				// also serves as the translation key for the item text.
				control.setBackground( background);
			}
		};
		item = new ActionCheckBox( action);
		item.setText( I18N.get( "GUI").getString( background));
		// Only the item whose key equals the control's current background is checked, e.g. with
		// QuadrantBackground active only the third item is selected.
		item.setSelected( background.equals( control.getBackground()));
		return item;
	}


	/**
	 * Update Legend-CheckBox
	 */
	private void updateLegendItem()
	{
		showLegendItem.setSelected( control.getShowLegend());
	}


	@Override
	public void show( Component invoker, int x, int y)
	{
		// Only the legend item is refreshed, and before super.show, so the menu opens already
		// matching the control.
		updateLegendItem();
		super.show( invoker, x, y);
	}

}
