package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.tools.diagrams.DiagramGraph;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Diagram;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

/**
 * Link actions do things like link the selected object to a new, generated, object.
 */
public class ArrowLinker implements ArrowLinkActions {

    private IDiagramControl diagramControl;
    private DiagramGraph selector;

    public ArrowLinker(DiagramGraph selector, IDiagramControl diagramControl) {
        this.selector = selector;
        this.diagramControl = diagramControl;
    }

    public void linkFrom() {
        linkSelected(ConnectEnd.FROM);
    }

    public void linkTo() {
        linkSelected(ConnectEnd.TO);
    }

    /**
     * Link the currently selected cell.
     * <p>When linking, this method will create a new cell a reasonable distance from the selected one, and
     * will prefer to place the new cell in the same angle from the source as last time, with a
     * little offset, if possible.
     *
     * @param direction the link direction
     */
    private void linkSelected(ConnectEnd direction) {
        DefaultGraphCell sourceCell = (DefaultGraphCell)selector.getSelectionCell();
        // Does nothing unless exactly a box cell is selected.
        if (sourceCell != null && isBoxCell(sourceCell)) {
            Box fromBox = (Box)sourceCell.getUserObject();
            Diagram diagram = (Diagram)fromBox.getParentElement();

            double[] positionInfo = findOpenPosition(GraphConstants.getBounds(sourceCell.getAttributes()), fromBox.getAngle());
            Point insertPoint = new Point((int)positionInfo[0], (int)positionInfo[1]);
            double angle = positionInfo[2];

            DefaultGraphCell createdCell = insertBox(insertPoint, sourceCell.toString(), diagram);
            if (createdCell != null) {
                Box box2 = (Box)createdCell.getUserObject();
                if (box2 != null) {
                    // Card boxes get no arrow; the new box is still inserted.
                    if (!(box2.getRef() instanceof Card)) {
                        switch (direction) {
                            case FROM:
                                insertArrow(createdCell, sourceCell, sourceCell.toString(), diagram);
                                break;
                            case TO:
                                insertArrow(sourceCell, createdCell, sourceCell.toString(), diagram);
                                break;
                        }
                    }
                }
            }
            diagramControl.refresh(null);

            // Remember the current angle and add a bit for initial placement of the next new box
            fromBox.setAngle(angle + 0.54);

            // Keep the source cell selected
            selector.setSelectionCell(sourceCell);
        }
    }

    /**
     * Search for a place at a fixed distance and an angle where neither coordinate is negative
     *
     * @param inBounds  the bounds of the source box
     * @param inAngle the preferred angle at the source box
     * @return the position and angle to place the new box
     */
    private double[] findOpenPosition(Rectangle2D inBounds, double inAngle) {
        // Places the new box 175 units from the source's top-left corner. Angle 0 points straight
        // up, because y = -cos(angle).
        double boundsX = inBounds.getX();
        double boundsY = inBounds.getY();
        double destinationX = boundsX + 175.0 * Math.sin(inAngle);
        double destinationY = boundsY - 175.0 * Math.cos(inAngle);
        double angle = inAngle;

        // Check if the position is off-screen, and try a new position
        while (destinationX < 0 || destinationY < 0) {
            angle += 0.54;
            destinationX = boundsX + 175.0 * Math.sin(angle);
            destinationY = boundsY - 175.0 * Math.cos(angle);
        }
        // The angle is wrapped into [0, 2π) for storage; an angle that is already negative stays
        // negative.
        return new double[]{destinationX, destinationY, angle % (Math.PI * 2)};
    }

    private DefaultGraphCell insertBox(Point point, String name, Diagram diagram) {
        String transactionName = "UndoableEdit.insertBox_{0}";
        diagram.beginUpdate(transactionName, name);
        DefaultGraphCell cell = null;
        try {
            cell = diagramControl.insertNodeWithEditing(point, Box.class, null, null);
            diagramControl.setSelection(cell.getUserObject());
            selector.setEditing(true);
        } catch (Exception e) {
            diagram.rollbackUpdate(transactionName, e);
            return cell;
        }
        diagram.endUpdate(transactionName);
        return cell;
    }

    private void insertArrow(DefaultGraphCell sourceCell, DefaultGraphCell destinationCell, String name, Diagram diagram) {
        Box boxSource = (Box)sourceCell.getUserObject();
        Box boxTarget = (Box)destinationCell.getUserObject();
        // The name and diagram parameters are unused here.
        diagramControl.insertArrow(boxSource,boxTarget,0,0);
    }

    private boolean isBoxCell(DefaultGraphCell cell) {
        return cell.getUserObject() instanceof Box;
    }
}
