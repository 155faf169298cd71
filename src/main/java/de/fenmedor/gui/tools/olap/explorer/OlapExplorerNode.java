package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapHelper;
import de.fenmedor.methods.olap.info.CubeSelection;
import de.fenmedor.methods.olap.info.CubeSelectionFactory;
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

/**
 * This class is the model for the nodes of the OlapExplorer tree.
 *
 * Primarily a wrapper for objects from the OLAP API this class contains
 * methods for
 * <ul>
 * <li>reading the actual icons based on the contained OLAP object</li>
 * <li>the (lazy) loading of dependent nodes once the user expands the node</li>
 * <li>generate a "smart" string for the label of the node depending on the type
 * of the contained OLAP element</li>
 * </ul>
 */
public class OlapExplorerNode
    extends ExplorerTreeNode
{
    /**
     * Cached icon of this node.
     */
    protected Icon icon;

    /**
     * Constructor.
     * Uses the hierarchical structure of the corresponding super class to
     * represent JTree nodes. Object refers the wrapped OLAP object.
     * @param object org.palo.api object object holding methods for accessing OLAP data (like database, cube...)
     * @param exchange The central exchange concept class.
     * @param olap Abstraction class for a single OLAP connection.
     */
    public OlapExplorerNode( Object object, Exchange exchange, Olap olap )
    {
        super( object, exchange, olap );
    }
    
    /* ---------- ---------- ---------- ---------- ---------- ----------
     * Methods that control the Icon of the node
     * ---------- ---------- ---------- ---------- ---------- ----------
     */

    /**
     * This method loads the icon corresponding to the Icon name.
     */
    @Override
    public Icon getIcon( boolean open )
    {
        // The icon is resolved once and cached; a null result is not cached, so nodes without an
        // icon retry the lookup on every call.
        if ( icon != null ) {
            return icon;
        }
        String iconPath = getIconPath();

        // A null path yields a null icon, which leaves the tree renderer to use its default.
        icon = (iconPath == null) ? null : ResourceLoader.loadIcon( iconPath );
        return icon;
    }

    /**
     * This method reads the OLAP element type and returns a "smart" icon name as a
     * dependency to the OLAP type of the wrapped object.
     */
    @Override
	public String getIconPath()
    {

        // The instanceof checks are ordered; an object implementing several of these interfaces
        // gets the icon of the first matching branch.
        Object o = getUserObject();

        if ( o == null ) {
            return null;
        }
        if ( o instanceof Connection ) {
            return "ssas/ds.png";
        }
        if ( o instanceof Database ) {
            return "ssas/catalog.png";
        }
        if ( o instanceof Cube ) {
            return "ssas/cube.png";
        }
        if ( o instanceof Dimension ) {
            final Dimension dimension = (Dimension)o;
            return getDimensionIconName( dimension );
        }
        if ( o instanceof Hierarchy ) {
            final Hierarchy hierarchy = (Hierarchy)o;
            return getHierarchyIconName( hierarchy );
        }
        if ( o instanceof Level ) {
            final Level level = (Level)o;
            return getLevelIconName( level );
        }
        if ( o instanceof Element ) {
            final Element element = (Element)o;
            return getElementIconName( element );
        }
        // String user objects are folder nodes: the members folder, display folders of hierarchies
        // or measure groups.
        if ( o instanceof String ) {
            final String folderName = (String)o;
            return getFolderIconName( folderName );
        }

        return null;

    }

    /**
     * This method returns the name of an appropriate icon for a wrapped object
     * of type org.palo.api.Level.
     *
     * @param level
     * @return
     */
    private String getLevelIconName( final Level level )
    {
        String result = null;
        int lvl = level.getNumber();

        // Only levels 0 to 10 have icons; a level number outside that range gives null and so no
        // icon.
        if ( (lvl >= 0) && (lvl <= 10) ) {
            result = "ssas/level" + lvl + ".png";
        }
        return result;
    }

    /**
     * This method returns the name of an appropriate icon for a folder in a
     * tree view of OLAP elements and measures.
     * This can be the members folder, a measure folder or a hierarchy folder.
     * A measure folder that contains the default measure gets its own icon.
     *
     * @param label
     * @return
     */
    private String getFolderIconName( String label )
    {
        String result = null;
        // This key marks the members folder created in loadHierarchy; toString shows it as
        // "Members", so it must stay equal in all places that use it.
        if ( "Members_19790325".equals( label ) ) {
            result = "ssas/members.png";
        }
        else {
            // Folder nodes are only created below another node, so the parent is assumed to exist
            // and to be an OlapExplorerNode.
            Object otherObj = ((OlapExplorerNode)getParent()).getUserObject();
            if ( otherObj instanceof Dimension
                 && (((Dimension)otherObj).isMeasure()) ) {
                // check for the default folder
                int count = getChildCount();
                boolean isDef = false;
                Object val;
                // Only direct children are checked, so a default measure nested deeper does not
                // mark the folder as default.
                for ( int i = 0; i < count; i++ ) {
                    val = ((OlapExplorerNode)getChildAt( i )).getUserObject();
                    if ( val instanceof Element ) {
                        if ( ((Element)val).isDefault() ) {
                            isDef = true;
                            break;
                        }
                    }
                }
                if ( isDef ) {
                    // this is the default measure folder
                    result = "ssas/dft_folder.png";
                }
                else {
                    result = "ssas/folder.png";
                }
            }
            else {
                result = "ssas/folder.png";
            }
        }
        return result;
    }

    /**
     * This method returns the name of an appropriate icon for a wrapped object
     * of type org.palo.api.Hierarchy.
     *
     * @param hierarchy
     * @return
     */
    private String getHierarchyIconName( final Hierarchy hierarchy )
    {
        final String result;
        final int hierType = hierarchy.getOrigin();
        // bits 3: parent/child hierarchy, bit 1: user hierarchy
        if ( (hierType & 3) == 3 ) {
            result = "ssas/parent_child_hier.png";
        }
        else {
            if ( (hierType & 1) != 0 ) {
                result = "ssas/user_hier.png";
            }
            else {
                result = "ssas/attr_hier.png";
            }
        }
        return result;
    }

    /**
     * This method returns the name of an appropriate icon for a wrapped object
     * of type org.palo.api.Element.
     *
     * @param element
     * @return
     */
    private String getElementIconName( Element element )
    {
        String result = null;
        final Dimension dim = element.getDimension();
        final boolean isDft = element.isDefault();
        // dimension type 2: measures, 1: time
        if ( dim.getDimType() == 2 ) {
            // An aggregator value of 127 selects the derived measure icon; every other aggregator
            // uses the plain measure icon.
            if ( element.getMeasuerAggregator() == 127 ) {
                result = isDft ? "ssas/dft_derived_measure.png" : "ssas/derived_measure.png";
            }
            else {
                result = isDft ? "ssas/dft_measure.png" : "ssas/measures.png";
            }
        }
        else if ( dim.getDimType() == 1 ) {
            result = "clock.gif";
        }
        else {
            result = isDft ? "ssas/dft_member.png" : "ssas/member.png";
        }

        return result;
    }

    /**
     * Returns the name of an appropriate icon for a wrapped
     * org.palo.api.Dimension object.
     */
    private String getDimensionIconName( Dimension dim )
    {
        final String result;
        if ( dim.getDimType() == 2 ) {
            result = "ssas/measures.png";
        }
        else if ( dim.getDimType() == 1 ) {
            result = "clock.gif";
        }
        else {
            result = "ssas/dims.png";
        }
        return result;
    }

    /* ---------- ---------- ---------- ---------- ---------- ----------
     * Smart Label methods for the node
     * ---------- ---------- ---------- ---------- ---------- ----------
     */

    /**
     * Sets the label for the node. The label is derived from the wrapped object,
     * so this method call is ignored.
     */
    @Override
	protected void setLabel( Object o )
    {
        // don't need to change my label
    }


    /**
     * Returns the Label for this Node as a String.
     *
     * Looks for the wrapped object and then for the type of object, after
     * this a "smart" label as a representation is created and returned.
     *
     * @see #formatLabel(String, String)
     */
    @Override
    public String toString()
    {
        final Object o = getUserObject();
        String result = null;
        if ( o instanceof String ) {
            result = (String)o;
            if ( "Members_19790325".equals( result ) ) {
                result = "Members";
            }
        }
        else if ( o instanceof Database ) {
            final Database db = (Database)o;
            result = formatLabel( "[" + db.getId() + "]", db.getName() );
        }
        else if ( o instanceof Cube ) {
            final Cube cube = (Cube)o;
            result = formatLabel( "[" + cube.getId() + "]", cube.getName() );
        }
        else if ( o instanceof Dimension ) {
            // The cast to DimensionImpl fails with a ClassCastException for any other Dimension
            // implementation.
            DimensionImpl di = (DimensionImpl)o;
            result = formatLabel( di.getUniqueName(), di.getName() );
        }
        else if ( o instanceof Element ) {
            final Element elem = (Element)o;
            result = formatLabel( elem.getUniqueName(), elem.getName() );
        }
        else if ( o instanceof Hierarchy ) {
            final Hierarchy hier = (Hierarchy)o;
            result = formatLabel( hier.getUniqueName(), hier.getName() );
        }
        else if ( o instanceof Property ) {
            final Property prop = (Property)o;
            result = formatLabel( prop.getId(), prop.getName() );
        }
        else if ( o instanceof Level ) {
            final Level level = (Level)o;
            result = formatLabel( level.getId(), level.getName() );
        }

        else if ( o instanceof Connection ) {
            result = OlapHelper.getConnectionLabel( (Connection)o );
        }
        else {
            // Unknown or null user objects get an empty label rather than null, so the tree never
            // renders "null".
            result = "";
        }
        return result;
    }

    /**
     * Returns the tooltip text.
     */
    @Override
	public String getTooltipText()
    {
        String result = null;
        final Object o = getUserObject();
        if ( o instanceof Database ) {
            final Database db = (Database)o;
            result = twoLineFormat.format( new Object[] { db.getId(), "Catalog: " + db.getName() } );
        }
        else if ( o instanceof Cube ) {
            final Cube cube = (Cube)o;
            result = twoLineFormat.format( new Object[] { "[" + cube.getId() + "]", "Cube: " + cube.getName() } );
        }
        else if ( o instanceof Dimension ) {
            final Dimension dim = (Dimension)o;
            result = twoLineFormat.format( new Object[] { dim.getUniqueName(), "Dimension: " + dim.getName() } );
        }
        else if ( o instanceof Hierarchy ) {
            final Hierarchy hier = (Hierarchy)o;
            result = twoLineFormat.format( new Object[] { hier.getUniqueName(),
                                                          getHierarchyLabel( hier ) + hier.getName() } );
        }
        else if ( o instanceof Level ) {
            final Level level = (Level)o;
            result = twoLineFormat.format( new Object[] { level.getId(), "Level: " + level.getName() } );
        }
        else if ( o instanceof Element ) {
            final Element element = (Element)o;
            result = twoLineFormat.format( new Object[] { element.getUniqueName(),
                                                          (element.isMeasureElement() ? "Measure: " : "Member: ") +
                                                          element.getName() } );
        }
        // Null is returned for connections, folders and properties, which then show no tooltip.
        return result;
    }

    private String getHierarchyLabel( final Hierarchy hier )
    {
        final String result;
        final int hierType = hier.getOrigin();
        // The first two branches give the same text; only attribute hierarchies (bit 1 clear) are
        // labelled differently.
        if ( (hierType & 3) == 3 ) {
            result = "Hierarchy: ";
        }
        else {
            if ( (hierType & 1) != 0 ) {
                result = "Hierarchy: ";
            }
            else {
                result = "Attribute Hierarchy: ";
            }
        }
        return result;
    }
    
    /* ---------- ---------- ---------- ---------- ---------- ----------
     * Loading of child nodes for the wrapped OLAP objects
     * ---------- ---------- ---------- ---------- ---------- ----------
     */

    /**
     * Adds a node for every non-system database of the connection.
     */
    @Override
    protected void loadConnection( Connection conn )
    {
        Database[] databases = conn.getDatabases();
        for ( final Database database : databases ) {
            if ( !database.isSystem() ) {
                final OlapExplorerNode node = new OlapExplorerNode( database, exchange, olap );
                // placeholder child so that the node can be expanded
                node.add( new DefaultMutableTreeNode() {} );
                add( node );
            }
        }
    }

    /**
     * Adds a node for every cube of the database and registers a selection
     * for each cube.
     */
    @Override
    protected void loadDatabase( Database database, boolean full )
        throws Exception
    {
        // The wait dialog runs while the server is queried and is destroyed in the finally block
        // even when loading throws.
        WaitDialogThread wt = new WaitDialogThread();
        wt.start();
        try {
            Cube[] cubes = OlapHelper.getVisibleCubes( database );
            if ( (cubes == null) || (cubes.length == 0) ) {
                return;
            }
            for ( final Cube cube : cubes ) {
                // A selection is registered per cube before its node exists, so the settings
                // dialog later finds one for every listed cube.
                final CubeSelection selection = CubeSelectionFactory.createSelection( cube, exchange );
                olap.getCubeSelections().put( cube, selection );
                final OlapExplorerNode node = new OlapExplorerNode( cube, exchange, olap );
                node.add( new DefaultMutableTreeNode() {} );
                add( node );
            }
        }
        finally {
            wt.destroy();
            wt = null;
        }
    }

    /**
     * Adds the dimensions of the cube sorted by name. Measure dimensions are
     * placed first and loaded on expansion, all others are loaded at once.
     */
    @Override
    protected void loadCube( Cube cube )
        throws Exception
    {
        WaitDialogThread wt = new WaitDialogThread();
        wt.start();
        try {
            final Dimension[] dimensions = OlapHelper.getCubeDimensions( cube );
            // Dimensions are sorted by name before insertion; measure dimensions are then inserted
            // at index 0, so several measure dimensions end up in reverse name order at the top.
            Arrays.sort(dimensions, new Comparator(){

                public int compare( final Object o1, final Object o2 )
                {
                    return compareDimensions((Dimension)o1,(Dimension)o2);
                }

                private int compareDimensions( final Dimension d1, final Dimension d2 )
                {
                    return d1.getName().compareTo(d2.getName());
                }
            });
            for ( final Dimension dimension : dimensions ) {
                final OlapExplorerNode node = new OlapExplorerNode( dimension, exchange, olap );
                if ( dimension.getDimType() == 2 ) {
                    node.add( new DefaultMutableTreeNode() {} );
                    insert( node, 0 );
                }
                else {
                    // Non-measure dimensions load their hierarchies immediately instead of using a
                    // placeholder.
                    node.loadChildren( false );
                    add( node );
                }
            }
        }
        finally {
            wt.destroy();
            wt = null;
        }
    }

    /**
     * Adds the members folder and a node for every level of the hierarchy
     * except the "all members" level.
     */
    @Override
    protected void loadHierarchy( Hierarchy hierarchy )
    {
        // The members folder is always added first, even when the hierarchy has no levels.
        final OlapExplorerNode membersNode = new OlapExplorerNode( "Members_19790325", exchange, olap );
        membersNode.add( new DefaultMutableTreeNode() {} );
        add( membersNode );
        final Level[] levels = hierarchy.getLevels();
        if ( levels == null ) {
            return;
        }
        for ( final Level level : levels ) {
            // The "all members" level is skipped since the members folder already covers it.
            if ( !level.isAllMembers() ) {
                final OlapExplorerNode node = new OlapExplorerNode( level, exchange, olap );
                node.add( new DefaultMutableTreeNode() {} );
                add( node );
            }
        }
    }

    /**
     * This method loads the special String objects. The members folder is
     * stored under the key "Members_19790325" and shown as "Members"; for it
     * this method loads the member trees of the surrounding hierarchy.
     */
    @Override
    protected void loadString( String label )
    {
        WaitDialogThread wt = new WaitDialogThread();
        wt.start();
        try {
            if ( "Members_19790325".equals( label ) ) {
                // The members folder relies on its parent being the hierarchy node built by
                // loadHierarchy; under any other parent nothing is loaded.
                Object o = ((OlapExplorerNode)getParent()).getUserObject();
                if ( o instanceof Hierarchy ) {
                    Hierarchy hier = (Hierarchy)o;
                    Element[] rootMembers = hier.getRootMembers( true );
                    for ( final Element rootMember : rootMembers ) {
                        addMemberTree( this, rootMember );
                    }
                }
            }
        }
        finally {
            wt.destroy();
            wt = null;
        }
    }

    /**
     * This method loads children of a Level and adds them to the tree. It loads
     * all available root members and adds them to the corresponding Level tree node.
     */
    @Override
    protected void loadLevel( Level level )
        throws Exception
    {
        WaitDialogThread wt = new WaitDialogThread();
        wt.start();
        try {
            // Each root member is added with its whole subtree, so large levels are loaded
            // completely in one step.
            Element[] rootMembers = level.getRootMembers();
            if ( rootMembers == null ) {
                return;
            }
            for ( Element rootMember : rootMembers ) {
                addMemberTree( this, rootMember );
            }
        }
        finally {
            wt.destroy();
            wt = null;
        }
    }

    /**
     * This method loads the children of a wrapped Dimension object: the
     * measures of a measure dimension, otherwise the hierarchies grouped
     * by their display folders.
     */
    @Override
    protected void loadDimension( Dimension dim )
        throws Exception
    {
        final int dimType = dim.getDimType();
        if ( dimType == 2 ) {
            Cube cube = dim.getCube();
            addMeasures( cube, dim );
            return;
        }
        // folder nodes by display folder name
        Map folders=new HashMap();
        Hierarchy[] hierarchies=dim.getHierarchies();
        if(hierarchies==null)return;
        Arrays.sort(hierarchies, new Comparator(){

            public int compare( final Object o1, final Object o2 )
            {
                return compareHierarchies((Hierarchy)o1,(Hierarchy)o2);
            }

            private int compareHierarchies( final Hierarchy hier1, final Hierarchy hier2 )
            {
                final int t1=hier1.getOrigin();
                final int t2=hier2.getOrigin();
                int result=0;
                // The mask 0x11 tests bits 0 and 4, not the mask 3 used by compareOrigins, so two
                // origins can count as different here and still hit the same priority branch
                // there.
                if((t1&0x11)==(t2&0x11)){
                    // hierarchies/attributes from same source
                    result=hier1.getName().compareTo(hier2.getName());
                }else{
                    // hierarchies/attributes from different sources
                    result=compareOrigins(t1,t2);
                }
                return result;
            }
        });
        for ( final Hierarchy hierarchy : hierarchies ) {
            final OlapExplorerNode node = new OlapExplorerNode( hierarchy, exchange, olap );
            // Hierarchies load their levels and members folder at once; only those grandchildren
            // stay lazy.
            node.loadChildren(false);
            addToFolder( node, folders, hierarchy.getDisplayFolder() );
        }
    }

    /**
     * This method compares 2 different hierarchy types to sort them in a
     * correct order.
     * @param t1
     * @param t2
     * @return
     */
    private int compareOrigins( final int t1, final int t2 )
    {
        assert(t1!=t2);
        // Order by priority attribute, user, parent/child, returning 1 when the first origin ranks
        // higher, so the sort places it later.
        if((t1&3)==3){
            // origin1 is parent/child --> higher priority
            return 1;
        }else if((t1&1)!=0){
            // origin1 is a user hierarchy --> mid priority
            if((t2&3)==3){
                // origin2 is parent/child --> less priority
                return -1;
            }else{
                // otherwise --> higher priority
                return 1;
            }
        }else{
            // origin1 is an attribute hierarchy --> less priority
            return -1;
        }
    }

    /**
     * This method adds the given node to a parent named with the name of group.
     */
    private void addToFolder( OlapExplorerNode node, Map folders, String group )
    {
        // A null or blank group adds the node directly to this node, outside any folder.
        if ( (group == null) || ("".equals( group.trim() )) ) {
            add( node );
        }
        else {
            // check if group already exists
            OlapExplorerNode n = (OlapExplorerNode)folders.get( group );
            if ( n == null ) {
                // folder not in table
                n = new OlapExplorerNode( group, exchange, olap );
                folders.put( group, n );
                int cnt = getChildCount();
                int i = 0;
                // Folders are kept sorted by name ahead of all non-folder children; the scan stops
                // at the first larger folder name or the first non-folder node. For example,
                // folder "B" among folders "A","C" and a node X goes to index 1.
                for ( ; i < cnt; i++ ) {
                    final Object o = ((OlapExplorerNode)getChildAt( i )).getUserObject();
                    if ( (o instanceof String) ) {
                        if ( group.compareTo( (String)o ) < 0 ) {
                            //break&&add at current index
                            break;
                        }
                    }
                    else {
                        //break&&add at current index
                        break;
                    }
                }
                if ( i == cnt ) {
                    // append, no sorting
                    add( n );
                }
                else {
                    // insert according to sorting
                    insert( n, i );
                }
            }
            // add node to folder
            n.add( node );
        }
    }

    /**
     * This method loads all measures of the given dimension, sorted by name,
     * and adds them to this node, grouped by their measure groups.
     */
    private void addMeasures( final Cube cube, final Dimension node )
        throws Exception
    {
        WaitDialogThread wt = new WaitDialogThread();
        wt.start();
        try {
            final Element[] elements=cube.getMeasures(node);
            Arrays.sort(elements, new Comparator(){

                public int compare( final Object o1, final Object o2 )
                {
                    return compareElements((Element)o1,(Element)o2);
                }

                private int compareElements( final Element e1, final Element e2 )
                {
                    return e1.getName().compareTo(e2.getName());
                }
            });

            Map folders=new HashMap();
            for ( final Element element : elements ) {
                OlapExplorerNode measureNode = new OlapExplorerNode( element, exchange, olap );
                // Measures with the same measure group share one folder through the folders map.
                addToFolder(measureNode, folders, element.getMeasureGroup());
            }
        }
        finally {
            wt.destroy();
            wt = null;
        }
    }

    /**
     * This method recursively gets the members of an arbitrary {@link Element} model
     *of a cube instance and puts them to the given parent node as child models.
     */
    private void addMemberTree( final OlapExplorerNode parent, final Element elem )
    {
        final OlapExplorerNode child = new OlapExplorerNode( elem, exchange, olap );
        parent.add( child );
        // Recursion depth equals the member depth of the hierarchy; each child level is fetched
        // separately.
        final List<Element> childMembers = elem.getChildrenMembers();
        for ( final Element c : childMembers ) {
            addMemberTree( child, c );
        }
    }

}
