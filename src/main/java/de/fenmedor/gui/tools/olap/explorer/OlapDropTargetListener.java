/*
 * Handles a drop of OLAP element ids onto a diagram. onDrop splits the dropped text on '^'. When
 * there are several ids, each is added as a new factor with a box. A single id either replaces the
 * id of an OLAP factor under the pointer, after the user confirms, or is added like the others.
 * Each model change runs inside its own undo transaction on the diagram's storage. The Olap
 * component, the diagram tool and the model are looked up from the screen context once, during
 * construction.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.Zoomable;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapColors;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Point;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.PortView;

public class OlapDropTargetListener {

    // Class Static Variables

    private static final String updateTitle = I18N.get("GUI").getString("OlapDropTargetListener.updateTitle");

    // Constructor Related Variables

    private JGraph graph;
    private de.fenmedor.model.elems.Diagram diagram;
    private ScreenState2 context;

    // Other Variables

    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    /**
     * Resolved in init from the context's method registry. It supplies lastKeyPart when factors
     * are named.
     */
    private Olap olap;
    /**
     * Set on every drop from the diagram tool's currently active sheet, not at construction.
     */
    private Zoomable diagramView;
    private DiagramKitFactory diagramTool;
    private ContextManager2 project;

    public OlapDropTargetListener(JGraph graph, de.fenmedor.model.elems.Diagram diagram, ScreenState2 context) {
        this.graph = graph;
        this.diagram = diagram;
        this.context = context;
        init();
    }

    private void init() {
        olap = (Olap) context.getMethods().findComponent("Olap");
        diagramTool = (DiagramKitFactory) context.getMethods().findTool("DiagramTool");
        this.project = context.getModel();
    }

    /**
     * Does nothing for null text. Empty text, or text made only of '^', yields no tokens and also
     * does nothing.
     */
    public void onDrop( String dropped, Point location ) {

        if( dropped == null ) return;

        diagramView = (Zoomable) diagramTool.getActiveSheet();
        // The location is passed with the active sheet's zoom factor to scalePoint before hit
        // testing and placement, so all later steps use that adjusted point.
        GuiUtilities.scalePoint( location, diagramView.getZoomFactor() );
        StringTokenizer elements = new StringTokenizer( dropped, "^" );
        // For "a^b^c" three tokens are counted and all are added. The check for a factor under the
        // pointer is made only for a single id.
        if( elements.countTokens() > 1 ) {
            // drop of multiple elements simply add them
            addElements( elements, location );
        }
        else
        if( elements.countTokens() == 1 ) {
            // find a box underneath mouse position, if there is one, update the box
            // else add a new factor box for each element
            Factor factor = findFactorAt( location );
            // A non-OLAP factor under the pointer is not updated. The id is added as a new factor
            // instead.
            if( null != factor && factor.isOlap() ) {
                updateFactorElement( factor, elements.nextToken(), location );
            }
            else {
                addElements( elements, location );
            }
        }
    }

    /**
     * Runs later on the event queue, so the confirm dialog opens after the drop handling returns.
     * The id and the unique name change together in one undo transaction, and only when the user
     * answers yes and the id differs.
     */
    private void updateFactorElement( final Factor factor, final String paloId, final Point location ) {

        assert factor.isOlap();

        final String text = I18N.get("GUI").getString(
                "OlapDropTargetListener.updateText", factor.getName());

        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                // Zero is YES_OPTION. Answering No or closing the dialog leaves the factor
                // unchanged.
                if( 0 != JOptionPane.showConfirmDialog(null, text, updateTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) )
                    return;
                // in case of same paloId do nothing
                if( paloId.equals( factor.getPaloId() ) ) return;

                UndoTransaction undoAction = diagram.getStorage().createEdit("Update ID", true);
                try {
                    factor.setPaloId(paloId);
                    factor.setName( OlapUtils.uniqueFactorName( diagram.getProject(), olap.lastKeyPart(paloId) ) );
                } catch (Exception ex) {
                    // A failure aborts the transaction. end is still called in finally, so the
                    // transaction is always closed.
                    undoAction.abort( ex, "" );
                } finally {
                    undoAction.end();
                }
            }
        });
    }

    /**
     * Places each factor 20 pixels right and down from the previous one, and changes the passed
     * point in place. Three ids dropped at (100,100) land at (100,100), (120,120) and (140,140).
     */
    private void addElements( StringTokenizer elements, Point location ) {
        while( elements.hasMoreTokens() ) {
            String paloId = elements.nextToken();
            logger.fine( "Add Palo Element[" + paloId + "]" );
            addElement(paloId, location);
            // computing location offset of next Factor
            location.x += 20;
            location.y += 20;
        }
    }

    /**
     * Creates a read-type input-series auxiliary factor in the diagram's subsystem, plus a box for
     * it at the location. The box gets a unique name built from the last part of the id, and all
     * of this happens in one undo transaction.
     */
    private void addElement( String paloId, Point location ) {

        UndoTransaction undoAction = diagram.getStorage().createEdit("Transformation", true);
        try {
            Coord coord = new Coord();
            coord.setXpos(location.x);
            coord.setYpos(location.y);

            Factor factor = new Factor();
            factor.setPaloId(paloId);
            factor.setType("auxiliary");
            factor.setFormulaType("inputSeries");
            factor.setPaloType("read");
            ((Subsystem)diagram.getRef()).addElement(factor);

            Box box = new Box();
            box.setRef(factor);
            box.setColor(OlapColors.primaryColor);
            box.setName(OlapUtils.uniqueFactorName(diagram.getProject(), olap.lastKeyPart(paloId)));
            box.addElement(coord);
            diagram.addElement(box);

        } catch (Exception ex) {
            undoAction.abort( ex, "" );
        } finally {
            undoAction.end();
        }
    }

    /**
     * Returns the factor under the point, taken either from the cell's user object or from a box's
     * ref. It returns null when there is no port view, when the port's parent is not connectable,
     * or when the cell holds something else.
     */
    private Factor findFactorAt( java.awt.Point location ) {
        PortView port = graph.getPortViewAt(location.getX(), location.getY());
        if (port == null) return null;
        Map attributes = port.getParentView().getAllAttributes();
        if (!GraphConstants.isConnectable(attributes)) return null;
        // Fetch Cell under Mousepointer
        Object cell = graph.getNextCellForLocation(
                port,
                location.x,
                location.y);

        if( cell instanceof DefaultGraphCell ) {
            Object uo = ((DefaultGraphCell) cell).getUserObject();
            if (uo instanceof Factor) {
                return (Factor) uo;
            } else {
                if (uo instanceof Box) {
                    return (Factor) ((Box) uo).getRef();
                }
                else {
                    return null;
                }
            }
        }
        return null;
    }
}
