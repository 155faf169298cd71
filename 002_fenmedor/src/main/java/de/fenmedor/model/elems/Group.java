package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.util.ElementUtils;
import de.fenmedor.model.visitors.ModelVisitor;
import de.fenmedor.model.visitors.VisitorWrapper;
import de.fenmedor.undo.UndoEditFactory;
import de.fenmedor.util.ErrorReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract root class for all group elements. It contains all basic methods for
 * managing an ordered list of ModelElement, e.g. add/removeElements.
 */
public abstract class Group extends AbstractModelElement {
    /**
     * Children in display order; the insert paths keep them grouped by class name.
     */
    protected final List elements = new ArrayList();

    protected Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

    /**
     * @see de.fenmedor.model.elems.ModelElement#sameContents(Object)
     */
    @Override
    public boolean sameContents(Object o) {
        // The cast below relies on super.sameContents returning true only for a ModelElement.
        if (super.sameContents(o)) {
            // compare elements
            if (ElementUtils.hasSameElements(this, (ModelElement) o)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public abstract void accept(ModelVisitor visitor);

    /**
     * add an object to this element, sorted by class name
     *
     * @param elem
     */
    @Override
    public void addElement(ModelElement elem) {
        // -1 is out of range, so the element is inserted sorted by class name.
        addElement(-1, elem);
    }

    /**
     * add an object to this element
     *
     * @param index position to insert at; a value outside the list inserts sorted by class name
     * @param elem
     */
    public void addElement(int index, ModelElement elem) {

        if (elem.getParentElement() == this && this.elements.contains(elem)) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Group.elem_{1}_already_contained_in_{0}", new Object[]{this.toString(), elem.toString()});
            }
            return;
        }

        /*
            correct parent
         */
        Group oldParent = (Group) elem.getParentElement();
        // Stays -1 when the element had no parent.
        int oldindex = -1;
        if (oldParent != null) {
            oldindex = oldParent.getElementIndex(elem);
        }

        elem.setParent(this);

        /*
           determine storage
        */
        if (elem.getStorage() == null) {
            // Only an element with no storage inherits this group's storage; an existing one is
            // kept.
            elem.setStorage(this.getStorage());
        }

        // Any index outside 0..size, including -1, means sorted insertion instead of a position.
        if (index < 0 || index > this.elements.size()) {
            /*
            sorted insertion in alphabetic order of the class names
            */
            boolean alreadyAdded = false;
            String newClassName = elem.getClass().getName();

            // Scans from the end and inserts after the last element whose class name is <= the new
            // one. Equal classes therefore keep arrival order. Example: [A, C] plus B gives [A, B,
            // C].
            for (int i = this.elements.size() - 1; i >= 0; i--) {
                Object modelElem = this.elements.get(i);

                String nameOfCollectionElement = modelElem.getClass().getName();
                int compareValue = nameOfCollectionElement.compareTo(newClassName);
                if (compareValue <= 0) {
                    this.elements.add(i + 1, elem);
                    alreadyAdded = true;
                    break;
                }
            }
            // Reached when the list is empty or every class name sorts after the new one.
            if (!alreadyAdded) {
                this.elements.add(0, elem);
            }
        } else {
            this.elements.add(index, elem);
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Group {0}: Added element {1}", new Object[]{this, elem});
        }
        UndoEditFactory storage = getStorage();
        if (storage != null) {
            // The new index is looked up after insertion because sorting may have chosen it.
            storage.recordMove(elem, oldParent, oldindex, this, elements.indexOf(elem));
        }
    }

    /**
     * remove an model element from this element
     *
     * @param elem
     */
    @Override
    public void removeElement(ModelElement elem) {
        // The index is taken before removal so the undo record can restore the old position.
        int oldindex = getElementIndex(elem);
        elem.setParent(null);
        // Clears the storage only if it was inherited from this group.
        if (elem.getStorage() == getStorage()) {
            elem.setStorage(null);
        }
        // A missing element is only logged; parent and storage are still reset above.
        if (oldindex >= 0) {
            this.elements.remove(elem);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Group {0}: Removed element {1}", new Object[]{this, elem});
            }
            UndoEditFactory storage = getStorage();
            if (storage != null) {
                storage.recordMove(elem, this, oldindex, null, -1);
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(I18N.get("Errors").getString("Group.elem_{0}_is_already_gone", elem.toString()));
            }
        }
    }


    /**
     * Function to move a model element from this group into another group
     *
     * @param elem     to be moved
     * @param newOwner the group to which element should be moved
     */
    public void moveElement(ModelElement elem, Group newOwner) {

        // The index is read before removal so undo can reinsert the element at the same place.
        int oldindex = getElementIndex(elem);
        if (oldindex >= 0) {
            if (newOwner.getElements().contains(elem)) {
                ErrorReporter.getInstance().report("Group.moveElement_{0}_already_contained_in_{1}", new Object[]{elem.toString(), newOwner.toString()});
            }
            this.elements.remove(elem);
        } else {
            logger.fine(I18N.get("Errors").getString("Group.elem_{0}_is_already_gone", elem.toString()));
        }

        // Always inserts sorted by class name in the new owner, never at a given position.
        elem.setParent(newOwner);

        /*
            sorted insertion in alphabetic order of the class names
            */
        boolean alreadyAdded = false;
        String newClassName = elem.getClass().getName();

        for (int i = newOwner.elements.size() - 1; i >= 0; i--) {
            Object modelElem = newOwner.elements.get(i);

            String nameOfCollectionElement = modelElem.getClass().getName();
            int compareValue = nameOfCollectionElement.compareTo(newClassName);

            if (compareValue <= 0) {
                newOwner.elements.add(i + 1, elem);
                alreadyAdded = true;
                break;
            }
        }
        if (!alreadyAdded) {
            newOwner.elements.add(0, elem);
        }

        // Storage follows the new owner only when it was this group's or unset.
        if (elem.getStorage() == this.getStorage() || elem.getStorage() == null) {
            elem.setStorage(newOwner.getStorage());
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Group {0}: Moved element {1} to {2}", new Object[]{this, elem, newOwner});
        }
        // The move is recorded through this group's storage, not the new owner's.
        UndoEditFactory storage = getStorage();
        if (storage != null) {
            storage.recordMove(elem, this, oldindex, newOwner, newOwner.getElementIndex(elem));
        }
    }

    @Override
    public int getElementIndex(ModelElement element) {
        return this.elements.indexOf(element);
    }

    /**
     * Method to allow equality with other similar known methods like
     * <ol>
     * <li>List.indexOf(object)</li>
     * <li>Vector.indexOf(object)</li>
     * </ol>
     *
     * @param element
     * @return the index of the element, -1 if not contained
     */
    public int indexOf(ModelElement element) {
        return this.elements.indexOf(element);
    }

    @Override
    public ModelElement getElementAt(int index) {
        return (ModelElement) this.elements.get(index);
    }


    @Override
    public int getElementCount() {
        return this.elements.size();
    }

    @Override
    public Iterator getElementIterator() {
        return this.elements.iterator();
    }

    /**
     * Method to find the first element whose class is exactly the given class
     *
     * @param type the class to look for
     * @return the index of the found Element, -1 if otherwise not found
     */
    public int getFirstPositionOfClass(Class type) {
        int i = 0;
        // Matches the exact class only; subclasses do not count.
        for (ModelElement checkingElem : (List<ModelElement>) getElements()) {
            if (checkingElem.getClass() == type) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Method to filter the contained elements successively by each of the given types
     *
     * @param type
     * @return List with found elements
     */
    public List findElementsByClassPath(Class... type) {
        List tempRes = new ArrayList();

        // With no types given, the internal list itself is returned, not a copy.
        List baseline = elements;
        for (int i = 0; i < type.length; i++) {
            Class t = type[i];
            for (Object o : baseline) {
                if (t.isInstance(o)) {
                    tempRes.add(o);
                }
            }
            baseline = tempRes;
            tempRes = new ArrayList();
        }
        return baseline;
    }

    /**
     * Realised with visitor pattern for elements deep in hierarchy
     *
     * @param type
     * @return List with found elements
     */
    public List findElementsByClass(final Class type) {
        final ArrayList result = new ArrayList();
        accept(new VisitorWrapper(new ModelVisitor() {
            @Override
            public void visitElement(ModelElement element) {
                if (type.isInstance(element)) {
                    result.add(element);
                }
            }
        }));
        return result;
    }

    /**
     * Realised with visitor pattern, collects all elements deep in hierarchy
     *
     * @return List with found elements
     */
    public List findAllElements() {
        final ArrayList result = new ArrayList();
        accept(new VisitorWrapper(new ModelVisitor() {
            @Override
            public void visitElement(ModelElement element) {
                    result.add(element);
            }
        }));
        return result;
    }


    /**
     * Realised with visitor pattern for elements deep in hierarchy
     *
     * @param name
     * @return List with found elements
     */
    public List findElementsByName(final String name) {
        final ArrayList result = new ArrayList();
        accept(new VisitorWrapper(new ModelVisitor() {
            @Override
            public void visitElement(ModelElement element) {
                if (name.equals(element.getName())) {
                    result.add(element);
                }
            }
        }));
        return result;
    }

    /**
     * Realised with visitor pattern for elements deep in hierarchy
     *
     * @param target
     * @param type   for narrowing the search into the type of elements
     * @return List with found elements
     */
    public List findElementsByRef(ModelElement target, Class type) {
        // Check 0 compares the ref property by identity.
        return findElementsByClassAndProperty(type, "ref", target, 0);
    }

    /**
     * Realised with visitor pattern for elements deep in hierarchy
     *
     * @param type
     * @param propertyName
     * @param value
     * @param check
     * @return List with found elements
     */
    public List findElementsByClassAndProperty(final Class type, final String propertyName, final Object value, final int check) {
        final ArrayList result = new ArrayList();
        accept(new VisitorWrapper(new ModelVisitor() {
            @Override
            public void visitElement(ModelElement element) {
                if (checkForProperty(element, type, propertyName, value, check)) {
                    result.add(element);
                }
            }
        }));
        return result;
    }


    /**
     * checks only the directly contained elements
     *
     * @param type
     * @param propertyName
     * @param value
     * @param check
     * @return list with found elements
     */
    public List getElementsByClassAndProperty(Class type, String propertyName, Object value, int check) {
        List result = new ArrayList();

        for (int i = 0, len = getElementCount(); i < len; i++) {
            ModelElement element = getElementAt(i);

            if (checkForProperty(element, type, propertyName, value, check)) {
                result.add(element);
            }
        }
        return result;
    }

    /*
       check: 1 not identical, 2 equal, 3 not equal, 4 ends with, otherwise identical
    */
    private final boolean checkForProperty(ModelElement element, Class type, String propertyName, Object value, int check) {
        // The element must be an instance of type and have the property before any check runs.
        if (type.isInstance(element) && ElementUtils.hasProperty(element, propertyName)) {
            switch (check) {
                // Case 1 uses reference comparison, not equals.
                case 1: if (element.getProperty(propertyName) != value) {
                                return true;
                            } break;
                // Cases 2 and 3 call equals on value, so value must not be null.
                case 2: if (value.equals(element.getProperty(propertyName))) {
                                return true;
                            } break;
                case 3: if (!value.equals(element.getProperty(propertyName))) {
                                return true;
                            } break;
                // Case 4 gives false unless both the value and the property are Strings.
                case 4:  if (value instanceof String && element.getProperty(propertyName) instanceof String) {
                                    String endingString = (String) value;
                                    return ((String) element.getProperty(propertyName)).endsWith(endingString);
                            } break;
                default:    if (element.getProperty(propertyName) == value) {
                                return true;
                            } break;
            }
        }
        return false;
    }

    public String getUniqueName(String nameProposal) {
        // Uniqueness is checked across the whole project, so this group must sit inside a Project.
        return ElementUtils.uniqueName(nameProposal, getProject().findAllElements());
    }

    public List getElementsByClass(Class type) {
        List result = new ArrayList();

        for (int i = 0, len = getElementCount(); i < len; i++) {
            ModelElement element = getElementAt(i);

            if (type.isInstance(element)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * retrieves elements for a name
     */
    public List getElementsByName(String name) {
        List result = new ArrayList();
        for (int i = 0; i < this.getElementCount(); i++) {
            ModelElement obj = this.getElementAt(i);

            if (ElementUtils.equal(obj.getName(), name)) {
                result.add(obj);
            }
        }
        return result;
    }

	/**
	 * Generic access to the nearest ancestor (or this element) of the given type
	 * @return the found element, null if none
	 */
    @Override
	public ModelElement getAncestorByClass(Class type) {
		// Starts at this group, so the group itself can be the match.
		ModelElement ancestor = this;
		while (ancestor != null) {
			if (type.isInstance(ancestor)) {
				break;
			} else {
				ancestor = ancestor.getParentElement();
			}
		}
		return ancestor;
	}

	/**
	 * @return the project containing this group
	 */
	public Project getProject() {
		return (Project) getAncestorByClass(Project.class);
	}

	/**
	 * Iterates over the contained Elements, destroys them individually and destroys the element itself
	 */
	public void destroy() {
		// Each element's destroy must remove it from this list, or this loop never ends.
		while (this.elements.size()>0) {
			ModelElement element = (ModelElement)this.elements.get(0);
			element.destroy();
		}
		ElementUtils.cleanUp(this);
	}

	/**
	 * @see de.fenmedor.model.elems.ModelElement#deepClone()
	 */
	public ModelElement deepClone() {
		// copy self
		ModelElement clone = super.deepClone();
		// copy all contained elements
		ElementUtils.copyElements(this,clone);
		return clone;
	}

    public void setStorage(UndoEditFactory storage) {
        // iterate over all elements
        Iterator it = this.getElementIterator();
        while (it.hasNext()) {
            ModelElement element = (ModelElement)it.next();
            element.setStorage(storage);
        }
        // set storage for this Group
        super.setStorage(storage);
    }

	public List getElements() {
		// A copy, so callers may change it while the group is modified.
		return new ArrayList(this.elements);
	}
}
