/*
 * Turns a drop of Palo element ids onto a diagram into factors and boxes. drop scales the screen
 * point by the abstraction view's zoom and makes sure the model has a time unit. It then checks
 * whether the point hits a factor; a hit does nothing. On empty space, each '#'-separated id is
 * first matched to an existing project factor. Otherwise it is resolved to a Palo element, which
 * marks that element's server as used and adds a new read box. Services come from the GUI
 * component factory once, in the constructor.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.ColorScheme;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.tools.AbstractionView;
import de.fenmedor.gui.tools.diagrams.DiagramTool;
import de.fenmedor.methods.ComponentFactory;
import de.fenmedor.methods.editor.DiagramEditing;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapColors;
import de.fenmedor.methods.olap.OlapDatabaseUtil;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.OlapServer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.undo.UndoSession;

import java.awt.Point;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.PortView;
import org.palo.api.Connection;
import org.palo.api.Database;
import org.palo.api.Element;

public class OlapDiagramDropper {
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    private JGraph graph;
    private Diagram diagram;
    private DiagramEditing editingMethod;
    private Olap olap;
    private AbstractionView diagramTool;
    private DiagramTool diagramToolAccess;

    /**
     * initServices does not touch graph, so assigning the graph after it is harmless.
     */
    public OlapDiagramDropper(JGraph _graph, Diagram diagram, GuiContext guiContext) {
        this.diagram = diagram;
        initServices(guiContext);
        this.graph = _graph;
    }


    private void initServices(GuiContext guiContext) {
        ComponentFactory factory = guiContext.getComponentFactory();
        editingMethod       = (DiagramEditing) factory.getComponent("Editing");
        olap                = (Olap) factory.getComponent("Olap");
        diagramToolAccess   = (DiagramTool) guiContext.getComponentFactory().getService("DiagramTool");
    }


    /**
     * A null id is ignored. The point is changed in place, both by scaling and by the per-box
     * shifts, so the caller's Point object is modified.
     */
    public void drop(String _palo_id, java.awt.Point point) {
        if (_palo_id == null) {
            return;
        }

        // The view is fetched on every drop so the zoom factor current at that moment is applied.
        diagramTool = (AbstractionView) diagramToolAccess.getAbstractionView();
        ColorScheme.scalePoint(point, diagramTool.getZoomFactor());

        ensureTimeUnit();

        Factor f = factorAt(point);

        if (f == null) {
            dropPaloElements(_palo_id, point);
        } else {
            dropFactor(f, _palo_id, point);
        }
    }


    private void ensureTimeUnit() {
        if (diagram == null) {
            return;
        }

        // Expects at least one Model element in the project and uses the first. A null, empty or
        // "nounit" time unit is replaced with "days".
        Model model = (Model) diagram.getProject().findElementsByClass(Model.class).get(0);
        String timeUnit = model.getTimeUnit();

        if (timeUnit == null || timeUnit.equals("") || "nounit".equals(timeUnit)) {
            model.setTimeUnit("days");
        }
    }


    private void dropFactor(Factor f, String _palo_id, Point point) {
        // Dropping onto an existing factor does nothing.
    }


    private void dropPaloElements(String _palo_id, Point point) {
        // StringTokenizer skips empty tokens, so "a##b" yields only "a" and "b".
        StringTokenizer st = new StringTokenizer(_palo_id, "#");
        Element e;
        String factorTypeId;

        while (st.hasMoreTokens()) {

            //
            // Process Palo Element.
            //

            factorTypeId = st.nextToken();

            logger.fine(new StringBuilder("Add Palo Element[").append(factorTypeId).append("]").toString());

            //
            // Try to find an already existing factor.
            //

            Factor factor = OlapDatabaseUtil.findFactor(diagram.getProject(), factorTypeId);

            // A reused factor is placed at the current point, and continue skips the shift, so the
            // next element lands on the same spot.
            if (factor != null) {
                editingMethod.addFactor(diagram, factor, point);
                continue;
            }

            //
            // No factor found for paloId, operate on the Palo directly.
            //

            e = olap.findElement(factorTypeId);

            // Ids that match neither a factor nor a Palo element are skipped without moving the
            // point.
            if (e == null) {

                //
                // No palo element for paloId.
                //

                continue;
            }

            // Each database should be marked as used when using an element of it.

            Project project = diagram.getProject();
            // The element's database connection is looked up as an OlapServer in the exchange. If
            // none exists, one is created and bound to the connection. The server is flagged as
            // used inside a named undo transaction; errors are reported to the session, which is
            // disposed in every case.
            Exchange exchange = project.getExchange();
            Database db = e.getDimension().getDatabase();
            Connection connection = db.getConnection();
            OlapServer server = exchange.getOlapServer(connection);
            UndoSession session = project.getStorage()
                    .startNamedTransaction("Set used flag", true);

            try {
                if( server == null ) {
                    server  = new OlapServer();
                    exchange.addElement(server);
                    server.setData(connection);
                }
                server.setUsed( true );
            } catch( Exception cme ) {
                session.reportError(cme, "Set used flag");
            } finally {
                session.dispose();
            }

            // shouldAddAsWrite returns false, so each new element gets a read box.
            if (shouldAddAsWrite(e)) {
                addWriteBox(e, factorTypeId, point);
            } else {
                addReadBox(e, factorTypeId, point);
            }

            //
            // Next drop lower right
            //

            point.x += 20;
            // Example: three new elements dropped at (100,100) land at (100,100), (120,120) and
            // (140,140).
            point.y += 20;
        }
    }


    private boolean shouldAddAsWrite(Element e) {
        return false;
    }


    private void addReadBox(Element e, String factorTypeId, Point point) {
        // Builds a Factor of type "auxiliary" fed by an "inputSeries" formula, adds it to the
        // diagram's referenced Subsystem, then adds a Box that points at the factor. The box is
        // named after the element and placed at a copy of the point's coordinates. Everything runs
        // in one undo transaction.
        UndoSession session = diagram.getStorage().startTransaction("Transformation", true);

        try {
            Coord coord = new Coord();
            coord.setXpos(point.x);
            coord.setYpos(point.y);

            Factor factor = new Factor();
            factor.setPaloId(factorTypeId);
            factor.setType("auxiliary");
            factor.setFormulaType("inputSeries");
            factor.setPaloType("read");
            ((Subsystem) diagram.getRef()).addElement(factor);

            Box b = new Box();
            b.setRef(factor);
            b.setColor(OlapColors.READ);
            b.setName(e.getName());
            b.addElement(coord);
            diagram.addElement(b);

        } catch (Exception cme) {
            session.reportError(cme, "");
        } finally {
            session.dispose();
        }
    }


    private void addWriteBox(Element e, String factorTypeId, Point point) {
        // Same construction as addReadBox, but the factor is "manual" with palo type "write" and
        // the box uses the write colour.
        UndoSession session = diagram.getStorage().startTransaction("Transformation", true);

        try {
            Coord coord = new Coord();
            coord.setXpos(point.x);
            coord.setYpos(point.y);

            Factor factor = new Factor();
            factor.setPaloId(factorTypeId);
            factor.setType("auxiliary");
            factor.setFormulaType("manual");
            factor.setPaloType("write");
            ((Subsystem) diagram.getRef()).addElement(factor);

            Box b = new Box();
            b.setRef(factor);
            b.setColor(OlapColors.WRITE);
            b.setName(e.getName());
            b.addElement(coord);
            diagram.addElement(b);

        } catch (Exception cme) {
            session.reportError(cme, "JSONImport");
        } finally {
            session.dispose();
        }
    }


    private Factor factorAt(Point loc) {
        // Only a connectable port under the point counts. The cell found there yields a Factor
        // either directly or through a Box's reference; any other cell gives null.
        PortView port = graph.getPortViewAt(loc.getX(), loc.getY());

        if (port == null || !GraphConstants.isConnectable(port.getParentView().getAllAttributes()))
            return null;

        Object view = graph.getNextCellForLocation(port, loc.x, loc.y);
        if (view instanceof DefaultGraphCell) {
            Object userObject = ((DefaultGraphCell) view).getUserObject();
            if (userObject instanceof Factor)
                return (Factor) userObject;
            else if (userObject instanceof Box)
                return (Factor) ((Box) userObject).getRef();
        }
        return null;
    }
}
