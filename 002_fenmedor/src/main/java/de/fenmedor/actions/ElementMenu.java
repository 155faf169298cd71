package de.fenmedor.actions;

import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.ModelElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A menu for elements.
 */
public class ElementMenu extends DecisiveMenu implements Cloneable {

	private IActionRegistry registry;

	private Class elementClass;

	private Class childElementClass;

	private IDecisiveAction delegate;

	private String actionCmd;

	private List disabledElements = new ArrayList();

	private boolean expandElements = false;

	public ElementMenu(String className, Class childElementClass, Class elementClass, String actionCmd,
			boolean expandElements) {
		super(className);
		this.elementClass = elementClass;
		this.childElementClass = childElementClass;
		this.actionCmd = actionCmd;
		this.expandElements = expandElements;
	}

	public ElementMenu(ElementMenu prototype) {
		super(prototype);
		elementClass = prototype.elementClass;
		childElementClass = prototype.childElementClass;
		actionCmd = prototype.actionCmd;
		registry = prototype.registry;
	}

	/**
	 * Creates a menu for an {@link ModelElement}.
	 */
	public List buildItems(Object[] args) {
		if (hasNoElementArg(args) || !expandElements) {
			return buildDefaultItems(args);
		} else {
			return buildElementItems(args);
		}
	}

	/**
	 * Returns whether the given args are non-element arguments.
	 */
	protected final boolean hasNoElementArg(Object[] args) {
		// No element means no args, a null first arg, or a single Coord, such as a click on empty
		// space.
		return args.length == 0 || args[0] == null || args.length == 1 && args[0] instanceof Coord;
	}

	/**
	 * Builds items in case that the clicked item not expanded.
	 * By default, it shows a menu of the options of the current element.
	 * 
	 * @return the default menu items
	 */
	protected List buildDefaultItems(Object[] args) {
		if (hasNoElementArg(args)) {
			return new ArrayList();
		}
		return buildElementItems(args);
	}

	/**
	 * Creates a menu for an {@link ModelElement}, listing the elements of its
	 * element iterator that have one of the configured classes.
	 */
	protected final List buildElementItems(Object[] args) {
		List elements = new ArrayList();
		// Assumes args[0] is a ModelElement; any other non-null type throws ClassCastException.
		ModelElement element = (ModelElement) args[0];
		Iterator it = element.getElementIterator();
		while (it.hasNext()) {
			ModelElement elm = (ModelElement) it.next();
			Class type = elm.getClass();

			Object[] newArgs;
			IDecisiveAction action;
			// Exact class match, so subclasses of either configured class are skipped. Leaf
			// elements run the delegate action; child elements get a copy of this menu, nesting a
			// submenu for them.
			if (type == elementClass) {
				newArgs = withElement(args, elm);
				// Without a registry, getDelegate() returns null and this line throws.
				action = getDelegate().withArguments(newArgs);
				action.setName(elm.getName()); // label as requested
				action.setEnabled(!disabledElements.contains(elm));
				elements.add(action);
			} else if (type == childElementClass) {
				newArgs = withElement(args, elm);
				action = copyWithArgs(newArgs);
				action.setName(elm.getName()); // label as requested
				action.setEnabled(!disabledElements.contains(elm));
				elements.add(action);
			} else {
				// Ignore other types of elements
			}
		}
		return elements;
	}

	/**
	 * Copies the args with slot 0 replaced, so any extra args are passed down into submenus.
	 */
	private Object[] withElement(Object[] args, ModelElement element) {
		Object[] newArgs = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			newArgs[i] = args[i];
		}
		newArgs[0] = element;
		return newArgs;
	}

	public final void setRegistry(IActionRegistry registry) {
		this.registry = registry;
	}

	private IDecisiveAction getDelegate() {
		if (delegate == null) {
			if (registry != null) {
				// Resolved once and cached. Until a registry is set this stays null and the next
				// call tries again.
				delegate = registry.getAction(actionCmd);
			}
		}
		return delegate;
	}

	/**
	 * Forwards buildDefaultItems to this instance, so subclass overrides still apply in copies.
	 * The fields the copy constructor skips are copied here; disabledElements gets a fresh list.
	 */
	protected final Object clone() throws CloneNotSupportedException {
		final ElementMenu self = this;
		ElementMenu copy = new ElementMenu(this) {
			protected List buildDefaultItems(Object[] args) {
				return self.buildDefaultItems(args);
			}
		};
		copy.expandElements = this.expandElements;
		copy.args = args;
		copy.disabledElements = new ArrayList(disabledElements);
		return copy;
	}

}
