/*
 * Turns Palo element ids dropped on a diagram into boxes. A drop first makes sure the project's
 * first Model has a time unit, then checks whether the drop point hits a factor. If it does, the
 * drop goes to dropOnFactor; otherwise each "#"-separated id is handled in turn. An id that
 * matches a factor already in the project gets a new box for that factor through the Editing
 * service. Any other id is resolved through Olap, its server entry is registered and marked used,
 * and a new factor and box are created inside an undo transaction.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.Editing;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapColors;
import de.fenmedor.methods.olap.OlapHelper;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.OlapServer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.undo.UndoTransaction;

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
import org.palo.api.OlapObject;

/**
 * Drop handler placing Palo elements on a diagram.
 */
public class PaloElementDropper
{
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());
    private JGraph graph;
    private Diagram diagram;
    private Editing editor;
    private Olap olap;

    /**
     * Needs a ScreenState2 whose method components include "Editing" and "Olap"; both are looked
     * up once here and kept.
     */
    public PaloElementDropper(JGraph graph, Diagram diagram, ScreenState2 guiController)
    {
        this.graph = graph;
        this.diagram = diagram;
        resolveServices(guiController);
    }

    /**
     * Both services are cast directly, so a component registered under either name with another
     * type fails here with a ClassCastException.
     */
    private void resolveServices(ScreenState2 guiController)
    {
        ComponentLookup methods = guiController.getMethods();
        editor = (Editing) methods.findComponent("Editing");
        olap = (Olap)methods.findComponent("Olap");
    }

    public void onDrop(String ids, Point location)
    {
        // A null id string is ignored before any change is made, including the time-unit default.
        if(ids == null) return;
        ensureTimeUnit();
        Factor target = findFactorAt(location);
        if(target == null)
        {
            addPaloElements(ids, location);
        }
        else
        {
            dropOnFactor(target, ids, location);
        }
    }

    /**
     * Uses the first Model found in the project, and get(0) throws if the project has none. A
     * null, empty or "nounit" unit is replaced with "days".
     */
    private void ensureTimeUnit()
    {
        if(diagram == null) return;
        Model m = (Model) diagram.getProject().findElementsByClass(Model.class).get(0);
        String unit = m.getTimeUnit();
        if(unit == null || unit.equals("") || "nounit".equals(unit))
        {
            m.setTimeUnit("days");
        }
    }

    /** Dropping onto an existing factor is not handled. */
    private void dropOnFactor(Factor target, String ids, Point location)
    {
    }

    private void addPaloElements(String ids, Point point)
    {
        // Example: ids "a#b" dropped at (100,100), with neither id matching an existing factor,
        // give boxes at (100,100) and (120,120). The caller's Point ends at (140,140), because the
        // shift is applied to it directly. Ids that match existing factors get their box at the
        // current point and do not shift it.
        StringTokenizer st = new StringTokenizer(ids, "#");
        while(st.hasMoreTokens())
        {
            String id = st.nextToken();
            logger.fine("Add Palo Element[" + id + "]");
            Factor basisFactor = OlapHelper.findOlapFactorById(diagram.getProject(),id);
            if(basisFactor != null)
            {
                editor.createBoxAt(diagram, basisFactor, point);
            }
            else
            {
                // Ids that Olap does not resolve to an Element, including a null result, are
                // skipped without notice.
                OlapObject found = olap.resolveObject(id);
                Element element = found instanceof Element ? (Element) found : null;
                if(element == null) continue;

                Project proj = diagram.getProject();
                Exchange eb = proj.getExchange();
                // Looks up the exchange's server entry for the connection of the element's
                // database; if none exists, one is created and added below.
                Database db = element.getDimension().getDatabase();
                Connection connection = db.getConnection();
                OlapServer server = eb.getOlapServer(connection);

                // A failure while adding or flagging the server is rolled back and not rethrown,
                // so the loop still goes on to create the box. end() runs in every case.
                UndoTransaction transaction = proj.getStorage().createEdit("Set used flag", true);
                try
                {
                    if(server == null)
                    {
                        server = new OlapServer();
                        eb.addElement(server);
                        server.setData(connection);
                    }
                    server.setUsed(true);
                }
                catch (Exception e)
                {
                    transaction.rollback(e, "Set used flag");
                }
                finally
                {
                    transaction.end();
                }

                if(isSeriesElement(element))
                {
                    addWriteBox(element, id, point);
                }
                else
                {
                    addReadBox(element, id, point);
                }
                point.x += 20;
                point.y += 20;
            }
        }
    }

    private boolean isSeriesElement(Element element)
    {
        return false;
    }

    /**
     * Creates a read-linked factor (type "auxiliary", formula "inputSeries") in the Subsystem the
     * diagram refers to, plus a primary-coloured box at the point bound to it. Both additions
     * share one undo edit, so an exception rolls back the pair.
     */
    private void addReadBox(Element paloElement, String id, Point point)
    {
        UndoTransaction transaction = diagram.getStorage().createEdit("Transformation", true);
        try
        {
            Coord coord = new Coord();
            coord.setXpos(point.x);
            coord.setYpos(point.y);

            Factor f = new Factor();
            f.setPaloId(id);
            f.setType("auxiliary");
            f.setFormulaType("inputSeries");
            f.setPaloType("read");
            ((Subsystem)diagram.getRef()).addElement(f);

            Box b = new Box();
            b.setRef(f);
            b.setColor(OlapColors.primaryColor);
            b.setName(paloElement.getName());
            b.addElement(coord);

            diagram.addElement(b);
        }
        catch (Exception e)
        {
            transaction.rollback(e, "");
        }
        finally
        {
            transaction.end();
        }
    }

    /**
     * Same steps as addReadBox, but the factor is write-linked with a "manual" formula and the box
     * uses the grid colour.
     */
    private void addWriteBox(Element paloElement, String id, Point point)
    {
        UndoTransaction transaction = diagram.getStorage().createEdit("Transformation", true);
        try
        {
            Coord coord = new Coord();
            coord.setXpos(point.x);
            coord.setYpos(point.y);

            Factor f = new Factor();
            f.setPaloId(id);
            f.setType("auxiliary");
            f.setFormulaType("manual");
            f.setPaloType("write");
            ((Subsystem)diagram.getRef()).addElement(f);

            Box b = new Box();
            b.setRef(f);
            b.setColor(OlapColors.gridColor);
            b.setName(paloElement.getName());
            b.addElement(coord);

            diagram.addElement(b);
        }
        catch (Exception e)
        {
            transaction.rollback(e, "JSONImport");
        }
        finally
        {
            transaction.end();
        }
    }

    /** If a factor is on target location, then return it. */
    private Factor findFactorAt(Point location)
    {
        PortView portView = graph.getPortViewAt(location.getX(), location.getY());
        // Only a port whose parent view is marked connectable is considered; any other spot under
        // the cursor counts as empty space.
        boolean isConnectable = portView != null
                && GraphConstants.isConnectable(portView.getParentView().getAllAttributes());
        if(isConnectable)
        {
            Object cell = graph.getNextCellForLocation(portView, location.x, location.y);
            if(cell instanceof DefaultGraphCell)
            {
                Object userObject = ((DefaultGraphCell) cell).getUserObject();
                if(userObject instanceof Factor)
                {
                    return (Factor) userObject;
                }
                else if(userObject instanceof Box)
                {
                    // A box yields the factor it references; its ref is cast to Factor.
                    return (Factor) ((Box) userObject).getRef();
                }
            }
        }
        // A null result makes onDrop create new elements at the location.
        return null;
    }
}
