/*
 * Shows the tree built from a Subsystem as a read-only graph of boxes and arrows in a scroll pane,
 * with a zoom control above it. setAbstraction builds the TreeNode2 tree and calls showTree, which
 * has createModel walk the tree, adding one box per node through insertBox and one parent-to-child
 * edge through insertEdge. The finished model is installed in graphView before treeLayout is
 * called on it. The zoom methods change graphView's scale and keep zoomFactor and baseBoxWidth in
 * step. A right-click on empty background opens popupTool's menu.
 */
package de.fenmedor.gui.controls;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetPopupTool;
import de.fenmedor.gui.tools.Zoomable;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.DiagramGraph;
import de.fenmedor.gui.tools.diagrams.kits.CLDKit;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.methods.graph.GraphLayout;
import de.fenmedor.methods.graph.TreeNode2;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Subsystem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.undo.UndoableEdit;

import org.jgraph.contrib.layout.d;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;

public class DiagramTreeControl extends AbstractControl implements Zoomable {

  private ScreenState2 screenState;

  private Subsystem subsystem;
  private final JPanel panel;
  private TreeNode2 treeRoot;
  private DiagramGraph graphView;
  private final d treeLayout;
  private GraphModel graphModel;

  private float zoomFactor = 1;  // inital setting for zooming
  private int baseBoxWidth = 150; // base width of boxes, before zoomFactor is applied

  private final Control zoomControl;
  private JScrollPane scrollPane;
  private AbstractSingleSheetPopupTool popupTool;

  public DiagramTreeControl(AbstractSingleSheetPopupTool _popupTool,
                            ScreenState2 _screenState) {
    this.popupTool = _popupTool;
    this.screenState = _screenState;
    // Created before createPresentation because createButtonPanel puts zoomControl's presentation
    // into the panel; setAbstraction(this) then links the zoom control back to this Zoomable.
    zoomControl = new ZoomControl(40, 200);
    panel = createPresentation();
    zoomControl.setAbstraction(this);
    //create tree layout
    treeLayout = new d();
    treeLayout.d(50);
    treeLayout.c(25);
    treeLayout.a(1);
    treeLayout.b(0);
  }

  private JPanel createPresentation() {
    JPanel panel = new JPanel(new BorderLayout());
    scrollPane = createGraphPanel();
    panel.add(BorderLayout.CENTER, scrollPane);
    panel.add(createButtonPanel(), BorderLayout.NORTH);
    return panel;
  }

  private JComponent createButtonPanel() {
    JPanel panel = new JPanel(new FlowLayout());
    panel.add(zoomControl.getPresentation());
    return panel;
  }

  private JScrollPane createGraphPanel() {
    graphView = new DiagramGraph();
    graphView.setKit(new CLDKit());
    graphView.setAntiAliased(true);
    graphView.setEditable(false);
    graphView.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // Only a release over empty background that counts as a popup or right click opens popupTool's
    // menu at the mouse position; releases over a cell do nothing here.
    graphView.setMarqueeHandler(new BasicMarqueeHandler() {
      @Override
      public void mouseReleased(MouseEvent mouseEvent) {
        DefaultGraphCell cell = (DefaultGraphCell) graphView.getFirstCellForLocation(mouseEvent.getX(), mouseEvent.getY());
        if (cell == null && MouseUtilities.isPopupOrRightClick(mouseEvent)) {
          popupTool.getPopupMenu().show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        }
      }
    });
    return new JScrollPane(graphView);
  }

  /**
   * Removes every MouseMotionListener registered on graphView at the time of the call.
   */
  private void removeMouseListeners() {
    MouseMotionListener[] oldMML = graphView.getMouseMotionListeners();
    for (int i = 0; i < oldMML.length; i++)
      graphView.removeMouseMotionListener(oldMML[i]);
  }

  /**
   * Builds a fresh model from the tree; cells maps each TreeNode2 to its vertex so that edges can
   * find both ends.
   */
  private GraphModel createModel(TreeNode2 tree) {
    //create model
    GraphModel model = new DefaultGraphModel();
    //create sentinel node
    TreeNode2 nullSheet = new TreeNode2(null);
    Map cells = new HashMap();
    //create sheet index
    int sheetIndex = 1;
    //create sheetList
    List sheetList = new ArrayList();
    //load list
    sheetList.add(tree);
    // The sentinel is queued once, right behind the root; when it is dequeued nothing is drawn and
    // only sheetIndex advances.
    sheetList.add(nullSheet);
    // Queue order is breadth-first. For a root with children A and B: [root, sentinel] inserts the
    // root; [sentinel, A, B] skips the sentinel; A and B are then inserted, each with an edge from
    // the root.
    while (!sheetList.isEmpty()) {
      //get sheet as first element of list
      TreeNode2 currentTree = (TreeNode2) sheetList.remove(0);
      if (currentTree != nullSheet) {
        //insert box for the node
        insertBox(currentTree, model, cells);
        //connect the node to its parent
        if (currentTree.getParent() != null) {
          // Parents are dequeued before their children, so the parent's vertex is already in cells
          // when the edge is built.
          insertEdge(currentTree.getParent(), currentTree, model, cells);
        }
        Iterator iter = currentTree.childIterator();
        while (iter.hasNext()) {
          //store sheet
          sheetList.add(iter.next());
        }
      } else {
        //increase index
        sheetIndex++;
      }
    }
    return model;
  }

  /**
   * Adds one vertex holding the node's element, with a single DefaultPort as its first child,
   * which insertEdge uses as the connection point. The box is opaque yellow with no border and
   * starts at 80×40 at (20,20).
   */
  private void insertBox(TreeNode2 currentTree, GraphModel model, Map cells) {
    //get user object
    Element2 userObject = currentTree.getElement();
    //create new vertex
    DefaultGraphCell vertex = new DefaultGraphCell(userObject);
    //add port to vertex
    vertex.add(new DefaultPort());
    //save vertex
    cells.put(currentTree, vertex);
    // create attributes map
    AttributeMap cellAttributes = DiagramUtilities.createAttributes();
    // set auto size
    GraphConstants.setAutoSize(cellAttributes, true);
    // set background
    GraphConstants.setBackground(cellAttributes, DiagramUtilities.yellow);
    // set opaque
    GraphConstants.setOpaque(cellAttributes, true);
    // set bounds
    GraphConstants.setBounds(cellAttributes, new Rectangle(20, 20, 80, 40));
    // set auto size
    GraphConstants.setAutoSize(cellAttributes, false);
    // get font size
    int boxFontsize = screenState.getModel().getProject().getBoxFontsize();
    // set font
    Font f = GuiUtilities.getDefaultFont();
    // Uses the default font's family in plain style at the project's box font size, so a new font
    // size shows only after the model is rebuilt.
    GraphConstants.setFont(cellAttributes, new Font(f.getName(), Font.PLAIN, boxFontsize));
    // set border
    GraphConstants.setBorder(cellAttributes, BorderFactory.createEmptyBorder(0, 0, 0, 0));
    Map viewMap = new HashMap();
    //load vertex
    viewMap.put(vertex, cellAttributes);
    //insert vertex in model
    model.insert(new Object[]{vertex}, viewMap, null, null, null);
  }

  /**
   * Both nodes must already be in cells; insertBox has to have run for source and target first.
   */
  private void insertEdge(TreeNode2 source, TreeNode2 target, GraphModel model, Map cells) {
    //get source vertex
    DefaultGraphCell sourceVertex = (DefaultGraphCell) cells.get(source);
    //get target vertex
    DefaultGraphCell targetVertex = (DefaultGraphCell) cells.get(target);
    //create edge
    DefaultEdge edge = new DefaultEdge();
    //edge connection set
    ConnectionSet cs;
    //attach source and target ports to edge
    cs = new ConnectionSet();
    // Connects the parent box's port to the child box's port; since the arrow is the line end, the
    // arrow head sits at the child.
    cs.connect(edge, sourceVertex.getFirstChild(), targetVertex.getFirstChild());
    //create attributes map
    AttributeMap cellAttributes = DiagramUtilities.createAttributes();
    //set line color
    GraphConstants.setLineColor(cellAttributes, Arrow.defaultColor);
    //set not bendable
    GraphConstants.setBendable(cellAttributes, false);
    //set not moveable
    GraphConstants.setMoveable(cellAttributes, false);
    //set not resizeable
    GraphConstants.setResize(cellAttributes, false);
    //set line end
    GraphConstants.setLineEnd(cellAttributes, GraphConstants.ARROW_TECHNICAL);
    //fill line end
    GraphConstants.setEndFill(cellAttributes, true);
    //set empty name
    GraphConstants.setValue(cellAttributes, "");
    //create view map
    Map viewMap = new HashMap();
    //add attributes to map
    viewMap.put(edge, cellAttributes);
    //insert object
    model.insert(new Object[]{edge}, viewMap, cs, null, (UndoableEdit[]) null);
  }


  /**
   * Each call discards the previous model and draws treeRoot from scratch.
   */
  private void showTree() {
    //init model
    graphModel = new DefaultGraphModel();
    //create model
    graphModel = createModel(treeRoot);
    //set model
    graphView.setModel(graphModel);
    //set selection
    graphView.setSelectionCell(graphModel.getRootAt(0));
    //layout model
    treeLayout.a(graphView, false, null);
    // The root box selected before the treeLayout call is deselected afterwards, so the view opens
    // with nothing selected.
    graphView.getSelectionModel().clearSelection();
  }


  public Object getAbstraction() {
    return this.subsystem;
  }

  /**
   * Expects a Subsystem; every call rebuilds the tree and the whole graph.
   */
  public void setAbstraction(Object model) {
    this.subsystem = (Subsystem) model;
    this.treeRoot = GraphLayout.buildSubsystemTree(this.subsystem);
    this.showTree();
  }

  public JComponent getPresentation() {
    return this.panel;
  }

  public void dispose() {
    zoomControl.dispose();
  }

  /**
   * Revalidates and repaints the panel after the zoom control has refreshed itself.
   */
  public void refresh(Object sender) {
    zoomControl.refresh(sender);
    // refresh presentation
    panel.revalidate();
    panel.repaint();
  }


  public JScrollPane getSender() {
    return this.scrollPane;
  }

  /**
   * Reads the scale from graphView rather than zoomFactor, so it matches whatever scale the view
   * actually has.
   */
  public float getZoomFactor() {
    return (float) graphView.getScale();
  }

  public void setZoomFactor(float newZoom) {
    zoomFactor = newZoom;
    // Recomputed from the base of 150, e.g. newZoom 1.5 gives 225.
    baseBoxWidth = (int) (150 * newZoom);

    graphView.setScale(newZoom);
    // Refreshes only once a subsystem has been set.
    if (subsystem != null)
      refresh();
  }

  public void changeZoomBy(float change) {
    zoomFactor = zoomFactor * change;
    // Scaled from the current value and truncated each step: 150 × 0.9 = 135, then 135 × 0.9 =
    // 121.5 → 121. Repeated steps can therefore drift from 150 × zoomFactor.
    baseBoxWidth = (int) (baseBoxWidth * change);

    graphView.zoomBy(change);
    if (subsystem != null)
      refresh();
  }

  public void resetZoom() {
    zoomFactor = 1;
    graphView.resetScale();
    // Restores the same base of 150 that setZoomFactor(1) would give.
    baseBoxWidth = 150;
    if (subsystem != null)
      refresh();
  }


}
