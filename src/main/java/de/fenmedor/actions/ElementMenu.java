/*
 * Builds menu entries, one action per model element from the first selected item's element
 * iterator. Elements whose exact class is elementClass get the registry action for actionCmd,
 * those of otherElementClass get this menu's own withArguments, and others are skipped. Each
 * entry's arguments are the selection with slot 0 replaced by the element. Entries for elements in
 * disabledElements are disabled. setRegistry must be called before elementClass entries are built,
 * since resolveAction returns null otherwise.
 */
package de.fenmedor.actions;

import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.ModelElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper-Action, um ein Menü aus den Listen von element-Iteratoren abzuleiten.
 * Für jeden Eintrag wird eine Action aus der {@link IActionRegistry} gezogen.
 * .Kann "gehäutet" werden für verschiedene Arten von Elementen. Zum Beispiel für Dimensionen,
 * Cubes, etc.
 */
public class ElementMenu extends DecisiveMenu implements Cloneable {
  private IActionRegistry registry;
  private Class elementClass;
  private Class otherElementClass;
  private IDecisiveAction cachedAction;
  private String actionCmd;
  /**
   * Matched with contains, so by equals.
   */
  private List disabledElements = new ArrayList();
  /**
   * When true, a non-empty selection goes straight to createElementItems and bypasses any getItems
   * override.
   */
  private boolean listMode = false;


  public ElementMenu(final String key, Class otherElementClass, Class elementClass,
                     String actionCmd, boolean listMode) {
    super(key);
    this.elementClass = elementClass;
    this.otherElementClass = otherElementClass;
    this.actionCmd = actionCmd;
    this.listMode = listMode;
  }

  /**
   * listMode, disabledElements and the cached action are not copied here; clone sets the first two
   * afterwards.
   */
  public ElementMenu(ElementMenu clone) {
    super(clone);
    this.elementClass = clone.elementClass;
    this.otherElementClass = clone.otherElementClass;
    this.actionCmd = clone.actionCmd;
    this.registry = clone.registry;
  }
  public List buildItems(Object[] items) {
    if (isEmptySelection(items) || !listMode) {
      return getItems(items);
    }
    return createElementItems(items);
  }

  /**
   * A selection counts as empty when it has no items, a null first item or a single Coord; items
   * itself must not be null.
   */
  protected final boolean isEmptySelection(Object[] items) {
    return (items.length == 0 || items[0] == null
        || items.length == 1 && (items[0] instanceof Coord));
  }

  protected List getItems(Object[] items) {
    if (isEmptySelection(items)) {
      return new ArrayList();
    }
    return createElementItems(items);
  }

  protected final List createElementItems(Object[] items) {
    List retval = new ArrayList();
    // items[0] must be a ModelElement here.
    for (Iterator it = ((ModelElement)items[0]).getElementIterator(); it.hasNext();) {

      ModelElement mel = (ModelElement)it.next();
      Class clazz = mel.getClass();
      // An exact class comparison, so subclasses of elementClass or otherElementClass match
      // neither branch.
      if (clazz == elementClass) {
        Object[] newItems = withElement(items, mel);

        IDecisiveAction ia = resolveAction().withArguments(newItems);
        ia.setName(mel.getName());
        ia.setEnabled(!disabledElements.contains(mel));
        retval.add(ia);
      } else if (clazz == otherElementClass) {
        IDecisiveAction ia = withArguments(withElement(items, mel));
        ia.setName(mel.getName());
        ia.setEnabled(!disabledElements.contains(mel));
        retval.add(ia);
      }
    }
    return retval;
  }

  /**
   * Example: [cube, coord] with element d gives [d, coord] and leaves items unchanged.
   */
  private Object[] withElement(Object[] items, ModelElement mel) {
    Object[] newItems = new Object[items.length];

    for (int i = 0; i < items.length; i++) {
      newItems[i] = items[i];
    }
    newItems[0] = mel;
    return newItems;
  }

  public final void setRegistry(IActionRegistry registry) {
    this.registry = registry;
  }

  /**
   * While registry is null this returns null and retries on the next call.
   */
  private IDecisiveAction resolveAction() {
    if (cachedAction == null && registry != null) {
      cachedAction = registry.getAction(actionCmd);
    }
    return cachedAction;
  }

  protected final Object clone() throws CloneNotSupportedException {
    final ElementMenu outer=this;
    // The clone's getItems delegates to this menu, so an override in a subclass keeps working in
    // the copy.
    ElementMenu theClone = new ElementMenu(this) {
      protected List getItems(Object[] items) {
        return outer.getItems(items);
      }
    };
    theClone.listMode = listMode;
    // arguments is shared by reference, while disabledElements gets its own list.
    theClone.arguments = arguments;
    theClone.disabledElements = new ArrayList(disabledElements);
    return theClone;
  }
}
