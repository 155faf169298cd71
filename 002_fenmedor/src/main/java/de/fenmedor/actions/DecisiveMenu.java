package de.fenmedor.actions;

import de.fenmedor.gui.ColorScheme;
import de.fenmedor.gui.swing.TextMenuItem;
import de.fenmedor.util.ErrorReporter;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A menu that implements the {@link IDecisiveAction} interface. It provides
 * basic support for initialization via the {@link ActionConfig}. A subclass
 * must implement the {@link DecisiveMenu#buildItems}.
 */
public abstract class DecisiveMenu extends JMenu implements IDecisiveAction, Cloneable, MenuListener {

	/**
	 * A menu that is both the action and its own Swing component. Its action values live in a
	 * private map, not in JMenu.
	 */
	protected Object[] args = new Object[0];

	private final Map values = new HashMap();
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

	public DecisiveMenu() {
		this("local");
	}

	/**
	 * configure must run before setText, because it fills the NAME value that setText reads.
	 * setAction(this) makes the menu its own action.
	 */
	public DecisiveMenu(String actionCmdKey) {
		addMenuListener(this);
		ActionConfig.configure(actionCmdKey, this);
		setText((String) getValue(NAME));
		setAction(this);
		applyDefaultFont();
	}

	protected DecisiveMenu(DecisiveMenu prototype) {
		// Re-runs configure for the same key, then overwrites the values with the prototype's. The
		// args array is copied, so the prototype's args are not shared.
		this((String) prototype.getValue(ACTION_COMMAND_KEY));
		values.putAll(prototype.values);
		args = prototype.args.clone();
	}

	/**
	 * Rebuilds the menu as soon as it is shown. Concrete implementations just
	 * need to return a list of {@link JMenuItem JMenuItem}s that should be
	 * contained in the menu. If <tt>null</tt> is contained in the list, the
	 * item is treated as a separator.
	 */
	public void menuSelected(MenuEvent e) {
		// Items are rebuilt from the current args on every opening. Anything that is not null, an
		// action or a menu item is reported and shown as a placeholder entry.
		List items = buildItems(args);
		removeAll();
		for (Iterator it = items.iterator(); it.hasNext();) {
			Object item = (Object) it.next();
			if (item == null) {
				addSeparator();
			} else if (item instanceof IDecisiveAction) {
				add(((IDecisiveAction) item).createMenuItem());
			} else if (item instanceof JMenuItem) {
				add((JMenuItem) item);
			} else {
				ErrorReporter.getInstance().report("DecisiveMenu.couldnt.use.item.{0}", item.getClass().getName(), null);
				add(new TextMenuItem("unknown:" + item.getClass()));
			}
		}
	}

	/**
	 * Builds the menu's items every time the menu is shown. Concrete
	 * implementations just need to return a List of {@link JMenuItem}s that
	 * should be contained in the menu. If <tt>null</tt> is contained in the
	 * list, the item is treated as a separator.
	 */
	public abstract List buildItems(final Object[] args);

	public void menuDeselected(MenuEvent e) {
		// noop
	}

	public void menuCanceled(MenuEvent e) {
		// noop
	}

	public void actionPerformed(ActionEvent e) {
		logger.fine("~~~~> DecisiveMenu.actionPerformed()");
		// Shows the popup at 0,0 with no invoker component.
		getPopupMenu().show(null, 0, 0);
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public void putValue(String key, Object value) {
		Object oldValue = values.get(key);
		values.put(key, value);
		// Listeners, including this menu as its own action, see every value change.
		firePropertyChange(key, oldValue, value);
	}

	public IDecisiveAction copy() {
		return copyMenu();
	}

	public IDecisiveAction copyWithArgs(Object[] args) {
		DecisiveMenu copy = copyMenu();
		// The args array is shared with the caller, not copied.
		copy.args = args;
		return copy;
	}

	private DecisiveMenu copyMenu() {
		DecisiveMenu copy;
		try {
			copy = (DecisiveMenu) this.clone();
		} catch (CloneNotSupportedException e) {
			// clone() below never throws, so a null copy is not expected here.
			copy = null;
		}
		return copy;
	}

	public void refreshState() {
	}

	public String toString() {
		StringBuffer b = new StringBuffer("DecisiveMenu ");
		b.append(getValue(ACTION_COMMAND_KEY));
		b.append(" (");
		b.append(Arrays.asList(args));
		b.append(")");
		return b.toString();
	}

	public AbstractButton getButton() {
		return this;
	}

	public JMenuItem createMenuItem() {
		return this;
	}

	public JMenuItem createMenuEntry() {
		return this;
	}

	public void setShortDescription(String descr) {
	}

	public void setName(String name) {
		super.setName(name);
		setText(name);
	}

	public Object getArg(int no) {
		return no < args.length ? args[no] : null;
	}

	/**
	 * JMenu is not Cloneable in a way that fits here. Instead a new anonymous subclass forwards
	 * buildItems to this instance, so the copy builds the same items with its own args.
	 */
	protected Object clone() throws CloneNotSupportedException {
		final DecisiveMenu self = this;
		DecisiveMenu copy = new DecisiveMenu(this) {
			public List buildItems(Object[] args) {
				return self.buildItems(args);
			}
		};
		copy.args = args;
		return copy;
	}

	private void applyDefaultFont() {
		setFont(ColorScheme.getDefaultFont());
	}
}
