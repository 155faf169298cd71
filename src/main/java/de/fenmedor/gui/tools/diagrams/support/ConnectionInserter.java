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
 * Implements the creation of new boxes plus connecting them to other boxes. Either the relation is from an existing box to the inserted box or from the inserted box to an existing one.
 */
public class ConnectionInserter implements ConnectionActions
{
    private DiagramGraph diagramView;
    private IDiagramControl control;

    public ConnectionInserter(DiagramGraph diagramView, IDiagramControl control)
    {
        this.diagramView = diagramView;
        this.control = control;
    }

    public void connectFromSelection()
    {
        insertConnected(ConnectEnd.FROM);
    }

    public void connectToSelection()
    {
        insertConnected(ConnectEnd.TO);
    }

    /**
     * Only runs when exactly one selected cell holds a Box.
     */
    private void insertConnected(ConnectEnd connectEnd)
    {
        // Get current selection
        DefaultGraphCell currentCell = (DefaultGraphCell) diagramView.getSelectionCell();
        // Exception Handling
        if (currentCell == null)
        {
            return; // Action is ignored
        }
        if (!isBoxCell(currentCell))
        {
            return; // Action is ignored
        }
        // Get environment
        Box currentElement = (Box) currentCell.getUserObject();
        // The cast assumes the box's parent element is a Diagram.
        Diagram targetSurface = (Diagram) currentElement.getParentElement();
        // Get the location of the current box and of the new box
        Rectangle2D currentBounds = GraphConstants.getBounds(currentCell.getAttributes());
        double currentAngle = currentElement.getAngle();
        double[] result = nextPosition(currentBounds, currentAngle);
        // Casting to int truncates the position, for example 212.9 becomes 212.
        Point point = new Point((int) result[0], (int) result[1]);
        currentAngle = result[2];
        // Have a new boxCell inserted
        DefaultGraphCell newCell = insertBox(point,
                                             currentCell.toString(),
                                             targetSurface);
        if (newCell != null)
        {
            Box newElement = (Box) newCell.getUserObject();
            // prevent pixie dust insertion
            if (newElement != null && !(newElement.getRef() instanceof Card))
            {
                switch (connectEnd)
                {
                    case FROM:
                        // Insert from current to new
                        insertArrow(currentCell, newCell, currentCell.toString(),
                                    targetSurface);
                        break;
                    case TO:
                        // Insert from new to current
                        insertArrow(newCell, currentCell, currentCell.toString(),
                                    targetSurface);
                        break;
                }
            }
        }
        control.refresh(null);
        // persist current angle for further insertion
        currentAngle += 0.54;
        currentElement.setAngle(currentAngle);
        // Repair selection
        diagramView.setSelectionCell(currentCell);
    }

    /**
     * Returns {x, y, angle}. Angle 0 places the new box 175 px straight above: newX = x, newY = y
     * - 175. The angle is advanced until neither coordinate is negative.
     */
    private double[] nextPosition(Rectangle2D currentBounds, double currentAngle)
    {
        // Retrieve parameters
        double currentX = currentBounds.getX();
        double currentY = currentBounds.getY();
        // Calculate new position using the resulting angle
        double arrowLength = 175.0;
        double newX = currentX + Math.sin(currentAngle) * arrowLength;
        double newY = currentY - Math.cos(currentAngle) * arrowLength;
        // Check position and modify the angle if necessary
        while (newX < 0.0 || newY < 0.0)
        {
            currentAngle += 0.54;
            newX = currentX + Math.sin(currentAngle) * arrowLength;
            newY = currentY - Math.cos(currentAngle) * arrowLength;
        }
        // The angle is wrapped into one turn so the value saved on the box stays bounded.
        return new double[] { newX, newY, currentAngle % (2 * Math.PI) };
    }

    private DefaultGraphCell insertBox(Point point, String title,
                                       Diagram targetSurface)
    {
        String undoKey = "UndoableEdit.insertBox_{0}";
        // start of update
        targetSurface.beginUpdate(undoKey, title);
        DefaultGraphCell boxCell = null;
        try
        {
            boxCell = control.insertNodeWithEditing(point,
                                                    Box.class,
                                                    null, null);
            // select new element
            control.setSelection(boxCell.getUserObject());
            // start editing immediately
            diagramView.setEditing(true);
        }
        catch (Exception e)
        {
            targetSurface.rollbackUpdate(undoKey, e);
            // On failure the returned cell may be null or a cell whose insertion was rolled back.
            return boxCell;
        }
        // end of update
        targetSurface.endUpdate(undoKey);
        return boxCell;
    }

    /**
     * The title and surface are not used; the arrow is inserted with both offsets 0.
     */
    private void insertArrow(DefaultGraphCell source,
                             DefaultGraphCell target, String title, Diagram targetSurface)
    {
        Box startBox = (Box) source.getUserObject();
        Box endBox = (Box) target.getUserObject();
        control.insertArrow(startBox, endBox, 0, 0);
    }

    private boolean isBoxCell(DefaultGraphCell cell)
    {
        return cell.getUserObject() instanceof Box;
    }
}
