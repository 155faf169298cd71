/*
 * Adds a new box next to the selected box and joins the two with an arrow. connectFromSource and
 * connectToTarget differ only in the arrow's direction. connectEnd reads the selected cell's
 * bounds and the box's stored angle, and findFreePosition picks a point 175 units away along that
 * angle. insertBox then creates the new box inside an undoable update, and insertArrow links the
 * two boxes through the control. Afterwards the selected box's angle is advanced, so the next
 * insertion lands elsewhere, and the original cell is selected again.
 */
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

public class ArrowCreator implements ArrowConnector {
    private IDiagramControl control;

    private DiagramGraph editor;

    public ArrowCreator(DiagramGraph editor, IDiagramControl control) {
        this.editor = editor;
        this.control = control;
    }

    public void connectFromSource() {
        connectEnd(ArrowEnd.FROM);
    }

    public void connectToTarget() {
        connectEnd(ArrowEnd.TO);
    }

    private void connectEnd(ArrowEnd end) {
        DefaultGraphCell selectedCell = (DefaultGraphCell) editor.getSelectionCell();
        if (selectedCell != null) {
            if (isBox(selectedCell)) {
                Box box = (Box) selectedCell.getUserObject();
                Diagram diagram = (Diagram) box.getParentElement();
                // The result holds x, y and the angle actually used, which may be larger than the
                // stored one if the first spot fell off the canvas.
                double[] res = findFreePosition(GraphConstants.getBounds(selectedCell.getAttributes()), box.getAngle());
                double x = res[0];
                double y = res[1];
                double angle = res[2];

                // The casts to int cut off the fractional part, for example 174.9 becomes 174.
                Point point = new Point((int) x, (int) y);
                // The selected cell's text becomes the argument of the undo label for the
                // insertion.
                DefaultGraphCell newCell = insertBox(point, selectedCell.toString(), diagram);
                if (newCell != null) {
                    Box newBox = (Box) newCell.getUserObject();

                    // cards have no connectors, so no arrow is inserted for them
                    if (newBox != null && !(newBox.getRef() instanceof Card)) {
                        // With FROM the new box is the arrow's source; with TO the selected box is
                        // the source and the new box the target.
                        switch (end) {
                            case FROM:
                                insertArrow(newCell, selectedCell, selectedCell.toString(), diagram);
                                break;
                            case TO:
                                insertArrow(selectedCell, newCell, selectedCell.toString(), diagram);
                                break;
                        }
                    }
                }

                // refresh the GUI
                control.refresh(null);

                // and turn the direction into the next
                box.setAngle(angle + .54);

                // And make the selected cell selected again:
                editor.setSelectionCell(selectedCell);
            }
        }
    }

    private double[] findFreePosition(Rectangle2D rect, double angle) {
        double xStart = rect.getX();
        double yStart = rect.getY();

        // Angle 0 points straight up because screen y grows downward. From (200, 300), angle 0
        // gives (200, 125) and angle π/2 gives (375, 300).
        double xNew = xStart + Math.sin(angle) * 175;
        double yNew = yStart - Math.cos(angle) * 175;

        // Each turn rotates by 0.54 radians until both coordinates are non-negative. From (10, 10)
        // at angle 0, y is −165, so the angle steps on to 0.54, 1.08 and so on.
        while (xNew < 0 || yNew < 0) {
            angle += 0.54;
            xNew = xStart + Math.sin(angle) * 175;
            yNew = yStart - Math.cos(angle) * 175;
        }

        // The angle is reduced modulo 2π before it is stored back. Java's % keeps the dividend's
        // sign, so a negative angle stays negative.
        return new double[]{xNew, yNew, angle % (2 * Math.PI)};
    }

    private DefaultGraphCell insertBox(Point point, String undoAction, Diagram planDia) {
        String pattern = "UndoableEdit.insertBox_{0}";
        // The update opened here is closed by endUpdate on success or by rollbackUpdate on an
        // exception, always with the same pattern.
        planDia.beginUpdate(pattern, undoAction);
        DefaultGraphCell box = null;
        try {
            box = control.insertNodeWithEditing(point, Box.class, null, null);

            control.setSelection(box.getUserObject());
            editor.setEditing(true);
        } catch (Exception e) {
            // The returned cell is null if insertNodeWithEditing threw, but it is the created cell
            // if a later step threw; connectEnd checks only for null.
            planDia.rollbackUpdate(pattern, e);
            return box;
        }
        planDia.endUpdate(pattern);
        return box;
    }

    private void insertArrow(DefaultGraphCell sourceCell, DefaultGraphCell targetCell, String undoAction,
                             Diagram planDia) {
        Box sourceNode = (Box) sourceCell.getUserObject();
        Box targetNode = (Box) targetCell.getUserObject();

        // The box order alone sets the arrow's direction: the first box is the source, the second
        // the target.
        control.insertArrow(sourceNode, targetNode, 0, 0);
    }

    private boolean isBox(DefaultGraphCell cell) {
        return cell.getUserObject() instanceof Box;
    }
}
