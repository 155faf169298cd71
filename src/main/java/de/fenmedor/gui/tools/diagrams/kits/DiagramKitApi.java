package de.fenmedor.gui.tools.diagrams.kits;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.methods.editor.ElementFactory;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import org.jgraph.JGraph;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphSelectionModel;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.VertexView;
import org.jgraph.layout.JGraphLayoutAlgorithm;

/**
 * Contract between a diagram editor and the kit that builds, styles and renders one kind of
 * diagram.
 */
public interface DiagramKitApi {

  /** Connects this kit to a diagram */
  public void attachDiagram( Diagram diagram );

  /**
   * Returns the graph attributes for one model element, keyed by graph constants.
   */
  public Map getCellAttributes( Element2 element );

  /** insert a new box into the graph */
  public Box createBox(Diagram d, String actionKey, Point2D location);

  /** insert a new box into the graph, creates box with specified type */
  public Box createTypedBox(Diagram d, String actionKey, Point2D location, String typeKey);

  /**
   * Creates an arrow from fromBox to toBox in diagram d for the given action.
   */
  public Arrow createArrow(Diagram d, String actionKey, Point2D location, Box fromBox, Box toBox);

   
  /**
   * Creates the selection model for the graph.
   */
  public DefaultGraphSelectionModel createSelectionModel(JGraph jgraph);

   
  /**
   * Toolbar holding this kit's diagram actions.
   */
  public JToolBar getToolBar();

   
  /**
   * Builds the context menu for element o at pos; selection holds the currently selected elements.
   */
  public JPopupMenu createPopupMenu(Point2D pos, Element2 o, List selection);

   
  /**
   * Text drawn on an element's cell; implementations may return null for elements that have no
   * label.
   */
  public String convertToString( Element2 element );

  /** Return the label for an element */
  public String getLabel( Element2 element );

  /**
   * Registers this kit's actions with the given registry.
   */
  public void registerActions(IActionRegistry registry);

  /**
   * Accessors for the editor panel and the controllers this kit works with.
   */
  public ScreenState2 getGraphEditorPanel();

  public void setGraphEditorPanel(ScreenState2 component);

  public void setEditorListener(ElementFactory editor);

  public void setEditorController(SubsystemEditor editor);

  public SubsystemEditor getEditorController();

  /**
   * Returns the flag for this graph.<br>
   * 
   * @return boolean true, if the graph is editable
   */
  public boolean isEditable();

  /**
   * Returns the flag for this graph.<br>
   * 
   * @return boolean true, if the graph is selectable
   */
  public boolean isSelectable();

  /**
   * Returns true if <code>element</code> is allowed to be removed from
   * the graph and the model, otherwise false. Use this to protect certain
   * elements from being removed via delete.
   */
  public boolean canRemove( Element2 element );

  /**
   * Returns true if <code>element</code> is allowed to be edited,
   * otherwise false.
   */
  public boolean canEdit( Element2 element );

  /**
   * Determine if an edge is allowed to connect the specified vertices.
   */
  public boolean canConnect( Element2 source, Element2 target, boolean edge );

  /**
   * Returns the action for a mouse event on the specified cell.
   */
  public Action getMouseAction(DefaultGraphCell vertex, MouseEvent e);

  /**
   * Creates the cells for the specified element and puts their
   * attributes into the map.
   */
  public DefaultGraphCell[] createCells(Element2 element, Map attributes, ConnectionSet cs);   

  /**
   * Determines the vertex view for a particular cell.
   */
  public VertexView createVertexView(Object cell);
  
  /**
   * Determines the edge view for a particular cell.
   */
  public EdgeView createEdgeView(Object cell);

  // Returns the model which this kit displays
  public GraphModel getGraphModel();

    /**
     * Whether the displayed diagram may be changed.
     */
    public boolean isReadOnly();

    /**
     * Layout algorithm used to arrange this kit's graph.
     */
    public JGraphLayoutAlgorithm getLayoutAlgorithm();

}
