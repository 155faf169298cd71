package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.LogConfigurator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container element. Its children are kept in insertion order or grouped by class name, and each
 * child's parent and undo storage are kept in step with membership.
 */
public abstract class Group extends AbstractModelElement {
  protected final List elements = new ArrayList();
  protected Logger    logger    = Logger.getLogger(this.getClass().getPackage()
                                    .getName());

  @Override
  public boolean sameContents(Object NEU) {
    return super.sameContents(NEU) && ModelUtilities.hasSameElements(this, (Element2) NEU);
  }

  @Override
  public abstract void accept(ElementVisitor2 visitor);

  /**
   * Appends a model element to the group.
   * 
   * @param element
   *                the element to be added
   */
  @Override
  public void addElement(Element2 element) {
    // Position -1 selects the class-name-sorted insertion used when no valid position is given.
    addElement(-1, element);
  }

  /**
   * Inserts a model element at the given position.
   * 
   * @param i_position
   *                position
   * @param theNewElement
   *                the element to be added
   */
  public void addElement(int i_position, Element2 theNewElement) {
    if (theNewElement.getParentElement() == this && elements.contains(theNewElement)) {
      if (logger.isLoggable(Level.FINE))
        logger.log(Level.FINE, "Group.elem_{1}_already_contained_in_{0}", new Object[] { this.toString(), theNewElement.toString() });
      return;
    }
    // Oldparent
    Group oldParent = (Group) theNewElement.getParentElement();
    int oldPosition = -1;
    if (oldParent != null) {
      oldPosition = oldParent.getElementIndex(theNewElement);
    }

    theNewElement.setParent(this);
    // An element that already has its own storage keeps it.
    if (theNewElement.getStorage() == null) {
      theNewElement.setStorage(this.getStorage());
    }
    // An out-of-range position inserts the element after the last child whose class name sorts at
    // or below its own. For example, with children of classes A, A, C, a new B goes to index 2.
    // When no child qualifies, it goes to the front.
    if (i_position < 0 || i_position > elements.size()) {
      boolean added = false;
      String cn = theNewElement.getClass().getName();
      for (int i = elements.size() - 1; i >= 0; --i) {
        String cn2 = elements.get(i).getClass().getName();
        if (cn2.compareTo(cn) <= 0) {
          elements.add(i + 1, theNewElement);
          added = true;
          break;
        }
      }
      if (added == false) {
        elements.add(0, theNewElement);
      }
    } else {
      elements.add(i_position, theNewElement);
    }
    if (logger.isLoggable(Level.FINEST))
      logger.log(Level.FINEST, "Group {0}: Added element {1}", new Object[] { this, theNewElement });
    UndoStorage undostorage = this.getStorage();
    if (undostorage != null) {
      // The new index is looked up after insertion because sorted insertion decides it.
      undostorage.recordMove(theNewElement, oldParent, oldPosition, this, elements
          .indexOf(theNewElement));
    }
  }

  /**
   * Removes the given model element from the group.
   * 
   * @param theDyingElement
   *                   the element to be removed
   */
  @Override
  public void removeElement(Element2 theDyingElement) {
    int i = getElementIndex(theDyingElement);
    theDyingElement.setParent(null);
    // Storage is cleared only if the element inherited this group's storage.
    if (theDyingElement.getStorage() == this.getStorage()) {
      theDyingElement.setStorage(null);
    }
    // Absent elements are still detached from their parent, but no undo entry is recorded for
    // them.
    if (i >= 0) {
      elements.remove(theDyingElement);
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, "Group {0}: Removed element {1}", new Object[] { this, theDyingElement });
      UndoStorage undostorage = this.getStorage();
      if (undostorage != null) {
        undostorage.recordMove(theDyingElement, this, i, null, -1);
      }
    } else {
      if (logger.isLoggable(Level.FINE))
        logger.fine(I18N.get("Errors").getString("Group.elem_{0}_is_already_gone", theDyingElement.toString()));
    }
  }

  /**
   * Remove element from one group, appends in another.
   * 
   * @param element
   *                the element to be moved
   * @param group
   *                the target group
   */
  public void moveElement(Element2 element, Group group) {
    // Removes the element from this group's list and places it in the target group's list, using
    // the same class-name ordering as addElement. The move is recorded on this group's storage.
    int oldPos = getElementIndex(element);
    if (oldPos >= 0) {
      // A duplicate in the target is reported, but the element is inserted anyway.
      if (group.getElements().contains(element)) {
        LogConfigurator.getErrorHandler().userError("Group.moveElement_{0}_already_contained_in_{1}", new Object[] { element.toString(), group.toString() });
      }
      elements.remove(element);
    } else {
      logger.fine(I18N.get("Errors").getString("Group.elem_{0}_is_already_gone", element.toString()));
    }
    element.setParent(group);
    boolean added = false;
    String cn = element.getClass().getName();
    for (int i = group.elements.size() - 1; i >= 0; --i) {
      String cn2 = group.elements.get(i).getClass().getName();
      if (cn2.compareTo(cn) <= 0) {
        group.elements.add(i + 1, element);
        added = true;
        break;
      }
    }
    if (added == false) {
      group.elements.add(0, element);
    }
    // The element takes the target's storage only if it had this group's storage or none.
    if (element.getStorage() == this.getStorage() || element.getStorage() == null) {
      element.setStorage(group.getStorage());
    }
    if (logger.isLoggable(Level.FINEST))
      logger.log(Level.FINEST, "Group {0}: Moved element {1} to {2}", new Object[] { this, element, group });
    UndoStorage undostorage = this.getStorage();
    if (undostorage != null) {
      undostorage.recordMove(element, this, oldPos, group, group
          .getElementIndex(element));
    }
  }

  /**
   * Finds the position of the given element.
   * 
   * @param element
   *                the element to be found
   * @return position of the given element
   */
  @Override
  public int getElementIndex(Element2 element) {
    return elements.indexOf(element);
  }

  /**
   * Finds the position of the given element.
   * 
   * @param element
   *                the element to be found
   * @return position of the given element
   */
  public int indexOf(Element2 element) {
    return elements.indexOf(element);
  }

  /**
   * Retrieves the element at the given position.
   * 
   * @param i
   *                position of the element
   * @return the element at the position
   */
  @Override
  public Element2 getElementAt(int i) {
    return (Element2) elements.get(i);
  }

  /**
   * Counts the number of elements in the group.
   * 
   * @return count of elements in group
   */
  @Override
  public int getElementCount() {
    return elements.size();
  }

  /**
   * Retrieves the elements iterator for the group.
   * 
   * @return the elements iterator for the group
   */
  @Override
  public Iterator getElementIterator() {
    return elements.iterator();
  }

  /**
   * Gets the first index of a element from a class.
   * 
   * @param class_x
   * @return Position of first element of a class in this group. -1, if not
   *         found.
   */
  public int getFirstPositionOfClass(Class class_x) {
    int counter = 0;
    for (Element2 me : (List<Element2>) this.getElements()) {
      if (me.getClass() == class_x) {
        return counter;
      }
      ++counter;
    }
    return -1;
  }

  /**
   * Filters the direct elements successively by each of the given classes.
   */
  public List findElementsByClassPath(Class... classes) {
    // Each class narrows the previous result, so the result holds the elements that are instances
    // of every class given. With no classes, the live element list itself is returned.
    List ergebnis = new ArrayList();
    List liste = elements;
    for (int i = 0; i < classes.length; ++i) {
      for (Object o : liste) {
        if (classes[i].isInstance(o)) {
          ergebnis.add(o);
        }
      }
      liste = ergebnis;
      ergebnis = new ArrayList();
    }
    return liste;
  }

  public List findElementsByClass(final Class newClass) {
    final ArrayList ergebnis = new ArrayList();
    // These searches walk the whole subtree through the visitor, including this group itself if it
    // matches.
    accept(new ElementVisitor(new ElementVisitor2() {
      @Override
      public void leaveElement(Element2 element) {
        if (newClass.isInstance(element))
          ergebnis.add(element);
      }
    }));
    return ergebnis;
  }

  public List findAllElements() {
    final ArrayList ergebnis = new ArrayList();
    accept(new ElementVisitor(new ElementVisitor2() {
      @Override
      public void leaveElement(Element2 element) {
        ergebnis.add(element);
      }
    }));
    return ergebnis;
  }

  public List findElementsByName(final String namenPattern) {
    final ArrayList ergebnis = new ArrayList();
    accept(new ElementVisitor(new ElementVisitor2() {
      @Override
      public void leaveElement(Element2 element) {
        if (namenPattern.equals(element.getName())) {
          ergebnis.add(element);
        }
      }
    }));
    return ergebnis;
  }

  public List findElementsByRef(final Element2 ref, final Class classPattern) {
    // Mode 0 compares the "ref" property by identity.
    return findElementsByClassAndProperty(classPattern, "ref", ref, 0);
  }

  public List findElementsByClassAndProperty(final Class classPattern, final String property, final Object object,
      final int mode) {
    final ArrayList ergebnis = new ArrayList();
    accept(new ElementVisitor(new ElementVisitor2() {
      @Override
      public void leaveElement(Element2 element) {
        if (Group.this.checkForProperty(element, classPattern, property, object, mode)) {
          ergebnis.add(element);
        }
      }
    }));
    return ergebnis;
  }

  /**
   * Like findElementsByClassAndProperty, but only checks the direct elements of this group.
   */
  public List getElementsByClassAndProperty(Class classPattern, String property, Object object, int mode) {
    List ergebnis = new ArrayList();
    for (int i = 0, s = getElementCount(); i < s; ++i) {
      Element2 me = getElementAt(i);
        if (checkForProperty(me, classPattern, property, object, mode)) {
          ergebnis.add(me);
        }
      }
    return ergebnis;
  }

  /**
   * Modes: 1 means not identical, 2 means equals, 3 means not equals, 4 means string suffix,
   * anything else means identical. Modes 2 and 3 need a non-null object. Mode 4 with non-string
   * values matches nothing.
   */
  private final boolean checkForProperty(Element2 e, Class classPattern, String property, Object object, int mode) {
    if (classPattern == null) {
      return false;
    }
    if (classPattern.isInstance(e)) {
      if (ModelUtilities.hasProperty(e, property)) {
        switch (mode) {
          case 1:
            return e.getProperty(property) != object;
          case 2:
            return object.equals(e.getProperty(property));
          case 3:
            return !object.equals(e.getProperty(property));
          case 4:
            if (object instanceof String && e.getProperty(property) instanceof String) {
              String endmuster = (String) object;
              return ((String) e.getProperty(property)).endsWith(endmuster);
            }
            break;
          default:
            return e.getProperty(property) == object;
        }
      }
    }
    return false;
  }

  public String getUniqueName(String basisname) {
    // Uniqueness is checked across the whole project, not only this group; this needs an enclosing
    // Project.
    return ModelUtilities.uniqueNameDashed(basisname, getProject().findAllElements());
  }

  /**
   * Gets all elements from one class
   * 
   * @param class_x
   *                the type
   * @return list of the direct elements of that type
   */
  public List getElementsByClass(Class class_x) {
    List result = new ArrayList();
    for (int i = 0, s = getElementCount(); i < s; ++i) {
      Element2 element = getElementAt(i);
      if (class_x.isInstance(element)) {
        result.add(element);
      }
    }
    return result;
  }

  /**
   * Finds the direct elements with the given name.
   * 
   * @param name_parameter
   *                name of the elements to be found.
   * @return The found elements.
   */
  public List getElementsByName(String name_parameter) {
    List ergebnis = new ArrayList();
    for (int i = 0; i < getElementCount(); ++i) {
      Element2 me = getElementAt(i);
      if (ModelUtilities.equalsNullSafe(me.getName(), name_parameter)) {
        ergebnis.add(me);
      }
    }
    return ergebnis;
  }

  @Override
  public Element2 getAncestorByClass(Class class_x) {
    Element2 element = this;
    // The search starts with this group itself, so a Project returns itself. The result is null if
    // there is no matching ancestor.
    while (element != null && !class_x.isInstance(element)) {
      element = element.getParentElement();
    }
    return element;
  }

  @Override
  public Project getProject() {
    return (Project) getAncestorByClass(Project.class);
  }

  @Override
  public void destroy() {
    // Each child's destroy is expected to remove it from this list; otherwise this loop never
    // ends.
    while (elements.size() > 0) {
      ((Element2) elements.get(0)).destroy();
    }
    ModelUtilities.destroy(this);
  }
  

  @Override
  public Element2 deepClone() {
    Element2 geklont = super.deepClone();
    ModelUtilities.copyElements(this, geklont);
    return geklont;
  }

  @Override
  public void setStorage(UndoStorage neu) {
    // Children are updated before this group so that the whole subtree shares the new storage.
    Iterator it = this.getElementIterator();
    while (it.hasNext()) {
      ((Element2) it.next()).setStorage(neu);
    }
    super.setStorage(neu);
  }

  /**
   * Returns a copy of the element list.
   * 
   * @return a copy of the elements of this group
   */
  @Override
  public List getElements() {
    // A copy, so callers can iterate while the group changes.
    return new ArrayList(elements);
  }

}
