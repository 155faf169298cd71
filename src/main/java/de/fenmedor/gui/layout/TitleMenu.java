/*
 * Builds the application's menu bar from a table of action keys and registers an extra "about"
 * action. Each table row holds a menu key followed by action keys, with null marking a separator.
 * The action registry turns each key into a menu item, and the item's action is kept so refresh
 * can update enabled state later. initialize must run before getMenuBar or refresh: until then the
 * menu bar is null and the action list is empty. The bar also paints a gradient strip next to a
 * logo that glue pushes to its right end.
 */
package de.fenmedor.gui.layout;

import com.jgoodies.looks.HeaderStyle;

import de.fenmedor.AbstractComponent;
import de.fenmedor.LicenceFlags;
import de.fenmedor.LicenceStatus;
import de.fenmedor.Resources;
import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.Timer;

class TitleMenu extends AbstractComponent implements ITitleMenu
{
	private IActionRegistry actionRegistry;
	private JMenuBar menuBar;

	protected Timer timer = null;
	/**
	 * Actions behind the items that were actually added, kept so refresh can update them; items
	 * with no action are not included.
	 */
	private final List decisiveActions = new ArrayList();

	//extra action
	private final IDecisiveAction aboutAction = new ArgumentAction("TitleMenu.about")
	{
		public void actionPerformed(ActionEvent me)
		{
			// Looks up the child registered as "Screenstate" each time the action runs and shows
			// the text in its dialog handler.
			final ScreenState2 screen = (ScreenState2) TitleMenu.this.children.get("Screenstate");
			final String text = buildAboutText();
			screen.getDialogHandler().showTextMessage(text);
		}

		private String buildAboutText()
		{
			// Text is one line per label and value: licence key, external version, internal
			// version and JVM version, with no trailing newline.
			final StringBuffer myStringBuffer = new StringBuffer();

			myStringBuffer.append(I18N.get("GUI").getString("TitleMenu.product.label"));
			myStringBuffer.append(Resources.getLicenceKey());
			myStringBuffer.append('\n');
			myStringBuffer.append(I18N.get("GUI").getString("TitleMenu.version.label"));
			myStringBuffer.append(Resources.getExternalVersion());
			myStringBuffer.append('\n');
			myStringBuffer.append(I18N.get("GUI").getString("TitleMenu.internalversion.label"));
			myStringBuffer.append(Resources.getInternalVersion());
			myStringBuffer.append('\n');
			myStringBuffer.append(I18N.get("GUI").getString("TitleMenu.java_vm_version.label"));
			myStringBuffer.append(System.getProperty("java.vm.version"));

			return myStringBuffer.toString();
		}//buildAboutText
	};

	/**
	 * Rows become menus in this order. FILE and VIEW rows come from helper methods that run while
	 * the field is initialised, so the licence flag they read is fixed when the object is
	 * constructed.
	 */
	private String[][] menuDefinitions =
	{ fileMenuItems(),
	{ "EDIT",
			"ContextManager.undo",
			"ContextManager.redo", null,
			"ClipboardTool.copy",
			"ClipboardTool.paste",
			"ClipboardTool.cut",
			null,
			"DiagramEditing.edit",
			"DiagramEditing.remove",
			null,
			"explorer.search",
			null,
			"Brainstorming.changeType",
			"Brainstorming.extractCLD",
			"DiagramEditing.showMoveFactor",
			"ScenarioTool.openScenarios", null,
			"PreferencesTool.open" },
	viewMenuItems(),
	{ "INSERT", "DiagramEditing.insertFactor",
			"DiagramEditing.showCopyOfFactor",
			"DiscussionTool.showDiscussion",
			"DiagramEditing.insertLabel",
			"DiagramEditing.insertImagebox",
	 },
	{ "SIMULATION", "SystemDynamics.runSimulation",
			"SystemDynamics.simulationDetails"
			 },
	{ "HELP", "Screenstate.showManual",
			null, "LicenceTool.showWizard",
			"BugReport.openErrorlog",
			"BugReport.open",
			null, "Screenstate.showIssues",
			null, "TitleMenu.about",
	}

	};

	/**
	 * Indexed in step with menuDefinitions, one per row. A new menu row needs a mnemonic here, or
	 * createMenuBar fails with an index error.
	 */
	private final int[] mnemonics =
	{ KeyEvent.VK_F, KeyEvent.VK_E, KeyEvent.VK_V, KeyEvent.VK_I, KeyEvent.VK_S, KeyEvent.VK_H };

	/**
	 * Registers the about action and builds the menu bar
	 */
	public void initialize()
	{
		super.initialize();
		this.actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		// The about action is registered before the menus are built, so the "TitleMenu.about" key
		// in the HELP row resolves.
		actionRegistry.registerAction(aboutAction);
		this.menuBar = createMenuBar();
	}

	private JMenuBar createMenuBar()
	{
		Icon logo = new ImageIcon(Resources.getResourceUrl("de/fenmedor/resources/images/logo-fenmedor.png"));
		final int iconWidth = logo.getIconWidth();
		final JMenuBar mb = new JMenuBar()
		{
			final private Color gradientEnd = Color.WHITE;

			// Both widths equal the logo's width, so the strip lies directly to the left of a
			// logo-sized band at the right edge. For an 800-pixel bar and a 100-pixel logo, rightX
			// is 700 and leftX is 600.
			final private int rightInset = iconWidth;
			private final int logoWidth = iconWidth;
			{
				putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
			}

			/**
			 * Paints this <code>JMenuBar</code> and a horizontal gradient
			 * behind the logo.
			 */
			public void paint(Graphics g1)
			{
				// The gradient is drawn after the normal painting, so it lies over anything
				// already drawn in that area.
				super.paint(g1);
				Graphics2D g = (Graphics2D) g1;
				final int y0 = 0;
				Rectangle bounds = this.getBounds();
				int height = (int) bounds.getHeight();
				int rightX = (int) bounds.getWidth() - rightInset;
				int leftX = rightX - logoWidth;
				Insets insets = getBorder().getBorderInsets(this);
				// The strip's height leaves out the top and bottom border insets, so the border
				// stays visible.
				int barHeight = height - (insets.bottom + insets.top);
				GradientPaint paint =
						new GradientPaint(leftX, y0, this.getBackground(), rightX, y0, gradientEnd);

				g.setPaint(paint);
				g.fill(new Rectangle(leftX, insets.top, logoWidth, barHeight));

			}// paint background
		}; // JMenuBar

		// construct menus
		for (int i = 0; i < this.menuDefinitions.length; i++)
		{
			String menuKey = this.menuDefinitions[i][0];
			JMenu menu = new JMenu(this.menuTitle(menuKey));
			menu.setMnemonic(mnemonics[i]);
			mb.add(menu);

			for (int j = 1; j < this.menuDefinitions[i].length; j++)
			{
				String actionKey = this.menuDefinitions[i][j];
				if (actionKey != null)
				{
					JMenuItem item = actionRegistry.createMenuItem(actionKey);
					Action action = item.getAction();
					// This item is added only in the demo status. Otherwise neither the item nor
					// its action is kept, so refresh skips it.
					if (actionKey.equals("LicenceTool.showWizard"))
					{
						// the licence wizard item is only inserted for the freeware version
						if (LicenceStatus.isDemo())
						{
							if (action != null)
								decisiveActions.add(action);
							menu.add(item);
						}
					}
					else
					{
						if (action != null)
							decisiveActions.add(action);
						menu.add(item);
					}
				}
				else
				{
					menu.addSeparator();
				}
			}
		}
		// Glue takes up the free width, which pushes the logo label to the right end of the bar.
		mb.add(Box.createHorizontalGlue());
		mb.add(new DecisiveLabel(logo));
		return mb;
	}

	public void refresh()
	{
		for (Iterator i = decisiveActions.iterator(); i.hasNext();)
		{
			// Each stored action is updated through the registry. Actions were collected only
			// while the menus were built.
			actionRegistry.refreshAction((IDecisiveAction) i.next());
		}
	}// refresh

	/**
	 * @return the menu bar singleton
	 */
	public JMenuBar getMenuBar()
	{
		return this.menuBar;
	}

	private String menuTitle(String key)
	{
		// For example, "EDIT" gives the resource key "ApplicationFrame.EDIT_MENU".
		return I18N.get("GUI").getString("ApplicationFrame." + key + "_MENU");
	}

	private String[] viewMenuItems()
	{
		final List items = new ArrayList();
		items.add("VIEW");
		items.add("Screenstate.showToggleMenu");
		items.add(null);
		items.add("DiagramEditing.showAllLoops");
		items.add("DiagramEditing.showSubsystemsMenu");
		items.add(null);
		items.add("CrossImpactTool.openContext");
		items.add("FactorImpactTool.showFactorImpacts");
		items.add("TreeTool.showUseTree");
		items.add("TreeTool.showCauseTree");
		items.add("DiscussionTool.showDiscussion");
		items.add(null);
		items.add("explorer.ToggleExplorersAction");

		// The first entry is the menu key and the rest are action keys or null separators, as in
		// the other rows.
		return (String[]) items.toArray(new String[items.size()]);
	}// viewMenuItems

	private String[] fileMenuItems()
	{
		final List items = new ArrayList();
		items.add("FILE");
		items.add("FileDialogue.new");
		items.add("FileDialogue.load");
		items.add("FileDialogue.loadRecent");
		items.add(null);
		items.add("FileDialogue.save");
		items.add("FileDialogue.saveas");
		items.add(null);
		items.add("GeneralImportTool.showAllImports");
		items.add("RefreshImportTool.open");
		// The premium licence gets the export overview in place of the single export action.
		if (LicenceFlags.premiumLicence)
			items.add("ExportTool.showAllExports");
		else
			items.add("ExportTool.open");
		items.add("FileDialogue.print");
		items.add(null);
		items.add("FileDialogue.quit");

		return (String[]) items.toArray(new String[items.size()]);
	}
}// class TitleMenu
