/*
 * Declares the per-diagram-type strategy that the diagram tools delegate to. It creates model
 * boxes and arrows, and builds the Swing toolbar, popup menu, titles and tooltips. It supplies the
 * JGraph graph model, selection model, cell views, cells and layout, and answers whether elements
 * may be moved, deleted or connected. DecisiveGraphModel uses it for its connection rules: it
 * reads isInteractive and isReadOnly once when it is built, and asks getEditorContext and
 * canConnect while an edge is dragged.
 */
package de.fenmedor.gui.tools.diagrams.kits;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.methods.editor.DiagramEditing;
import de.fenmedor.methods.editor.EditorContext;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.ModelElement;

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

public interface DiagramKit {
	
	public void installDiagram(Diagram newDiagram);
	public Map getElementMap(ModelElement diagram);
	public Box createBox(Diagram diagram, String type, Point2D point);
	public Box createNamedBox(Diagram diagram, String type, Point2D point, String name);
	public Arrow createArrow(Diagram diagram, String type, Point2D point, Box srcBox, Box trgBox);
	public DefaultGraphSelectionModel createSelectionModel(JGraph graph);
	public JToolBar createToolBar();
	public JPopupMenu createPopupMenu(Point2D point, ModelElement el, List selection);
	public String getElementTooltip(ModelElement element);
	public String getElementTitle(ModelElement element);
	public void registerActions(IActionRegistry reg);
	public GuiContext getEditorPanel();
	public void setEditorPanel(GuiContext editorPanel);
	public void setEditorHandler(DiagramEditing editorHandler);
	public void setEditorContext(EditorContext ec);
	/**
	 * DecisiveGraphModel calls findConnector on the returned context without a null check, so
	 * setEditorContext must have been called before edges are reconnected.
	 */
	public EditorContext getEditorContext();
	public boolean isReadOnly();
	public boolean isInteractive();
	public boolean canMove(ModelElement el);
	public boolean canDelete(ModelElement el);
	/**
	 * DecisiveGraphModel always passes false for the last flag and consults this only when the kit
	 * is both interactive and read-only.
	 */
	public boolean canConnect(ModelElement sourceBox, ModelElement targetBox, boolean sourceIsSrcBox);
	public Action getMouseAction(DefaultGraphCell cell, MouseEvent evt);
	public DefaultGraphCell[] createCells(ModelElement modelEl, Map cellMap, ConnectionSet cs);
	public VertexView getVertexView(Object modelElement);
	public EdgeView getEdgeView(Object modelElement);
	public GraphModel createGraphModel();
	public JGraphLayoutAlgorithm createLayoutAlgorithm();
	public boolean isLayoutEnabled();


}
