/*
 * Diagram group with a type, an optional ref whose name it mirrors, and nested update brackets
 * tied to undo transactions. Each beginUpdate variant raises updateLevel and pushes a transaction,
 * while endUpdate or rollbackUpdate pops the newest, so begins and ends must pair in reverse
 * order. The type selects the icon, whether subsystems are allowed and which group getRefGroup
 * returns, and the brainstorming type also renames the diagram. The explore box size setters write
 * both the instance fields and the static CardVertexView sizes.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.tools.diagrams.views.CardVertexView;
import de.fenmedor.i18n.I18N;
import de.fenmedor.ResourceLoader;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.undo.UndoStorage;

import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

import javax.swing.Icon;

public class Diagram extends Group
{
  private String type = "cld";
  private Element2 ref;
  private String bgDiagramName;
  
  private static final Icon brainstormingIcon = ResourceLoader.loadIcon("Key.png");
  private static final Icon cldIcon = Icons.cldIcon;
  private static final Icon sfdIcon = ResourceLoader.loadIcon("constant_co.gif");
  
  /**
   * Used for any type other than brainstorming, cld and sfd; it is the same icon as cld.
   */
  private static final Icon defaultIcon = cldIcon;
  
  /**
   * Start from the static CardVertexView sizes current when the diagram is created.
   */
  private int exploreBoxWidth  = CardVertexView.boxWidth; 
  private int exploreBoxHeight = CardVertexView.boxHeight; 
  
  /**
   * Depth of open update brackets. It is transient, so Java serialization skips it, and volatile,
   * so withinUpdate and updateLevel read the latest count without locking.
   */
  private transient volatile int updateLevel = 0;
  /**
   * One transaction per open bracket, newest on top, kept in step with updateLevel.
   */
  private Stack undoStack = new Stack(); 
  
  /**
   * Pushed when no undo storage is reachable, so every begin still leaves something to pop. It
   * does nothing and is never deferred, so ending it always counts updateLevel down.
   */
  private final UndoTransaction noOpUndoable = new UndoTransaction() {
    public void end() {};
    public void rollback(Throwable t, String transactionName) {};
    public boolean isDeferred() { return false; }
  };
  
  private static final String[] propertyNames = {
    "type", "BCX",
    "ref",  "BCIX",
    "bgDiagramName", "BCX",
    "exploreBoxWidth", "BCX",
    "exploreBoxHeight", "BCX"
    };

    /**
     * True while setName runs, so the getName call inside it does not overwrite the new name with
     * the ref's name.
     */
    private boolean nameSyncing = false;

  ////////////////////////////////////////////////////////////////////////////
  // getPropertyNames() 
  //
  ////////////////////////////////////////////////////////////////////////////
  @Override
  public Map getPropertyNames()
  {
    if (propertyNameMap == null) {
      propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyNames);
    }
    return propertyNameMap;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // beginUpdate() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public synchronized void beginUpdate(String where)
  {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "<<< update level={0} withinUpdate={1} in diagram \"{2}\"", new Object[] { 
        new Integer(updateLevel), where, getName()});
    }
    
    // Counted before the transaction is created: two nested beginUpdate calls leave level 2 with
    // two stacked transactions, and one endUpdate brings it back to 1.
    updateLevel++;

    UndoStorage storage = getStorage();
    if (storage == null) {
      undoStack.push(noOpUndoable);
    }
    else { 
      logger.finest("where = " + where);
      // The where key is looked up in the Undo resource bundle and formatted with the diagram name
      // to label the edit.
      String format = I18N.get("Undo").getString(where, getName());
      UndoTransaction undoable = storage.createEdit(format, true);
      undoStack.push(undoable);
    }
  }
  
  /**
   * Like beginUpdate, but opens a silent transaction, passing handleUndoAsWell through to the
   * storage.
   */
  public synchronized void beginSilentUpdate(String where, boolean handleUndoAsWell)
  {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "<<< update level={0} withinUpdate={1} in diagram \"{2}\"", new Object[] { 
        new Integer(updateLevel), where, getName()});
    }
    
    updateLevel++;

    UndoStorage storage = getStorage();
    if (storage == null) {
      undoStack.push(noOpUndoable);
    }
    else { 
      logger.finest("where = " + where);
      String format = I18N.get("Undo").getString(where, getName());
      UndoTransaction undoable = storage.beginSilentTransaction(format, handleUndoAsWell);
      undoStack.push(undoable);
    }
  }
 
  /**
   * Labels the edit with the given name instead of getName(); unlike the one-argument form, this
   * overload is not synchronized.
   */
  public void beginUpdate(String where, String providedDiagName)
  {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "<<< update level={0} withinUpdate={1} in diagram \"{2}\"", new Object[] { 
        new Integer(updateLevel), where, getName()});
    }
    
    updateLevel++;

    UndoStorage storage = getStorage();
    if (storage == null) {
      undoStack.push(noOpUndoable);
    }
    else { 
      logger.finest("where = " + where);
      String format = I18N.get("Undo").getString(where, providedDiagName);
      UndoTransaction undoable = storage.createEdit(format, true);
      undoStack.push(undoable);
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // endUpdate() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public synchronized void endUpdate(String where)
  {
    // An end without an open bracket throws IllegalStateException.
    if (!withinUpdate()) {
      throw new IllegalStateException("unmatched 'endUpdate()'");
    }
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "<<< update level={0} withinUpdate={1} in diagram \"{2}\"", new Object[] { 
        new Integer(updateLevel), where, getName()});
    }
    
    // Pops the newest transaction. A deferred one is removed from the stack but neither ended nor
    // counted down here, so updateLevel stays raised for it.
    UndoTransaction undoable = (UndoTransaction)undoStack.pop();
    if (!undoable.isDeferred()) {
      undoable.end();
      updateLevel--;
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // endUpdate() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public void endUpdate(String where, String providedDiagName)
  {
    if (!withinUpdate()) {
      throw new IllegalStateException("unmatched 'endUpdate()'");
    }
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "<<< update level={0} withinUpdate={1} in diagram \"{2}\"", new Object[] { 
        new Integer(updateLevel), where, providedDiagName});
    }
    
    // Same steps as endUpdate(String); the given name appears only in the log message, and this
    // overload is not synchronized.
    UndoTransaction undoable = (UndoTransaction)undoStack.pop();
    if (!undoable.isDeferred()) {
      undoable.end();
      updateLevel--;
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // rollbackUpdate() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public synchronized void rollbackUpdate(String where, Throwable t)
  {
    if (!withinUpdate()) {
      throw new IllegalStateException("unmatched 'endUpdate()'");
    }
    if (logger.isLoggable(Level.WARNING)) {
      logger.log(Level.WARNING, "<<< rollback with level={0} withinUpdate={1} in diagram \"{2}\"", new Object[] { 
        new Integer(updateLevel), where, getName()}); 
    }
    
    UndoTransaction undoable = (UndoTransaction)undoStack.pop();
    // Rolls back using the where key as the name, then ends and counts down only a non-deferred
    // transaction, as endUpdate does.
    undoable.rollback(t, where);
    if (!undoable.isDeferred()) {
      undoable.end();
      updateLevel--;
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // withinUpdate() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public boolean withinUpdate()
  {
    return updateLevel > 0;
  }

  ////////////////////////////////////////////////////////////////////////////
  // updateLevel() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public int updateLevel()
  {
    return updateLevel;
  }

  ////////////////////////////////////////////////////////////////////////////
  // getType() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public String getType()
  {
    return type;
  }

  ////////////////////////////////////////////////////////////////////////////
  // setType() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public void setType(String newType)
  {
    String old = type;
    this.type = newType;
    handlePropertyChange("type", old, type);
    // Switching to brainstorming also renames the diagram to the localized glossary name, which is
    // passed on to the ref when there is one.
    if ("brainstorming".equals(type)) {
      setName(I18N.get("Glossary").getString("brainstorming_diagram"));
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // getExploreBoxWidth()
  //
  ////////////////////////////////////////////////////////////////////////////
  public int getExploreBoxWidth()
  {
    return exploreBoxWidth;
  }

  ////////////////////////////////////////////////////////////////////////////
  // setExploreBoxWidth() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public void setExploreBoxWidth(int newWidth)
  {
    int old = this.exploreBoxWidth;
    this.exploreBoxWidth = newWidth;
    // Also assigns the static CardVertexView width, which is shared by all instances rather than
    // held per diagram.
    CardVertexView.boxWidth = newWidth;
    handlePropertyChange("exploreBoxWidth", old, newWidth);
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // getExploreBoxHeight()
  //
  ////////////////////////////////////////////////////////////////////////////
  public int getExploreBoxHeight()
  {
    return exploreBoxHeight;
  }

  ////////////////////////////////////////////////////////////////////////////
  // setExploreBoxHeight() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public void setExploreBoxHeight(int newHeight)
  {
    int old = this.exploreBoxHeight;
    this.exploreBoxHeight = newHeight;
    CardVertexView.boxHeight = newHeight;
    handlePropertyChange("exploreBoxHeight", old, newHeight);
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // getRefGroup() 
  //
  ////////////////////////////////////////////////////////////////////////////
  // returns the group of elements this diagram draws from
  public Group getRefGroup()
  {
    // Brainstorming diagrams draw from the project's exploration draft. Other types use the
    // scenario of this diagram, or of its ref if this diagram has none, and return null without a
    // scenario. sfd and cld diagrams use the scenario model; any other type uses this diagram
    // itself.
    if ("brainstorming".equals(type)) {
      Project project = getProject();
      return project.getExploration().getDraft();
    }
    else {
      Scenario scenario = ModelUtilities.getScenario(this);
      if (scenario == null && getRef() != null) {
        scenario = ModelUtilities.getScenario(getRef());
      }
      if (scenario == null) return null;
      if ("sfd".equals(type) || "cld".equals(type)) {
        return scenario.getModel();
      }
      else { 
        return this; // most concrete local context
      }
    }
  }
  
  
  ////////////////////////////////////////////////////////////////////////////
  // accept() 
  //
  ////////////////////////////////////////////////////////////////////////////
  @Override
  public void accept(ElementVisitor2 visitor)
  {
    visitor.visitDiagram(this);
  }

  ////////////////////////////////////////////////////////////////////////////
  // getRef()
  //
  ////////////////////////////////////////////////////////////////////////////
  public Element2 getRef()
  {
    return ref;
  }

  ////////////////////////////////////////////////////////////////////////////
  // setRef() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public void setRef(Element2 newRef)
  {
    Element2 old = ref;
    
    // The casts require any old or new ref to implement INodeSupport, otherwise a
    // ClassCastException is thrown.
    if (ref != null) {
      ((INodeSupport)ref).removeReference(this);
    }
    ref = newRef;
    if (ref != null) {
      ((INodeSupport)ref).addReference(this);
    }
    handlePropertyChange("ref", old, ref);
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // isEmpty() 
  //
  ////////////////////////////////////////////////////////////////////////////
  public boolean isEmpty()
  {
    return getElementCount() == 0;
  }

  @Override
  public void setName(String name)
  {
    // With a ref, the new name is passed on to the ref and no name change is announced here;
    // without one it is stored and announced locally.
    nameSyncing = true;
    String oldName = getName();
    this.name = name;
    if (this.ref != null) {
      this.ref.setName(name);
    }
    else {
      this.handlePropertyChange("name", oldName, name);
    }
    nameSyncing = false;
  }

  @Override
  public String getName()
  {
    // The ref's name replaces the local one on every read, except while setName runs.
    if (ref != null && !nameSyncing) {
      name = ref.getName();
    }
    return super.getName();
  }
  
  public Icon getIcon()
  {
    if ("brainstorming".equals(type)) {
      return brainstormingIcon;
    }
    if ("cld".equals(type)) {
      return cldIcon;
    }
    if ("sfd".equals(type)) {
      return sfdIcon;
    }
    return defaultIcon;
  }

  public boolean mayHaveSubsystems()
  {
    // Only sfd and cld diagrams may contain subsystems.
    if ("sfd".equals(type) || "cld".equals(type)) {
      return true;
    }
    return false;
  }

  /**
   * @return Returns the bgDiagramName.
   */
  public String getBgDiagramName()
  {
    return bgDiagramName;
  }
  /**
   * @param bgDiagramName The bgDiagramName to set.
   */
  public void setBgDiagramName(String bgDiagramName)
  {
    String old = this.bgDiagramName;
    this.bgDiagramName = bgDiagramName;
    this.handlePropertyChange("bgDiagramName", old, this.bgDiagramName);
  }
}
