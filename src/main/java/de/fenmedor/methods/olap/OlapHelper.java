package de.fenmedor.methods.olap;

import de.fenmedor.gui.layout.Icons;
import de.fenmedor.i18n.I18N;
import de.fenmedor.i18n.IMessageBundle;
import de.fenmedor.gui.tools.chart.data.DataSeries;
import de.fenmedor.methods.olap.info.CubeSelection;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Dim;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.OlapDatabase;
import de.fenmedor.model.elems.OlapServer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Transformation;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.StringUtil;
import de.fenmedor.ResourceLoader;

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
 * Olap-related static utility methods.
 */
public final class OlapHelper {

    private OlapHelper() {
    }

    public static boolean isPaloConnection(final Connection connection) {
        // OLAP type 2 identifies a Palo connection.
        if (connection.getOlapType() == 2) {
            return true;
        }

        return false;
    }

    public static boolean isSsas(final Connection connection) {
        return connection.isSSAS();
    }

    public static boolean isSapBw(final Connection connection) {
        if ("SAP BW".equals(connection.getProfile().type)
                || connection.getOlapType() == 7) {
            return true;
        }

        return false;
    }

    /**
     * Find a unique factor name in the given project, given an
     * input name. Brackets in the input name are replaced.
     * @param project the project (or a dummy project for a clipboard)
     * @param name input name
     * @return a unique name (brackets replaced by parentheses)
     */
    public static String uniqueFactorName(final Project project, final String name) {
        // Brackets are replaced before the uniqueness check, so "A[1]" and "A(1)" compete for the
        // same name.
        final String replaced = replaceBrackets(name);

        final List factors = project.findElementsByClass(Factor.class);

        // set of existing names
        final Set nameSet = new HashSet();
        for (final Iterator it = factors.iterator(); it.hasNext();) {
            final Factor factor = (Factor) it.next();

            nameSet.add(factor.getName());
        }

        if (!nameSet.contains(replaced)) {
            return replaced;
        }

        // Find an unique name
        final StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(replaced);
        stringBuffer.append('(');
        // Position just after "(", so each attempt truncates back to "name(" before appending the
        // next number.
        final int index = replaced.length() + 1;
        int n = 1;

        do {
            stringBuffer.setLength(index);
            stringBuffer.append(n++);
            stringBuffer.append(')');
        } while (nameSet.contains(stringBuffer.toString()));

        return stringBuffer.toString();
    }

    /**
     * Replace square and curly brackets in the name with parentheses.
     * @param name input name
     * @return replaced name
     */
    private static String replaceBrackets(final String name) {
        final StringBuilder stringBuilder = new StringBuilder();
        final int length = name.length();

        for (int i = 0; i < length; i++) {
            final char c = name.charAt(i);

            if (c == '[') {
                stringBuilder.append('(');
            } else if (c == ']') {
                stringBuilder.append(')');
            } else if (c == '{') {
                stringBuilder.append('(');
            } else if (c == '}') {
                stringBuilder.append(')');
            } else {
                stringBuilder.append(c);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Compare two elements, first by level, then by ordinal.
     * @param a first element
     * @param b second element
     * @return integer compare value
     */
    public static int compareElements(final Element a, final Element b) {
        final Level al = a.getLevel();
        final Level bl = b.getLevel();

        // Same level, including both null, means the ordinals decide. An element with a null level
        // sorts before one with a level. Subtracting ordinals assumes they are small enough that
        // the difference cannot overflow.
        if (al == bl) {
            return a.getOrdinal() - b.getOrdinal();
        }

        if (al == null) {
            return -1;
        }

        if (bl == null) {
            return 1;
        }

        return al.getOrdinal() - bl.getOrdinal();
    }

    /**
     * Get a label representation of this connection.
     *
     * @param connection input
     * @return a short label (connection name, server name or server:service)
     */
    public static String getConnectionLabel(final Connection connection) {
        final ConnectionProfile profile = connection.getProfile();

        if (!StringUtil.isEmpty(profile.connectionName)) {
            return profile.connectionName;
        }

        // SAP BW connections are identified by profile type or OLAP type 7, the same test as
        // isSapBw; they show the JCo server if one is set, otherwise the profile server.
        if ("SAP BW".equals(profile.type)
                || connection.getOlapType() == 7) {
            if (!StringUtil.isEmpty(profile.jcoServer)) {
                return profile.jcoServer;
            }
            return profile.server;
        }

        return connection.getServer() + ":" + connection.getService();
    }

    /**
     * Show a JOptionPane with the throwable's message.
     *
     * @param throwable throwable to show
     */
    public static void showErrorDialog(final Throwable throwable) {
        if (throwable == null) {
            return;
        }

        // The dialog is built on the Swing event thread, so this can be called from any thread; it
        // returns before the dialog is shown.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final String message = throwable.getLocalizedMessage();
                final JTextArea textArea = new JTextArea(message);
                textArea.setLineWrap(true);
                textArea.setRows(10);
                textArea.setEditable(false);
                JOptionPane.showMessageDialog(null, new JScrollPane(textArea,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
                    I18N.get("GUI").getString("Olap.olapError"), JOptionPane.ERROR_MESSAGE, null);
            }
        });
    }

    /**
     * Get all Olap-connected input factors.
     *
     * @param factor
     *            input
     * @return a possibly empty list of factors
     */
    public static List getOlapInputs(final Factor factor) {
        final List result = new ArrayList();

        for (final Iterator it = factor.getIncoming().iterator(); it.hasNext();) {
            final Element2 input = (Element2) it.next();

            // Only incoming interactions that lead to a factor count; other incoming elements are
            // skipped.
            final Factor inputFactor = getFactorThroughInteraction(factor, input);

            if (inputFactor != null) {
                if (inputFactor.isOlap()) {
                    result.add(inputFactor);
                }
            }
        }

        return result;
    }

    /**
     * Get the factor at the "other end" of an interaction.
     *
     * @param source source of the interaction (must be connected to this interaction)
     * @param via an interaction.
     * @return the factor at the other side, if any
     */
    public static Factor getFactorThroughInteraction(final Element2 source,
            final Element2 via) {
        if (via instanceof Interaction) {
            final Element2 other = ModelUtilities.otherEnd(source, (Interaction) via);

            if (other instanceof Factor) {
                return (Factor) other;
            }
        }

        return null;
    }

    /**
     * Get the visible dimensions of a database.
     * @param database
     *            database to get visible dimensions from
     * @return array of visible dimensions or null
     */
    public static Dimension[] getDatabaseDimensions(final Database database) {
        if (database == null) {
            return null;
        }

        final OlapObject[] allDimensions = database.getDimensions();

        final List visibleDimensions = filterVisible(allDimensions);

        if (visibleDimensions == null) {
            return null;
        }

        return (Dimension[]) visibleDimensions.toArray(new Dimension[visibleDimensions.size()]);
    }

    /**
     * Get the visible dimensions of a cube.
     * @param cube cube
     * @return array of dimensions
     */
    public static Dimension[] getCubeDimensions(final Cube cube) {
        if (cube == null) {
            return null;
        }

        final OlapObject[] allDimensions = cube.getDimensions();

        final List visibleDimensions = filterVisible(allDimensions);

        if (visibleDimensions == null) {
            return null;
        }

        return (Dimension[]) visibleDimensions.toArray(new Dimension[visibleDimensions.size()]);
    }

    /**
     * Get the visible cubes of a database.
     * @param database
     *            database to get visible cubes from
     * @return array of visible cubes
     * @throws Exception
     *             passes exceptions through
     */
    public static Cube[] getVisibleCubes(final Database database) throws Exception {
        if (database == null) {
            return null;
        }

        final OlapObject[] allCubes = database.getCubes();

        final List result = filterVisible(allCubes);

        if (result == null) {
            return null;
        }

        return (Cube[]) result.toArray(new Cube[result.size()]);
    }

    /**
     * Remove the objects whose names start with "#".
     * @param array
     *            array to filter
     * @return filtered list
     */
    public static List filterVisible(final OlapObject[] array) {
        // Names starting with "#" mark hidden objects; a null input array gives null, not an empty
        // list.
        final String hiddenPrefix = "#"; //$NON-NLS-1$

        if (array == null) {
            return null;
        }

        final List result = new ArrayList();

        for (final OlapObject item : array) {
            final String name = item.getName();

            // Every item must have a non-null name, or startsWith throws.
            if (!name.startsWith(hiddenPrefix)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * The project's factor whose OLAP id is the given one; null when there is none.
     */
    public static Factor findOlapFactorById(final Project project, final String id) {
        for (final Iterator it = project.findElementsByClass(Factor.class).iterator(); it.hasNext();) {
            final Factor factor = (Factor) it.next();
            if (id.equals(factor.getPaloId())) {
                return factor;
            }
        }
        return null;
    }

    /**
     * Return true if the input is either an OLAP factor or a Box to an OLAP
     * factor.
     * @param input
     *            box or factor
     * @return true if the input is connected to an OLAP factor
     */
    public static boolean isOlapFactor(final Element2 input) {
        Factor factor = null;

        if (input instanceof Factor) {
            factor = (Factor) input;
        } else if (input instanceof Box) {
            final Element2 ref = ((Box) input).getRef();

            if (ref instanceof Factor) {
                factor = (Factor) ref;
            }
        }

        if (factor != null) {
            if (factor.isOlap()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the icon for an OLAP factor.
     *
     * @param olap Olap instance
     * @param factor factor
     * @return icon or null
     */
    public static Icon getFactorIcon(final Olap olap, final Factor factor) {
        // check input

        if (olap == null) {
            return null;
        }

        if (factor == null) {
            return null;
        }

        // get icon for writable factor

        if (factor.isOlapWrite()) {
            return Icons.olapWriteIcon;
        }

        if (!factor.isOlapRead()) {
            return null;
        }

        final String id = factor.getPaloId();

        if (id == null) {
            return null;
        }

        // Ids that are not cube ids get their icon by name straight away.
        if (!olap.isElementKey(id)) {
            return ResourceLoader.loadIcon(olap.getProfileKey(id));
        }

        Cube cube = null;

        // Lookup failures are treated like a missing cube, so icon lookup never throws from here.
        try {
            cube = olap.findCube(id);
        } catch (final Exception e) {
            // ignore
        }

        // The cube could not be loaded: a registered cube still gets the cube icon, anything else
        // falls back to the named icon.
        if (cube == null) {
            if (olap.isShortKey(id)) {
                return Icons.olapCubeIcon;
            }

            return ResourceLoader.loadIcon(olap.getProfileKey(id));
        }

        // check for time factor
        OlapObject olapObject = null;

        try {
            olapObject = olap.resolveObject(id);
        } catch (Exception e) {
            // ignore
        }

        if (olapObject == null) {
            return ResourceLoader.loadIcon(olap.getProfileKey(id));
        }

        // An element whose dimension is selected in the cube's selection is shown as a time factor
        // with the clock icon.
        if (olapObject instanceof Element) {
            Dimension dimension = ((Element) olapObject).getDimension();

            if (dimension != null) {
                // .. over time factor
                final CubeSelection selection = olap.getCubeSelections().get(cube);
                if(selection!= null) {
                    if (selection.containsDimension(dimension)) {
                        return ResourceLoader.loadIcon("clock.gif");
                    }
                }
            }
        }

        // or the default cube icon
        return Icons.olapCubeIcon;
    }

    /**
     * Get a pretty printed label for a Palo element type.
     *
     * @param type element type, "read" or "write"
     * @return label
     */
    public static String getElementTypeLabel(final String type) {
        final IMessageBundle Messages = I18N.get("GUI"); //$NON-NLS-1$

        // Any type other than "read" or "write", including null, gives an empty label.
        if ("read".equals(type)) {
            return Messages.getString("Palo.Element.Type.Read"); //$NON-NLS-1$
        }
        if ("write".equals(type)) {
            return Messages.getString("Palo.Element.Type.Write"); //$NON-NLS-1$
        }
        return "";
    }

    /**
     * Apply the color for the factor's OLAP type to all of its linked
     * input boxes.
     *
     * @param factor the factor
     */
    public static void applyFactorColor(final Factor factor) {
        if (null == factor) {
            return;
        }

        final Color color = getFactorColor(factor);

        if (null == color) {
            return;
        }

        final Project project = factor.getProject();

        // Every box referring to this factor gets the same color.
        final List boxes = project.findElementsByRef(factor, Box.class);

        for (final Iterator it = boxes.iterator(); it.hasNext();) {
            final Box box = (Box) it.next();
            box.setColor(color);
        }
    }
    /**
     * Read takes precedence over write; a factor that is neither gets null, and applyFactorColor
     * then leaves the boxes unchanged.
     */
    private static Color getFactorColor(final Factor factor) {
        if (factor.isOlapRead()) {
            return OlapColors.primaryColor;
        }

        if (factor.isOlapWrite()) {
            return OlapColors.gridColor;
        }

        return null;
    }

    /**
     * Flatten a possibly mixed array of normal and consolidated elements to a
     * set of leaf elements. Consolidated elements are replaced with all of
     * their non-consolidated descendants.
     *
     * @param dimension
     *            origin dimension of the elements
     * @param elements
     *            a possibly mixed input array
     * @return the set of leaf elements
     */
    public static Element[] flattenLeafElements(final Dimension dimension,
            final Element[] elements) {
        final Set leaves = new HashSet();

        for (int i = 0; i < elements.length; i++) {
            final Element element = elements[i];

            // Type 2 elements are expanded into their leaf descendants; all other elements are
            // kept as they are. The HashSet removes duplicates when consolidations overlap, so the
            // result order is unspecified.
            if (element.getType() == 2) {
                collectLeaves(leaves, element);
            } else {
                leaves.add(element);
            }
        }

        return (Element[]) leaves.toArray(new Element[leaves.size()]);
    }

    /**
     * Collect all non-consolidated descendants of the element
     * into the output set.
     *
     * @param leaves output
     * @param element
     *            the element to search for leaf nodes
     */
    private static void collectLeaves(final Set leaves, final Element element) {
        // do a depth-first search for leafs
        final Element[] children = element.getChildren();

        for (int i = 0; i < children.length; i++) {
            final Element child = children[i];

            if (child.getType() == 2) {
                collectLeaves(leaves, child);
            } else {
                leaves.add(child);
            }
        }
    }

    /**
     * Find a dimension by name. Ignores identifier case.
     *
     * @param dimensions
     *            available dimensions (can be a subset)
     * @param dimensionName
     *            wanted dimension or null
     * @return the dimension with that name (or null)
     */
    public static Dimension findDimensionByName(final Dimension[] dimensions,
            final String dimensionName) {
        if ((dimensions == null) || (dimensionName == null)) {
            return null;
        }

        for (int i = 0; i < dimensions.length; i++) {
            final Dimension dimension = dimensions[i];

            // The first case-insensitive match wins when several names differ only by case.
            if (dimensionName.equalsIgnoreCase(dimension.getName())) {
                return dimension;
            }
        }

        return null;
    }

    /**
     * Return the element with the given name.
     *
     * @param dimension
     *            search scope
     * @param name
     *            name to search
     * @return element or null
     */
    public static Element findElementByName(final Dimension dimension,
            final String name) {
        if ((dimension == null) || (name == null)) {
            return null;
        }

        final Element[] elements = dimension.getElements();

        for (int i = 0; i < elements.length; i++) {
            final Element element = elements[i];

            // Element names must be non-null here; the first case-insensitive match is returned.
            if (element.getName().equalsIgnoreCase(name)) {
                return element;
            }
        }

        return null;
    }

    /**
     * Get the default selected elements from the model and apply them to the
     * cubeSelection.
     * @param cubeSelection
     *            cube selection instance
     * @param exchange exchange
     */
    public static void restoreDefaultElements(final CubeSelection cubeSelection,
            final Exchange exchange) {
        final Cube cube = cubeSelection.getCube();
        final Database database = cube.getDatabase();

        final Dimension[] dimensions = OlapHelper.getDatabaseDimensions(database);
        if ((dimensions == null) || (dimensions.length == 0)) {
            return;
        }

        final Connection connection = database.getConnection();

        final UndoTransaction undoTransaction = exchange.getStorage().createEdit(
                "Restore Default Elements", true);

        try {
            // get the olap server element

            final OlapServer olapServer = exchange.getOlapServer(connection);

            if (olapServer == null) {
                return;
            }

            // get the olap data base element

            final OlapDatabase olapDatabase = olapServer.getOlapDatabase(cube.getId());

            if (olapDatabase == null) {
                return;
            }

            // copy its defaults to the loaded selection

            for (final Iterator it = olapDatabase.getDims().iterator(); it.hasNext();) {
                final Dim dim = (Dim) it.next();

                final Dimension dimension = database.getDimensionById(dim.getDimid());

                // An unknown dimension id stops the whole restore, leaving the remaining dims
                // unapplied; the transaction still ends in the finally block.
                if (dimension == null) {
                    // ERROR
                    return;
                }

                final List ids = dim.getDefaultElementIds();

                final List values = new ArrayList();

                for (final Iterator it2 = ids.iterator(); it2.hasNext();) {
                    final String elementId = (String) it2.next();

                    final Element element = dimension.getElementById(elementId);

                    // Default element ids that no longer exist in the dimension are dropped
                    // silently.
                    if (element == null) {
                        continue;
                    }

                    values.add(element);
                }

                final Element[] array = (Element[]) values.toArray(new Element[values.size()]);

                cubeSelection.setElements(dimension, array);
                cubeSelection.setDirty(true);
            }
        } catch (final Exception ee) {
            // Any failure aborts the undo transaction, and end() always runs afterwards.
            undoTransaction.abort(null, "Restore Default Elements");
        } finally {
            undoTransaction.end();
        }
    }

    /**
     * Get the default selected elements from the cubeSelection and write them
     * to the model.
     *
     * @param cubeSelection from...
     * @param exchange exchange to work with
     */
    public static void saveDefaultElements(final CubeSelection cubeSelection,
            final Exchange exchange) {
        final Cube cube = cubeSelection.getCube();
        final Database database = cubeSelection.getDatabase();

        // get cube dimensions, not database dimensions
        final Dimension[] dimensions = OlapHelper.getCubeDimensions(cube);
        if ((dimensions == null) || (dimensions.length == 0)) {
            return;
        }

        final Connection connection = database.getConnection();

        final UndoTransaction undoTransaction = exchange.getStorage().createEdit(
                "Save Default Elements", true);

        try {
            // Get the OLAP Server
            OlapServer olapServer = exchange.getOlapServer(connection);

            // Create if needed
            if (olapServer == null) {
                olapServer = new OlapServer();
                olapServer.setData(connection);

                exchange.addElement(olapServer);
            }

            // Get the OLAP database element
            OlapDatabase olapDatabase = olapServer.getOlapDatabase(cube.getId());

            // Create if needed
            if (olapDatabase == null) {
                olapDatabase = new OlapDatabase();
                olapDatabase.setData(cube);

                olapServer.addElement(olapDatabase);
            }

            // Go through all dimensions and get the selected items
            for (int i = 0; i < dimensions.length; i++) {
                final Dimension dimension = dimensions[i];

                // Get the corresponding Dim element
                Dim dim = olapDatabase.getDim(dimension.getId());

                // Create if needed
                if (dim == null) {
                    dim = new Dim();
                    dim.setData(dimension);

                    olapDatabase.addElement(dim);
                }

                final List elements = cubeSelection.selectedElements(dimension);

                // No defaults / clear defaults
                if ((elements == null) || (elements.size() == 0)) {
                    dim.setDefaultelements("");
                    continue;
                }

                // Put default elements into IDs
                final List ids = new ArrayList();

                for (final Iterator it = elements.iterator(); it.hasNext();) {
                    final Element element = (Element) it.next();

                    ids.add(element.getId());
                }

                dim.setDefaultElementIds(ids);
            }
        } catch (final Exception ee) {
            undoTransaction.abort(ee, "Save Default Elements");
        } finally {
            undoTransaction.end();
        }
    }

    /**
     * Get the time dimensions from the model and apply them to the
     * cubeSelection. This operation does not create undo entries.
     *
     * @param cubeSelection cube selection to write to
     * @param exchange exchange to read from
     */
    public static void loadTimeDimensions(final CubeSelection cubeSelection,
            final Exchange exchange) {
        final Cube cube = cubeSelection.getCube();
        final Database database = cube.getDatabase();

        // Get the OLAP Server
        final OlapServer olapServer = exchange.getOlapServer(database.getConnection());

        if (olapServer == null) {
            return;
        }

        // Get the OLAP database element
        final OlapDatabase olapDatabase = olapServer.getOlapDatabase(cube.getId());

        if (olapDatabase == null) {
            return;
        }

        // enable time dimensions in selection

        final String timedims = olapDatabase.getTimedims();

        if ((timedims == null) || "".equals(timedims)) {
            return;
        }

        final List timeDims = new ArrayList();

        for (final StringTokenizer st = new StringTokenizer(timedims); st.hasMoreTokens();) {
            final Dimension dimension = database.getDimensionById(st.nextToken());

            if (dimension != null) {
                timeDims.add(dimension);
            }
        }

        // Replaces the selection's dimensions with the time dimensions found, which may be an
        // empty array if none resolve.
        cubeSelection.setDimensions((Dimension[]) timeDims.toArray(new Dimension[timeDims.size()]));
        cubeSelection.setDirty(true);
    }

    /**
     * Get the time dimensions from the cubeSelection and write then to the
     * model.
     * @param cubeSelection
     *            cube selection to read from
     * @param exchange exchange to write to
     */
    public static void saveTimeDimensions(final CubeSelection cubeSelection,
            final Exchange exchange) {
        final Cube cube = cubeSelection.getCube();
        final Database database = cubeSelection.getDatabase();
        final Connection connection = database.getConnection();

        final List selected = cubeSelection.selectedDimensions();

        final UndoTransaction undoTransaction = exchange.getStorage().createEdit("Save time dims", true);

        try {
            // Get the OLAP Server
            OlapServer olapServer = exchange.getOlapServer(connection);

            // Create if needed
            if (olapServer == null) {
                olapServer = new OlapServer();
                olapServer.setData(connection);

                exchange.addElement(olapServer);
            }

            // Get the OLAP database element
            OlapDatabase olapDatabase = olapServer.getOlapDatabase(cube.getId());

            // Create if needed
            if (olapDatabase == null) {
                olapDatabase = new OlapDatabase();
                olapDatabase.setData(cube);

                olapServer.addElement(olapDatabase);
            }

            // Put time dimensions into IDs
            final List ids = new ArrayList();

            for (final Iterator it = selected.iterator(); it.hasNext();) {
                final Dimension dimension = (Dimension) it.next();

                ids.add(dimension.getId());
            }

            olapDatabase.setTimeDimensionIds(ids);
        } catch (final Exception ee) {
            undoTransaction.abort(ee, "Save time dims");
        } finally {
            undoTransaction.end();
        }
    }

    /**
     * Syncronize OLAP states (dimensions/elements) between the in-memory
     * CubeSelections and the model elements.
     *
     * @param olap Olap object
     * @param exchange
     *            the exchange
     */
    public static void syncCubeDefaults(final Olap olap, final Exchange exchange) {
        // Restore selections that are not valid yet from the model elements.

        final Collection collection = olap.getCubeSelections().getInfos();

        for (final Iterator it = collection.iterator(); it.hasNext();) {
            final CubeSelection selection = (CubeSelection) it.next();

            final Cube cube = selection.getCube();

            // Only Palo cubes are synchronised; other cube kinds are skipped in both passes.
            if (!cube.isPalo()) {
                continue;
            }

            if (selection.isValid()) {
                continue;
            }

            final OlapServer olapServer = exchange.getOlapServer(selection.getDatabase()
                    .getConnection());

            if (olapServer == null) {
                continue;
            }

            final OlapDatabase olapDatabase = olapServer.getOlapDatabase(cube.getId());

            if (olapDatabase == null) {
                continue;
            }
            // Time dimensions are loaded before the default elements are restored; both mark the
            // selection dirty.
            loadTimeDimensions(selection, exchange);
            restoreDefaultElements(selection, exchange);
        }

        // Write dirty selections of cubes that are not yet in the model.
        for (final Iterator it = collection.iterator(); it.hasNext();) {
            final CubeSelection selection = (CubeSelection) it.next();

            if (!selection.isDirty()) {
                continue;
            }

            final Cube cube = selection.getCube();

            if (!cube.isPalo()) {
                continue;
            }

            final OlapServer olapServer = exchange.getOlapServer(selection.getDatabase()
                    .getConnection());

            if (olapServer == null) {
                saveTimeDimensions(selection, exchange);
                saveDefaultElements(selection, exchange);

                continue;
            }

            final OlapDatabase olapDatabase = olapServer.getOlapDatabase(cube.getId());

            if (olapDatabase == null) {
                saveTimeDimensions(selection, exchange);
                saveDefaultElements(selection, exchange);
            }
        }
    }

    /**
     * Transform a DataSeries to xy array.
     * @param series the data series to read
     * @return xy array
     */
    public static double[][] toXyArrays(final DataSeries series) {
        final double[] xValues = series.getXValues();
        final double[] yValues = series.getYValues();

        // Row 0 holds x and row 1 holds y. yValues must be at least as long as xValues, or the
        // copy throws.
        final double[][] xyArray = new double[2][xValues.length];

        for (int i = 0; i < xValues.length; i++) {
            xyArray[0][i] = xValues[i];
            xyArray[1][i] = yValues[i];
        }

        return xyArray;
    }

    /**
     * Apply the transformations sub-elements of the factor.
     *
     * @param olap Olap instance
     * @param factor factor holding the transformations
     */
    public static void applyTransformations(final Olap olap, final Factor factor) {
        if ((olap == null) || (factor == null)) {
            return;
        }

        // A null list means no transformations; they are applied in list order.
        final List l = factor.findElementsByClass(Transformation.class);

        if (l == null) {
            return;
        }

        for (int i = 0; i < l.size(); i++) {
            olap.transformSeries((Transformation) l.get(i));
        }
    }

    /**
     * Get all writable factors from a project.
     *
     * @param project project data
     * @return possibly empty List which only contains writable Factor's
     */
    public static List getWritableFactors(final Project project) {
        final List result = new ArrayList();

        final List factors = project.findElementsByClass(Factor.class);

        for (int i = 0; i < factors.size(); i++) {
            final Factor factor = (Factor) factors.get(i);

            if (factor.isOlapWrite()) {
                result.add(factor);
            }
        }

        return result;
    }

    /**
     * Append to the data series those values whose x value is not
     * yet contained in it.
     * @param dataSeries to be appended to
     * @param values xy array of the values to append
     */
    public static void appendNewValues(final DataSeries dataSeries, final double[][] values) {
        final double[] xValues = dataSeries.getXValues();

        final ArrayList toAddX = new ArrayList();
        final ArrayList toAddY = new ArrayList();

        // values[0] holds x values and values[1] the matching y values; both rows must be at least
        // as long as values[0].
        for (int i = 0; i < values[0].length; i++) {
            final double indexValue = values[0][i];

            // binarySearch only gives correct results when the series x values are sorted
            // ascending. A negative result means the x value is absent; x values already present
            // keep their y values and are skipped.
            final int index = Arrays.binarySearch(xValues, indexValue);

            if (index < 0) {
                // Must be inserted
                toAddX.add(Double.valueOf(indexValue));
                toAddY.add(Double.valueOf(values[1][i]));
            }
        }

        final double[] arrX = new double[toAddX.size()];
        // Both arrays have the toAddX size, because x and y were always added in pairs.
        final double[] arrY = new double[toAddX.size()];

        for (int i = 0; i < arrX.length; i++) {
            arrX[i] = ((Double) toAddX.get(i)).doubleValue();
            arrY[i] = ((Double) toAddY.get(i)).doubleValue();
        }

        dataSeries.addValues(arrX, arrY);
    }

    /**
     * Build the list of OLAP read sources reachable from the given factors.
     *
     * <p>Iterative depth-first search on the given list used as a stack:
     * a popped OLAP read factor is added to the result; for any other
     * factor, its not yet visited input factors are pushed.
     * The given list is emptied.
     *
     * @param factors list of Factor objects.
     * @return the list of read sources
     */
    public static List findReadSources(final List factors) {
        // Factors are marked visited when pushed, not when popped, so each factor is pushed at
        // most once even if several factors feed into it. This also stops cycles.
        final HashSet visited = new HashSet();

        // Mark list of current factors to be visited
        for (final Iterator it = factors.iterator(); it.hasNext();) {
            final Factor factor = (Factor) it.next();
            visited.add(factor);
        }

        // loop until the stack is empty
        final List result = new ArrayList();

        while (!factors.isEmpty()) {
            // Removing from the end makes the list behave as a stack, so the search is
            // depth-first. This empties the caller's list.
            final Factor factor = (Factor) factors.remove(factors.size() - 1);

            // is a leaf factor
            if (factor.isOlapRead()) {
                result.add(factor);

                continue;
            }

            // go down the tree until leaf is reached
            for (final Iterator it = getInputFactors(factor).iterator(); it.hasNext();) {
                final Factor input = (Factor) it.next();

                if (!visited.contains(input)) {
                    factors.add(input);
                    visited.add(input);
                }
            }
        }

        return result;
    }

    /**
     * Returns the direct input factors for the given one.
     *
     * @param one which inputs are returned.
     * @return list with direct input factors.
     */
    public static List getInputFactors(final Factor one) {
        final List result = new ArrayList();

        for (final Iterator it = one.getIncoming().iterator(); it.hasNext();) {
            final Object next = it.next();

            // Incoming elements that are not interactions, or interactions whose other end is not
            // a factor, are skipped.
            if (next instanceof Interaction) {
                final Element2 other = ModelUtilities.otherEnd(one, (Interaction) next);

                if (other instanceof Factor) {
                    result.add((Factor) other);
                }
            }
        }

        return result;
    }


}
