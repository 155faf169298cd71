package de.fenmedor.gui.layout;

import de.fenmedor.AbstractContainerComponent;
import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.methods.ComponentLookup;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractPane extends AbstractContainerComponent
		implements ToolScreen, SheetTool, ItemSelectable {

	protected Logger logger = Logger.getLogger(getClass().getPackage().getName());

	private String paneRole = "";

	private String pendingRole = "";

	private ToolScreen parentPane = null;

	private final List selectionListeners = new ArrayList();

	protected final List tools = new ArrayList();

	protected SheetTool activeTool;

	/**
	 * Reference to ComponentFactory
	 */
	protected ComponentLookup componentFactory;

	/**
	 * These tools are able to support the Sheet=&gt;Pane,Tabbed=&gt;Pane
	 * conversion.
	 */
	protected final List toolRoles = new ArrayList();

	protected final List itemListeners = new ArrayList();

	/**
	 * Read Layout control properties.
	 * 
	 * @param properties
	 *            deployment options
	 */
	public void parametrize(Properties properties) {
		super.parametrize(properties);
		// The key is "<role>.PANE_ROLE". Its value becomes paneRole, the role of the pane that
		// hosts this one.
		final String name = (String) properties.get(getRole() + ".PANE_ROLE");
		if (name != null) {
			this.setName(name);
		}
	}

	/**
	 * Obtains the component factory and the tool roles specified by the
	 * TOOL_ROLES property.
	 */
	public void initialize() {
		super.initialize();
		this.componentFactory = (ComponentLookup) children.get("ComponentFactory");
		final String pn = properties.getProperty(getRole() + ".TOOL_ROLES");
		// Roles may be separated by spaces, commas or semicolons. Duplicates are kept.
		final StringTokenizer tk = new StringTokenizer(pn, " ,;");
		while (tk.hasMoreTokens()) {
			toolRoles.add(tk.nextToken());
		}
	}

	/**
	 * Retrieves tool specified by page name, searching the sub panes if the
	 * page is not hosted by this pane.
	 */
	public SheetTool getTool(String pageName) {
		checkInitialized();
		SheetTool tool = null;
		// Roles not hosted here are searched depth first through child panes; the first match
		// wins.
		if (!toolRoles.contains(pageName)) {
			// Look for the correct page down the child tree
			for (final Iterator it = toolRoles.iterator(); it.hasNext();) {
				final String roleName = (String) it.next();
				final SheetTool subTool = this.componentFactory.findTool(roleName);
				if (subTool instanceof ToolScreen) {
					tool = ((ToolScreen) subTool).getTool(pageName);
					if (tool != null) {
						break;
					}
				}
			}
		} else {
			tool = this.componentFactory.findTool(pageName);
			// Names the tool after this pane's role, the back-reference that resolveTool compares
			// against.
			tool.setName(getRole());
		}
		return tool;
	}

	/**
	 * Resolves the backward-reference of a tool. If the tool is not compatible,
	 * traverses the parent-references to the related tool.
	 * 
	 * @param tool
	 *            the tool to resolve
	 * @return the tool hosted by this pane, or <code>null</code>
	 */
	protected SheetTool resolveTool(final SheetTool tool) {
		SheetTool result;
		String name = tool.getName();
		// A tool with an empty name, or this pane itself, resolves to null.
		if (!"".equals(name) && tool != this) {
			if (name.equals(getRole())) {
				result = tool;
			} else {
				SheetTool subTool = this.componentFactory.findTool(name);
				// Follows the name chain upward until it reaches a role hosted by this pane, or
				// stops with null when a tool has no name.
				while (!toolRoles.contains(name)) {
					name = subTool.getName();
					if (name == null || "".equals(name)) {
						subTool = null;
						break;
					}
					subTool = this.componentFactory.findTool(name);
				}
				result = subTool;
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Returns the roles of the tools hosted by this pane.
	 */
	public String[] getPageNames() {
		checkInitialized();
		final ArrayList al = new ArrayList(toolRoles);
		return (String[]) al.toArray(new String[0]);
	}

	/**
	 * Selects the tool hosting the specified role.
	 */
	public abstract void selectTool(String page);

	/**
	 * Notifies all item listeners about the selected component.
	 * 
	 * @param selectedComponent
	 *            the selected component
	 */
	protected void fireItemStateChanged(Object selectedComponent) {
		final Iterator it = itemListeners.iterator();
		ItemEvent stateChange = null;
		if (it.hasNext()) {
			// Built only when listeners exist. The same event, with id and state -1, goes to every
			// listener.
			stateChange = new ItemEvent(this, -1, selectedComponent, -1);
		}
		while (it.hasNext()) {
			((ItemListener) it.next()).itemStateChanged(stateChange);
		}
	}

	public void addItemListener(ItemListener listener) {
		itemListeners.add(listener);
	}

	public void removeItemListener(ItemListener listener) {
		itemListeners.remove(listener);
	}

	public Object[] getSelectedObjects() {
		// Always a one-element array, which holds null when no tool is active.
		return new Object[] { activeTool };
	}

	public abstract JComponent getPresentation();

	public String getName() {
		return this.paneRole;
	}

	public ToolScreen getParentPane() {
		if (parentPane == null && !"".equals(this.paneRole)) {
			// Looked up lazily and cached once found; with no pane role, this stays null.
			parentPane = (ToolScreen) ((ComponentLookup) children.get("ComponentFactory")).findComponent(this.paneRole);
		}
		return parentPane;
	}

	public void setName(final String name) {
		this.paneRole = name;
	}

	/**
	 * Refreshes the active tool.
	 */
	public void refresh() {
		if (activeTool != null) {
			activeTool.refresh();
		}
	}

	/**
	 * Resets the active tool.
	 * 
	 * @see de.fenmedor.gui.tools.SheetTool#reset()
	 */
	public void reset() {
		if (activeTool != null) {
			activeTool.reset();
		}
	}

	/**
	 * Initialize selected tool. Useful, if child tool is tab pane, too.
	 */
	public void updateView() {
		if (activeTool != null) {
			activeTool.updateView();
		}
	}

	/**
	 * Tabbed pane cannot open any sheets.
	 * 
	 * @param abstraction
	 *            the sheet to be opened in this tool
	 * 
	 */
	public final ISheet createSheet(Object abstraction) {
		throw new UnsupportedOperationException("Tabbed pane cannot open sheets.");
	}

	/**
	 * Tabbed pane cannot close any sheets.
	 * 
	 * @param abstraction
	 *            the sheet to be closed/removed
	 */
	public final void setAbstraction(Object abstraction) {
		throw new UnsupportedOperationException("Tabbed pane cannot close sheets.");
	}

	/**
	 * Tabbed pane cannot activate any sheets.
	 * 
	 * @param abstraction
	 *            the abstraction the returned sheet will represent
	 */
	public ISheet createSheetView(Object abstraction) {
		throw new UnsupportedOperationException("Tabbed pane cannot activate sheets.");
	}

	/**
	 * Distributes a selection event to all sheet of all tabbed panes.
	 * 
	 * @param abstraction
	 *            the object to be opened in this tool
	 */
	public void select(final Object abstraction) {
		final ISheet[] allSheets = getSheets();
		for (int i = 0; i < allSheets.length; i++) {
			allSheets[i].refresh(abstraction);
		}
	}

	public ISheet[] getSheets() {
		final Iterator it = tools.iterator();
		final List al = new ArrayList();
		while (it.hasNext()) {
			final SheetTool tool = (SheetTool) it.next();
			final ISheet[] sheets = tool.getSheets();
			for (int i = 0; i < sheets.length; i++) {
				al.add(sheets[i]);
			}
		}
		return (ISheet[]) al.toArray(new ISheet[0]);
	}

	public ISheet getActiveSheet() {
		final SheetTool t = getCurrentTool();
		return t == null ? null : t.getActiveSheet();
	}

	public final Object getAbstraction() {
		final ISheet s = getActiveSheet();
		return s == null ? null : s.getAbstraction();
	}

	public void setSelection(final Object selection) {
		// Writes to the leaf tool, then notifies listeners on this pane and on every enclosing
		// pane.
		getInnermostTool().setSelection(selection);
		propagateSelectionChange();
	}

	public Object getSelection() {
		return getInnermostTool().getSelection();
	}

	public void addSelectionListener(ChangeListener listener) {
		selectionListeners.add(listener);
	}

	public void propagateSelectionChange() {
		this.fireSelectionChanged();
		final ToolScreen st = getParentPane();
		if (st instanceof AbstractPane) {
			final AbstractPane parent = (AbstractPane) st;
			// Recurses up the chain of parent panes, so every ancestor fires its own listeners.
			parent.propagateSelectionChange();
		}
	}

	protected final void fireSelectionChanged() {
		final Iterator it = selectionListeners.iterator();
		if (it.hasNext()) {
			final ChangeEvent ev = new ChangeEvent(this);
			while (it.hasNext()) {
				final ChangeListener l = (ChangeListener) it.next();
				l.stateChanged(ev);
			}
		}
	}

	/**
	 * @return the active tool of this pane
	 */
	public final SheetTool getCurrentTool() {
		return activeTool;
	}

	/**
	 * Answers the current tool objects of the current tab pane. If it is a tool
	 * itself, the leaf of this tool tool hierarchy is returned.
	 * 
	 * @return the innermost active tool
	 */
	public final SheetTool getInnermostTool() {
		SheetTool result = this;
		// Descends through nested screens until it reaches a tool that is not a ToolScreen, or
		// null.
		while (result instanceof ToolScreen) {
			result = ((ToolScreen) result).getCurrentTool();
		}
		return result;
	}

	public abstract void addTool(SheetTool tool);

	public Object lookup(Object query) {
		return query;
	}
}
