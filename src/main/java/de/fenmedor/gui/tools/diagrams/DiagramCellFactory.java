/*
 * Declares a component contract for building JGraph cells for a Diagram, adding and filtering
 * element lists against a diagram, resizing a layout to a width and height, and exposing a
 * DiagramKitFactory presenter and an IPath; no implementation is given here.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.IComponent;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.model.elems.Diagram;

import java.awt.geom.Point2D;
import java.util.List;

import org.jgraph.graph.DefaultGraphCell;

public interface DiagramCellFactory extends IComponent {

    // ------------------------------------------------------- PUBLIC METHODS
    public DefaultGraphCell createCell(Point2D origin, Class predecessor,
            String cell_name, Diagram diagram);

    public void addElements(List elements, Diagram diagram);

    public List filterElements(List elements, Diagram diagram);

    public void updateLayout(int width, int height);

    public DiagramKitFactory getPresenter();

    public IPath getPath();
}

// ################################################################ END CLASS
// ##############################################################
