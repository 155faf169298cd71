/*
 * Builds a menu with one entry per child of a model element, where each entry is an action whose
 * first argument is that child. Children whose exact class is elemClass get a copy of an action
 * looked up by command in an IActionRegistry. Children of secondElemClass get a copy of this menu
 * itself, which allows nested menus. setRegistry must be called before a child of elemClass is
 * met, since that lookup needs the registry. Per-element disabling is kept in disabledElements,
 * and clone produces an independent copy of that list.
 */
package de.fenmedor.actions;

import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.ModelElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ElementActionMenu extends DecisiveMenu implements Cloneable {

	private IActionRegistry registry;
	private Class elemClass;
	private Class secondElemClass;
	private IDecisiveAction action;
	private String actionCmd;
	/**
	 * Elements in this list still appear, but their entries are created disabled.
	 */
	private List disabledElements = new ArrayList();

	private boolean expandElements = false;

	public ElementActionMenu(
		String menuCmd, Class secondElemClass, Class elemClass, String actionCmd, boolean expandElements
	) {
		super(menuCmd);
		this.elemClass = elemClass;
		this.secondElemClass = secondElemClass;
		this.actionCmd = actionCmd;
		this.expandElements = expandElements;
	}

	public ElementActionMenu(ElementActionMenu orig) {
		super(orig);
		elemClass      = orig.elemClass;
		secondElemClass= orig.secondElemClass;
		actionCmd      = orig.actionCmd;
		registry       = orig.registry;
	}

	/**
	 * Expansion is skipped when the arguments are empty, start with null, or are just one Coord.
	 * Here buildDefault then yields an empty list in exactly those cases, so the two branches
	 * differ only where a subclass overrides buildDefault.
	 */
	public List buildItems(Object[] args) {
		if(!isSingleCoordOrEmpty(args) && expandElements)
			return buildFromElements(args);
		else
			return buildDefault(args);
	}

	protected final boolean isSingleCoordOrEmpty(Object[] args) {
		return args.length==0 || args[0]==null || (args.length==1&&args[0] instanceof Coord);
	}

	protected List buildDefault(Object [] args) {
		if(isSingleCoordOrEmpty(args))
			return new ArrayList();
		return buildFromElements(args);
	}

	protected final List buildFromElements(Object [] args) {
		List items = new ArrayList();

		// The first argument must be a ModelElement; any other type fails with a
		// ClassCastException.
		ModelElement elem1 = (ModelElement)args[0];
		IDecisiveAction newAction;
		Iterator it = elem1.getElementIterator();
		while(it.hasNext()) {
			ModelElement elem = (ModelElement) it.next();
			Class clazz = elem.getClass();

			Object[] newArgs;
			// Classes are compared with ==, so subclasses of elemClass or secondElemClass are not
			// matched, and other children are skipped.
			if(clazz==elemClass) {
				newArgs = withElement(args, elem);
				newAction = resolveAction().withArguments(newArgs);
				newAction.setName(elem.getName());
				newAction.setEnabled(!disabledElements.contains(elem));
				items.add(newAction);
			}
			else if(clazz==secondElemClass) {
				newArgs = withElement(args, elem);
				// This menu's own withArguments is used, so such a child gets a copy of this menu.
				newAction = withArguments(newArgs);
				newAction.setName(elem.getName());
				newAction.setEnabled(!disabledElements.contains(elem));
				items.add(newAction);
			}
		}
		return items;
	}

	/**
	 * Copies the arguments and replaces slot 0 only, e.g. [parent, x] becomes [child, x].
	 */
	private Object[] withElement(Object [] args, ModelElement elem) {
		Object [] newArgs;
		newArgs = new Object[args.length];
		for(int i=0; i<args.length; i++) {
			newArgs[i]=args[i];
		}
		newArgs[0] = elem;
		return newArgs;
	}

	public final void setRegistry(IActionRegistry registry) {
		this.registry = registry;
	}

	private IDecisiveAction resolveAction() {
		// The registry is consulted once; after an action is found it is cached for all later
		// builds.
		if(action==null && registry!=null)
			action = registry.getAction(actionCmd);
		return action;
	}

	protected final  Object clone() throws CloneNotSupportedException {
		final ElementActionMenu orig = this;
		// The anonymous subclass sends buildDefault back to the original object, so an override of
		// buildDefault in the original's class still applies to the copy.
		ElementActionMenu elem = new ElementActionMenu(orig){
			protected List buildDefault(Object [] args) {
				return orig.buildDefault(args);
			}
		};
		elem.expandElements = expandElements;
		elem.arguments = arguments;
		// A new list, so disabling elements in the copy does not affect the original.
		elem.disabledElements = new ArrayList(disabledElements);
		return elem;
	}

}
