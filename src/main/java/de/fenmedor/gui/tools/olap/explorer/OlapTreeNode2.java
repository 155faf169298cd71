/*
 * Builds a lazily expanded tree of an OLAP connection: databases, cubes, dimensions, hierarchies
 * with optional display folders, levels and members. Nodes that load on demand get an empty
 * placeholder child so the tree shows them as expandable, and the populate hooks overridden here
 * fill in the real children. Populating a database also stores each cube's CubeInfo with the
 * explorer, which is the same info CubeSettingsDialog later reads and edits. Icon names and labels
 * come from the type of each node's user object, and the icon is cached after the first load.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.methods.olap.info.CubeInfo;
import de.fenmedor.methods.olap.info.CubeInfoFactory;
import de.fenmedor.model.elems.Exchange;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.palo.api.Connection;
import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.Hierarchy;
import org.palo.api.impl.DimensionImpl;
import org.palo.api.impl.Level;
import org.palo.api.impl.Property;

public class OlapTreeNode2 extends OlapTreeNode {

    /**
     * getIcon caches the loaded icon here. The field stays null when no icon name applies, so that
     * lookup repeats on every call.
     */
    protected Icon icon = null;

    public OlapTreeNode2(Object userObject, Exchange exchange,
            Olap olap) {
        super( userObject, exchange, olap);
    }

    /**
     * Adds one node with a placeholder child for each database, skipping system databases.
     */
    @Override
    protected void populateConnection( Connection conn ) {
        Database[] databases = conn.getDatabases();
        for (int i = 0; i < databases.length; i++) {
            Database db = databases[i];
            if( db.isSystem() ) continue;
            OlapTreeNode2 n = new OlapTreeNode2( db, exchange, olap );
            // The empty anonymous child only marks the node as expandable until it is populated.
            n.add( new DefaultMutableTreeNode(){} );
            this.add( n );
        }
    }

    /**
     * Shows a wait dialog while cubes are read. destroy runs in finally, so the dialog is closed
     * even when loading throws. The order flag is not used here.
     */
    @Override
    protected void populateDatabase( Database database, boolean order ) throws Exception {
        
        WaitDialogThread p = new WaitDialogThread();
        p.start();
        try {
            Cube[] cubes = OlapUtils.getDatabaseCubes(database);
            if( null != cubes && 0 < cubes.length ) {

                for (Cube cube : cubes) {
                    // Stores each cube's CubeInfo in the explorer, where CubeSettingsDialog looks
                    // it up through getCubeInfo.
                    CubeInfo info = CubeInfoFactory.getInfo(cube, exchange);
                    olap.getExplorer().putCubeInfo( cube, info );

                    OlapTreeNode2 cubeNode = new OlapTreeNode2(cube, exchange, olap);
                    cubeNode.add(new DefaultMutableTreeNode(){});
                    this.add(cubeNode);
                }

            }
        }
        finally {
            p.destroy();
        }
    }

    /**
     * Fügt dem Knoten die Dimensionen zu einem Cube hinzu.
     * @param cube
     */
    @Override
    protected void populateCube(Cube cube) throws Exception {
        WaitDialogThread p = new WaitDialogThread();
        p.start();
        try {
            // Dimensions are sorted by name before nodes are made, so the remaining dimensions
            // appear in name order.
            Dimension[] dims = OlapUtils.getCubeDimensions(cube);

            // sorting dimensions by their names
            Arrays.sort(dims, new Comparator() {
                public int compareDimensions(Dimension x, Dimension y) {
                    return x.getName().compareTo(y.getName());
                }

                public int compare(Object ox, Object oy) {
                    return compareDimensions((Dimension)ox, (Dimension)oy);
                }
            });

            for (Dimension dim : dims) {
                // A type 2 dimension keeps a placeholder and is inserted at index 0, so it sits
                // above the others. Every other dimension is populated immediately through
                // populate(false) and appended.
                OlapTreeNode2 dimNode = new OlapTreeNode2(dim, exchange, olap);

                // the measure dimension is expanded on demand
                if (dim.getDimType() == 2) {
                    dimNode.add(new DefaultMutableTreeNode(){});

                    // i want 'measures' node on top
                    this.insert(dimNode, 0);
                }
                else {
                    // force recursive population
                    dimNode.populate(false);
                    this.add(dimNode);
                }
            }
        }
        finally {
            p.destroy();
        }
    }

    /**
     * Measure dimensions list their measures grouped by measure group. Other dimensions list their
     * hierarchies, sorted and grouped by display folder. A null hierarchy array leaves the node
     * empty.
     */
    @Override
    protected void populateDimension( Dimension dim ) throws Exception {
        // measure dimension is a special case
        if (dim.getDimType() == 2) {
            loadMeasures( dim.getCube(), dim );
        } else {
            // displayfolders could occure twice, so i need to keep a map
            Map folders = new HashMap();


            Hierarchy[] hiers = dim.getHierarchies();
            if( hiers == null )
                return;

            // sorting hierarchies by their origin, then by their names
            Arrays.sort(hiers, new Comparator(){
                public int compareHierarchies(Hierarchy x, Hierarchy y) {
                    int ox = x.getOrigin();
                    int oy = y.getOrigin();
                    if (( ox & 0x11 ) == ( oy & 0x11 )) {
                        // using hierarchy names if origins match
                        return x.getName().compareTo(y.getName());
                    }
                    return compareOrigin(ox, oy);
                }

                public int compare(Object oox, Object ooy) {
                    return compareHierarchies((Hierarchy) oox, (Hierarchy) ooy);
                }
            });

            for (Hierarchy hier : hiers) {
                OlapTreeNode2 hierNode = new OlapTreeNode2(hier, exchange, olap);
                // Each hierarchy node is populated immediately instead of on expansion, and is
                // then filed by its display folder.
                hierNode.populate(false);

                addToFolder( hierNode, folders, hier.getDisplayFolder());
            }
            
        }
    }

    /**
     * Attaches hierNode directly when the folder name is null or blank. Otherwise it goes under a
     * folder node looked up by name in folders, so repeated names share one folder. A new folder
     * is inserted before the first child that is not a folder name or whose name sorts after it.
     * With children folder A, folder C and a hierarchy, folder B goes to index 1. The scan's cast
     * requires every child to be an OlapTreeNode2.
     */
    private void addToFolder( OlapTreeNode2 hierNode, Map<String,OlapTreeNode2> folders, String displayFolder ) {
        if (null == displayFolder || "".equals(displayFolder.trim()) ) {
            add(hierNode);
            return;
        }
        OlapTreeNode2 folderNode = folders.get(displayFolder);
        if (null == folderNode) {
            folderNode = new OlapTreeNode2(displayFolder, exchange, olap);
            folders.put(displayFolder, folderNode);
            
            // comparing folders by there names
            int c = getChildCount();
            int i = 0;
            while (i < c) {
                Object uo = ((OlapTreeNode2) getChildAt(i)).getUserObject();

                // this compare should not fail, because all names are strings and each folder only once.
                if (!(uo instanceof String) || displayFolder.compareTo((String)uo) < 0) {
                    break;
                }
                i++;
            }

            if (i == c) {
                add(folderNode);
            } else {
                insert(folderNode, i);
            }
        }
        folderNode.add(hierNode);
    }

    /**
     * Returns 1 whenever ox has both low bits set, so those origins sort last. An ox with only the
     * lowest bit set sorts before an oy with both bits and after anything else. An ox with the
     * lowest bit clear always sorts first. For ox 1 and oy 3 the result is -1.
     */
    private int compareOrigin( int ox, int oy ) {
        // preconditions
        assert ox != oy;

        // parent child hierarchies are placed at end of list
        if (( ox & 3 ) == 3 ) {
            return 1;
        }
        else
        if (( ox & 1 ) != 0 ) {
            if (( oy & 3 ) == 3 ) {
                return -1;
            }
            else {
                return 1;
            }
        }
        else {
            return -1;
        }
    }

    /**
     * Adds a members node, marked by the fixed string that toString shows as "Members". It then
     * adds one lazy node per level, leaving out the all-members level.
     */
    @Override
    protected void populateHierarchy( Hierarchy h ) {
        // adding a 'members' node
        OlapTreeNode2 membersNode = new OlapTreeNode2("Members_19790325", exchange, olap);
        membersNode.add(new DefaultMutableTreeNode(){});
        this.add( membersNode );

        // adding levels

        Level[] levels = h.getLevels();
        if( null == levels ) return;
        for (Level level : levels) {
            // allmembers level is omitted
            if( level.isAllMembers() ) continue;

            OlapTreeNode2 ln = new OlapTreeNode2(level, exchange, olap);
            ln.add( new DefaultMutableTreeNode(){} );
            this.add( ln );
        }
    }

    /**
     * Only the members node is loaded here. Its parent must be a hierarchy node, and that
     * hierarchy's root members are added together with all their descendants. Other strings, such
     * as display folders, get no children.
     */
    @Override
    protected void populateFromString( String s ) {
        WaitDialogThread p = new WaitDialogThread();
        p.start();
        try {
            if ("Members_19790325".equals(s)) {
                OlapTreeNode2 on = (OlapTreeNode2) this.getParent();
                Object o = on.getUserObject();
                if (o instanceof Hierarchy) {

                    Hierarchy h = (Hierarchy) o;
                    // Every member below the returned roots is then fetched recursively by
                    // addChildMembers.
                    Element[] rootElements = h.getRootMembers(true);
                    for (Element element : rootElements) {
                        addChildMembers(this, element );
                    }
                }
            }
        }
        finally {
            p.destroy();
        }
    }

    /**
     * Loads the level's root members with their whole subtrees. A null array leaves the node
     * empty.
     */
    @Override
    protected void populateLevel( Level level ) throws Exception {
        WaitDialogThread p = new WaitDialogThread();
        p.start();
        try {
            Element[] elements = level.getRootMembers();
            if (null != elements) {
                for (Element element : elements) {
                    addChildMembers(this, element);
                }
            }
        }
        finally {
            p.destroy();
        }
    }


    /**
     * Adds every measure of the cube for dimension d, sorted by name, and files each one under its
     * measure group through addToFolder. Measures without a group become direct children.
     */
    private void loadMeasures( Cube c, Dimension d ) throws Exception {
        WaitDialogThread pd = new WaitDialogThread();
        pd.start();
        try {
            Element[] elems = c.getMeasures(d);

            // sort children by name
            Arrays.sort(elems, new Comparator() {
                public int compareElements(Element x, Element y) {
                    return x.getName().compareTo(y.getName());
                }

                public int compare(Object ox, Object oy) {
                    return compareElements((Element) ox, (Element) oy);
                }
            });

            // i keep a map of all folders that have been made, elements might
            // occure twice in in folders and i want avoid to have two folders
            // with the same name in the tree.
            Map foldersMap = new HashMap();

            for (Element elem : elems) {
                OlapTreeNode2 child = new OlapTreeNode2(elem, exchange, olap);
                addToFolder( child, foldersMap, elem.getMeasureGroup() );
            }
        }
        finally {
            pd.destroy();
        }
    }

    /**
     * Works depth-first. It adds elem under parent, then each child member under elem's node, so a
     * whole subtree loads in one call.
     */
    private void addChildMembers( OlapTreeNode2 parent, Element elem ) {
        OlapTreeNode2 child = new OlapTreeNode2(elem, exchange, olap);
        parent.add(child);
        List<Element> children = elem.getChildrenMembers();
        for (Element ce : children ) {
            addChildMembers(child, ce);
        }
    }

    /**
     * Maps the type of the user object to an icon resource path. The checks run in order and the
     * first matching type wins. It returns null for a missing object or an unknown type.
     */
    @Override
    public String getIconName() {
        Object uo = this.getUserObject();
        if( uo == null )
            return null;

        if( uo instanceof Connection ) {
            return "ssas/ds.png";
        }
        else
        if( uo instanceof Database ) {
            return "ssas/catalog.png";
        }
        else
        if( uo instanceof Cube ) {
            return "ssas/cube.png";
        }
        else
        if( uo instanceof Dimension ) {
            return dimensionIconName( (Dimension) uo );
        }
        else
        if( uo instanceof Hierarchy ) {
            return hierarchyIconName( (Hierarchy) uo );
        }
        else
        if( uo instanceof Level ) {
            return levelIconName( (Level) uo );
        }
        else
        if( uo instanceof Element ) {
            return elementIconName( (Element) uo );
        }
        else
        if( uo instanceof String ) {
            return folderIconName( (String) uo);
        }
        else
            return null;
    }

    /**
     * The selected flag is ignored, so the same icon is used in both states.
     */
    @Override
    public Icon getIcon( boolean selected ) {
        if( icon != null ) return icon;
        String iconName = getIconName();
        icon = iconName == null ? null : ResourceLoader.loadIcon( iconName );
        return icon;
    }

    /**
     * Level numbers 0 to 10 map to level icons, so 3 becomes ssas/level3.png. Any other number
     * gives no icon.
     */
    private String levelIconName( Level level ) {
        int number = level.getNumber();
        if( 0 <= number && number <= 10 ) {
            return "ssas/level"+number+".png";
        }
        else 
            return null;
    }

    /**
     * The members node gets its own icon. A folder directly under a measure dimension gets the
     * default-folder icon when any of its direct children is a default element. Every other folder
     * gets the plain folder icon. The node must have a parent.
     */
    private String folderIconName( String fn ) {
        if( "Members_19790325".equals( fn ) )
            return "ssas/members.png";

        OlapTreeNode2 n = (OlapTreeNode2) this.getParent();
        Object uo = n.getUserObject();
        if( uo instanceof Dimension &&  ( (Dimension) uo ).isMeasure() ) {
            int cc = this.getChildCount();
            for (int i = 0; i < cc; i++) {
                Object o = ((OlapTreeNode2) this.getChildAt(i)).getUserObject();
                if (o instanceof Element && ((Element) o).isDefault()) {
                    return "ssas/dft_folder.png";
                }
            }
        }
        return "ssas/folder.png";
    }

    /**
     * Both low origin bits set gives the parent-child icon, only the lowest bit gives the user
     * icon, and anything else gives the attribute icon. compareOrigin and hierarchyLabelPrefix use
     * the same bit tests.
     */
    private String hierarchyIconName( Hierarchy hier ) {
        int origin = hier.getOrigin();
        if( ( origin & 3 ) == 3 )
            return "ssas/parent_child_hier.png";
        else
        if( ( origin & 1 ) != 0 )
            return "ssas/user_hier.png";
        else
            return "ssas/attr_hier.png";
    }

    /**
     * isDefault picks the dft_ variants. Measures with aggregator 127 get the derived-measure
     * icons. Elements of a type 1 dimension always get the clock icon.
     */
    private String elementIconName( Element elem ) {
        Dimension dim = elem.getDimension();
        boolean visible = elem.isDefault();
        if( dim.getDimType() == 2 ) {
            if( elem.getMeasuerAggregator() == 127 ) {
                return visible ? ( "ssas/dft_derived_measure.png" ) : ( "ssas/derived_measure.png" );
            }
            else
                return visible ? ( "ssas/dft_measure.png" ) : ( "ssas/measures.png" );
        }
        else
        if( dim.getDimType() == 1 ) {
            return "clock.gif";
        }
        else
            return visible ? ( "ssas/dft_member.png" ) : ( "ssas/member.png" );
    }

    /**
     * Gives short tree text. The members marker shows as "Members" and folders show their name.
     * Most OLAP objects combine an id or unique name with their name through formatLabel, and
     * connections use OlapUtils. Any other object yields an empty string.
     */
    @Override
    public String toString() {
        Object uo = getUserObject();
        if( uo instanceof String ) {
            String folderName = (String) uo;
            if( "Members_19790325".equals(folderName) ) {
                return "Members";
            }
            else
                return folderName;
        }
        else
        if( uo instanceof Database ) {
            Database db = (Database) uo;
            return formatLabel("[" + db.getId() + "]", db.getName());
        }
        else
        if( uo instanceof Cube ) {
            Cube cube = (Cube) uo;
            return formatLabel("[" + cube.getId() + "]", cube.getName());
        }
        else
        if( uo instanceof Dimension ) {
            DimensionImpl dim = ((DimensionImpl) uo);
            return formatLabel(dim.getUniqueName(), dim.getName());
        }
        else
        if( uo instanceof Element ) {
            Element elem = (Element) uo;
            return formatLabel(elem.getUniqueName(), elem.getName());
        }
        else
        if( uo instanceof Hierarchy ) {
            Hierarchy hier = (Hierarchy) uo;
            return formatLabel(hier.getUniqueName(), hier.getName());
        }
        else
        if( uo instanceof Property ) {
            Property prop = (Property) uo;
            return formatLabel(prop.getId(), prop.getName());
        }
        else
        if( uo instanceof Level ) {
            Level lvl = (Level) uo;
            return formatLabel(lvl.getId(), lvl.getName());
        }
        else
        if( uo instanceof Connection ) {
            Connection conn = (Connection) uo;
            return OlapUtils.getConnectionLabel(conn);
        }
        else
            return "";
    }

    /**
     * Setting a label has no effect here. toString and getLabel derive the text from the user
     * object each time.
     */
    @Override
    protected void setLabel( Object object ) {
    }

    /**
     * Gives longer two-part text: an id or unique name, plus a kind prefix and the name, passed to
     * twoLineFormat. Strings, properties, connections and any other objects give null.
     */
    @Override
    public String getLabel() {
        Object uo = getUserObject();
        Object[] labelObjects = new Object[] {null,null};

        if (uo instanceof Database) {
            Database db = (Database) uo;
            labelObjects[0] = db.getId();
            labelObjects[1] = "Catalog: " + db.getName();
            return twoLineFormat.format( labelObjects );
        }
        else
        if( uo instanceof Cube  ) {
            Cube cube = (Cube) uo;
            labelObjects[0] = "[" + cube.getId() + "]";
            labelObjects[1] = "Cube: " + cube.getName();
            return twoLineFormat.format( labelObjects );
        }
        else
        if( uo instanceof Dimension ) {
            Dimension dim = (Dimension) uo;
            labelObjects[0] = dim.getUniqueName();
            labelObjects[1] = "Dimension: " + dim.getName();
            return twoLineFormat.format( labelObjects );
        }
        else
        if( uo instanceof Hierarchy ) {
            Hierarchy hier = (Hierarchy) uo;
            labelObjects[0] = hier.getUniqueName();
            labelObjects[1] = hierarchyLabelPrefix( hier ) + hier.getName();
            return twoLineFormat.format( labelObjects );
        }
        else
        if( uo instanceof Level ) {
            Level level = (Level) uo;
            labelObjects[0] = level.getId();
            labelObjects[1] = "Level: " + level.getName();
            return twoLineFormat.format( labelObjects );
        }
        else
        if( uo instanceof Element ) {
            Element element = (Element) uo;
            labelObjects[0] = element.getUniqueName();
            labelObjects[1] = (element.isMeasureElement() ? "Measure: " : "Member: ") + element.getName();
            return twoLineFormat.format( labelObjects );
        }
        else
            return null;
    }

    /**
     * Origins with the lowest bit set share the "Hierarchy: " prefix. Only origins with that bit
     * clear are labelled as attribute hierarchies.
     */
    private String hierarchyLabelPrefix( Hierarchy hier ) {
        int origin = hier.getOrigin();
        if (( origin & 3 ) == 3 ) {
            return "Hierarchy: ";
        }
        else
        if (( origin & 1 ) != 0 ) {
            return "Hierarchy: ";
        }
        else
            return "Attribute Hierarchy: ";
    }

    /**
     * Type 2 gets the measures icon and type 1 the clock icon, the same one shown on the dialog's
     * time dimensions tab. Any other type gets the generic dimension icon.
     */
    private String dimensionIconName( Dimension dim ) {
        if( dim.getDimType() == 2 )
            return "ssas/measures.png";
        if( dim.getDimType() == 1 ) {
            return "clock.gif";
        }
        else
            return "ssas/dims.png";
    }

}
