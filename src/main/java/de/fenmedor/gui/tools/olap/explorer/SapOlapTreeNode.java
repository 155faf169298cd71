/*
 * Builds the lazily loaded nodes of an OLAP explorer tree for SAP connections, with each node
 * wrapping a Palo API object or a special marker string as its user object. populate dispatches on
 * that object, filling the node either through this class's own loaders or through the inherited
 * populate step that calls the overridden populateConnection, Database, Cube, Dimension, Hierarchy
 * and Level methods. Expandable children get an empty placeholder child until they are opened.
 * toString, getLabel and getIconName turn the same user object into short text, two-line text and
 * an icon path, and getIcon caches the loaded icon per node.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.info.CubeInfo;
import de.fenmedor.methods.olap.info.CubeInfoFactory;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.model.elems.Exchange;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.palo.api.Connection;
import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.Hierarchy;
import org.palo.api.impl.DimensionImpl;
import org.palo.api.impl.InfoArea;
import org.palo.api.impl.Level;
import org.palo.api.impl.Property;

public class SapOlapTreeNode extends OlapTreeNode {
	/**
	 * Caches the icon loaded by getIcon; it stays null while getIconName yields null, so those
	 * nodes look up their icon name again on every call.
	 */
	private Icon icon;
	/**
	 * Set only by the four-argument constructor, and read only by loadDatabases; nodes built with
	 * the other constructor leave it null.
	 */
	private Connection connection;

	public SapOlapTreeNode(Object userObject, Exchange exchange, Olap olap) {
		super(userObject, exchange, olap);
	}
	
	public SapOlapTreeNode(String label, Exchange exchange, Olap olap, Connection connection){
		super(label, exchange, olap);
		this.connection = connection;
	}
	
	/**
	 * Does nothing, so the text shown comes from toString, which is recomputed from the user
	 * object on each call.
	 */
	@Override
	protected void setLabel(Object userObject)
	{
	}
	
	@Override
	public String toString()
	{
		// The order of the instanceof tests decides the label when an object matches more than one
		// type; here the first matching branch wins, and an unmatched type yields an empty string.
		Object userObject = getUserObject();
		if (userObject instanceof Database) {
			return databaseLabel((Database)userObject);
		} else if (userObject instanceof Cube) {
			Cube cube = (Cube)userObject;
			return formatLabel("["+cube.getId()+"]", cube.getName());
		} else if (userObject instanceof Dimension) {
			// Assumes every Dimension user object is a DimensionImpl, because the cast throws
			// ClassCastException for any other implementation.
			DimensionImpl dim = (DimensionImpl)userObject;
			return formatLabel(dim.getUniqueName(), dim.getName());
		} else if (userObject instanceof Element) {
			Element element = (Element)userObject;
			return formatLabel(element.getUniqueName(), element.getName());
		} else if (userObject instanceof Hierarchy) {
			Hierarchy hier = (Hierarchy)userObject;
			return formatLabel(hier.getUniqueName(), hier.getName());
		} else if (userObject instanceof Property) {
			Property property = (Property)userObject;
			return formatLabel(property.getId(), property.getName());
		} else if (userObject instanceof Level) {
			Level level = (Level)userObject;
			return formatLabel(level.getId(), level.getName());
		} else if (userObject instanceof InfoArea) {
			InfoArea area = (InfoArea)userObject;
			return formatLabel("["+area.getId()+"]", area.getName());
		} else if (userObject instanceof String){
			return specialLabel((String)userObject);
		} else if (userObject instanceof Connection) {
			return OlapUtils.getConnectionLabel((Connection)userObject);
		}
		return "";
	}
	
	/**
	 * The two reserved ids get fixed captions; any other database shows as "[id] name" via
	 * formatLabel.
	 */
	private String databaseLabel(Database database){
		String id =  database.getId();
		if("$INFOCUBE".equals(id))
			return "InfoCubes";
		if("DSO_OBJECTS_19790235".equals(id))
			return "DataStore Objects";
		return formatLabel("["+database.getId()+"]", database.getName());
	}
	
	/**
	 * Maps the marker strings used as user objects to captions; any other string is shown
	 * unchanged.
	 */
	private String specialLabel(String label){
		if("$QUERY_CUBES".equals(label))
			return "SAP BW Query (OLE DB enabled)";
		if("PROPERTIES_19790325".equals(label))
			return "PROPERTIES";
		if("$INFO_AREAS".equals(label))
			return "InfoAreas";
		return label;		
	}
	
	@Override
	public String getIconName() {
		// Element is tested before Dimension and Database, so an element gets an icon from its own
		// flags; a null result means the node has no icon.
		Object userObject = getUserObject();
		if (userObject == null) {
			return null;
		}
		if (userObject instanceof Connection) {
			return "sap/sapentry.gif";
		} else if (userObject instanceof Element) {
				Element element = (Element)userObject;
				Dimension dim = element.getDimension();
				// For an element: a measure gets one of two key-figure icons depending on
				// isDefault; otherwise a member of a type-1 dimension gets the time icon;
				// otherwise only a default member gets an icon.
				boolean isDefault = element.isDefault();
				if (element.isMeasureElement())
					return isDefault ? "sap/dft_keyfigure.png" : "sap/keyfigure.gif";
				if (dim.getDimType() == 1)
					return "sap/time.png";
				return isDefault ? "sap/dft_member.png" : null;
		} else if (userObject instanceof Hierarchy) {
			return "sap/hierarchy.gif";
		} else if (userObject instanceof Level) {
			return "sap/level.gif";
		} else if (userObject instanceof Dimension) {
			Dimension dim = (Dimension)userObject;
			return dimensionIconPath(dim);
			
		} else if (userObject instanceof Database) {
			Database database = (Database)userObject;
			return databaseIconPath(database);
		} else if(userObject instanceof InfoArea){
			return "sap/info_area.png";
		} else if (userObject instanceof Cube) {
			Cube cube = (Cube)userObject;
			if("DSO_OBJECTS_19790235".equals(cube.getDatabase().getId()))
				return "sap/dso.png";
			return "sap/cube.gif";
		} else if(userObject instanceof Property) {
			return null;
		} else if (userObject instanceof String) {
			return specialIconPath((String)userObject);
		}
		return null;
	}
	
	/**
	 * Loads the icon from the defined path, caches it internal and returns it.<br>
	 * On later calls this Icon will be returned from the cache.<br>
	 */
	@Override
	public Icon getIcon(boolean loadOnly) {
		// Once an icon is cached it is returned without consulting getIconName again, so a later
		// change of the user object does not change the icon.
		if (icon != null) {
			return icon;
		} else {
			String iconFileName = getIconName();
			icon = iconFileName == null ? null : ResourceLoader.loadIcon(iconFileName);
			return icon;
		}
	}

	/**
	 * Dimension type 2 uses the key-figure icon, matching populateDimension, which lists measures
	 * for that type; type 1 uses the time icon.
	 */
	private String dimensionIconPath(Dimension dimension){
		if (dimension.getDimType() == 2)
			return "sap/keyfigure.gif";
		else if (dimension.getDimType() == 1)
			return "sap/time.png";
		else return "sap/dimension.gif";
	}
	
	/**
	 * Both the $INFOCUBE id and any id other than the DSO one map to the catalog icon; only the
	 * DSO id gets its own icon.
	 */
	private String databaseIconPath(Database database){
		String id =  database.getId();
		if("$INFOCUBE".equals(id))
			return "sap/catalog.gif";
		if("DSO_OBJECTS_19790235".equals(id))
			return "sap/dso.png";
		return "sap/catalog.gif";
	}
	
	/**
	 * Returns null for any string other than the three markers, so such nodes have no icon.
	 */
	private String specialIconPath(String label){
		if("$QUERY_CUBES".equals(label))
			return "sap/querys.gif";
		if("PROPERTIES_19790325".equals(label))
			return "sap/properties.gif";
		if("$INFO_AREAS".equals(label))
			return "sap/info_area.png";
		return null;
	}
	
	@Override
	protected void populateConnection(Connection con) throws Exception {
		// Only this node receives the connection, which loadDatabases later needs when the
		// "$QUERY_CUBES" node is expanded.
		SapOlapTreeNode queries = new SapOlapTreeNode("$QUERY_CUBES", exchange, olap, con);
		// The empty placeholder child makes DefaultMutableTreeNode report the node as non-leaf
		// before its real children are loaded.
		queries.add(new DefaultMutableTreeNode() { });
		
		add(queries);
		// The query node is added first, so it always sits above the database nodes returned by
		// getSapDatabases.
		Database[] dbs = con.getSapDatabases();
		for (Database db : dbs) {
			OlapTreeNode dbNode = new SapOlapTreeNode(db, exchange, olap);
			dbNode.add(new DefaultMutableTreeNode() { });
			add(dbNode);
		}
	}
	
	@Override
	public void populate(boolean regenerateCube) {
		// The two marker strings and InfoArea are handled here and return early; all other user
		// objects, including other strings, go to super.populate.
		Object userObject = getUserObject();
		try {
			if (userObject instanceof String) {
				String stringValue = (String)userObject;
				if("$QUERY_CUBES".equals(stringValue)){
					loadDatabases();
					return;
				} else if("PROPERTIES_19790325".equals(stringValue)){
					loadProperties();
					return;
				}
			}
			if(userObject instanceof InfoArea){
				loadInfoArea((InfoArea)userObject);
				return;
			}
		} catch (Throwable e) {
			// After a Throwable is shown, control does not return but continues into
			// super.populate.
			OlapUtils.showError(e);
		}
		super.populate(regenerateCube);
	}
		
	@Override
	protected void populateLevel (Level level) throws Exception
	{
		// The wait dialog is destroyed in the finally block, so it closes even if fetching members
		// throws.
		WaitDialogThread progress = new WaitDialogThread();
		progress.start();
		try {
			Element[] elems = null;
			// Level number 0 takes the root members of the whole hierarchy; any other level asks
			// the level itself for its root members.
			if (level.getNumber() == 0)
				elems = level.getHierarchy().getRootMembers(true);
			else {
				elems = level.getRootMembers();
			}
			if (elems != null) {
				for (Element el : elems) {
					// Each root member is added together with its complete subtree, so no
					// placeholder children are used below a level.
					addMemberTree(this, el);
				}
			}
		} finally {
			progress.destroy();
		}
	}
	
	/* use only inside populateLevel */
	@SuppressWarnings("unchecked")
	private void addMemberTree(SapOlapTreeNode hostNode, Element element) {
		// Recurses depth-first: the element node is attached to its host before its children are
		// added beneath it, so the order of getChildrenMembers is kept.
		SapOlapTreeNode elementNode = new SapOlapTreeNode(element, exchange, olap);
		hostNode.add(elementNode);
		List<Element> children = element.getChildrenMembers();
		for (Element e : children) {
			addMemberTree(elementNode, e);
		}
	}
	
	private void loadProperties(){
		WaitDialogThread progress = new WaitDialogThread();
		progress.start();
		try {
			// Relies on this properties node having been added under a dimension node by
			// populateDimension; any other parent makes these casts throw.
			SapOlapTreeNode node = (SapOlapTreeNode)getParent();
			DimensionImpl sapDim = (DimensionImpl)node.getUserObject();
			// The properties are fetched for the dimension together with its cube; a null list
			// adds no children.
			List<Property> properties = sapDim.getProperties(sapDim.getCube());
			if(properties !=null){
				for(Property property:properties)
					add(new SapOlapTreeNode(property, exchange, olap));
			}
		} finally {
			progress.destroy();
		}		
	}

	@Override
	protected void populateCube(Cube cube) throws Exception{
		WaitDialogThread progress = new WaitDialogThread();
		progress.start();
		try {
			// Each dimension gets a placeholder child, so its hierarchies, measures or properties
			// load only when it is expanded.
			Dimension[] dims = OlapUtils.getCubeDimensions(cube);
			if (dims != null) {
				for (Dimension dim : dims) {
					OlapTreeNode dimNode = new SapOlapTreeNode(dim, exchange, olap);
					dimNode.add(new DefaultMutableTreeNode() { });
					add(dimNode);
				}
			}
		} finally {
			progress.destroy();
		}
	}

	@Override
	protected void populateDatabase(Database database, boolean regenerateCube) throws Exception{
		WaitDialogThread progress = new WaitDialogThread();
		progress.start();
		try {
			Connection connection = database.getConnection();
			String databaseId = database.getId();
			// For the $INFOCUBE database, when the connection supports info areas, the node lists
			// info areas instead of cubes.
			if("$INFOCUBE".equals(databaseId) && connection.supportInfoArea()){
				loadInfoAreas(database);
				return;
			}
			Cube[] cubes = OlapUtils.getDatabaseCubes(database);

			// sortierung von A-Z
			java.util.Arrays.sort(cubes, new java.util.Comparator() {
				// Sorts by String.compareTo, which is case-sensitive: names "Sales", "costs",
				// "Budget" end up as "Budget", "Sales", "costs".
				public int compareCubes(Cube a, Cube b) {
					String a1 = a.getName();
					String b1 = b.getName();
					return a1.compareTo(b1);
				                 }
			                 public int compare(Object a, Object b) {
					return compareCubes((Cube)a, (Cube)b);
				                 }
			});

			if (cubes != null && cubes.length > 0) {
				for (Cube cube : cubes) {
					// Each cube's CubeInfo is registered with the explorer before its node is
					// added.
					CubeInfo info = CubeInfoFactory.getInfo(cube, exchange);
					olap.getExplorer().putCubeInfo(cube, info);
					OlapTreeNode cubeNode = new SapOlapTreeNode(cube, exchange, olap);
					cubeNode.add(new DefaultMutableTreeNode() { });
					add(cubeNode);
				}
			}
			
		} finally {
			progress.destroy();
		}
	}
	
	private void loadInfoAreas(Database database){
		// A null list leaves the database node without children; the areas are then sorted by
		// name, case-sensitively, as the cubes are.
		List<InfoArea> areas = database.getInfoAreas();
		if(areas == null)
			return;
		InfoArea[] infoAreas = areas.toArray(new InfoArea[areas.size()]);
		Arrays.sort(infoAreas, new Comparator<InfoArea>() {
			public int compareAreas(InfoArea a, InfoArea b) {
				String a1 = a.name;
				String b1 = b.name;
		return a1.compareTo(b1);
		}
		public int compare(InfoArea a, InfoArea b) {
			return compareAreas(a, b);
		}
		});
		for(InfoArea area:infoAreas){
			OlapTreeNode areaNode = new SapOlapTreeNode(area, exchange, olap);
			areaNode.add(new DefaultMutableTreeNode() { });
			add(areaNode);
		}
	}

	@Override
	protected void populateDimension(Dimension dimension) throws Exception {
		// A type-2 dimension lists its measures directly and gets neither hierarchy nodes nor a
		// properties node.
		if (dimension.getDimType() == 2) {
			loadMeasures(dimension.getCube(), dimension);
			return;
		}
		Hierarchy[] hierarchies = dimension.getHierarchies();
		if (hierarchies != null) {
			for (Hierarchy hierarchy : hierarchies) {
				OlapTreeNode hierarchyNode = new SapOlapTreeNode(hierarchy, exchange, olap);
				hierarchyNode.add(new DefaultMutableTreeNode() { });
				add(hierarchyNode);
			}
		}
		// The properties marker node is added last, after all hierarchies, and loadProperties
		// later reads the dimension from this node's parent.
		OlapTreeNode propertiesNode = new SapOlapTreeNode("PROPERTIES_19790325", exchange, olap);
		propertiesNode.add(new DefaultMutableTreeNode() { });
		add(propertiesNode);
	}
	
	private void loadMeasures(Cube cube, Dimension measuresDim) throws Exception{
		WaitDialogThread progress = new WaitDialogThread();
		progress.start();
		try {
			// Measures are leaf nodes with no placeholder, since key figures are not expanded
			// further.
			Element[] elements = cube.getMeasures(measuresDim);
			if (elements != null) {
				for (Element measure : elements) {
					add(new SapOlapTreeNode(measure, exchange, olap));
				}
			}
		} finally {
			progress.destroy();
		}
	}
	
	@Override
	protected void populateHierarchy(Hierarchy hierarchy) {
		// Each level gets a placeholder, and populateLevel later loads its whole member tree in
		// one pass.
		Level[] levels = hierarchy.getLevels();
		if (levels != null) {
			for (Level level : levels) {
				OlapTreeNode levelNode = new SapOlapTreeNode(level, exchange, olap);
				levelNode.add(new DefaultMutableTreeNode() { });
				add(levelNode);
			}
		}
	}
	
	private void loadDatabases(){
		// With a null connection, as on nodes built by the three-argument constructor, expanding
		// adds nothing.
		if(connection != null){
			WaitDialogThread progress = new WaitDialogThread();
			progress.start();
			try {
				Database[] databases = connection.getDatabases();
				for (Database db : databases) {
					//hidder some databases form explorer
					String id = db.getId();
					// The $INFOCUBE and DSO databases are skipped here, so they never appear under
					// the query node.
					if("$INFOCUBE".equals(id) || "DSO_OBJECTS_19790235".equals(id))
						continue;
					OlapTreeNode dbNode = new SapOlapTreeNode(db, exchange, olap);
					dbNode.add(new DefaultMutableTreeNode() { });
					add(dbNode);
				}
			} finally {
				progress.destroy();
			}
		}		
	}
	
	private void loadInfoArea(InfoArea infoArea){
		
		// Child areas are added first, sorted by name, and the area's cubes follow them in a
		// separate sorted block.
		List<InfoArea> childAreas = infoArea.getChildAreas();
		if(childAreas != null && childAreas.size()>0){
			InfoArea[] infoAreas = childAreas.toArray(new InfoArea[childAreas.size()]);
			Arrays.sort(infoAreas, new Comparator<InfoArea>() {
				public int compareAreas(InfoArea a, InfoArea b) {
					String a1 = a.name;
					String b1 = b.name;
			return a1.compareTo(b1);
			}
			public int compare(InfoArea a, InfoArea b) {
				return compareAreas(a, b);
			}
			});
			for(InfoArea area:infoAreas){
				OlapTreeNode areaNode = new SapOlapTreeNode(area, exchange, olap);
				areaNode.add(new DefaultMutableTreeNode() { });
				add(areaNode);
			}
		}
		// The wait dialog covers only the cube loading, not the listing of child areas above.
		WaitDialogThread progress = new WaitDialogThread();
		progress.start();
		try{
			// The true argument is passed on to InfoArea.getCubes, and the resulting cubes are
			// sorted by name like the database cubes.
			List<Cube> areaCubes = infoArea.getCubes(true);
			Cube[] cubes = areaCubes.toArray(new Cube[areaCubes.size()]);
			java.util.Arrays.sort(cubes, new java.util.Comparator() {
				public int compareCubes(Cube a, Cube b) {
					String a1 = a.getName();
					String b1 = b.getName();
					return a1.compareTo(b1);
				                 }
				public int compare(Object a, Object b) {
					return compareCubes((Cube)a, (Cube)b);
				                 }
			});
		
			if (cubes != null && cubes.length > 0) {
				for (Cube cube : cubes) {
					CubeInfo info = CubeInfoFactory.getInfo(cube, exchange);
					olap.getExplorer().putCubeInfo(cube, info);
					OlapTreeNode cubeNode = new SapOlapTreeNode(cube, exchange, olap);
					cubeNode.add(new DefaultMutableTreeNode() { });
					add(cubeNode);
				}
			}
		} finally {
			progress.destroy();
		}
	}

	@Override
	public String getLabel() {
		// Builds a two-line text of identifier and typed caption; for example, a measure element
		// yields its unique name and "Key Figure: " plus its name.
		Object userObject = getUserObject();
		if (userObject instanceof Database) {
			Database db = (Database)userObject;
			return twoLineFormat.format(new Object[] { db.getId(), "Catalog: "+db.getName() });
		} else if (userObject instanceof Cube) {
			Cube cube = (Cube)userObject;
			return twoLineFormat.format(new Object[] { "["+cube.getId()+"]", "Cube: "+cube.getName() });
		} else if (userObject instanceof Dimension) {
			Dimension dim = (Dimension)userObject;
			return twoLineFormat.format(new Object[] { dim.getUniqueName(), "Dimension: "+dim.getName() });
		} else if (userObject instanceof Hierarchy) {
			Hierarchy hier = (Hierarchy)userObject;
			return twoLineFormat.format(new Object[] { hier.getUniqueName(), "Hierarchy: "+hier.getName() });
		} else if (userObject instanceof Level) {
			Level level = (Level)userObject;
			return twoLineFormat.format(new Object[] { level.getId(), "Level: "+level.getName() });
		} else if (userObject instanceof Element) {
			Element element = (Element)userObject;
			if (element.isMeasureElement())
				return twoLineFormat.format(new Object[] { element.getUniqueName(), "Key Figure: "+element.getName() });
			else
				return twoLineFormat.format(new Object[] { element.getUniqueName(), "Member: "+element.getName() });
		}else if (userObject instanceof InfoArea) {
			InfoArea area = (InfoArea)userObject;
			return twoLineFormat.format(new Object[] { area.getId(), "InfoArea: "+area.getName() });
		} else {
			// Marker strings, connections and properties have no two-line label and yield null.
			return null;
		}
	}
	
}
