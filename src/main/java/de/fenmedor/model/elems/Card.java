/*
 * Holds a named card with a unit, description, type and a list of referenced nodes, and keeps both
 * sides of each reference in step by calling addReference and removeReference on those nodes.
 * Renaming goes through a project-wide uniqueness check that shows an error dialog on a clash, and
 * the new name is also announced on every referencing Box. Chart series are ChartData children,
 * looked up by type and created on demand inside an undo transaction.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Card extends Group  {

  private String unit = UnitCollection.dimensionlessLabel;

  private String description;

  private String type = "standard";
  /**
   * Referenced nodes, each cast to INodeSupport when attached or detached; setRefs replaces the
   * list, while addRefs and removeRefs change it in place.
   */
  private List refs=new ArrayList();

  /**
   * Name and flag pairs merged over the superclass property map.
   */
  private static final String [] propertyNameDefs = 
  {
    "name", "BCX",
    "description", "BCX",
    "unit", "BCX",
    "type", "BCX",
    "refs", "BCILX",
  };


  @Override
  public Map getPropertyNames() {
    if (propertyNameMap == null) {
      propertyNameMap =
          new OverlayMap(super.getPropertyNames(),propertyNameDefs);
    }
    return propertyNameMap;
  }


  @Override
  public void accept(ElementVisitor2 visitor) {
    visitor.visitCard(this);
  }

  public List getRefs() {
    return refs;
  }
  
  /**
   * The given list has this card removed from it first, so a card never references itself; old
   * references are detached before new ones are attached, and a null argument leaves an empty
   * list.
   */
  public void setRefs(List refs) {
    if (refs != null && refs.contains(this)){
      refs.remove(this);
    }
    // Copies serve as the event's old and new values, so listeners hold snapshots unaffected by
    // later changes to refs.
    List old = new ArrayList(this.refs);
    for (Iterator iter = this.refs.iterator(); iter.hasNext();) {
      INodeSupport iNodeSupport = (INodeSupport) iter.next();
      iNodeSupport.removeReference(this);
    }
    if (refs == null){
      this.refs.clear();
    }else {
      this.refs = new ArrayList(refs);
    }
    for (Iterator iter = this.refs.iterator(); iter.hasNext();) {
      INodeSupport iNodeSupport = (INodeSupport) iter.next();
      iNodeSupport.addReference(this);
    }

    handlePropertyChange("refs", old, new ArrayList(this.refs));
  }

  /**
   * Adding this card itself is ignored; a null ref is stored but gets no back reference.
   */
  public void addRefs(Element2 ref) {
    if (ref != this){
      List old=new ArrayList(this.refs);
      this.refs.add(ref);
      if (ref != null){
        ((INodeSupport)ref).addReference(this);
      }
      handlePropertyChange("refs", old, new ArrayList(this.refs));
    }
  }

  public void removeRefs(Element2 ref) {
    List old=new ArrayList(this.refs);
    this.refs.remove(ref);
    // The back reference is removed even when ref was not in the list.
    if (ref != null){
      ((INodeSupport)ref).removeReference(this);
    }
    handlePropertyChange("refs", old, new ArrayList(this.refs));
  }

  public void setUnit(String unit) {
    String old = this.unit;
    this.unit = unit;
    // The event carries the value as given; a blank unit is replaced by the dimensionless label
    // only after the event fires.
    handlePropertyChange("unit", old, getUnit());
    if ("".equals(unit.trim())){
      this.unit = UnitCollection.dimensionlessLabel;
    }
  }

  public String getUnit() {
    return unit;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    String oldDescription = getDescription();
    this.description = description;
    handlePropertyChange("description",oldDescription, this.description);
  }

  public void setType(String type) {
    String oldValue = getType();
    this.type = type;
    handlePropertyChange("type",oldValue, type);
  }

  public String getType() {
    return type;
  }

  @Override
  public void setName(String name) {
    // A name held by another card is refused here, after isUsed has queued its error dialog.
    if (isUsed(name)) {
      return;
    }
    // Inside a project a blank name becomes a unique default name, built from the localized box
    // default and the names of the existing cards.
    if ("".equals(name.trim()) && getAncestorByClass(Project.class) != null) {
      name = ModelUtilities.uniqueNameDashed(I18N.get("Model")
              .getString("Box.default_name_for_fresh_instance"),
                                             ((Project) getAncestorByClass(
          Project.class)).
                                             findElementsByClass(Card.class));
    }
    // A name that checkForbiddenChars flags is not applied and fires no event.
    if (ModelUtilities.checkForbiddenChars(name, true)) {
      return;
    }
    String oldName = getName();
    this.name = name;
    handlePropertyChange("name", oldName, name);
    // reflect changes to child boxes (they have same name hard coded as property)
    for (Iterator iter = getReferences().iterator(); iter.hasNext(); ) {
      // Boxes among the referencing nodes show this card's name as their own, so they receive the
      // same name change event.
      INodeSupport ns = (INodeSupport) iter.next();
      if (ns instanceof Box) {
        ns.handlePropertyChange("name", oldName, name);
      }
    }

  }

  /**
   * Returns the first ChartData child whose type equals the argument, or null when there is none.
   */
  public ChartData getXYSeriesWithType(String type){
    List series = getElementsByClass(ChartData.class);
    ChartData s=null;
    for (Iterator iter = series.iterator(); iter.hasNext();) {
      ChartData ser = (ChartData) iter.next();
      if (ser.getType().equals(type)){
        s=ser;
        break;
      }
    }
    return s;
  }



  /**
   * Reuses an existing series of that type; otherwise creates one inside an undoable edit, rolls
   * the edit back and returns null if creation throws, and ends the transaction on every path.
   */
  public ChartData generateXYSeriesByType(String type) {
    ChartData s=getXYSeriesWithType(type);
    if (s != null){
      return s;
    }
    UndoStorage storage = getStorage();
    String name= "generateXYSeriesByType";
    UndoTransaction transaction = storage.createEdit(
        I18N.get("Undo").getString("UndoableEdit.generateXYSeriesByType"), true);
    try{
      s = EditingUtilities.createXYSeries(this, type);
      return s;
    }catch (Exception e){
      transaction.rollback(e, name);
      return null;
    } finally {
      transaction.end();
    }
  }


  private boolean isUsed(String name) {
    Project p = getProject();
    if (p == null)
      return false;
    List othernamed = p.findElementsByClassAndProperty(Card.class, "name", name, 2);
    int c = othernamed.size();
    // More than one card with this name throws; a single match that is a different card beeps,
    // shows an error dialog and reports the name as used.
    if (c > 1) {
      throw new RuntimeException("no factors can have same name");
    }
    else if (c == 1) {
      Card o = (Card) othernamed.get(0);
      if (o != this) {
        final String title = I18N.get("Errors").
                               getString("DecisiveGraphModel.duplicate_name_error_title");
        final String message = I18N.get("Errors").
                               getString("DecisiveGraphModel.duplicate_name_error_{0}",
                                         name);
        // The dialog is queued on the Swing event thread, so isUsed returns at once without
        // waiting for the user.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            Toolkit.getDefaultToolkit().beep();
            JOptionPane.showMessageDialog(null, message, title,
                                          JOptionPane.ERROR_MESSAGE);
          }
        });
        return true;
      }
    }
    return false;
  }

}
