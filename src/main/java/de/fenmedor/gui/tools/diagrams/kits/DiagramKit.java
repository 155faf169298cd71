package de.fenmedor.gui.tools.diagrams.kits;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.methods.editor.ElementFactory;
import de.fenmedor.methods.editor.SubsystemEditor;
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
 * Interface definition to ease the generation of diagrammatic representations
 * of model elements. Instanciate objects of this type if you want to use a
 * (new) graphical representation in diagramms. Moreover, the most other
 * gui-components - such as properties or details-views - are dependent on a
 * sort of default implementation.
 */
public interface DiagramKit {
	/**
	 * Indicate the diagram the new cells are related to.
	 */
	public void setDiagram(Diagram d);

	/**
	 * Get the mapping between a Element2 and the GraphCells displayed to
	 * the user.
	 * <p>
	 * Note that the result is sometimes prepared to return graphic objects for
	 * model elements that actually are no members of the current diagram - to
	 * be more precise they belong to upper levels where the represented entity
	 * is connected in another way (e. g. a flow within the UseCaseDiagram).
	 * </p>
	 */
	public Map mapElement(Element2 r);
	
	/**
	 * Creates a Box, instead of a DefaultVertexCell 
	 */
	public Box createBox(Diagram d, String name, Point2D p);
	
	/**
	 * Creates a LabeledBox, instead of a DefaultVertexCell
	 */
	public Box createLabeledBox(Diagram d, String name, Point2D p, String label);
	
	/**
	 * Creates an Arrow, instead of a DefaultEdge
	 */
	public Arrow createArrow(Diagram d, String name, Point2D p, Box bSrc, Box bTgt);
	
	/**
	 * Returns an instance of subclass of 
	 * {@link org.jgraph.graph.DefaultGraphSelectionModel} 
	 * @param graph 
	 */
	public DefaultGraphSelectionModel createSelectionModel(JGraph graph);
	
	/**
	 * Get a toolbar containing all toolbar items necessary for the
	 * manipulation of diagrams (on all levels of abstraction!)<br>
	 * <b>Note:</b> This method must return the same object every time it is
	 * called so that there is only one toolbar for all diagrams using the
	 * implemented object.
	 */
	public JToolBar getToolBar();

	/**
	 * Creates the context menu to the given point and any provided selected
	 * elements in a diagram.
	 */
	public JPopupMenu createPopupMenu(final Point2D pt, final Element2 source, final List selected);

	/**
	 * Get the proper label (tool tip) for a certain model item.
	 */
	public String getLabel(Element2 r);

	/**
	 * Get the proper description (tool tip) for a certain model item. It should
	 * be more speaking than the label and may contain information about the
	 * context where the cell may be used (e. g. used actors in a use case
	 * diagram).
	 */
	public String getDescription(Element2 r);

	/**
	 * Actions may need to share data among themselves or may need to know a
	 * certain state of some entity within the application or vice versa. For
	 * this purpose there is a registry where actions may be published.
	 */
	public void registerActions(IActionRegistry reg);

	/**
	 * Get the principal dialog panel displaying diagrams to the user.
	 */
	public ScreenState2 getPanel();
	
	/**
	 * Set principal dialog panel displaying diagrams to the user (!)
	 */
	public void setPanel(ScreenState2 p);

	/**
	 * Set the model watcher indicating all modifications of the model and
	 * following necessary reparations for the diagrammatics.
	 */
	public void setWatcher(ElementFactory w);
	
	/**
	 * Set directly an editor to facilitate advanced manipulation of underlying
	 * storage, where needed.
	 */
	public void setEditor(SubsystemEditor editor);

	/**
	 * Get the proper editor for manipulating the underlying storage.
	 */
	public SubsystemEditor getEditor();

	/**
	 * Read together with isEditable in DiagramGraphModel: a model is left unrestricted only when
	 * this returns true and isEditable also returns true.
	 */
	public boolean isReadOnly();
	
	/**
	 * When this returns false, DiagramGraphModel is restricted and refuses every link that is not
	 * already an existing or conflicting relation.
	 */
	public boolean isEditable();

	/**
	 * Takes the model element behind a cell, so the answer may differ per element within one
	 * diagram.
	 */
	public boolean isMovable(Element2 elem);
	
	/**
	 * Like isMovable, decided per model element rather than for the whole diagram.
	 */
	public boolean isResizable(Element2 elem);

	/**
	 * Returns <code>true</code> if <b>sys1</b> may be connected to <b>sys2</b>.
	 */
	public boolean canConnect(Element2 sys1, Element2 sys2, boolean d);
	
	/**
	 * Returns an Action for the graph
	 * JGraph.mouseClicked
	 */
	public Action getMouseAction(DefaultGraphCell cell, MouseEvent e);
	
	/**
	 * Creates cells using a specified kit for connection via a Element
	 */
	public DefaultGraphCell[] createCells(Element2 r, Map mapToFill, ConnectionSet cs);
	
	/**
	 * Returns the View of the given Vertex 
	 */
	public VertexView getVertexView(Object vertex);
	
	/**
	 * Returns the View of the given Edge 
	 */
	public EdgeView getEdgeView(Object edge);
	
	/**
	 * Returns the specified model
	 */
	public GraphModel getGraphModel();
	
	/**
	 * Returns the layout algorithm to auto-layout this model
	 */
	public JGraphLayoutAlgorithm getLayoutAlgorithm();

	/**
	 * Return true if auto-layouter must be used
	 */
	public boolean isAutoLayout();
}
