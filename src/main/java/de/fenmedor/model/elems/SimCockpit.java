/*
 * Models a cockpit group that holds child cockpits in a list kept alongside the group's own
 * elements. Each child added to the list gets a back-reference through INodeSupport, and each
 * child removed loses it. Every list change fires a "simcockpits" property change carrying copies
 * of the old and new lists. Adding or removing a child cockpit as an element, renaming, and moving
 * also notify the model through ModelUtilities. The class also keeps a lazily created list of
 * cockpit listeners.
 */
package de.fenmedor.model.elems;

import de.fenmedor.util.LogConfigurator;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.CockpitListener;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimCockpit 
  extends Group 
  implements SimCockpitContainer {

  private static final String [] propertyNameList = { 
    "name", "BCX", "simcockpits", "BCILX"
  };


  private List simcockpits = new ArrayList();
  private List simCockpitListeners; 

  public Map getPropertyNames() {
    if (propertyNameMap == null) {
      propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyNameList);
    } 
    return propertyNameMap;
  }

  public List getSimcockpits() {
    return simcockpits;
  }

  /**
   * Old references are dropped before the list is replaced and new ones are added afterwards, so
   * an element in both lists ends up referenced once more. Null clears the current list in place;
   * any other list is copied.
   */
  public void setSimcockpits(List simcockpits) {
    List oldValue = new ArrayList (this.simcockpits);

    // remove references from the old list
    for (Iterator it = this.simcockpits.iterator(); it.hasNext();) {
      ((INodeSupport)it.next()).removeReference(this);
    }
    if (simcockpits == null) {
      this.simcockpits.clear();
    } else {
      this.simcockpits = new ArrayList(simcockpits);
    }
    // add after list modified completely
    for (Iterator it = this.simcockpits.iterator(); it.hasNext();) {
      ((INodeSupport)it.next()).addReference(this);
    }

    handlePropertyChange("simcockpits", oldValue, 
      new ArrayList(this.simcockpits));
  }

  public void addSimcockpits(Element2 element) {
    List oldValue = new ArrayList();
    oldValue = new ArrayList (this.simcockpits);

    simcockpits.add(element);

    if (element != null) ((INodeSupport)element).addReference(this);

    handlePropertyChange("simcockpits", oldValue,
      new ArrayList(this.simcockpits));
  }

  public void addToSimcockpits(Element2 element, int index) {
    List oldValue = new ArrayList();
    oldValue = new ArrayList (this.simcockpits);

    // An index outside 0..size throws from ArrayList before any reference is added or any event is
    // fired.
    simcockpits.add(index, element);

    if (element != null) ((INodeSupport)element).addReference(this);

    handlePropertyChange("simcockpits", oldValue,
      new ArrayList(this.simcockpits));
  }

  public void removeSimcockpits(Element2 element) {
    List oldValue = new ArrayList (this.simcockpits);

    simcockpits.remove(element);

    if (element != null) ((INodeSupport)element).removeReference(this);

    handlePropertyChange("simcockpits", oldValue,
      new ArrayList(this.simcockpits));
  }

  /**
   * Reorders within this cockpit, or moves element into another container at index. A cockpit that
   * has children of its own is refused with a message. Example: [A, B, C] moving A to index 2
   * removes position 0, giving [B, C], then inserts, giving [B, C, A].
   */
  public void moveSimcockpit(SimCockpit element, int index, 
    SimCockpitContainer container) {
    
    // Returns without work when appending to the end of the container that already owns element.
    if (simcockpits.size() == index && 
      element.getParentElement() == container) return;
    
    List oldValue = new ArrayList();
    oldValue = new ArrayList (this.simcockpits);

    if (element.getSimcockpits().size() > 0)  { 
      LogConfigurator.getErrorHandler().printMessage("Scenario.moveSimCockpit_notForNodes", (Object) null);
      return;
    }

    int oldPos = simcockpits.indexOf(element);

    if (simcockpits.contains(element) && oldPos != index && container == this) {
      simcockpits.remove(oldPos);
      simcockpits.add(index, element);
    } else if (container != this) {
      // Removal from the group and from the child list happens before the element is added to the
      // target, and each step fires its own notification.
      this.removeElement(element);
      this.removeSimcockpits(element);
      ((Group)container).addElement(element);
      container.addToSimcockpits(element, index);
    }
    // notify model about change of simcockpit
    ModelUtilities.notifyCockpitUpdated(this, element);
    handlePropertyChange("simcockpits", oldValue,
      new ArrayList(this.simcockpits));    
  }

  // -------------------------------------------------------------
  // NAMING
  // -------------------------------------------------------------
  /**
   * Sets the name for this element.
   */
  public void setName(String name) {
    super.setName(name);
    ModelUtilities.notifyScenarioElementChanged(this);
  }

  /**
   * Returns the name for this element. If no name has been set this method
   * returns the localized default name.
   */
  public String getName() {
    // A blank or whitespace-only name shows the localized default instead.
    if ("".equals(name.trim())) {
      return I18N.get("Glossary").getString("SimCockpit.defaultName");
    } else {
      return super.getName();
    }
  }

  /**
   * An Element is added to this SimCockpit.
   */
  public void addElement(int idx, Element2 elem) {
    super.addElement(idx, elem);
    if (elem instanceof SimCockpit) {
      ModelUtilities.notifyCockpitAdded(this, (SimCockpit)elem);
    }
  }

  /**
   * An Element is removed from this SimCockpit.
   */
  public void removeElement(Element2 elem) {
    super.removeElement(elem);
    if (elem instanceof SimCockpit) {
      ModelUtilities.notifyCockpitRemoved(this, (SimCockpit)elem);
    }
  }

  /**
   * Duplicate listeners are ignored. Before the first add, getSimCockpitListeners returns null.
   */
  public void addSimCockpitListener(CockpitListener listener) { 
    if (this.simCockpitListeners == null) 
      this.simCockpitListeners = new ArrayList(); 
    if (this.simCockpitListeners.contains(listener) == false)  
      this.simCockpitListeners.add(listener);
  }

  public void removeSimCockpitListener(CockpitListener listener) {
    if (this.simCockpitListeners != null) 
      this.simCockpitListeners.remove(listener); 
  }

  public List getSimCockpitListeners() {
    return this.simCockpitListeners; 
  } 

  // -------------------------------------------------------------
  // visitor
  // -------------------------------------------------------------
  public void accept(ElementVisitor2 elementVisitor) {
    elementVisitor.visitSimCockpit(this);
  }
}
