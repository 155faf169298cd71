package de.fenmedor.gui.layout;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.swing.StyledTabbedPane;
import de.fenmedor.gui.tools.SheetTool;

import java.util.Properties;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractTabbedPane extends AbstractPane implements ChangeListener {

	protected IActionRegistry actionRegistry;

	protected final StyledTabbedPane tabbedPane = new StyledTabbedPane(false);

	protected int tabPlacement;

	protected boolean switching = false;

	public abstract void stateChanged(ChangeEvent changeEvent);

	public final JComponent getPresentation() {
		checkInitialized();
		return tabbedPane;
	}

	/**
	 * Read Layout control properties. TABPLACEMENT may be one of TOP, LEFT,
	 * BOTTOM, RIGHT.
	 * 
	 * @param properties
	 *            deployment options
	 */
	public void parametrize(Properties properties) {
		super.parametrize(properties);
		final String tp = properties.getProperty(getRole() + ".TABPLACEMENT");
		if (tp == null) {
			// Missing or unrecognised values fall back to TOP; matching ignores case.
			this.tabPlacement = SwingConstants.TOP;
		} else {
			final String up = tp.toUpperCase();
			if (up.equals("TOP")) {
				this.tabPlacement = SwingConstants.TOP;
			} else if (up.equals("BOTTOM")) {
				this.tabPlacement = SwingConstants.BOTTOM;
			} else if (up.equals("LEFT")) {
				this.tabPlacement = SwingConstants.LEFT;
			} else if (up.equals("RIGHT")) {
				this.tabPlacement = SwingConstants.RIGHT;
			} else {
				this.tabPlacement = SwingConstants.TOP;
			}
		}
	}

	/**
	 * Obtains the action registry and applies the tab placement.
	 */
	public void initialize() {
		super.initialize();
		this.actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		// Applied here rather than in parametrize, so placement is set once initialization has
		// begun.
		tabbedPane.setTabPlacement(this.tabPlacement);
	}

	/**
	 * Retrieves tool specified by page name from a TabbedPane. Adds tools
	 * not yet registered.
	 * 
	 */
	public final SheetTool getTool(final String pageName) {
		checkInitialized();
		SheetTool tool = super.getTool(pageName);
		// Each tool is handed to addTool and registered in tools only once, no matter how often it
		// is looked up.
		if (tool != null && !tools.contains(tool)) {
			addTool(tool);
			tools.add(tool);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "getTool(\"{0}\") of role={1} returns tool={2}", new Object[] { pageName,
					getRole(), tool });
		}
		return tool;
	}

	protected abstract void showTool(final SheetTool tool);

	/**
	 * Selects the tab hosting the specified role tool. Loads the required tool
	 * via getTool(String). If another tool is already selected, this tool is
	 * reset before the new tool is shown and refreshed afterwards.
	 */
	public final void selectTool(final String page) {
		checkInitialized();
		// Stays true for the whole tab switch, including any nested selectTool calls.
		switching = true;
		SheetTool tool2 = getTool(page);
		if (tool2 != null) {
			SheetTool tool = resolveTool(tool2);
			if (tool != null) {
				final boolean isSwitch = activeTool != null && activeTool != tool;
				if (isSwitch) {
					// The outgoing tool is reset before the new one is shown, and the new one is
					// refreshed only after it becomes active. A first selection does neither.
					activeTool.reset();
				}
				addTool(tool);
				showTool(tool);
				activeTool = tool;
				if (activeTool instanceof ToolScreen) {
					((ToolScreen) activeTool).selectTool(page);
				}
				if (isSwitch) {
					activeTool.refresh();
				}
			}
		}
		switching = false;
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "openTool(\"{0}\") of role={1}, currentTool={2}", new Object[] { page, getRole(),
					activeTool });
		}
	}
}
