package de.fenmedor.methods.olap;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.i18n.IMessageBundle;
import de.fenmedor.methods.olap.info.CubeInfo;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Dim;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.OlapDatabase;
import de.fenmedor.model.elems.OlapServer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Transformation;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.StringUtil2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.ConnectionProfile;
import org.palo.api.Connection;
import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.OlapObject;
import org.palo.api.impl.Level;

/**
 * Mix of different utility methods for OLAP connections.
 * 
 */
public final class OlapUtils {

    /**
     * Hidden constructor.
     */
    private OlapUtils() {
        super();
    }

    /**
     * Check if the OLAP-Type is 2.
     * 
     * @return true: OLAP-Type is "2"
     */
    public static boolean isPaloConnection(Connection conn) {

        // The value 2 is compared as given.
        return conn.getOlapType() == 2;
    }

    /**
     * Check if the {@link Connection} is an {@link Connection#isSSAS() SSAS}
     * 
     * @param conn
     *            the connection
     * @return true: the connection is MS-SSAS
     */
    public static boolean isSsasConnection(Connection conn) {
        return conn.isSSAS();
    }

    /**
     * Check if the connection is a SAP-BW connection.
     * 
     * @param conn
     * 
     * @return true: this is a SAP-BW server.
     */
    public static boolean isSapConnection(Connection conn) {

        // A connection counts as SAP BW when either the profile type says so or the OLAP type is
        // 7.
        return "SAP BW".equals(conn.getProfile().type) || conn.getOlapType() == 7;
    }

    /**
     * Generate a Factor name that is proposed to the user.
     */
    public static String uniqueFactorName(Project project, String name) {

        // Brackets are replaced before the uniqueness check, so the name is compared in the form
        // it is returned in.
        name = replaceBrackets(name);

        List factors = project.findElementsByClass(Factor.class);

        Set uniqueName = new HashSet();
        for (Iterator iter = factors.iterator(); iter.hasNext();) {

            Factor factor = (Factor) iter.next();
            uniqueName.add(factor.getName());
        }

        if (!uniqueName.contains(name)) {
            return name;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append('(');
        // stem marks the length after "name(", so each try writes a new number: "Sales" with
        // "Sales" and "Sales(1)" taken gives "Sales(2)".
        int stem = sb.length();

        int i = 1;
        do {
            sb.setLength(stem);
            sb.append(i++);
            sb.append(')');
        } while (uniqueName.contains(sb.toString()));

        return sb.toString();
    }

    /**
     * Replace square and curly brackets in the name with parentheses.
     * 
     * @param name
     *            the name to check
     * @return the clean up name with parentheses.
     */
    private static String replaceBrackets(String name) {

        StringBuilder sb = new StringBuilder();
        int len = name.length();

        for (int i = 0; i < len; i++) {

            char c = name.charAt(i);

            if (c == '[') {
                sb.append('(');
            } else if (c == ']') {
                sb.append(')');
            } else if (c == '{') {
                sb.append('(');
            } else if (c == '}') {
                sb.append(')');
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Compare method for {@link Element}s.
     * 
     * @param e1
     * @param e2
     * @return a value less than 0 if e1 < e2, 0 if e1 == e2, and a value larger than 0 if e1 > e2.
     */
    public static int compareElements(Element e1, Element e2) {
        Level l1 = e1.getLevel();
        Level l2 = e2.getLevel();

        // Reference comparison: equal levels, including both null, sort by element ordinal.
        if (l1 == l2) {

            // Same levels, order by the element ordinal
            return e1.getOrdinal() - e2.getOrdinal();

        }

        // An element without a level sorts before any element with one.
        if (l1 == null) {
            return -1;
        }

        if (l2 == null) {
            return 1;
        }

        return l1.getOrdinal() - l2.getOrdinal();
    }

    /**
     * Get the connection label. This is the connection name, if maintained; else the
     * "server:service" name, or for SAP-BW the JCo server or the server.
     * 
     * @param conn
     *            The connection.
     * @return the connection label.
     */
    public static String getConnectionLabel(Connection conn) {

        ConnectionProfile cp = conn.getProfile();

        if (StringUtil2.isNotBlank(cp.connectionName)) {
            return cp.connectionName;
        }

        // Non-SAP connections are labelled "server:service"; SAP ones prefer the JCo server, then
        // the profile server.
        if (!"SAP BW".equals(cp.type) && conn.getOlapType() != 7) {
            return conn.getServer() + ":" + conn.getService();
        }

        if (StringUtil2.isNotBlank(cp.jcoServer)) {
            return cp.jcoServer;
        }

        return cp.server;
    }

    /**
     * Show the message in a dialog.
     * 
     * @param th
     *            the data that is shown in the dialog.
     */
    public static void showError(final Throwable th) {
        if (th == null) {
            return;
        }

        // The dialog is built on the event dispatch thread, so showError may be called from any
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final String message = th.getLocalizedMessage();

                JTextArea textPane = new JTextArea(message);
                textPane.setLineWrap(true);
                textPane.setRows(10);
                textPane.setEditable(false);

                JScrollPane scrollPane = new JScrollPane(textPane,
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

                JOptionPane.showMessageDialog(null, scrollPane, I18N.get("GUI").getString("Olap.olapError"),
                        JOptionPane.ERROR_MESSAGE, null);
            }
        });

    }

    /**
     * Find the OLAP factors that are directly connected with this factor by an incoming
     * {@link Interaction}. Other incoming elements are ignored.
     * 
     * @param p_factor
     *            the source factor
     * @return all factors which are connected with an incoming interaction to this source
     *         factor and have {@link Factor#isOlap()} == true.
     */
    public static List findOlapSources(Factor p_factor) {

        List list = new ArrayList();

        // Only interactions whose other end is a factor are followed; other incoming elements give
        // null and are skipped.
        for (Iterator iter = p_factor.getIncoming().iterator(); iter.hasNext();) {

            Factor source = resolveIncomingFactor(p_factor, (Element2) iter.next());
            if (source != null && source.isOlap()) {
                list.add(source);
            }
        }

        return list;
    }

    /**
     * Get the incoming {@link Factor} that was connected with the interaction in question.
     * 
     * @param ref
     *            the target factor
     * @param iaction
     *            the incoming interaction
     * @return a factor at the other end of the interaction, or null (if not a factor)
     * 
     */
    public static Factor resolveIncomingFactor(Element2 ref, Element2 iaction) {
        Factor source = null;

        if (iaction instanceof Interaction) {

            Element2 otherEnd = ModelUtilities.otherEnd(ref, (Interaction) iaction);
            if (otherEnd instanceof Factor) {
                source = (Factor) otherEnd;
            }
        }
        return source;
    }

    /**
     * Retrieve the not hidden dimensions from the given database.
     * 
     * @param db
     *            the database
     * @return the dimensions that are not hidden.
     */
    public static org.palo.api.Dimension[] getDatabaseDimensions(Database db) {

        if (db == null) {
            return null;
        }

        List list = filterVisibleObjects(db.getDimensions());

        if (list == null) {
            return null;
        }

        return (org.palo.api.Dimension[]) list.toArray(new org.palo.api.Dimension[list.size()]);
    }

    /**
     * Retrieve the not hidden dimensions from the given cube.
     * 
     * @param cube
     *            the cube
     * @return the dimensions that are not hidden.
     */
    public static org.palo.api.Dimension[] getCubeDimensions(Cube cube) {

        if (cube == null) {
            return null;
        }

        List list = filterVisibleObjects(cube.getDimensions());

        if (list == null) {
            return null;
        }

        return (org.palo.api.Dimension[]) list.toArray(new org.palo.api.Dimension[list.size()]);
    }

    /**
     * Get the not hidden cubes in the given database.
     * 
     * @param db
     *            the database to search in
     * @return the cubes in this database that are not hidden
     */
    public static Cube[] getDatabaseCubes(Database db) throws Exception {

        if (db == null) {
            return null;
        }

        List list = filterVisibleObjects(db.getCubes());

        if (list == null) {
            return null;
        }

        return (Cube[]) list.toArray(new Cube[list.size()]);
    }

    /**
     * Filter {@link OlapObject}s from hidden objects.
     * 
     * @param objects
     *            the objects to filter
     * @return a list with all objects from array that are not hidden.
     */
    public static List filterVisibleObjects(OlapObject[] objects) {

        // Objects whose names start with "#" count as hidden and are left out.
        String hiddenPrefix = "#";

        // Null stays null so callers can tell "no array" from "nothing visible", which is an empty
        // list.
        if (objects == null) {
            return null;
        }

        List list = new ArrayList();
        for (int i = 0; i < objects.length; i++) {
            // A null object or null name in the array throws here.
            if (!objects[i].getName().startsWith(hiddenPrefix)) {
                list.add(objects[i]);
            }
        }

        return list;
    }

    /**
     * Check if the {@link Element2} is a {@link Factor} which is {@link Factor#isOlap() connected}.
     * 
     * @param elem2
     *            the element
     * @return true: this is an olap factor
     */
    public static boolean isOlapFactor(Element2 elem2) {

        Factor factor = null;

        if (elem2 instanceof Factor) {

            factor = (Factor) elem2;

        } else if (elem2 instanceof Box) {

            // A box counts as an OLAP factor when the factor it refers to is one.
            Element2 ref = ((Box) elem2).getRef();
            if (ref instanceof Factor) {
                factor = (Factor) ref;
            }
        }

        return factor != null && factor.isOlap();
    }

    /**
     * Get the icon for an olap factor.
     * 
     * @param olap
     *            the olap interface
     * @param factor
     *            the factor
     * @return the icon, or null
     */
    public static Icon getFactorIcon(Olap olap, Factor factor) {

        if (olap == null || factor == null) {
            return null;
        }

        // Write status is checked before read, so a factor that is both gets the write icon.
        if (factor.isOlapWrite()) {

            return Icons.olapWriteIcon;

        } else if (factor.isOlapRead()) {

            String paloId = factor.getPaloId();
            if (paloId == null) {
                return null;
            }

            // An id that is not an element key is used only to load an icon for its profile.
            if (!olap.isElementKey(paloId)) {

                return ResourceLoader.loadIcon(olap.getProfileKey(paloId));
            }

            // We have an Object- /ElementKey
            Cube cube = null;
            // Lookup failures are swallowed on purpose; they fall through to the fallback icons
            // below.
            try {
                cube = olap.findCube(paloId);
            } catch (Exception e) {
            }
            if (cube == null) {
                if (olap.isShortKey(paloId)) {
                    return Icons.olapReadIcon;
                } else {
                    return ResourceLoader.loadIcon(olap.getProfileKey(paloId));
                }
            }

            // We have a valid cube, find the object
            OlapObject olapObject = null;
            try {
                olapObject = olap.resolveObject(paloId);
            } catch (Exception e) {
            }

            if (olapObject == null) {
                return ResourceLoader.loadIcon(olap.getProfileKey(paloId));
            }

            if (olapObject instanceof Element) {
                Element element = (Element) olapObject;

                org.palo.api.Dimension dim = element.getDimension();

                if (dim != null) {
                    CubeInfo cubeInfo = olap.getExplorer().getCubeInfo(cube);

                    // Elements of a dimension marked as time dimension in the cube info get the
                    // clock icon.
                    if (cubeInfo != null && cubeInfo.containsDimension(dim)) {
                        return ResourceLoader.loadIcon("clock.gif");
                    }

                }

                return Icons.olapReadIcon;

            }

            return Icons.olapReadIcon;
        }

        return null;
    }

    /**
     * Create a label for the element type.
     * 
     * @param type
     *            the type
     * @return the label
     */
    public static String getElementTypeLabel(String type) {
        String label = "";

        IMessageBundle messages = I18N.get("GUI");
        if ("read".equals(type)) {
            label = messages.getString("Palo.Element.Type.Read");

        } else if ("write".equals(type)) {
            label = messages.getString("Palo.Element.Type.Write");
        }

        return label;
    }

    /**
     * Factors that are connected with an OLAP source should get a different color than the others.
     * Apply this color change to all corresponding {@link Box}es.
     * 
     * @param factor
     *            the source factor
     */
    public static void applyFactorColor(Factor factor) {

        if (factor == null) {
            return;
        }

        // Determine the color from the factor:
        Color color = getFactorColor(factor);
        if (color == null) {
            return;
        }

        List boxes = factor.getProject().findElementsByRef(factor, Box.class);
        for (Iterator iter = boxes.iterator(); iter.hasNext();) {

            Box box = (Box) iter.next();
            box.setColor(color);
        }
    }

    /**
     * Get the color for an OLAP read or write factor.
     * 
     * @param factor
     *            the source factor
     * @return the color; null if the factor is neither OLAP read nor OLAP write.
     */
    private static Color getFactorColor(Factor factor) {
        Color color = null;

        if (factor.isOlapRead()) {

            color = OlapColors.primaryColor;

        } else if (factor.isOlapWrite()) {

            color = OlapColors.gridColor;
        }

        return color;
    }

    /**
     * Replace the elements of type 2 by their descendants that are not of type 2.
     * 
     * @param dimension
     *            the dimension of the elements.
     * @param elements
     *            the elements to flatten.
     * @return the flattened elements.
     */
    public static org.palo.api.Element[] flattenElements(org.palo.api.Dimension dimension, org.palo.api.Element[] elements) {
        // A set removes duplicates, for example a leaf reached through two parents, so the order
        // of the result is not defined.
        Set set = new HashSet();
        for (int i = 0; i < elements.length; i++) {

            org.palo.api.Element element = elements[i];
            // Type 2 elements are expanded into their descendants and are not kept themselves.
            if (element.getType() == 2) {
                collectLeafElements(set, element);
                continue;
            }

            set.add(element);
        }

        return (org.palo.api.Element[]) set.toArray(new org.palo.api.Element[set.size()]);
    }

    /**
     * Collect the elements under the given element recursively that are not of type 2.
     * 
     * @param set
     *            the set where the elements will be stored
     * @param element
     *            the parent element, we descent from here
     */
    private static void collectLeafElements(Set set, org.palo.api.Element element) {

        org.palo.api.Element[] children = element.getChildren();

        for (int i = 0; i < children.length; i++) {

            org.palo.api.Element child = children[i];
            if (child.getType() == 2) {
                collectLeafElements(set, child);
                continue;
            }

            set.add(child);
        }

    }

    /**
     * Search for a dimension in the dimension array.
     * 
     * @param dimensions
     *            the dimensions to search in
     * @param name
     *            the dimension name to find.
     * @return the found dimension; else null.
     */
    public static org.palo.api.Dimension findDimension(org.palo.api.Dimension[] dimensions, String name) {
        if (dimensions == null || name == null) {
            return null;
        }

        for (int i = 0; i < dimensions.length; i++) {
            org.palo.api.Dimension dimension = dimensions[i];
            // Case-insensitive, and the first match wins.
            if (name.equalsIgnoreCase(dimension.getName())) {
                return dimension;
            }
        }

        return null;
    }

    /**
     * Search for an element in the given dimension.
     * 
     * @param dimension
     *            the dimension to search for the element
     * @param name
     *            the element name to find.
     * @return the found element; null if not found in this dimension.
     */
    public static org.palo.api.Element findElement(org.palo.api.Dimension dimension, String name) {
        if (dimension == null || name == null) {
            return null;
        }

        org.palo.api.Element[] elements = dimension.getElements();

        for (int i = 0; i < elements.length; i++) {
            org.palo.api.Element element = elements[i];
            if (element.getName().equalsIgnoreCase(name)) {
                return element;
            }
        }

        return null;
    }

    /**
     * Load the default elements from the {@link Exchange} and set default elements in the
     * {@link CubeInfo}.
     * 
     * @param cubeInfo
     * @param exchange
     */
    public static void restoreDefaultElements(CubeInfo cubeInfo, Exchange exchange) {

        Cube cube = cubeInfo.getCube();
        Database db = cube.getDatabase();

        org.palo.api.Dimension[] dimensions = OlapUtils.getDatabaseDimensions(db);

        // The dimensions are read only to check that the database has visible ones; the loop below
        // looks up its own.
        if (dimensions == null || dimensions.length == 0) {
            return;
        }

        // Now: check the exchange elements on connection
        Connection conn = db.getConnection();

        UndoTransaction undoTx = exchange.getStorage().createEdit("Restore Default Elements", true);
        try {

            OlapServer os = exchange.getOlapServer(conn);
            if (os == null) {
                return;
            }
            // The exchange stores OlapDatabase entries under the cube id, so this lookup uses
            // cube.getId().
            OlapDatabase od = os.getOlapDatabase(cube.getId());
            if (od == null) {
                return;
            }

            List dims = od.getDims();
            for (Iterator d_iter = dims.iterator(); d_iter.hasNext();) {

                Dim olapDim = (Dim) d_iter.next();
                org.palo.api.Dimension dim = db.getDimensionById(olapDim.getDimid());
                if (dim == null) {
                    continue;
                }

                List defaultElementIds = olapDim.getDefaultElementIds();
                List list = new ArrayList();
                for (Iterator de_iter = defaultElementIds.iterator(); de_iter.hasNext();) {

                    org.palo.api.Element element = dim.getElementById((String) de_iter.next());
                    if (element != null) {
                        list.add(element);
                    }
                }

                // store the default element
                cubeInfo.setElementsFor(dim, (org.palo.api.Element[]) list.toArray(new org.palo.api.Element[list.size()]));
                // The info is marked loaded once at least one dimension was restored.
                cubeInfo.setReady(true);
            }

        } catch (Exception e) {
            undoTx.rollback(e, "Restore Default Elements");
        } finally {
            undoTx.end();
        }
    }

    /**
     * Store the default elements from the {@link CubeInfo} into the {@link Exchange}.
     * <p>
     * If in the info there are NO default elements available for a dimension, then the default
     * elements of the corresponding {@link Dim} in the exchange will be cleared.
     * 
     * @param cubeInfo
     * @param exchange
     */
    public static void saveDefaultElements(CubeInfo cubeInfo, Exchange exchange) {

        Cube cube = cubeInfo.getCube();
        Database db = cubeInfo.getDatabase();

        org.palo.api.Dimension[] dimensions = OlapUtils.getCubeDimensions(cube);

        if (dimensions == null || dimensions.length == 0) {
            return;
        }

        // Now: check the exchange elements per connection
        Connection conn = db.getConnection();

        UndoTransaction undoTx = exchange.getStorage().createEdit("Save Default Elements", true);
        try {

            // Missing server, database and dimension entries are created, so saving always leaves
            // a full path in the exchange.
            OlapServer os = exchange.getOlapServer(conn);
            if (os == null) {
                os = new OlapServer();
                os.setData(conn);
                exchange.addElement(os);
            }

            OlapDatabase od = os.getOlapDatabase(cube.getId());
            if (od == null) {
                od = new OlapDatabase();
                od.setData(cube);
                os.addElement(od);
            }

            for (int i = 0; i < dimensions.length; i++) {

                org.palo.api.Dimension dimension = dimensions[i];
                Dim olapDim = od.getDim(dimension.getId());

                // Create new element if not found
                if (olapDim == null) {
                    olapDim = new Dim();
                    olapDim.setData(dimension);
                    od.addElement(olapDim);
                }

                List elements = cubeInfo.getElementsFor(dimension);

                // An empty default list clears the stored default elements instead of leaving
                // stale ids.
                if (elements == null || elements.size() == 0) {

                    // Wieder loeschen:
                    olapDim.setDefaultelements("");

                } else {

                    List elementIds = new ArrayList();
                    for (Iterator iter = elements.iterator(); iter.hasNext();) {

                        org.palo.api.Element element = (org.palo.api.Element) iter.next();
                        elementIds.add(element.getId());
                    }

                    olapDim.setDefaultElementIds(elementIds);
                }
            }

        } catch (Exception e) {
            undoTx.rollback(e, "Save Default Elements");
        } finally {
            undoTx.end();
        }

    }

    /**
     * Accept the time dimensions from time dimension elements in the exchange.
     * 
     * @param cubeInfo
     * @param exchange
     */
    public static void restoreTimeDimensions(CubeInfo cubeInfo, Exchange exchange) {

        Cube cube = cubeInfo.getCube();
        Database db = cube.getDatabase();

        OlapServer os = exchange.getOlapServer(db.getConnection());
        if (os == null) {
            return;
        }
        OlapDatabase od = os.getOlapDatabase(cube.getId());
        if (od == null) {
            return;
        }

        String dimIds = od.getTimedims();
        // Nothing stored means the cube info's time dimensions are left unchanged.
        if (dimIds == null || "".equals(dimIds)) {
            return;
        }

        List timeDims = new ArrayList();
        // Ids are split on whitespace; ids that no longer resolve are dropped.
        StringTokenizer st = new StringTokenizer(dimIds);
        while (st.hasMoreTokens()) {

            org.palo.api.Dimension dimension = db.getDimensionById(st.nextToken());
            if (dimension != null) {
                timeDims.add(dimension);
            }
        }

        cubeInfo.setDimensions((org.palo.api.Dimension[]) timeDims.toArray(new org.palo.api.Dimension[timeDims.size()]));
        cubeInfo.setReady(true);
    }

    /**
     * Store the dimension-ids of the time dimensions into the exchange.
     * 
     * @param cubeInfo
     * @param exchange
     */
    public static void saveTimeDimensions(CubeInfo cubeInfo, Exchange exchange) {

        Cube cube = cubeInfo.getCube();
        Connection conn = cubeInfo.getDatabase().getConnection();

        List timeDims = cubeInfo.getDimensions();

        UndoTransaction undoTx = exchange.getStorage().createEdit("Save time dims", true);
        try { // Management of OlapServers

            OlapServer os = exchange.getOlapServer(conn);
            if (os == null) {
                os = new OlapServer();
                os.setData(conn);
                exchange.addElement(os);
            }

            OlapDatabase od = os.getOlapDatabase(cube.getId());
            if (od == null) {
                od = new OlapDatabase();
                od.setData(cube);
                os.addElement(od);
            }

            // Change the listing of dimension names
            List ids = new ArrayList();
            for (Iterator iter = timeDims.iterator(); iter.hasNext();) {

                org.palo.api.Dimension dimension = (org.palo.api.Dimension) iter.next();
                ids.add(dimension.getId());
            }

            // Replaces the whole stored list, so dimensions that are no longer time dimensions are
            // removed.
            od.setTimeDimensionIds(ids);

        } catch (Exception e) {
            undoTx.rollback(e, "Save time dims");
        } finally {
            undoTx.end();
        }
    }

    /**
     * Sync all OlapDatabases and its elements between {@link Exchange} and the {@link CubeInfo}.
     * 
     * @param olap
     *            the olap interface
     * @param exchange
     *            the current exchange
     */
    public static void syncCubeInfos(Olap olap, Exchange exchange) {

        // We load the values from Exchange
        Collection cubeInfos = olap.getExplorer().getCubeInfos();
        for (Iterator iter = cubeInfos.iterator(); iter.hasNext();) {

            CubeInfo cubeInfo = (CubeInfo) iter.next();
            Cube cube = cubeInfo.getCube();

            // Only Palo cubes are synced; skipped infos are left alone.
            if (!cube.isPalo()) {
                continue;
            }

            if (cubeInfo.isDirty()) {
                continue;
            }

            OlapServer os = exchange.getOlapServer(cubeInfo.getDatabase().getConnection());
            if (os == null) {
                continue;
            }

            OlapDatabase od = os.getOlapDatabase(cube.getId());
            if (od == null) {
                continue;
            }

            // Time dimensions are restored before default elements; both set the loaded flag.
            restoreTimeDimensions(cubeInfo, exchange);
            restoreDefaultElements(cubeInfo, exchange);
        }

        // We store the dirty CubeInfo-states into the Exchange
        for (Iterator iter = cubeInfos.iterator(); iter.hasNext();) {

            CubeInfo cubeInfo = (CubeInfo) iter.next();

            // Only dirty infos are saved, and only when the exchange has no entry yet for their
            // server or database; existing entries are kept as they are.
            if (!cubeInfo.isDirty()) {
                continue;
            }

            Cube cube = cubeInfo.getCube();

            if (!cube.isPalo()) {
                continue;
            }

            OlapServer os = exchange.getOlapServer(cubeInfo.getDatabase().getConnection());
            if (os == null) {

                // create the connection
                saveTimeDimensions(cubeInfo, exchange);
                saveDefaultElements(cubeInfo, exchange);

            } else {

                OlapDatabase od = os.getOlapDatabase(cube.getId());
                if (od == null) {
                    saveTimeDimensions(cubeInfo, exchange);
                    saveDefaultElements(cubeInfo, exchange);
                }
            }
        }
    }

    /**
     * Convert the chart data into an xy-array, which is used for the regression methods.
     * 
     * @param chartData
     *            the chart data
     * @return the xy-array: xy[0][] - the first row are all X-Values, xy[1][] are all y-values
     * 
     */
    public static double[][] toXyArray(ChartData chartData) {

        double[] xVals = chartData.getXValues();
        double[] yVals = chartData.getYValues();

        // The array sizes come from the x values; a shorter y array throws, and extra y values are
        // dropped.
        double[][] xy = new double[2][xVals.length];

        for (int i = 0; i < xVals.length; i++) {

            xy[0][i] = xVals[i];
            xy[1][i] = yVals[i];
        }

        return xy;
    }

    /**
     * Apply the transformations to the OLAP read source.
     * 
     * @param olap
     *            the olap interface to use
     * @param olapRead
     *            the read source
     */
    public static void applyTransformations(Olap olap, Factor olapRead) {
        if (olap == null || olapRead == null) {
            return;
        }

        List trafos = olapRead.findElementsByClass(Transformation.class);
        if (trafos != null) {
            for (int i = 0; i < trafos.size(); i++) {
                olap.transformSeries((Transformation) trafos.get(i));
            }
        }
    }

    /**
     * Search for factors that are set write back.
     * 
     * @param project
     *            the project to search for the write factors
     * @return a list of all Factors that should write back to an OLAP cube.
     */
    public static List findOlapWriteFactors(Project project) {
        List writeFactors = new ArrayList();

        List factors = project.findElementsByClass(Factor.class);

        for (int i = 0; i < factors.size(); i++) {

            Factor factor = (Factor) factors.get(i);
            if (factor.isOlapWrite()) {
                writeFactors.add(factor);
            }
        }

        return writeFactors;
    }

    /**
     * Merge new points from OLAP into the existing points of the chartData. If points from OLAP
     * overlap existing X-Vals, the OLAP-points are ignored.
     * 
     * @param chartData
     *            the chart data to where the new points has to be added
     * @param olapData
     *            the olap data to merge into the chart
     */
    public static void addNewPoints(ChartData chartData, double[][] olapData) {

        double[] xVals = chartData.getXValues();

        List new_xVals = new ArrayList();
        List new_yVals = new ArrayList();

        // Merge the points from OLAP
        for (int i = 0; i < olapData[0].length; i++) {

            double olap_x = olapData[0][i];

            // binarySearch needs xVals sorted ascending; otherwise overlaps can be missed. A
            // negative result means the x value is new.
            if (Arrays.binarySearch(xVals, olap_x) < 0) {

                new_xVals.add(Double.valueOf(olap_x));
                new_yVals.add(Double.valueOf(olapData[1][i]));
            }
        }

        // Convert lists to values:
        int len = new_xVals.size();
        // Example: existing x {1,2}, OLAP x {2,3} adds only the point at x=3.
        double[] new_x = new double[len];
        double[] new_y = new double[len];

        for (int i = 0; i < len; i++) {
            new_x[i] = ((Double) new_xVals.get(i)).doubleValue();
            new_y[i] = ((Double) new_yVals.get(i)).doubleValue();
        }

        chartData.addValues(new_x, new_y);

    }

    /**
     * Find the {@link Factor}s that connect the Factors in question with the olap read source.
     * 
     * @param p_factors
     *            the outgoing factors
     * @return the corresponding olap read factors.
     */
    public static List findOlapReadSources(List p_factors) {

        // The set marks every factor already queued, so shared or cyclic incoming paths are
        // visited once.
        Set hash = new HashSet();
        for (Iterator iter = p_factors.iterator(); iter.hasNext();) {
            hash.add((Factor) iter.next());
        }

        List olapRead = new ArrayList();

        while (!p_factors.isEmpty()) {

            // The caller's list is used as the work stack and is empty when the method returns.
            Factor factor = (Factor) p_factors.remove(p_factors.size() - 1);

            // The search stops at read sources; their own inputs are not followed.
            if (factor.isOlapRead()) {
                olapRead.add(factor);
                continue;
            }

            // Check if this factor has incoming edges
            for (Iterator iter = getIncomingFactors(factor).iterator(); iter.hasNext();) {

                Factor source = (Factor) iter.next();
                if (!hash.contains(source)) {
                    // Add to the list of open nodes
                    p_factors.add(source);
                    hash.add(source);
                }
            }
        }
        return olapRead;
    }

    /**
     * Get the incoming {@link Factor}s from this factor.
     * 
     * @param p_factor1
     *            the factor to get the incoming Factors
     * @return the factors that are connected via an interaction.
     */
    public static List getIncomingFactors(Factor p_factor1) {

        List incoming = new ArrayList();

        // Check if this factor has incoming edges
        for (Iterator iter = p_factor1.getIncoming().iterator(); iter.hasNext();) {

            Object obj = iter.next();
            if (obj instanceof Interaction) {

                Element2 other = ModelUtilities.otherEnd(p_factor1, (Interaction) obj);
                if (other instanceof Factor) {
                    incoming.add((Factor) other);
                }
            }

        }
        return incoming;
    }
}
