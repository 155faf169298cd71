/*
 * Supplies the behaviour of graph diagrams: it decides which pairs of boxes may be linked, builds
 * the right-click menus, creates factors, typed boxes and arrows in the model, extends the toolbar
 * and turns model elements into JGraph cell attribute maps. Menu building starts at
 * createPopupMenu, which picks a builder by the clicked element's type. Each builder fetches
 * actions from the inherited action registry and adds them as items, so every item runs through a
 * registry action. Styling runs through the styler visitor: getCellAttributes makes the element
 * accept it, the matching visit method fills the visitor's style field, and getStyle hands that
 * same map back, so a visit must happen before the map is read. Subclasses hook in through the
 * empty addExtraItems and addBoxExtras methods, and through instanceof checks against SFDKit,
 * CLDKit and QuantificationKit.
 */
package de.fenmedor.gui.tools.diagrams.kits;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.Actions;
import de.fenmedor.actions.BaseAction;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.LocalizedMenu;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.swing.IconBorder;
import de.fenmedor.gui.swing.IconBorder2;
import de.fenmedor.gui.swing.StyledRadioMenuItem;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.Routings;
import de.fenmedor.gui.tools.diagrams.views.AggregateEdgeView;
import de.fenmedor.gui.tools.diagrams.views.FactorVertexView;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.LicenceStatus;
import de.fenmedor.methods.editor.BoxClass;
import de.fenmedor.methods.editor.ElementEditor;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.methods.term.ProducerFormulaParser;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Edge;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ColorCodec;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.ModelerSettings;
import de.fenmedor.AppUtils;
import de.fenmedor.OsFlags;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexView;

/**
 * Diagram kit for graph diagrams: cell styles, popup menus and creation of boxes and arrows.
 **/
public abstract class GraphKit extends AbstractDiagramKit {
  static final Color lightGray = Color.LIGHT_GRAY;

  /**
   * Sets the inherited indent field to the empty string; all other setup comes from the superclass
   * and from field initializers such as styler.
   */
  public GraphKit() {
    indent = "";
  }

  /**
   * The element dispatches to the visit method for its own type on the shared styler, and that
   * method leaves a freshly built map in the styler's style field. The map returned is therefore
   * whatever the last visit produced, and the next call replaces it.
   */
  public Map getCellAttributes(Element2 element) {
    element.accept(styler);
    return styler.getStyle();
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public boolean canEdit(Element2 element) {
    // Hidden loop labels can never be edited, which matches createCells giving them no cells at
    // all; visible loop labels and every other element follow the superclass rule.
    if (element instanceof LoopLabel loopLabel) {
      if (!loopLabel.getVisible())
        return false;
    }
    return super.canEdit(element);
  }

  /**
   * Returns true only for two boxes that pass every check, run in this order: null ends, subsystem
   * ends, type compatibility, an existing reverse producer/resource link, the same enclosing
   * diagram, at least one editable end, different classifiers, the optional loop check, and OLAP
   * series sharing under a restricted licence. Any pair that is not two boxes, such as a label and
   * a box, gets false.
   */
  public boolean canConnect(Element2 v1, Element2 v2, boolean checkForLoops) {
    if ((v1 == null) || (v2 == null))
      return false;

    if ((v1 instanceof Box box1) && (v2 instanceof Box box2)) {
      Element2 ref1 = box1.getRef();
      Element2 ref2 = box2.getRef();
      // A box standing for a subsystem can be neither source nor target, in line with
      // applySubsystemStyle marking such cells as not connectable.
      if (ref1 instanceof Subsystem) {
        return false;
      }
      if (ref2 instanceof Subsystem) {
        return false;
      }
      //
      // Type compatibility
      if ((ref2 instanceof Producer) && !(ref1 instanceof Resource)) {
        return false;
      }
      if ((ref2 instanceof Resource) && (ref1 instanceof Resource)) {
        return false;
      }
      if ((ref1 instanceof Producer) && (ref2 instanceof NonlevelResource)) {
        return false;
      }
      //
      if ((((ref2 instanceof Resource) && (ref1 instanceof Producer)))
          || (((ref2 instanceof Producer) && (ref1 instanceof Resource)))) {
        Diagram diagram = (Diagram) box1.getParentElement();
        if (diagram != null) {
          List<Edge> arrows = box1.getIncoming();
          for (int i = 0; i < arrows.size(); i++) {
            Edge arrow = arrows.get(i);
            if (arrow.getFrom() == box2)
              return false;
          }
        }
      }

      //
      // Scenario compatibility
      Diagram scenario1 = (Diagram) v1.getAncestorByClass(Diagram.class);
      Diagram scenario2 = (Diagram) v2.getAncestorByClass(Diagram.class);
      if (scenario1 != scenario2)
        return false;
      String boxClassType1 = box1.getClassType();
      String boxClassType2 = box2.getClassType();
      // A box whose class type is one of these four counts as not editable here. The link is
      // refused only when both ends carry such a type, so one editable end is enough.
      boolean notEditable1 =
          "external_nonempty".equals(boxClassType1) || "external_empty".equals(boxClassType1) || "notContained".equals(boxClassType1)
              || "aggregate".equals(boxClassType1);
      boolean notEditable2 =
          "external_nonempty".equals(boxClassType2) || "external_empty".equals(boxClassType2) || "notContained".equals(boxClassType2)
              || "aggregate".equals(boxClassType2);
      if (notEditable1 && notEditable2)
        return false;
      // Both classifiers are built against scenario1, which at this point is the same object as
      // scenario2. A pair that BoxClass reports as equal cannot be connected.
      BoxClass classifier1 = new BoxClass(box1, scenario1);
      BoxClass classifier2 = new BoxClass(box2, scenario1);
      if (classifier1.equals(classifier2))
        return false;
      //
      // Loops
      if ((checkForLoops)) {
        if (this.getEditorController().createConnection(classifier1, classifier2, true) != null)
          return false;
      }

      // Under a restricted licence, two OLAP factors may only be linked if olap.canShareSeries
      // allows it. A pair where only one end is an OLAP factor is not checked here.
      if (LicenceStatus.isRestricted()) {
        if ((ref1 instanceof Factor paloFactor1) && paloFactor1.isOlap()) {
          if ((ref2 instanceof Factor paloFactor2) && paloFactor2.isOlap()) {
            if (!olap.canShareSeries(ref1, ref2))
              return false;
          }
        }
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * The sections are added in a fixed order, and the box's subsystem, internal and aggregate
   * flags, the kit's editability and the licence state decide which of them appear. For example,
   * an editable plain factor box gets: edit, two colour menus, loops, remove, cause and use trees,
   * the dominant path (level factors only), subclass extras, new subsystem, ghost items,
   * discussion, OLAP items, factor-to-aggregate (when licenced), distribute (outside SFDKit) and
   * properties.
   */
  private JPopupMenu buildBoxMenu(Point2D point, Box box, List cells) {
    JPopupMenu menu = new JPopupMenu();
    boolean subsystem = box.isSubsystem();
    boolean internal = box.isInternal();
    boolean aggregate = box.isAggregate();
    //
    // 0. Edit
    this.applyEditItem(box, menu);
    if (this.isEditable()) {
      //
      // 1. Colors
      List clonedCells = this.copyList(cells);
      // The two flag combinations give two separate colour menus; the label menu marks the same
      // pair as background and text colour.
      menu.add(DiagramUtilities.createColorMenu(clonedCells, true, false, true));
      menu.add(DiagramUtilities.createColorMenu(clonedCells, false, true, false));
      //
      // 2. Loops
      if ((!aggregate) && (!subsystem)) {
        this.addLoopsItem(point, box, menu);
      }
    }
    //
    // 3. Remove
    this.addActionItem(menu, "DiagramEditing.remove");
    //
    // Aggregate
    if (aggregate) {
      addAggregateItems(box, menu);
    }
    //
    // 4. Special item classes
    if (!subsystem) {
      //
      // 5. Cause tree
      addCauseTreeItem(box, menu);
      addUseTreeItem(box, menu);
      //
      if (!aggregate) {
        //
        // Dominant path tool
        addDominantPathItem(box, menu);
        addBoxExtras(box, menu);
      }
    }
    //
    // New subsystem / ghosts
    if (isEditable() && !aggregate) {
      addNewSubsystemItem(box, menu);
      addGhostItems(box, menu);
    }
    //
    // Aggregate
    if (this.isEditable() && aggregate) {
      addChangePrincipalItem(box, menu);
    }
    //
    // Discussion Rooms
    this.addDiscussionItem(menu, box, true);
    //
    if (subsystem) {
      // The distribute item appears in both branches, for subsystem and non-subsystem boxes alike,
      // but never in an SFDKit.
      if (!(this instanceof SFDKit)) {
        addDistributeItem(menu, box);
      }
      //
      // Open
      addOpenDiagramItem(box, menu);
    } else {
      // Plain boxes get OLAP items, which addOlapItems shows only under a restricted licence, and
      // the factor-to-aggregate submenu when licenced. Aggregates get neither.
      if (!aggregate) {
        //
        // Quantitative symbols
        addOlapItems(box, menu);
        if (LicenceStatus.isLicenced()) {
          addFactor2AggregateItem(box, menu);
        }
      } else {
        if (LicenceStatus.isLicenced()) {
        }
      }

      if (!(this instanceof SFDKit)) {
        addDistributeItem(menu, box);
      }
      //
      // Properties
      this.addPropertiesItem(menu, box);
    }

    // An external box gets a second open-diagram item that points at the diagram EditingUtilities
    // finds for its factor. A non-internal aggregate gets one for its internal diagram instead.
    String type = box.getClassType();
    if ("external_empty".equals(type) || "external_nonempty".equals(type)) {
      Diagram another = EditingUtilities.findFactorDiagram((Factor) box.getRef());
      Object[] keys = new Object[]{another};
      menu.add(actionRegistry.createAction(LayoutUtilities.joinWithDot("DiagramTool", "openDiagram"), keys).asMenuItem());
    }
    if ((aggregate) && (!internal)) {
      Diagram internalDiagram = EditingUtilities.findInternalDiagram((Aggregate) box.getRef());
      Object[] keys = new Object[]{internalDiagram};
      menu.add(actionRegistry.createAction(LayoutUtilities.joinWithDot("DiagramTool", "openDiagram"), keys).asMenuItem());
    }

    return menu;
  }

  /**
   * A derived arrow counts as not deletable and so gets only the colour menu and properties. Any
   * other arrow first gets, in editable mode, the polarity item (for valid arrows only), remove,
   * loops and new subsystem, followed by the subclass extras and the discussion item.
   */
  protected JPopupMenu buildArrowMenu(Point2D point, Arrow arrow, List cells) {
    JPopupMenu menu = new JPopupMenu();

    boolean deletable = true;
    if (arrow.isDerived()) {
      deletable = false;
    }
    if (deletable) {
      if (this.isEditable()) {

        if (ModelUtilities.isValidArrow(arrow)) {
          JMenuItem item = this.buildPolarityItem(arrow);
          menu.add(item);
        }
        this.addActionItem(menu, "DiagramEditing.remove");
        //
        // Loops
        addLoopsItem(point, arrow, menu);
        //
        // New subsystem
        addNewSubsystemItem(arrow, menu);
      }
      this.addExtraItems(arrow, menu);
      addDiscussionItem(menu, arrow, true);
    }
    //
    // Color info
    List clonedCells = this.copyList(cells);
    menu.add(DiagramUtilities.createColorMenu(clonedCells, false, true, true));
    //
    // Properties
    this.addPropertiesItem(menu, arrow);

    return menu;
  }

  /**
   * Builds the menu for a free-text label: edit, remove, and the background and text colour menus
   * over a copy of the selection.
   */
  private JPopupMenu buildLabelMenu(Point2D point, Label l, List cells) {
    JPopupMenu menu = new JPopupMenu();
    //
    // 0. Edit
    applyEditItem(l, menu);
    //
    // 1. Remove
    this.addActionItem(menu, "DiagramEditing.remove");
    //
    // Background/text color
    List items2 = this.copyList(cells);
    menu.add(DiagramUtilities.createColorMenu(items2, true, false, true));
    menu.add(DiagramUtilities.createColorMenu(items2, false, true, false));
    return menu;

  }

  /**
   * Builds the menu for a loop label: edit, the hidePath action and properties, with no remove
   * item.
   */
  private JPopupMenu buildLoopLabelMenu(Point2D point, LoopLabel l) {
    JPopupMenu menu = new JPopupMenu();
    List items = new ArrayList();
    items.add(l);

    this.applyEditItem(l, menu);
    this.addActionItem(menu, "DiagramEditing.hidePath");
    addPropertiesItem(menu, l);
    return menu;

  }

  /**
   * An image box offers only the shared remove action.
   */
  private JPopupMenu buildImageboxMenu(Point2D point, Imagebox i) {
    JPopupMenu menu = new JPopupMenu();

    this.addActionItem(menu, "DiagramEditing.remove");
    return menu;

  }

  /**
   * Builds the popup menu for the given cell, or for the diagram background if the cell is null.
   */
  public JPopupMenu createPopupMenu(Point2D point, Element2 cell, List cells) {
    if (cell instanceof Box) {
      return this.buildBoxMenu(point, (Box) cell, cells);
    } else if (cell instanceof Arrow) {
      return this.buildArrowMenu(point, (Arrow) cell, cells);
    } else if (cell instanceof Label) {
      return this.buildLabelMenu(point, (Label) cell, cells);
    } else if (cell instanceof LoopLabel) {
      return this.buildLoopLabelMenu(point, (LoopLabel) cell);
    } else if (cell instanceof Imagebox) {
      return this.buildImageboxMenu(point, (Imagebox) cell);
    } else if (cell == null) {
      JPopupMenu menu = new JPopupMenu();
      //
      // Print
      this.addPrintItem(menu);
      //
      // Addition: SaveAs
      this.addSaveAsItem(menu);
      if (this.isEditable()) {
        //
        // 2. Loops
        addLoopsItem(point, cell, menu);
      }

      //
      // Move
      this.addMoveItems(menu);
      this.addCloseItem(menu);
      if (this.isEditable() && (!(OlapUtils.isOlapFactor(cell)))) {
        List cells2 = this.copyList(cells);
        // The background colour menus only appear when something is selected, since an empty list
        // produces no colour entries.
        if (cells2.size() > 0) {
          menu.add(DiagramUtilities.createColorMenu(cells2, true, false, true));
          menu.add(DiagramUtilities.createColorMenu(cells2, false, true, false));
        }
      }
      this.addActionItem(menu, "DiagramEditing.remove");
      return menu;

    } else
      throw new RuntimeException("Assertion failed: Cannot build menu for class " + cell.getClass().getName());
  }

  /**
   * Copies the list entry by entry, casting each one to Element2, so an entry of any other type
   * throws ClassCastException. The elements themselves are shared between the two lists, not
   * duplicated.
   */
  private List copyList(List cells) {
    List<Element2> clonedCells = new ArrayList<Element2>();
    for (int i = 0; i < cells.size(); i++) {
      Element2 element = (Element2) cells.get(i);
      clonedCells.add(element);
    }
    return clonedCells;
  }

  /**
   * Only factors whose type is "level" get the dominant path item. The cast requires the box's ref
   * to be a Factor, which the caller leaves to plain, non-aggregate, non-subsystem boxes.
   */
  private void addDominantPathItem(Box box, JPopupMenu menu) {
    Factor factor = (Factor) box.getRef();
    String formulaType = factor.getType();
    if ("level".equals(formulaType)) {
      menu.add(actionRegistry.createAction("DominantPathTool.showDominantPath", box).asMenuItem());
    }
  }

  private void addCloseItem(JPopupMenu menu) {
    menu.add(actionRegistry.getAction("DiagramEditing.closeDiagram").asMenuItem());
  }

  /**
   * The discussion action receives the cell's "ref" property, which is the model element behind
   * the box or arrow rather than the diagram cell itself.
   */
  protected void addDiscussionItem(JPopupMenu menu, Element2 cell, boolean prependSeparator) {
    if (prependSeparator) {
      menu.addSeparator();
    }
    Element2 theRef = (Element2) cell.getProperty("ref");
    menu.add(actionRegistry.getAction("DiscussionTool.showDiscussion").withArguments(new Object[]{theRef}).asMenuItem());
  }

  protected void addExtraItems(Element2 cell, JPopupMenu menu) {
  }

  /**
   * Opens the diagram EditingUtilities finds for the box's subsystem. Boxes that are not
   * subsystems add nothing.
   */
  private void addOpenDiagramItem(Box box, JPopupMenu menu) {
    if (box.isSubsystem()) {
      Diagram diagram = EditingUtilities.findDiagram((Subsystem) box.getRef());
      menu.add(actionRegistry.createAction(LayoutUtilities.joinWithDot("DiagramTool", "openDiagram"), diagram).asMenuItem());
    }
  }

  /**
   * If the registry returns no action, nothing is added, not even the separator. Otherwise the
   * item is always added, enabled only for boxes that are neither subsystems nor ghosts, and
   * disabled in every other case.
   */
  protected void addNewSubsystemItem(Element2 element, JPopupMenu menu) {
    Object[] keys = new Object[]{element};
    IDecisiveAction action = actionRegistry.createAction("SubsystemEditing.newSubsystem", keys);
    if (action != null) {
      menu.addSeparator();
      //
      // Allow creation of an subsystem for all boxes
      // except elements that already are subsystems or ghosts
      if ((element instanceof Box) && (!((Box) element).isSubsystem()) && (!((Box) element).getGhost())) {
        action.setEnabled(true);
      } else {
        action.setEnabled(false);
      }
      JMenuItem item = action.asMenuItem();
      Actions.addKeyStrokes(item, action);
      menu.add(item);
    }
  }

  /**
   * Both ghost items are always added. Disconnect is enabled only for a ghost box that still has
   * causes or dependencies, and change-principal for any ghost box.
   */
  private void addGhostItems(Box box, JPopupMenu menu) {
    IDecisiveAction disconnect =
        actionRegistry.getAction("GhostEditing.disconnectGhostBox").withArguments(new Object[]{box});
    disconnect.setEnabled((box.getGhost()) && ((!box.getCauses().isEmpty()) || (!box.getDependencies().isEmpty())));
    menu.add(disconnect.asMenuItem());
    IDecisiveAction changePrincipal =
        actionRegistry.getAction("GhostEditing.changePrincipalBox").withArguments(new Object[]{box});
    changePrincipal.setEnabled(box.getGhost());
    menu.add(changePrincipal.asMenuItem());

  }

  /**
   * The aggregate version of the change-principal item follows the same rule: it is enabled only
   * when the aggregate box is a ghost.
   */
  private void addChangePrincipalItem(Box box, JPopupMenu menu) {
    IDecisiveAction changePrincipal =
        actionRegistry.getAction("GhostEditing.changePrincipalBox").withArguments(new Object[]{box});
    changePrincipal.setEnabled(box.getGhost());
    menu.add(changePrincipal.asMenuItem());

  }

  private void addDistributeItem(JPopupMenu menu, Box box) {
    menu.add(actionRegistry.getAction("DiagramEditing.distributeBoxes").withArguments(new Object[]{box}).asMenuItem());
  }

  protected void addBoxExtras(Box box, JPopupMenu menu) {
  }

  /**
   * The diagram defaults to the tool panel's abstraction and is replaced by the cell's enclosing
   * Diagram when a cell is given. The loops action receives that diagram's ref and the cell's ref,
   * which is null for the background. A cell gets a leading separator, while the background
   * instead gets the insert submenu after the item.
   */
  protected void addLoopsItem(Point2D point, Element2 cell, JPopupMenu menu) {
    Diagram diagram = (Diagram) this.viewContext.getToolPanel().getAbstraction();
    if (cell != null) {
      diagram = (Diagram) cell.getAncestorByClass(Diagram.class);
    }
    Object ref = null;
    if (cell != null) {
      ref = cell.getProperty("ref");
    }
    IDecisiveAction action = actionRegistry.createAction("DiagramEditing.loops", diagram.getRef(), ref);
    if (cell != null) {
      menu.addSeparator();
      menu.add(action.asMenuItem());
    } else {
      menu.add(action.asMenuItem());
      this.addInsertMenu(point, menu);
    }
  }

  private void addUseTreeItem(Element2 box, JPopupMenu menu) {
    DecisiveMenuItem item = new DecisiveMenuItem(actionRegistry.createAction("TreeTool.showUseTree", box));
    menu.add(item);
  }

  private void addCauseTreeItem(Element2 box, JPopupMenu menu) {
    DecisiveMenuItem item = new DecisiveMenuItem(actionRegistry.createAction("TreeTool.showCauseTree", box));
    menu.add(item);
  }

  /**
   * Actions that take the point get the exact double coordinates. The dialog actions get a Coord
   * whose values are cut to ints, so a click at (120.7, 45.2) becomes (120, 45). Factor, label and
   * image box inserts are always offered; aggregate inserts need a licence, and ghost, external
   * and internal or external aggregate inserts also need editability. A trailing separator is
   * added except in an SFDKit.
   */
  protected void addInsertMenu(Point2D point, JPopupMenu menu) {
    JMenu insertMenu = new LocalizedMenu(I18N.get("GUI").getString("GraphKit.insertMenuItem"));
    IDecisiveAction action = actionRegistry.createAction("DiagramEditing.insertFactor", point);
    insertMenu.add(action.asMenuItem());
    Coord coord = new Coord();
    coord.setXpos((int) point.getX());
    coord.setYpos((int) point.getY());
    if (LicenceStatus.isLicenced()) {
      IDecisiveAction agg_action =
          actionRegistry.getAction("DiagramEditing.showInsertAggregate").withArguments(new Object[] { coord });
      insertMenu.add(agg_action.asMenuItem());
    }
    if (this.isEditable()) {
      IDecisiveAction ghostAction =
          actionRegistry.getAction("DiagramEditing.showInsertGhost").withArguments(new Object[] { coord });
      insertMenu.add(ghostAction.asMenuItem());
      IDecisiveAction externalAction =
          actionRegistry.getAction("DiagramEditing.showInsertExternal").withArguments(new Object[] { coord });
      insertMenu.add(externalAction.asMenuItem());
      if (LicenceStatus.isLicenced()) {
        IDecisiveAction internalAggregateAction =
            actionRegistry.getAction("DiagramEditing.showInsertInternalAggregate").withArguments(new Object[]{coord});
        insertMenu.add(internalAggregateAction.asMenuItem());
        IDecisiveAction externalAggregateAction =
            actionRegistry.getAction("DiagramEditing.showInsertExternalAggregate").withArguments(new Object[]{coord});
        insertMenu.add(externalAggregateAction.asMenuItem());
      }
    }
    IDecisiveAction action2 = actionRegistry.createAction("DiagramEditing.insertLabel", point);
    insertMenu.add(action2.asMenuItem());
    IDecisiveAction action3 = actionRegistry.createAction("DiagramEditing.insertImagebox", point);
    insertMenu.add(action3.asMenuItem());
    menu.add(insertMenu);
    if (!(this instanceof SFDKit)) {
      menu.addSeparator();
    }
  }

  /**
   * Moving aggregates is offered only with a licence, while moving factors is always offered. Both
   * actions get an empty argument array.
   */
  private void addMoveItems(JPopupMenu menu) {
    menu.add(actionRegistry.getAction("DiagramEditing.showMoveFactor").withArguments(new Object[0]).asMenuItem());
    if (LicenceStatus.isLicenced()) {
      menu.add(actionRegistry.getAction("DiagramEditing.showMoveAggregate").withArguments(new Object[0]).asMenuItem());
    }
  }

  /**
   * The edit action is created for this element, and its key strokes are attached so the item
   * shows the same shortcut.
   */
  protected void applyEditItem(Element2 element, JPopupMenu menu) {
    IDecisiveAction action = this.actionRegistry.createAction("DiagramEditing.edit", element);
    JMenuItem item = action.asMenuItem();
    Actions.addKeyStrokes(item, action);
    menu.add(item);
  }

  /**
   * Wraps the registry's action for this name in a DecisiveMenuItem and attaches its key strokes,
   * without passing any element arguments.
   */
  protected void addActionItem(JPopupMenu menu, String action) {
    IDecisiveAction theAction = actionRegistry.getAction(action);
    JMenuItem menuItem = new DecisiveMenuItem(theAction);
    Actions.addKeyStrokes(menuItem, theAction);
    menu.add(menuItem);
  }

  private void addSaveAsItem(JPopupMenu menu) {
    menu.add(new DecisiveMenuItem(actionRegistry.getAction(LayoutUtilities.joinWithDot("DiagramTool", "saveAs"))));
    menu.addSeparator();
  }

  private void addPrintItem(JPopupMenu menu) {
    menu.add(new DecisiveMenuItem(actionRegistry.getAction(LayoutUtilities.joinWithDot("DiagramTool", "print"))));
  }

  protected void addPropertiesItem(JPopupMenu menu, Element2 element) {
    IDecisiveAction action = actionRegistry.createAction(LayoutUtilities.joinWithDot("DiagramTool", "showProperties"), element);
    JMenuItem item = action.asMenuItem();
    Actions.addKeyStrokes(item, action);
    menu.add(item);
  }

  /**
   * The aggregate-to-factor item is bound to Ctrl+Alt+F (Meta+Alt+F on Mac). The aggregate view
   * item is added only when OsFlags.initFlag is set.
   */
  protected void addAggregateItems(Box box, JPopupMenu menu) {
    DecisiveMenuItem moveToAggregate =
        new DecisiveMenuItem(actionRegistry.getAction("AggregateEditing.aggregate2FactorAction").withArguments(new Object[]{box}));
    addShortcut(moveToAggregate, "F");
    menu.add(moveToAggregate);
    if (OsFlags.initFlag) {
      menu.add(new DecisiveMenuItem(actionRegistry.getAction("TreeTool.showAggregateView").withArguments(new Object[]{box.getRef()})));
    }
  }

  protected void addFactor2AggregateItem(Box boxRef, JPopupMenu menu) {
    Component menuItem = buildFactor2AggregateMenu(boxRef);
    menu.add(menuItem);
  }

  /**
   * The four conversion items are made inside buildItems, not when the menu is created. Each one
   * calls factor2AggregateAction with the box and the localized glossary name of the target kind
   * as its second argument, so the action receives the translated text, not a fixed key. The
   * shortcuts W, X, Y and Z go to producer, resource, nonlevel resource and milestone.
   */
  private Component buildFactor2AggregateMenu(final Box element) {
    DecisiveMenu menu = new DecisiveMenu() {
      @Override
      public List buildItems(Object[] params) {
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        IDecisiveAction action =
            actionRegistry.getAction("AggregateEditing.factor2AggregateAction").withArguments(new Object[]{element, I18N.get("Glossary").getString("Producer")});
        JMenuItem producer = new DecisiveMenuItem();
        producer.setAction(action);
        producer.setText(I18N.get("Glossary").getString("Producer"));
        addShortcut(producer, "W");
        items.add(producer);
        IDecisiveAction action2 =
            actionRegistry.getAction("AggregateEditing.factor2AggregateAction").withArguments(new Object[]{element, I18N.get("Glossary").getString("Resource")});
        JMenuItem resource = new DecisiveMenuItem();
        resource.setAction(action2);
        resource.setText(I18N.get("Glossary").getString("Resource"));
        addShortcut(resource, "X");
        items.add(resource);
        IDecisiveAction action3 =
            actionRegistry.getAction("AggregateEditing.factor2AggregateAction").withArguments(new Object[]{element, I18N.get("Glossary").getString("NonlevelResource")});
        JMenuItem nonlevelResource = new DecisiveMenuItem();
        nonlevelResource.setAction(action3);
        nonlevelResource.setText(I18N.get("Glossary").getString("NonlevelResource"));
        addShortcut(nonlevelResource, "Y");
        items.add(nonlevelResource);
        IDecisiveAction action4 =
            actionRegistry.getAction("AggregateEditing.factor2AggregateAction").withArguments(new Object[]{element, I18N.get("Glossary").getString("Milestone")});
        JMenuItem milestone = new DecisiveMenuItem();
        milestone.setAction(action4);
        milestone.setText(I18N.get("Glossary").getString("Milestone"));
        addShortcut(milestone, "Z");
        items.add(milestone);
        return items;
      }
    };
    menu.setText(I18N.get("GUI").getString("GraphKit.Factor2Aggregate"));
    return menu;
  }

  /**
   * Builds a Swing key stroke string. For key "F" it gives "meta alt pressed F" on Mac and "ctrl
   * alt pressed F" elsewhere; a string Swing cannot parse yields null, which leaves the item
   * without an accelerator.
   */
  private void addShortcut(JMenuItem menuItem, String key) {
    if (AppUtils.isMac()) {
      menuItem.setAccelerator(KeyStroke.getKeyStroke("meta alt pressed " + key));
    } else {
      menuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl alt pressed " + key));
    }
  }

  /**
   * OLAP items appear only under a restricted licence, and only for a box whose ref is a Factor
   * that reports isOlap.
   */
  protected void addOlapItems(Element2 element, JPopupMenu menu) {
    if (LicenceStatus.isRestricted()) {
      // Is Box
      if (element instanceof Box) {
        Box box = (Box) element;
        Element2 boxRef = box.getRef();
        // in case, that box is an factor
        if (boxRef instanceof Factor) {
          Factor paloFactor = (Factor) boxRef;
          // In case, that factor is an olap factor
          if (paloFactor.isOlap())
            menu.add(buildElementTypeMenu(paloFactor, box));
        }
      }
    }
  }

  /**
   * The read and write items share a ButtonGroup inside buildItems, so at most one of them is
   * selected at a time.
   */
  private JMenuItem buildElementTypeMenu(final Factor element, final Box box) {
    DecisiveMenu menu = new DecisiveMenu() {
      @Override
      public List buildItems(Object[] params) {
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        JMenuItem readItem = buildPaloTypeItem("read", element, box);
        JMenuItem writeItem = buildPaloTypeItem("write", element, box);
        items.add(readItem);
        items.add(writeItem);
        ButtonGroup bgroup = new ButtonGroup();
        bgroup.add(readItem);
        bgroup.add(writeItem);
        return items;
      }
    };
    menu.setText(I18N.get("GUI").getString("QuantificationKit.ElementType"));
    return menu;
  }

  /**
   * The action changes the factor inside one undo transaction named "Change Palo Type". Read sets
   * auxiliary, inputSeries and read; write sets auxiliary, manual and write; both then recolour
   * the factor. An exception aborts the transaction, and end runs in every case. The radio item
   * starts selected when the factor's current palo type equals this item's type.
   */
  private JMenuItem buildPaloTypeItem(final String type, final Factor element, final Box box) {
    JRadioButtonMenuItem item = new StyledRadioMenuItem();
    AbstractDecisiveAction action = new AbstractDecisiveAction("local") {
      @Override
      public void actionPerformed(ActionEvent e) {
        UndoTransaction transaction = element.getStorage().createEdit("Change Palo Type", true);
        try {
          if ("read".equals(type)) {
            element.setType("auxiliary");
            element.setFormulaType("inputSeries");
            element.setPaloType("read");
          } else if ("write".equals(type)) {
            element.setType("auxiliary");
            element.setFormulaType("manual");
            element.setPaloType("write");
          }
          OlapUtils.applyFactorColor(element);
        } catch (Exception ex) {
          transaction.abort(ex, "Change Palo Type");
        } finally {
          transaction.end();
        }
      }
    };
    item.setAction(action);
    item.setText(OlapUtils.getElementTypeLabel(type));
    item.setSelected(type.equals(element.getPaloType()));
    return item;
  }

  /**
   * The label shows the symbol the arrow would change to. A polarity of 0 or more shows the
   * negative symbol, so 1.0 and 0.0 both offer the negative one, while -1.0 offers the positive
   * one. The cast requires the arrow's ref to be an Interaction.
   */
  protected JMenuItem buildPolarityItem(Arrow arrow) {
    String positive;
    if (((Interaction) arrow.getRef()).getPolarity() >= 0.0) {
      positive = Interaction.negativeSymbol;
    } else {
      positive = Interaction.positiveSymbol;
    }
    JMenuItem item = new DecisiveMenuItem(actionRegistry.createAction("DiagramEditing.changePolarity", arrow));
    item.setText(I18N.get("GUI").getString("GraphKit.polarity.MenuItem_{0}", positive));
    return item;
  }

  /**
   * The factor is added to the diagram's subsystem before it is named, because getUniqueName needs
   * the Scenario ancestor that only exists once the factor is attached. The box factory then
   * places the factor's box at the point.
   */
  public Box createBox(Diagram diagram, String name, Point2D point) {
    Factor factor = new Factor();
    ((Subsystem) diagram.getRef()).addElement(factor);
    factor.setName(((Scenario) factor.getAncestorByClass(Scenario.class)).getUniqueName(name));
    return boxFactory.createBoxAt(diagram, factor, point);
  }

  /**
   * Accepts "producer", "resource", "nonlevelResource" and "milestone", each creating the matching
   * element. As in createBox, the element is attached before it is named so its scenario can be
   * found.
   */
  public Box createTypedBox(Diagram diagram, String name, Point2D point, String type) {
    Element2 element = null;
    if (type.equals("producer")) {
      element = new Producer();
    } else if (type.equals("resource")) {
      element = new Resource();
    } else if (type.equals("nonlevelResource")) {
      element = new NonlevelResource();
    } else if (type.equals("milestone")) {
      element = new Milestone();
    }
    ((Subsystem) diagram.getRef()).addElement(element);
    element.setName(((Scenario) element.getAncestorByClass(Scenario.class)).getUniqueName(name));
    return boxFactory.createBoxAt(diagram, element, point);
  }

  /**
   * The interaction is created first, in the diagram's ref group. A Producer linked to a Resource
   * or a Factor is registered with the AggregateEditing component before the arrow exists. After a
   * Resource to Producer arrow is drawn, the producer rebuilds all its formulas from the parser's
   * resource groups. If the producer stops absolutely, the model also gets an interaction from its
   * stop-absolute stock factor to its process-all factor, unless one already exists.
   */
  public Arrow createArrow(Diagram diagram, String type, Point2D point, Box from, Box to) {

    Interaction interaction =
        EditingUtilities.createInteraction(diagram.getRefGroup(), from.getRef(), to.getRef(), type, null);
    if((from.getRef() instanceof Producer)&&((to.getRef() instanceof Resource)||(to.getRef() instanceof Factor))){
      Producer producer =(Producer)from.getRef();
      ElementEditor ele = (ElementEditor) viewContext.getMethods().findComponent("AggregateEditing");
      ele.addProducer(producer);
    }
    Arrow arrow = EditingUtilities.createArrow(diagram, from, to, interaction);
    if((from.getRef() instanceof Resource)&&(to.getRef() instanceof Producer)){
      Producer producer =(Producer)to.getRef();
      Model model =(Model)producer.getAncestorByClass(Model.class);
      ProducerFormulaParser parser =(ProducerFormulaParser)viewContext.getMethods().findComponent("ProducerFormulaParsing");
      producer.generateAllFormulas(parser.getResourceGroups());
      if(producer.getStopAbsolute()){
        EditingUtilities.createInteractionIfAbsent(model, producer.getStopAbsoluteStockFactor(), producer.getProcessAllFactor(), null, null);
      }
    }
    return arrow;
  }

  /**
   * Adds parent diagram to every graph toolbar, cross-impact context to CLD kits, the SFD view
   * toggle to quantification and SFD kits, and save-to-database under a restricted licence.
   */
  @Override
  public JToolBar getToolBar() {
    JToolBar toolbar = super.getToolBar();

    toolbar.addSeparator();
    toolbar.add(actionRegistry.getAction(LayoutUtilities.joinWithDot("DiagramTool", "parentDiagram")));

    if (this instanceof CLDKit) {
      toolbar.addSeparator();
      toolbar.add(actionRegistry.getAction("CrossImpactTool.openContext"));
    }
    if ((this instanceof QuantificationKit) || (this instanceof SFDKit)) {
      toolbar.addSeparator();
      BaseAction action = (BaseAction) actionRegistry.getAction(LayoutUtilities.joinWithDot("DiagramTool", "toggleSfdView"));
      // The toggle button starts pressed when this kit's diagramType is "sfd".
      action.setSelected("sfd".equals(diagramType));
      toolbar.add(action.asButton());
    }
    if (LicenceStatus.isRestricted()) {
      toolbar.addSeparator();
      toolbar.add(actionRegistry.getAction("OlapExplorerTool.saveToDB"));
    }
    return toolbar;
  }

  /**
   * Edges whose user object is an Arrow or a String are drawn with AggregateEdgeView; every other
   * edge, and any non-DefaultEdge cell, gets a plain EdgeView.
   */
  @Override
  public EdgeView createEdgeView(Object cell) {
    if (cell instanceof DefaultEdge) {
      DefaultEdge edge = (DefaultEdge) cell;
      Object o = edge.getUserObject();
      if ((o instanceof Arrow) || (o instanceof String)) {
        return new AggregateEdgeView(cell);
      }
    }
    return new EdgeView(cell);
  }

  /**
   * A hidden loop label yields an empty cell array, so it is never put into the graph; every other
   * element uses the superclass cells.
   */
  @Override
  public DefaultGraphCell[] createCells(Element2 element, Map attributes, ConnectionSet cs) {
    if (element instanceof LoopLabel) {
      if (((LoopLabel) element).getVisible() == false)
        return new DefaultGraphCell[0];
    }
    return super.createCells(element, attributes, cs);
  }

  /**
   * Every vertex, whatever its model element, is drawn with FactorVertexView.
   */
  @Override
  public VertexView createVertexView(Object cell) {
    return new FactorVertexView(cell);
  }

  /**
   * Reports read-only in all cases; subclasses may override it.
   */
  public boolean isReadOnly() {
    return true;
  }

  /**
   * Element visitor that collects the cell attributes of the visited element.
   */
  protected abstract static class StyleVisitor extends ElementVisitor2 {
    public abstract Map getStyle();
  }

  /**
   * One styling visitor per kit instance is shared by all getCellAttributes calls, and its style
   * field carries each result back.
   */
  protected StyleVisitor styler = new GraphArrowHelper();

  /**
   * This is an inner, non-static class, so it reads the enclosing kit's viewContext, olap and
   * logger while styling.
   */
  protected class GraphArrowHelper extends StyleVisitor {

    /**
     * The ghost border is a dark gray dashed line around an empty border; solidBorder is a
     * one-pixel black line used for external and aggregate boxes.
     */
    protected final Border emptyBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
    protected final Border ghostBorder =
        BorderFactory.createCompoundBorder(BorderFactory.createDashedBorder(Color.DARK_GRAY), emptyBorder);
    protected final Border solidBorder = new LineBorder(Color.BLACK, 1);

    /**
     * visitBox reads the cld, empty, annotation and description entries from this map, while
     * producer and resource kinds take their icons straight from Icons.
     */
    protected final Map icons = new HashMap();
    {
      icons.put("level", Icons.LEVEL);
      icons.put("rate", Icons.RATE);
      icons.put("auxiliary", Icons.AUXILIARY);
      icons.put("cld", Icons.cldIcon);
      icons.put("annotation", Icons.ANNOTATION_ICON);
      icons.put("empty", Icons.EMPTY_ICON);
      icons.put("inputSeries", Icons.INPUT_SERIES);
      icons.put("inputFormula", Icons.INPUT_FORMULA);
      icons.put("producer", Icons.PRODUCER);
      icons.put("description", Icons.DESCRIPTION);
    }

    /**
     * Holds the map of the latest visit. Each visit method replaces it with a new map from
     * DiagramUtilities.createAttributes before the apply helpers write into it, so those helpers
     * must run after that call.
     */
    protected Map style;
    protected final String annotationKey = "annotation";
    protected final String emptyKey = "empty";
    protected final String inputSeriesKey = "inputSeries";
    protected final String inputFormulaKey = "inputFormula";
    protected final String producerKey = "producer";
    protected final String descriptionKey = "description";

    @Override
    public Map getStyle() {
      return style;
    }

    /**
     * Takes the font size from the project's arrow font size, defaulting to 12, and switches to
     * bold in full-screen mode. A stored label offset of -1 means none is set: x becomes 1000 and
     * y becomes 0, so (-1, -1) gives the label position (1000, 0).
     */
    @Override
    public void visitArrow(Arrow arrow) {
      style = DiagramUtilities.createAttributes();
      GraphConstants.setLineStyle(style, GraphConstants.STYLE_SPLINE);
      GraphConstants.setRouting(style, Routings.defaultRouting);
      int fontsize = 12;
      Project project = (Project) arrow.getAncestorByClass(Project.class);
      if (project != null) {
        fontsize = project.getArrowFontsize();
      }
      boolean standardScreen = !viewContext.getApplicationFrame().isFullScreen();
      Font font = GraphConstants.getFont(style);
      if (!standardScreen) {
        GraphConstants.setFont(style, new Font(font.getName(), Font.BOLD, fontsize));
      } else {
        GraphConstants.setFont(style, new Font(font.getName(), font.getStyle(), fontsize));
      }
      GraphConstants.setEditable(style, false);
      GraphConstants.setBendable(style, true);
      GraphConstants.setAutoSize(style, false);
      GraphConstants.setLineColor(style, arrow.getColor());
      GraphConstants.setOpaque(style, true);
      GraphConstants.setEndFill(style, true);
      GraphConstants.setLineEnd(style, 2);
      int xlabel = arrow.getXlabel();
      if (xlabel == -1) {
        xlabel = 1000;
      }
      int ylabel = arrow.getYlabel();
      if (ylabel == -1) {
        ylabel = 0;
      }
      Point labelPos = new Point(xlabel, ylabel);
      GraphConstants.setLabelPosition(style, labelPos);
      // The delay type sets the marker count: longterm gives 2, mediumterm gives 1, and any other
      // value, including null, gives 0.
      if (arrow.getRef() instanceof Interaction) {
        Interaction interaction = (Interaction) arrow.getRef();
        String delayType = interaction.getDelaytype();
        if ("longterm".equals(delayType)) {
          DiagramUtilities.setMarkerCount(style, 2);
        } else if ("mediumterm".equals(delayType)) {
          DiagramUtilities.setMarkerCount(style, 1);
        } else {
          DiagramUtilities.setMarkerCount(style, 0);
        }
      }
      applyLineProperties(arrow);

      // an edge is drawn through two points at least: one coord alone (an undo taking the coords
      // back one by one) leaves the edge's points as they are
      if (arrow.getCoords().size() > 1) {
        List<Point> points = new ArrayList<Point>();
        List coords = arrow.getCoords();
        for (Iterator iter = coords.iterator(); iter.hasNext();) {
          Coord coord = (Coord) iter.next();
          Point p = new Point(coord.getXpos(), coord.getYpos());
          points.add(p);
        }
        GraphConstants.setPoints(style, points);
      }
    }

    /**
     * Derived interactions are dashed, cannot be disconnected and keep the standard width. Other
     * interactions scale the width by the absolute static impact: 25 or more gives four times the
     * standard, 10 or less gives the standard, and anything between gives 2.5 times. With a
     * standard of 1, impacts of -30, 15 and 10 give widths 4, 2.5 and 1. A ref that is not an
     * Interaction gets width 5.
     */
    protected void applyLineProperties(Arrow arrow) {
      if (arrow.getRef() instanceof Interaction) {
        Interaction interaction = (Interaction) arrow.getRef();
        String arrowStyle = interaction.getType();
        double static_lw = 0.0f;
        float standard = GraphConstants.getLineWidth(style);
        if ("derived".equals(arrowStyle)) {
          GraphConstants.setDashPattern(style, new float[]{5});
          GraphConstants.setDisconnectable(style, false);
          static_lw = standard;
          GraphConstants.setLineWidth(style, standard);
        } else {
          double staticImpact = interaction.getStaticImpact();
          if (Math.abs(staticImpact) >= 25) {
            static_lw = standard * 4;
          } else if (Math.abs(staticImpact) <= 10) {
            static_lw = standard;
          } else {
            static_lw = standard * 2.5;
          }
          // In the demo version, a project with more than 20 calculation elements falls back to
          // the standard width and logs the count.
          if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
            List calcNodes =
                ProjectElements.getCalculationElements((Project) arrow.getAncestorByClass(Project.class));
            if (calcNodes.size() > 20) {
              static_lw = standard;
              logger.log(Level.INFO, I18N.get("Errors").getString("GraphKit.setLineProperties.too_many_factors_for_demo_{0}",
                                                               calcNodes.size()));
            }
          }
          GraphConstants.setLineWidth(style, (float) static_lw);
        }
      } else {
        GraphConstants.setLineWidth(style, 5.0f);
      }
    }

    /**
     * Without a stored coord the box is put at (20, 20) with its full width and half its height,
     * so an 80×40 box becomes Rectangle(20, 20, 80, 20). Auto-size is switched off so these bounds
     * are kept.
     */
    protected void applyBoxBounds(Map style2, Box box) {
      int height = box.getHeight();
      int width = box.getWidth();
      Coord coord = box.getCoord();
      Rectangle bounds =
          (coord == null) ? new Rectangle(20, 20, width, height / 2) : new Rectangle(coord.getXpos(), coord.getYpos(), width,
                                                                                     height);
      GraphConstants.setBounds(style2, bounds);
      GraphConstants.setAutoSize(style2, false);
    }

    /**
     * The steps run in this order: base colours and border, the icon choice, bounds for
     * non-internal boxes, the OLAP icon override, icon borders, and last the bounds for internal
     * boxes. An internal ghost box only gets bounds when BoxClass finds its parent box.
     */
    @Override
    public void visitBox(Box box) {
      style = DiagramUtilities.createAttributes();
      applyBoxStyle(box);

      Element2 element = box.getRef();
      Icon choosen = null;
      Icon choosen2 = null;
      Icon choosen3 = null;
      // NonlevelResource and Milestone are tested before Resource, so they keep their own icons
      // even if they are also Resources. Any other ref, including plain factors and null, gets the
      // empty icon.
      if (element instanceof Subsystem)
        choosen = (Icon) icons.get("cld");
      else if (element instanceof Producer)
        choosen = Icons.PRODUCER;
      else if (element instanceof NonlevelResource)
        choosen = Icons.NONLEVEL_RESOURCE;
      else if (element instanceof Milestone)
        choosen = Icons.MILESTONE;
      else if (element instanceof Resource)
        choosen = Icons.RESOURCE;
      else
        choosen = (Icon) icons.get(emptyKey);
      // The annotation icon is chosen when hasOutgoingRelation reports a relation for the ref;
      // applyBorderIcons still draws it only while annotations are shown.
      if (hasOutgoingRelation(element)) {
        choosen2 = (Icon) icons.get(annotationKey);
      }

      // The description icon is chosen only while descriptions are shown and the ref's description
      // property, cast to String, is not blank after trimming.
      if (viewContext.getApplicationFrame().isDescriptionsShown()) {
        if (element != null) {
          if (element.getProperty("description") != null) {
            if (!"".equals(((String) element.getProperty("description")).trim())) {
              choosen3 = (Icon) icons.get(descriptionKey);
            }
          }
        }
      }

      if (!box.isInternal()) {
        applyBoxBounds(style, box);
      }

      // For an OLAP factor, the icon from OlapUtils replaces the kind icon when the palo icon
      // setting is on and the icon exists. With the setting off, the empty icon is used.
      if (element instanceof Factor) {
        Factor factor = (Factor) element;
        if (factor.isOlap()) {
          if (ModelerSettings.isShowPaloIcon()) {
            Icon quantIcon = OlapUtils.getFactorIcon(olap, factor);
            if (quantIcon != null) {
              choosen = quantIcon;
            }
          } else {
            choosen = (Icon) icons.get(emptyKey);
          }
        }
      }

      applyIcons(choosen, choosen2, choosen3);

      if ((box.isInternal())) {
        if (box.getGhost()) {
          BoxClass b = new BoxClass(box);
          // Check for the parent box
          Box parent = b.findBox();
          if (parent != null) {
            applyBoxBounds(style, box);
          }
        } else {
          applyBoxBounds(style, box);
        }
      }
    }

    /**
     * A box colour equal to DiagramUtilities.black makes the cell transparent instead of painting
     * a background. A box with no Diagram ancestor keeps only its colours and skips the
     * kind-specific borders and fonts.
     */
    protected void applyBoxStyle(Box box) {
      if (DiagramUtilities.black.equals(box.getColor())) {
        GraphConstants.setOpaque(style, false);
      } else {
        GraphConstants.setBackground(style, box.getColor());
        GraphConstants.setOpaque(style, true);
      }
      Color c = box.getFontcolor();
      GraphConstants.setForeground(style, c);
      Diagram diagram = (Diagram) box.getAncestorByClass(Diagram.class);
      if (diagram == null) {
        return;
      }
      if (box.isSubsystem()) {
        applySubsystemStyle(box);
      } else if (box.isAggregate()) {
        applyAggregateStyle(box);
      } else {
        applyDefaultBoxStyle(box);
      }
    }

    /**
     * Labels follow the same rule that black means transparent. They use the project's label font
     * size, defaulting to 18, and can be resized but not connected.
     */
    @Override
    public void visitLabel(Label element) {
      style = DiagramUtilities.createAttributes();
      if (DiagramUtilities.black.equals(element.getColor())) {
        GraphConstants.setOpaque(style, false);
      } else {
        GraphConstants.setBackground(style, element.getColor());
        GraphConstants.setOpaque(style, true);
      }
      Color c = element.getFontcolor();
      GraphConstants.setForeground(style, c);
      GraphConstants.setBorder(style, BorderFactory.createEmptyBorder());
      GraphConstants.setConnectable(style, false);
      GraphConstants.setSizeable(style, true);
      GraphConstants.setAutoSize(style, false);
      int fontsize = 18;
      Project project = (Project) element.getAncestorByClass(Project.class);
      if (project != null) {
        fontsize = project.getLabelFontsize();
      }
      Font font = GraphConstants.getFont(style);
      Font newFont = new Font(font.getName(), font.getStyle(), fontsize);
      GraphConstants.setFont(style, newFont);
      applyBounds(style, element.getCoord(), element.getWidth(), element.getHeight());
    }

    /**
     * Uses the same fallback as applyBoxBounds: with no coord, the bounds are (20, 20) with the
     * full width and half the height.
     */
    protected void applyBounds(Map style, Coord coord, int width, int height) {
      Rectangle bounds =
          (coord == null) ? new Rectangle(20, 20, width, height / 2) : new Rectangle(coord.getXpos(), coord.getYpos(), width,
                                                                                     height);
      GraphConstants.setBounds(style, bounds);
      GraphConstants.setAutoSize(style, false);
    }

    /**
     * The foreground comes from the label's colour string parsed by ColorCodec, and the font is
     * twice the default size, so 12 becomes 24.
     */
    @Override
    public void visitLoopLabel(LoopLabel element) {
      style = DiagramUtilities.createAttributes();
      GraphConstants.setBackground(style, GuiUtilities.getLightBackground());
      GraphConstants.setBorder(style, BorderFactory.createEmptyBorder());
      GraphConstants.setOpaque(style, false);
      GraphConstants.setConnectable(style, false);
      Color c = ColorCodec.parseColor(element.getColor());
      GraphConstants.setForeground(style, c);
      Font defaultFont = GuiUtilities.getDefaultFont();
      int size = defaultFont.getSize() * 2;
      Font newFont = new Font(defaultFont.getName(), defaultFont.getStyle(), size);
      GraphConstants.setFont(style, newFont);
      applyBounds(style, element.getCoord(), element.getWidth(), element.getHeight());
    }

    /**
     * The file path is abstractpath and filename joined with no separator between them. The image
     * is scaled to the element's size, and the icon border is only applied when that path is not
     * blank.
     */
    @Override
    public void visitImagebox(Imagebox element) {
      style = DiagramUtilities.createAttributes();
      GraphConstants.setBorder(style, BorderFactory.createEmptyBorder());
      GraphConstants.setConnectable(style, false);
      GraphConstants.setEditable(style, false);
      String fileName = element.getAbstractpath() + element.getFilename();
      ImageIcon ii = new ImageIcon(fileName);
      ii.setImage(ii.getImage().getScaledInstance(element.getWidth(), element.getHeight(), Image.SCALE_DEFAULT));

      if ((ii != null) && (fileName != null) && (fileName.trim().length() > 0)) {
        applyIconBorder(ii);
      }
      applyBounds(style, element.getCoord(), element.getWidth(), element.getHeight());
    }

    /**
     * A ghost aggregate starts with the dashed border. Any class type other than "internal" then
     * overrides it with the solid border and italic font, so only internal aggregates keep the
     * ghost or empty border.
     */
    private void applyAggregateStyle(Box box) {
      Font f = GuiUtilities.getDefaultFont();
      String type = box.getClassType();
      int fontsize = 12;
      Project project = (Project) box.getAncestorByClass(Project.class);
      if (project != null) {
        fontsize = project.getBoxFontsize();
      }
      if (box.getGhost()) {
        GraphConstants.setBorder(style, ghostBorder);
      } else {
        GraphConstants.setBorder(style, emptyBorder);
      }
      if ("internal".equals(type)) {
        GraphConstants.setFont(style, new Font(f.getName(), Font.PLAIN, fontsize));
      } else {
        GraphConstants.setBorder(style, solidBorder);
        GraphConstants.setFont(style, new Font(f.getName(), Font.ITALIC, fontsize));
      }
    }

    /**
     * Internal boxes get a plain font. External and notContained boxes get a solid border and
     * italic font, and their bounds are set here as well. Any other class type gets only the ghost
     * or empty border.
     */
    private void applyDefaultBoxStyle(Box box) {
      int fontsize = 12;
      Project project = (Project) box.getAncestorByClass(Project.class);
      if (project != null) {
        fontsize = project.getBoxFontsize();
      }
      Font defaultFont = GuiUtilities.getDefaultFont();
      String type = box.getClassType();
      if (box.getGhost()) {
        GraphConstants.setBorder(style, ghostBorder);
      } else {
        GraphConstants.setBorder(style, emptyBorder);
      }
      if ("internal".equals(type)) {
        GraphConstants.setFont(style, new Font(defaultFont.getName(), Font.PLAIN, fontsize));
      } else if ("external_nonempty".equals(type) || "external_empty".equals(type) || ("notContained".equals(type))) {
        GraphConstants.setBorder(style, solidBorder);
        GraphConstants.setFont(style, new Font(defaultFont.getName(), Font.ITALIC, fontsize));
        applyBoxBounds(style, box);
      }
    }

    /**
     * Subsystem boxes use a plain font and are marked not connectable, matching canConnect's
     * refusal of subsystem ends.
     */
    private void applySubsystemStyle(Box box) {
      Font defaultFont = GuiUtilities.getDefaultFont();
      if (box.getGhost()) {
        GraphConstants.setBorder(style, ghostBorder);
      } else {
        GraphConstants.setBorder(style, emptyBorder);
      }
      int fontsize = 12;
      Project project = (Project) box.getAncestorByClass(Project.class);
      if (project != null) {
        fontsize = project.getBoxFontsize();
      }
      GraphConstants.setFont(style, new Font(defaultFont.getName(), Font.PLAIN, fontsize));
      GraphConstants.setConnectable(style, false);
    }

    /**
     * Replaces any existing border with a border that draws the image, and turns resize on.
     */
    private void applyIconBorder(Icon icon) {
      Border b = GraphConstants.getBorder(style);
      IconBorder2 border = new IconBorder2(icon, 20, 0, 0, 0);
      b = null;
      b = BorderFactory.createEmptyBorder();
      b = border;
      GraphConstants.setResize(style, true);
      GraphConstants.setBorder(style, b);
    }

    /**
     * Builds the border from the outside in: the existing border stays outermost, the kind icon
     * sits inside it, and the annotation icon is innermost. The annotation icon is offset by half
     * its width and minus half its height, so a 16×16 icon gets offsets 8 and -8. With no icons
     * and no existing border, nothing is set.
     */
    protected void applyBorderIcons(Icon choosen, Icon choosen2) {
      Border b = GraphConstants.getBorder(style);
      if (choosen != null) {
        IconBorder2 border = new IconBorder2(choosen, 7, 0, 0, 6);
        if (b != null) {
          b = BorderFactory.createCompoundBorder(b, border);
        } else {
          b = border;
        }
      }
      boolean showAnnotation = viewContext.getApplicationFrame().isAnnotationsShown();
      if ((choosen2 != null) && (showAnnotation)) {
        IconBorder border2 =
            new IconBorder(choosen2, 2, choosen2.getIconWidth() / 2, -choosen2.getIconHeight() / 2);
        if (b != null) {
          b = BorderFactory.createCompoundBorder(b, border2);
        } else {
          b = border2;
        }
      }

      if (b != null) {
        GraphConstants.setBorder(style, b);
      }
    }

    /**
     * Applies the kind and annotation icons through applyBorderIcons, then writes the resulting
     * border back into the style.
     */
    protected void applyIcons(Icon choosen, Icon choosen2, Icon descIcon) {
      applyBorderIcons(choosen, choosen2);
      Border b = GraphConstants.getBorder(style);
      if (b != null) {
        GraphConstants.setBorder(style, b);
      }
    }

    /**
     * Adds one icon with zero insets inside any existing border, or uses it as the only border
     * when there is none.
     */
    protected void applyIcon(Icon choosen) {
      Border b = GraphConstants.getBorder(style);
      if (choosen != null) {
        IconBorder2 border = new IconBorder2(choosen, 0, 0, 0, 0);
        if (b != null) {
          b = BorderFactory.createCompoundBorder(b, border);
        } else {
          b = border;
        }
      }
      if (b != null) {
        GraphConstants.setBorder(style, b);
      }
    }
  }
}
