package de.fenmedor.gui.tools;

import de.fenmedor.AbstractComponent;
import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.layout.AbstractPane;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.methods.ComponentLookup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A basic definition of a tool.
 * <p/>
 * The tool keeps its current sheet and notifies listeners when the selection
 * of that sheet changes.
 *
 */
public abstract class AbstractTool extends AbstractComponent implements
                                                            SheetTool {
	/**
	 * The listeners that are notified in case the selection changed.
	 */
	protected final List selectionListeners = new ArrayList();
	/**
	 * The ISheet that is actually displayed by this tool.
	 */
	public ISheet currentSheet;
	/**
	 * The role identifying the pane this tool is plugged into.
	 */
	private String paneRole = "";
	/**
	 * The pane in which this tool is plugged in.
	 */
	private ToolScreen pane;
	private String description = "";
	
	protected boolean changesContext;
	
	protected boolean changesToolbar;

	public AbstractTool() {
	}

	@Override
	public void parametrize(final Properties parameters) {
		super.parametrize(parameters);

		// A PANE_ROLE parameter, keyed by this tool's role, overrides the pane role.
		String paneRole = (String)parameters.get(getRole() + ".PANE_ROLE");
		if (paneRole != null) {
			setName(paneRole);
		}

		changesContext = readFlag(parameters, ".CHANGE_CONTEXT");
		changesToolbar = readFlag(parameters, ".CHANGE_TOOLBAR");
	}

	// A flag is false only if its value starts with "n" or "N"
	private final boolean readFlag(Properties parameters, String suffix) {
		String value = (String)parameters.get(getRole() + suffix);
		if (value != null && (value.startsWith("n") || value.startsWith("N"))) {
			return false;
		}
		return true;
	}
	
	public final String getName() {
		return paneRole;
	}

	public final void setName(final String newName) {
		paneRole = newName;
	}

	/**
	 * Returns the pane this tool is associated with. If there is no
	 * association specified, null is returned.
	 * 
	 * @return the tool's pane
	 */
	public final ToolScreen getParentPane() {
		// The pane is looked up once and cached; with an empty role, null is returned.
		if((pane == null) && (!"".equals(paneRole))) {
			ComponentLookup componentFactory = (ComponentLookup)children.get("ComponentFactory"); 
			pane = (ToolScreen)componentFactory.findComponent(paneRole);
		}

		return pane;
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	public void refresh() {
		checkInitialized();
	}

	public void reset() {
		checkInitialized();
	}

	public void updateView() {
		checkInitialized();
	}

	public abstract ISheet createSheet(final Object abstraction);

	public abstract ISheet createSheetView(final Object abstraction);

	public abstract void setAbstraction(final Object abstraction);

	public abstract ISheet[] getSheets();

	/**
	 * Applies the specified element to all sheets maintained by this tool.
	 * 
	 * @param element
	 *            the new element
	 */
	public void select(final Object element) {
		final ISheet[] sheets = getSheets();
		for (int i=0; i<sheets.length; i++) {
			sheets[i].refresh(element);
		}
	}

	/**
	 * Sets the current selection of the active sheet and notifies listeners
	 * if the selection changed. If there is no active sheet, this method
	 * does nothing.
	 * 
	 * @param selection
	 *            the new element
	 */
	public final void setSelection(final Object selection) {
		final ISheet currentSheet = getActiveSheet();
		// Compared by identity; setting the same object again notifies no one.
		if ((currentSheet != null) && (currentSheet.getSelection() != selection)) {
			currentSheet.setSelection(selection);
			updateSelection();
		}
	}

	/**
	 * Gets the current selection of this sheet, i.e. delegates to
	 * {@link ISheet#getSelection()}.
	 * 
	 * @return the selection of the current sheet of this tool
	 */
	public final Object getSelection() {
		final ISheet currentSheet = getActiveSheet();
		if (currentSheet != null) {
			return currentSheet.getSelection();
		} else {
			return null;
		}
	}

	/**
	 * Adds a selection listener, i.e. a listener that is notified if the
	 * current sheet is changing its selection.
	 * 
	 * @param listener
	 *            the listener to be added
	 */
	public final void addSelectionListener(final ChangeListener listener) {
		selectionListeners.add(listener);
	}

	/**
	 * Notifies the selection listeners that the selection has changed.
	 * @see #updateSelection()
	 */
	protected final void fireSelectionChanged() {
		final Iterator listenersIt = selectionListeners.iterator();
		if (listenersIt.hasNext()) {
			final ChangeEvent e = new ChangeEvent(this);
			while (listenersIt.hasNext()) {
				final ChangeListener listener = (ChangeListener)listenersIt
						.next();
				listener.stateChanged(e);
			}
		}
	}

	/**
	 * Notifies listeners that the selection has changed and lets the tool's
	 * pane propagate the change.
	 * @see #fireSelectionChanged()
	 */
	protected final void updateSelection() {
		// Listeners are notified before the pane propagates the change.
		fireSelectionChanged();
		
		final ToolScreen textureProvider = getParentPane();
		if (textureProvider instanceof AbstractPane) {
			((AbstractPane)textureProvider).propagateSelectionChange();
		}    	
	}        

	public JComponent getPresentation() {
		final ISheet sheet = getActiveSheet();
		return (sheet == null) ? null : sheet.getPresentation();
	}

	public Object lookup(final Object element) {
		return element;
	}

	/**
	 * Gets the current sheet.
	 * 
	 * @return the sheet that is currently displayed by this tool
	 */
	public final ISheet getActiveSheet() {
		return currentSheet;
	}

	/**
	 * Determines this tool's abstraction. The abstraction is given by the
	 * current sheets's abstraction. If there is no active sheet, null is
	 * returned.
	 * 
	 * @return the abstraction of the current sheet, and null if there is none
	 */
	public final Object getAbstraction() {
		final ISheet currentSheet = getActiveSheet();
		if (currentSheet != null) {
			return currentSheet.getAbstraction();
		} else {
			return null;
		}
	}

	/**
	 * Gets the title to display in the title bar. Default implementation returns the
	 * title of the current abstraction, i.e toString(). It is supposed to be
	 * overwritten, if there is no common abstraction of the tool.
	 * 
	 * @return the title of this tool
	 */
	public String getTitle() {
		String result = "";
		// Empty when there is no sheet or the sheet has no abstraction.
		if ((currentSheet != null) && (currentSheet.getAbstraction() != null)) {
			result = currentSheet.getAbstraction().toString();
		}
		return result;
	}
   
	/**
	 * Joins <code>getRole()</code> and the specified key into a dotted key.
	 * 
	 * @param key
	 *            the key to prefix
	 * @return the joined key
	 */
	protected String translate(final String key) {
		// Requires initialize to have run, since getRole may depend on it.
		checkInitialized();
		return LayoutUtilities.joinWithDot(getRole(), key);
	}
}
