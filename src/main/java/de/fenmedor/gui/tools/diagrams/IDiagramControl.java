/*
 * Contract for a zoomable sheet that edits a diagram. It exposes its kit, toolbar and screen
 * state, and inserts elements, nodes, aggregate nodes and arrows between boxes at given points or
 * ports. It also removes elements from the model, and reads or sets the selected cells and the
 * selected model elements.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.Zoomable;
import de.fenmedor.gui.tools.diagrams.kits.DiagramKitApi;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;

import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JToolBar;

import org.jgraph.graph.DefaultGraphCell;

public interface IDiagramControl extends ISheet, Zoomable {

    DiagramKitApi getKit();

    boolean isEditing();

    JToolBar getToolBar();

    int getClicksForInsert();

    void insert(Element2 element);

    DefaultGraphCell insertNode(Point2D where, Class ModelClass, Diagram diagram);

    DefaultGraphCell insertNodeWithEditing(Point2D where, Class ModelClass, String newName, Diagram diagram);

    DefaultGraphCell insertAggregateNode(Point2D where, Class ModelClass, String newName, String wantedKey);

    DefaultGraphCell insertArrow(Box source, Box target, int sourcePort, int targetPort);

    void removeFromModel(Element2 sel);

    void editSelection();

    DefaultGraphCell getSelectionCell();

    Object[] getSelectionCells();

    void setSelectionCells(Object[] selectionCells);

    DiagramAbstraction getDiagramAbstraction();

    void saveNavcoordsForAllEdges(boolean b);

    void removeSelection();

    List getSelectedModelElements();

    ScreenState2 getScreenState();

    void requestFocus();
}
