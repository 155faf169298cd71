/*
 * Tree node that wraps a Palo API object (connection, database, cube, dimension, hierarchy, level
 * or element) or a plain string, and builds its own children from it. populate dispatches on the
 * user object's type: a connection yields its non-system databases, a database its cubes, a cube
 * its dimensions and a dimension its element tree. Each step populates its new children at once,
 * so populating a connection loads everything down to elements. populateCube registers a CubeInfo
 * with the Olap explorer, which getIconName later looks up through the nearest enclosing cube
 * node. Labels come from the entity name, and equality and hashing follow the user object.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.swing.IconSource;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.methods.olap.info.CubeInfo;
import de.fenmedor.methods.olap.info.CubeInfoFactory;
import de.fenmedor.model.elems.Exchange;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.palo.api.Connection;
import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.ElementNode;
import org.palo.api.ElementNodeVisitor;
import org.palo.api.Hierarchy;
import org.palo.api.NamedEntity;
import org.palo.api.impl.Level;

public class OlapTreeNode extends DefaultMutableTreeNode implements NamedEntity, IconSource {
    /**
     * Shared HTML patterns; getLabel uses the single-line one.
     */
    protected static final MessageFormat singleLineFormat = new MessageFormat("<html>{0}</html>");
    protected static final MessageFormat twoLineFormat = new MessageFormat("<html>{0}<br>{1}</html>");
    
    protected Exchange exchange;
    protected Olap olap;
    protected String label;


    /**
     * The label is fixed at construction from the user object and does not follow later changes.
     */
    public OlapTreeNode(Object userObject, Exchange exchange, Olap olap) {
        super(userObject);
        this.exchange = exchange;
        this.olap = olap;
        this.setLabel(userObject);
    }


    /**
     * Adds children without clearing existing ones and without reloading a connection.
     */
    public void reload() {
        this.populate(false);
    }


    /**
     * Populates this node from its user object.
     * @param reload Whether the node is to remove all its children first (and reload a connection) or not.
     */
    public void populate(boolean reload) {
        final Object model = this.getUserObject();
        if (model == null) {
            return;
        }

        // With reload true, existing children are removed first, and a connection is also reloaded
        // from the server before it is read again.
        if (reload) {
            this.removeAllChildren();
        }

        try {
            // Hierarchy is tested before Dimension, so an object matching both is handled as a
            // hierarchy. A String model only reaches populateFromString.
            if (model instanceof Hierarchy) {
                this.populateHierarchy((Hierarchy) model);

            } else if(model instanceof Dimension) {
                this.populateDimension((Dimension) model);

            } else if (model instanceof Database)  {
                this.populateDatabase((Database) model, false);

            } else if (model instanceof Cube) {
                this.populateCube((Cube) model);

            } else if (model instanceof Level) {
                this.populateLevel((Level) model);

            } else if(model instanceof Connection) {
                final Connection connection = (Connection) model;

                if(reload) {
                    connection.reload();
                }
                this.populateConnection(connection);

            } else if(model instanceof String) {
                this.populateFromString((String) model);
            }

        } catch (Throwable e) {
            // Any failure, errors included, is reported through OlapUtils.showError; children
            // added before the failure stay in place.
            OlapUtils.showError(e);
        }
    }


    /**
     * In this class, string, level and hierarchy nodes get no children.
     */
    protected void populateFromString(String model) throws Exception {}


    protected void populateLevel(Level level) throws Exception {
    }


    protected void populateHierarchy(Hierarchy hier) throws Exception {
    }


    /**
     * populate always passes false, so database nodes get their cubes directly. With true,
     * dimension nodes come first and the cubes go under an extra Cubes string node. For example, a
     * database with two cubes and false yields two cube children; with true and three dimensions
     * it yields three dimension nodes plus one Cubes node holding the two cubes.
     */
    protected void populateDatabase(Database db, boolean allStoragesImported) throws Exception {
        // dimensions
        if (allStoragesImported) {
            for (Dimension dimension : OlapUtils.getDatabaseDimensions(db)) {
                OlapTreeNode node = new OlapTreeNode(dimension, this.exchange, this.olap);
                node.reload();
                this.add(node);
            }
        }

        // cubes
        Cube[] cubes = OlapUtils.getDatabaseCubes(db);
        // A null or empty cube array adds nothing, not even the Cubes node.
        if (cubes != null && cubes.length > 0) {
            OlapTreeNode parent;
            if (allStoragesImported) {
                // Add another sub node under the database, labeled "Cubes"
                parent = new OlapTreeNode("Cubes", this.exchange, this.olap);
                this.add(parent);
            } else {
                parent = this;
            }
            for (Cube value : cubes) {
                OlapTreeNode node = new OlapTreeNode(value, this.exchange, this.olap);
                node.populate(false);
                parent.add(node);
            }
        }
    }


    protected void populateConnection(Connection connection) throws Exception {
        // System databases are skipped; every other database is populated immediately.
        for (final Database database : connection.getDatabases()) {
            if (!database.isSystem()) {
                OlapTreeNode node = new OlapTreeNode(database, this.exchange, this.olap);
                node.populate(false);
                this.add(node);
            }
        }
    }


    protected void populateDimension(Dimension dim) throws Exception {
        // Maps each visited ElementNode to the tree node made for it, so a child can find its
        // parent's tree node. An element whose parent is null or not yet mapped is attached
        // directly under this dimension node.
        final Map parents = new HashMap();

        dim.visitElementTree(new ElementNodeVisitor() {
            public void visit(ElementNode elem, ElementNode parent) {
                OlapTreeNode parentNode = (OlapTreeNode) parents.get(parent);
                if (parentNode == null) {
                    parentNode = OlapTreeNode.this;
                }
                OlapTreeNode child = new OlapTreeNode(elem.getElement(), OlapTreeNode.this.exchange, OlapTreeNode.this.olap);
                parentNode.add(child);

                parents.put(elem, child);
            }
        });
        parents.clear();

        dim.setOrdinals();
    }


    protected void populateCube(Cube cube) throws Exception {
        // The cube info is registered before the dimension children are built, so icon lookups
        // from those nodes can find it.
        CubeInfo info = CubeInfoFactory.getInfo(cube, this.exchange);
        this.olap.getExplorer().putCubeInfo(cube, info);

        for (Dimension dimension : OlapUtils.getCubeDimensions(cube)) {
            OlapTreeNode node = new OlapTreeNode(dimension, this.exchange, this.olap);
            node.populate(false);
            this.add(node);
        }
    }


    @Override
    public String toString() {
        return this.label;
    }


    public String getName() {
        return this.label;
    }


    /**
     * NamedEntity is checked before Connection. Anything else uses toString, and a null user
     * object becomes the text <null>.
     */
    protected void setLabel(Object userObject) {
        if(userObject instanceof NamedEntity) {
            this.label = ((NamedEntity) userObject).getName();

        } else if(userObject instanceof Connection) {
            this.label = OlapUtils.getConnectionLabel((Connection) userObject);

        } else {
            this.label = (userObject == null ? "<null>" : userObject.toString());
        }
    }


    /**
     * Walks up through OlapTreeNode parents until it finds a node holding a Cube. It returns null
     * at a non-OlapTreeNode parent or at the root, for example from a connection node.
     */
    Cube findEnclosingCube() {
        final Object model = this.getUserObject();
        if(model instanceof Cube) {
            return (Cube) model;
        }

        final TreeNode parent = this.getParent();
        if(parent instanceof OlapTreeNode) {
            return ((OlapTreeNode) parent).findEnclosingCube();
        }

        return null;
    }


    /**
     * Returns a resource path chosen by the user object's type, or null for a null user object and
     * for unhandled types such as strings.
     */
    public String getIconName() {
        final Object userObject = this.getUserObject();
        if (userObject == null) {
            return null;
        }

        if (userObject instanceof Element) {
            // check for default-element and valid data
            final Element e = (Element) userObject;

            final Cube c = findEnclosingCube();
            final CubeInfo info = this.olap.getExplorer().getCubeInfo(c);
            // Without cube info, an element gets the plain member icon.
            if(info == null) {
                return "palo/member.png";
            }

            final Dimension dim = e.getDimension();
            final List defaults = info.getElementsFor(dim);

            // A dimension listed in the cube info takes precedence: its elements show the clock
            // icon even when they are defaults.
            if (info.containsDimension(dim)) {
                return "clock.gif";
            }

            if (defaults != null && defaults.contains(e)) {
                return "palo/dft_member.png";
            }

            return "palo/member.png";

        }

        if (userObject instanceof Dimension) {
            final Dimension d = (Dimension) userObject;
            final CubeInfo info = this.olap.getExplorer().getCubeInfo(findEnclosingCube());
            if (info != null && info.containsDimension(d)) {
                return "clock.gif";
            }

            // normal dimension
            return "palo/dimension_on.gif";
        }

        if (userObject instanceof Database) {
            return "palo/database.png";
        }

        if (userObject instanceof Cube) {
            final Cube cube = (Cube) userObject;
            final CubeInfo info = this.olap.getExplorer().getCubeInfo(cube);
            // A cube shows the error icon when no info is registered or the info reports no
            // dimensions.
            if(info != null && info.hasDimensions()) {
                return "palo/cube_on.gif"; // no error
            }

            return "palo/cube_with_error.gif";
        }

        if (userObject instanceof Connection) {
            return "palo/server.gif";
        }

        return null;
    }


    public Icon getIcon(boolean changed) {
        final String iconName = this.getIconName();
        return iconName == null ? null : ResourceLoader.loadIcon(iconName);
    }


    /**
     * Equality and hashing use only the user object, so two nodes for the same Palo object match,
     * and TreePath.equals matches paths built from such nodes.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if(!(obj instanceof OlapTreeNode)) {
            return false;
        }

        final OlapTreeNode other = (OlapTreeNode) obj;
        return this.getUserObject().equals(other.getUserObject());
    }


    @Override
    public int hashCode() {
        return this.getUserObject().hashCode();
    }


    // a single placeholder child means the children are not loaded yet
    public boolean hasRealChildren() {
        // For example, no children gives true, one OlapTreeNode child gives true, one child of
        // another node type gives false, and two children of any kind give true.
        return (this.getChildCount() != 1 || this.getChildAt(0) instanceof OlapTreeNode);
    }


    /**
     * Prefixes the label with its type inside an html wrapper, so a cube labelled Sales gives
     * Cube: Sales; types other than these four return null.
     */
    public String getLabel() {
        final Object model = this.getUserObject();
        Object[] args = new Object[1];

        if(model instanceof Database) {
            args[0] = "Database: " + this.label;
            return singleLineFormat.format(args);
        } else if(model instanceof Cube) {
            args[0] = "Cube: " + this.label;
            return singleLineFormat.format(args);
        } else if(model instanceof Dimension) {
            args[0] = "Dimension: " + this.label;
            return singleLineFormat.format(args);
        } else if(model instanceof Element) {
            args[0] = "Element: " + this.label;
            return singleLineFormat.format(args);
        } else {
            return null;
        }
    }


    /**
     * Strips one leading dollar sign when more characters follow, so $42 becomes 42 but a lone $
     * stays. The node text format setting then selects: 0 gives the caption only, 1 gives number
     * then caption (e.g. 42 Revenue), 2 gives caption then number, 3 gives the number only, and
     * any other value gives an empty string.
     */
    protected String formatLabel(final String number, final String caption) {
        final String target;

        if(number != null && number.length() > 1 && number.startsWith("$")) {
            target = number.substring(1);
        } else {
            target = number;
        }

        switch(ModelerSettings.getNodeTextFormat()) {
            case 0: return caption;
            case 1: return target + " " + caption;
            case 2: return caption + " " + target;
            case 3: return target;
            default: return "";
        }
    }
}
