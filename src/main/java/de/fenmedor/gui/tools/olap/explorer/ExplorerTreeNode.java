/*
 * Wraps a Palo OLAP object (connection, database, cube, dimension, element and others) as a Swing
 * tree node and builds the explorer subtree beneath it. loadChildren picks a loader from the
 * runtime type of the user object. A connection yields its non-system databases, a database its
 * visible cubes, a cube its dimensions and a dimension its element tree, and each child loads its
 * own children in turn. Loading a cube registers a CubeSelection in the shared Olap cube-selection
 * map, which getIconPath later reads through findCube to choose icons for the cube, its dimensions
 * and its elements.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.swing.TooltipIcon;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapHelper;
import de.fenmedor.methods.olap.info.CubeSelection;
import de.fenmedor.methods.olap.info.CubeSelectionFactory;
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

public class ExplorerTreeNode extends DefaultMutableTreeNode implements NamedEntity, TooltipIcon {
    /**
     * Shared by all nodes: getTooltipText fills the single argument with a type prefix and the
     * label, so a cube labelled Sales gets the tooltip <html>Cube: Sales</html>.
     */
    protected static final MessageFormat htmlFormat = new MessageFormat("<html>{0}</html>");
    protected static final MessageFormat twoLineFormat = new MessageFormat("<html>{0}<br>{1}</html>");
    /**
     * Exchange and Olap are passed unchanged to every child the load methods create, so a whole
     * subtree shares one Olap and its cube-selection map.
     */
    protected Exchange exchange;
    protected Olap olap;
    protected String label;

    public ExplorerTreeNode(Object obj, Exchange e, Olap olap) {
        super(obj);
        this.exchange = e;
        this.olap = olap;
        // The label is computed only here, from the object given to the constructor, and is not
        // recomputed later.
        setLabel(obj);
    }

    /**
     * Reloads this node from the data model.
     */
    public void reload() {
        // Passes false, so existing children are kept and new ones are appended; only
        // loadChildren(true) removes children first.
        loadChildren(false);
    }

    /**
     * With update true the node is emptied first, and a connection also has reload called on it
     * before rebuilding. A null user object leaves the node untouched. Any Throwable from a loader
     * is shown in an error dialog instead of propagating, so the subtree can be left partly built.
     */
    public void loadChildren(boolean update) {
        Object data = this.getUserObject();
        if (data == null) {
            return;
        }

        if (update) {
            removeAllChildren();
        }
        try {
            // The order of these instanceof tests decides which loader runs when a user object
            // implements more than one of these types.
            if (data instanceof Hierarchy) {
                loadHierarchy((Hierarchy) data);
            } else if (data instanceof Dimension) {
                loadDimension((Dimension) data);
            } else if (data instanceof Database) {
                // updateNodes is false here, so no dimension nodes are added and the cubes hang
                // directly under the database node, without a Cubes folder.
                loadDatabase((Database) data, false);
            } else if (data instanceof Cube) {
                loadCube((Cube) data);
            } else if (data instanceof Level) {
                loadLevel((Level) data);
            } else if (data instanceof Connection) {
                Connection conn = (Connection) data;
                if (update) {
                    conn.reload();
                }
                loadConnection(conn);
            } else if (data instanceof String) {
                loadString((String) data);
            }
        } catch (Throwable ex) {
            OlapHelper.showErrorDialog(ex);
        }
    }

    /**
     * This hook and the next two add no children here; subclasses may override them.
     */
    protected void loadString(String string) throws Exception {
    }

    protected void loadLevel(Level data) throws Exception {
    }

    protected void loadHierarchy(Hierarchy data) throws Exception {
    }

    /**
     * With updateNodes true, one node is added per database dimension and the cubes are grouped
     * under a Cubes folder node; with false, the cubes are added directly under this node.
     */
    protected void loadDatabase(Database data, boolean updateNodes) throws Exception {
        if (updateNodes) {
            Dimension[] dims = OlapHelper.getDatabaseDimensions(data);
            for (Dimension dim : dims) {
                ExplorerTreeNode child = new ExplorerTreeNode(dim, exchange, olap);
                child.reload();
                this.add(child);
            }
        }

        Cube[] cubes = OlapHelper.getVisibleCubes(data);
        // Returning here when there are no visible cubes means no empty Cubes folder is created,
        // although any dimension nodes have already been added.
        if (cubes == null || cubes.length <= 0) {
            return;
        }

        // node is the parent that receives the cube nodes: either this node or the Cubes folder.
        ExplorerTreeNode node = this;
        if (updateNodes) {
            node = new ExplorerTreeNode("Cubes", exchange, olap);
            this.add(node);
        }

        for (Cube cube : cubes) {
            ExplorerTreeNode child = new ExplorerTreeNode(cube, exchange, olap);
            child.loadChildren(false);
            node.add(child);
        }

    }

    protected void loadConnection(Connection data) throws Exception {
        Database[] dbs = data.getDatabases();
        for (Database db : dbs) {
            // System databases are left out of the tree.
            if (!db.isSystem()) {
                ExplorerTreeNode child = new ExplorerTreeNode(db, exchange, olap);
                child.loadChildren(false);
                this.add(child);
            }
        }
    }

    protected void loadDimension(final Dimension dim) throws Exception {
        // Maps each visited element node to the tree node created for it, so later children can
        // find their parent's tree node.
        final Map<ElementNode, ExplorerTreeNode> map = new HashMap<ElementNode, ExplorerTreeNode>();
        dim.visitElementTree(new ElementNodeVisitor() {
            public void visit(ElementNode node, ElementNode parent) {
                ExplorerTreeNode etn = map.get(parent);
                // A parent that is null or has not been visited yet has no entry, so that element
                // is attached directly under this dimension node.
                if (etn == null) {
                    etn = ExplorerTreeNode.this;
                }

                ExplorerTreeNode child = new ExplorerTreeNode(node.getElement(),
                        exchange, olap);
                etn.add(child);

                map.put(node, child);
            }
        });
        // The map is only needed during the walk.
        map.clear();

        dim.setOrdinals();
    }

    protected void loadCube(Cube cube) throws Exception {
        // The selection is registered in Olap's shared map, keyed by cube; getIconPath looks it up
        // there for this cube and, through findCube, for its dimension and element nodes.
        CubeSelection cl = CubeSelectionFactory.createSelection(cube, exchange);
        olap.getCubeSelections().put(cube, cl);

        Dimension[] dims = OlapHelper.getCubeDimensions(cube);
        for (Dimension dim : dims) {
            ExplorerTreeNode child = new ExplorerTreeNode(dim, exchange, olap);
            child.loadChildren(false);
            this.add(child);
        }
    }

    @Override
    public String toString() {
        return label;
    }

    public String getName() {
        return label;
    }

    protected void setLabel(Object obj) {
        // NamedEntity is tested first, so any object with a name uses that name. Connections get a
        // helper-built label, and anything else uses toString, or "<null>" when null.
        if (obj instanceof NamedEntity) {
            label = ((NamedEntity) obj).getName();
        } else if (obj instanceof Connection) {
            label = OlapHelper.getConnectionLabel(((Connection) obj));
        } else {
            label = obj == null ? "<null>" : obj.toString();
        }
    }

    /**
     * Walks up the parent chain to the nearest node holding a Cube. It returns null when no such
     * node exists, for example for a dimension listed directly under a database.
     */
    Cube findCube() {
        Object userObj = this.getUserObject();
        if (userObj instanceof Cube) {
            return (Cube) userObj;
        }
        TreeNode parent = getParent();
        if (parent instanceof ExplorerTreeNode) {
            return ((ExplorerTreeNode) parent).findCube();
        }

        return null;
    }

    /**
     * Returns a resource path for ResourceLoader, or null for user objects of other types, such as
     * the String of a Cubes folder.
     */
    public String getIconPath() {
        Object data = this.getUserObject();
        if (data == null) {
            return null;
        }

        String imagename = null;
        if (data instanceof Element) {
            Element el = (Element) data;
            CubeSelection cl = olap.getCubeSelections().get(findCube());
            // No cube ancestor, or no selection registered for it, means the plain member icon.
            if (cl == null) {
                imagename = "palo/member.png";
            } else {
                Dimension dim = el.getDimension();
                List<Element> elements = cl.selectedElements(dim);
                // The dimension test comes before the selected-elements test, so elements of a
                // dimension the selection contains show the clock icon even if they are selected.
                if (cl.containsDimension(dim)) {
                    imagename = "clock.gif";
                } else if (elements != null && elements.contains(el)) {
                    imagename = "palo/dft_member.png";
                } else {
                    imagename = "palo/member.png";
                }
            }
        } else if (data instanceof Dimension) {
            Dimension dim = (Dimension) data;
            CubeSelection cl = olap.getCubeSelections().get(findCube());
            if (cl != null && cl.containsDimension(dim)) {
                imagename = "clock.gif";
            } else {
                imagename = "palo/dimension_on.gif";
            }
        } else if (data instanceof Database) {
            imagename = "palo/database.png";
        } else if (data instanceof Cube) {
            Cube cube = (Cube) data;
            CubeSelection info = olap.getCubeSelections().get(cube);
            // A missing or invalid selection shows the error icon.
            if (info != null && info.isValid()) {
                imagename = "palo/cube_on.gif";
            } else {
                imagename = "palo/cube_with_error.gif";
            }
        } else if (data instanceof Connection) {
            imagename = "palo/server.gif";
        }

        return imagename;
    }

    public Icon getIcon(boolean highlighted) {
        // The highlighted flag does not affect the result.
        String icon_path = getIconPath();
        return icon_path == null ? null : ResourceLoader.loadIcon(icon_path);
    }


    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExplorerTreeNode)) {
            return false;
        }
        // Equality depends only on the user objects, so two nodes for the same OLAP object in
        // different places of the tree are equal; hashCode below hashes the same object to match.
        return getUserObject().equals(((ExplorerTreeNode) obj).getUserObject());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return getUserObject().hashCode();
    }

    /**
     * @return whether this node has children other than a single placeholder.
     */
    public boolean hasRealChildren() {
        // False only when there is exactly one child and it is not an ExplorerTreeNode; for
        // example, zero children gives true, and one plain DefaultMutableTreeNode gives false.
        return getChildCount() != 1 || getChildAt(0) instanceof ExplorerTreeNode;
    }

    /**
     * Only databases, cubes, dimensions and elements get a tooltip; other nodes return null.
     */
    public String getTooltipText() {
        Object data = getUserObject();
        Object[] params = new Object[]{null};

        if (data instanceof Database) {
            params[0] = "Database: " + label;
            return htmlFormat.format(params);
        }

        if (data instanceof Cube) {
            params[0] = "Cube: " + label;
            return htmlFormat.format(params);
        }

        if (data instanceof Dimension) {
            params[0] = "Dimension: " + label;
            return htmlFormat.format(params);
        }

        if (data instanceof Element) {
            params[0] = "Element: " + label;
            return htmlFormat.format(params);
        }

        return null;
    }

    protected String formatLabel(String name, String paloId) {
        // A single leading $ is dropped when more text follows, so $Region becomes Region while a
        // lone $ is kept.
        if (name != null && name.length() > 1 && name.startsWith("$")) {
            name = name.substring(1);
        }

        // The node text setting picks the layout. With name Region and ID 12: 0 gives 12, 1 gives
        // Region 12, 2 gives 12 Region and 3 gives Region. A null part in modes 1 and 2 appears as
        // null.
        switch (ModelerSettings.getNodeTextFormat()) {
            case 0:
                return paloId;
            case 1:
                return new StringBuilder(String.valueOf(name)).append(" ")
                                                              .append(paloId).toString();
            case 2:
                return new StringBuilder(String.valueOf(paloId)).append(" ")
                                                                .append(name).toString();
            case 3:
                return name;
        }

        // Any other setting value yields an empty label.
        return "";
    }
}
