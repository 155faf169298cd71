/*
 * Builds, labels and decorates the nodes of a lazily expanded explorer tree for an OLAP
 * connection, covering catalogs, info areas, cubes, dimensions, hierarchies, levels, members, key
 * figures and properties. Each node wraps one user object. toString, getIconPath and
 * getTooltipText choose text and icon by its type, with a few fixed id strings standing for
 * grouping nodes. The overridden load methods and loadChildren add this node's children, and most
 * new non-leaf nodes get an empty placeholder child so the tree shows them as expandable. Loading
 * cubes also stores a fresh CubeSelection per cube in the shared olap selection map. Slow server
 * calls run under a WaitDialogThread that is destroyed in a finally block.
 */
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

public class SapTreeNode extends ExplorerTreeNode {

	/**
	 * Filled by getIcon on first use and never reset, so a node keeps its first icon even if its
	 * user object changes.
	 */
	private Icon icon;
	/**
	 * Only set by the label constructor, which is used for the query-cubes grouping node.
	 * addDatabases needs it and returns without adding anything when it is null.
	 */
	private Connection connection;

	public SapTreeNode(Object userObject, Exchange exchange, Olap olap) {
		super(userObject, exchange, olap);
	}

	public SapTreeNode(String label, Exchange exchange, Olap olap, Connection connection) {
		super(label, exchange, olap);
		this.connection = connection;
	}

	/**
	 * Left empty so no label is stored. toString computes the text from the user object on every
	 * call instead.
	 */
	@Override
	protected void setLabel(Object userObject) {
	}

	/**
	 * Checks the types in a fixed order and returns the first match. Any other type, and null,
	 * yields an empty string.
	 */
	@Override
	public String toString() {
		Object o = getUserObject();
		if (o instanceof Database) {
			return databaseLabel((Database) o);
		}

		if (o instanceof Cube) {
			Cube cube = (Cube) o;
			// Example: a cube with id 42 named Sales passes "[42]" and "Sales" to formatLabel.
			String id = "[" + cube.getId() + "]";
			return formatLabel(id, cube.getName());
		}

		if (o instanceof Dimension) {
			DimensionImpl dim = (DimensionImpl) o;
			return formatLabel(dim.getUniqueName(), dim.getName());
		}

		if (o instanceof Element) {
			Element el = (Element) o;
			return formatLabel(el.getUniqueName(), el.getName());
		}

		if (o instanceof Hierarchy) {
			Hierarchy h = (Hierarchy) o;
			return formatLabel(h.getUniqueName(), h.getName());
		}

		if (o instanceof Property) {
			Property prop = (Property) o;
			return formatLabel(prop.getId(), prop.getName());
		}

		if (o instanceof Level) {
			Level level = (Level) o;
			return formatLabel(level.getId(), level.getName());
		}

		if (o instanceof InfoArea) {
			InfoArea ia = (InfoArea) o;
			String id = "[" + ia.getId() + "]";
			return formatLabel(id, ia.getName());
		}

		if (o instanceof String) {
			return stringLabel((String) o);
		}

		if (o instanceof Connection) {
			return OlapHelper.getConnectionLabel((Connection) o);
		}

		return "";
	}

	private String databaseLabel(Database db) {
		String id = db.getId();
		// The two pseudo catalogs get fixed captions instead of their id and name.
		if ("$INFOCUBE".equals(id)) {
			return "InfoCubes";
		}
		if ("DSO_OBJECTS_19790235".equals(id)) {
			return "DataStore Objects";
		}
		return formatLabel(("[" + db.getId() + "]"), db.getName());
	}

	/**
	 * Maps the fixed id strings used as grouping-node user objects to captions. Any other string
	 * is shown as it is.
	 */
	private String stringLabel(String s) {
		if ("$QUERY_CUBES".equals(s)) {
			return "SAP BW Query (OLE DB enabled)";
		}

		if ("PROPERTIES_19790325".equals(s)) {
			return "PROPERTIES";
		}
		if ("$INFO_AREAS".equals(s)) {
			return "InfoAreas";
		}
		return s;
	}

	@Override
	public String getIconPath() {
		// A null result means the node shows no icon. Element is tested before Dimension and
		// Database, so the order of these checks decides which icon an object gets.
		Object userObject = getUserObject();

		if (userObject == null) {
			return null;
		}

		// Connection
		if (userObject instanceof Connection) {
			return "sap/sapentry.gif";
		}

		// Element
		if (userObject instanceof Element) {
			Element element = (Element) userObject;
			Dimension dim = element.getDimension();
			// Example: a default key figure gets dft_keyfigure.png. A non-default member of a
			// dimension whose type is neither 1 nor measure gets null, meaning no icon.
			boolean isDefault = element.isDefault();
			if (element.isMeasureElement()) {
				return isDefault ? "sap/dft_keyfigure.png"
						: "sap/keyfigure.gif";
			}
			// time dimension
			if (dim.getDimType() == 1) {
				// Members of a type-1 dimension get this icon whether or not they are default.
				return "sap/time.png";
			}
			return isDefault ? "sap/dft_member.png" : null;
		}

		// Hierarchy
		if (userObject instanceof Hierarchy) {
			return "sap/hierarchy.gif";
		}

		// Level
		if (userObject instanceof Level) {
			return "sap/level.gif";
		}

		// Dimension
		if (userObject instanceof Dimension) {
			return dimensionIconPath((Dimension) userObject);
		}

		// Database
		if (userObject instanceof Database) {
			return databaseIconPath((Database) userObject);
		}

		// InfoArea
		if (userObject instanceof InfoArea) {
			return "sap/info_area.png";
		}

		// Cube
		if (userObject instanceof Cube) {
			// Cubes of the DataStore pseudo catalog get the dso icon. All other cubes get the
			// plain cube icon.
			String dbid = ((Cube) userObject).getDatabase().getId();
			if ("DSO_OBJECTS_19790235".equals(dbid)) {
				return "sap/dso.png";
			}
			return "sap/cube.gif";
		}

		// Property
		if (userObject instanceof Property) {
			return null;
		}

		if (userObject instanceof String) {
			return stringIconPath((String) userObject);
		}

		return null;
	}

	@Override
	public Icon getIcon(boolean isSelected) {
		// A null icon is not cached, so a node without an icon recomputes its path on every call.
		if (icon != null) {
			return icon;
		}
		String path = getIconPath();
		icon = path == null ? null : ResourceLoader.loadIcon(path);
		return icon;
	}

	private String dimensionIconPath(Dimension dim) {
		// measure dimension
		if (dim.getDimType() == 2) {
			return "sap/keyfigure.gif";
		}
		// time dimension
		if (dim.getDimType() == 1) {
			return "sap/time.png";
		}
		return "sap/dimension.gif";
	}

	private String databaseIconPath(Database db) {
		String dbid = db.getId();
		if ("$INFOCUBE".equals(dbid)) {
			return "sap/catalog.gif";
		}
		if ("DSO_OBJECTS_19790235".equals(dbid)) {
			return "sap/dso.png";
		}
		// Ordinary catalogs and the $INFOCUBE catalog share the catalog icon. Only the DSO catalog
		// differs.
		return "sap/catalog.gif";
	}

	private String stringIconPath(String s) {
		if ("$QUERY_CUBES".equals(s)) {
			return "sap/querys.gif";
		}
		if ("PROPERTIES_19790325".equals(s)) {
			return "sap/properties.gif";
		}
		if ("$INFO_AREAS".equals(s)) {
			return "sap/info_area.png";
		}
		return null;
	}

	@Override
	protected void loadConnection(Connection connection) throws Exception {

		// Cubes by query
		SapTreeNode node = new SapTreeNode("$QUERY_CUBES", exchange, olap, connection);
		// The empty placeholder child makes the node a non-leaf, so the tree shows an expand
		// handle before its real children exist.
		node.add(new DefaultMutableTreeNode() {
		});
		add(node);

		// add databases
		Database[] dbs = connection.getSapDatabases();
		for (Database db : dbs) {
			SapTreeNode databaseNode = new SapTreeNode(db, exchange, olap);
			databaseNode.add(new DefaultMutableTreeNode() {
			});
			add(databaseNode);
		}
	}

	@Override
	public void loadChildren(boolean deep) {
		Object o = getUserObject();
		try {
			if (o instanceof String) {
				String s = (String) o;
				if ("$QUERY_CUBES".equals(s)) {
					addDatabases();
					return;
				} else if ("PROPERTIES_19790325".equals(s)) {
					addProperties();
					return;
				}
			}
			if (o instanceof InfoArea) {
				addInfoAreaContents((InfoArea) o);
				return;
			}
		} catch (Throwable t) {
			OlapHelper.showErrorDialog(t);
		}
		super.loadChildren(deep);
	}

	@Override
	protected void loadLevel(Level lvl) throws Exception {
		WaitDialogThread wd = new WaitDialogThread();
		wd.start();
		try {
			Element[] roots = null;
			// Level number 0 takes its roots from the hierarchy's root members, while deeper
			// levels supply their own roots.
			if (lvl.getNumber() == 0) {
				Hierarchy h = lvl.getHierarchy();
				roots = h.getRootMembers(true);
			} else {
				roots = lvl.getRootMembers();
			}
			if (roots != null) {
				for (Element e : roots) {
					// Each root is added together with its whole member subtree at once, so
					// element nodes get no placeholder.
					addElementNode(this, e);
				}
			}
		} finally {
			wd.destroy();
		}
	}

	/**
	 * Recurses once per member below the given element, so the recursion depth equals the depth of
	 * the member tree.
	 */
	private void addElementNode(SapTreeNode parent, Element element) {

		// add named element node to parent
		SapTreeNode child = new SapTreeNode(element, exchange, olap);
		parent.add(child);

		// add all element children recursively
		for (Element sub : (List<Element>) (List) element.getChildrenMembers()) {
			addElementNode(child, sub);
		}
	}

	private void addProperties() {
		WaitDialogThread wd = new WaitDialogThread();
		wd.start();
		try {
			// Expects to be the properties grouping node under a dimension node. The parent's user
			// object is the dimension whose properties for its cube are listed as leaf nodes.
			SapTreeNode dimNode = (SapTreeNode) getParent();
			DimensionImpl dim = (DimensionImpl) dimNode.getUserObject();
			List<Property> list = dim.getProperties(dim.getCube());
			if (list != null) {
				for (Property p : list) {
					SapTreeNode node = new SapTreeNode(p, exchange, olap);
					add(node);
				}
			}
		} finally {
			wd.destroy();
		}
	}

	@Override
	protected void loadCube(Cube cube) throws Exception {
		WaitDialogThread wd = new WaitDialogThread();
		wd.start();
		try {
			Dimension[] dims = OlapHelper.getCubeDimensions(cube);
			if (dims != null) {
				for (Dimension dim : dims) {
					SapTreeNode dimNode = new SapTreeNode(dim, exchange, olap);
					// Dimension nodes get a placeholder, and their expansion runs loadDimension.
					dimNode.add(new DefaultMutableTreeNode() {
					});
					add(dimNode);
				}
			}
		} finally {
			wd.destroy();
		}
	}

	@Override
	protected void loadDatabase(Database database, boolean isVirtual)
			throws Exception {
		WaitDialogThread wd = new WaitDialogThread();
		wd.start();
		try {

			Connection connection = database.getConnection();

			// The $INFOCUBE catalog on a connection that supports info areas shows info areas
			// instead of a flat cube list. The early return still runs the finally block, which
			// closes the wait dialog.
			if ("$INFOCUBE".equals(database.getId())
					&& connection.supportInfoArea()) {
				addInfoAreas(database);
				return;
			}
			Cube[] cubes = OlapHelper.getVisibleCubes(database);
			// Cubes are ordered by name using String.compareTo, which is case-sensitive.
			Arrays.sort(cubes, new Comparator() {
				public int compareCubes(Cube c1, Cube c2) {
					return c1.getName().compareTo(c2.getName());
				}

				public int compare(Object o1, Object o2) {
					return compareCubes((Cube) o1, (Cube) o2);
				}
			});
			if (cubes != null && cubes.length > 0) {
				for (Cube cube : cubes) {

					// create current selection and add it to selection map
					CubeSelection selection = CubeSelectionFactory
							.createSelection(cube, exchange);
					// A new selection is created each time this catalog is loaded and stored under
					// its cube.
					olap.getCubeSelections().put(cube, selection);

					SapTreeNode cubeNode = new SapTreeNode(cube, exchange, olap);
					cubeNode.add(new DefaultMutableTreeNode() {
					});
					add(cubeNode);
				}
			}
		} finally {
			wd.destroy();
		}
	}

	/**
	 * Lists the top-level info areas sorted by their name field, and adds nothing if the list is
	 * null. It shows no wait dialog of its own because loadDatabase already has one open.
	 */
	private void addInfoAreas(Database db) {
		List<InfoArea> areas = db.getInfoAreas();
		if (areas == null) {
			return;
		}
		InfoArea[] rootAreas = areas.toArray(new InfoArea[areas.size()]);
		Arrays.sort(rootAreas, new Comparator() {
			public int compareAreas(InfoArea ia1, InfoArea ia2) {
				return ia1.name.compareTo(ia2.name);
			}

			public int compare(Object o1, Object o2) {
				return compareAreas((InfoArea) o1, (InfoArea) o2);
			}
		});
		for (InfoArea ia : rootAreas) {
			SapTreeNode node = new SapTreeNode(ia, exchange, olap);
			node.add(new DefaultMutableTreeNode() {
			});
			add(node);
		}
	}

	@Override
	protected void loadDimension(Dimension dimension) throws Exception {
		// measure dimension
		if (dimension.getDimType() == 2) {
			// Measure dimensions list their key figures directly as leaf nodes, with no hierarchy
			// or properties nodes.
			addMeasures(dimension.getCube(), dimension);
		} else {
			Hierarchy[] levels = dimension.getHierarchies();
			if (levels != null) {
				for (Hierarchy h : levels) {
					SapTreeNode levelNode = new SapTreeNode(h, exchange, olap);
					levelNode.add(new DefaultMutableTreeNode() {
					});
					add(levelNode);
				}
			}
			// Grouping node whose expansion runs addProperties, which reads this dimension back
			// through getParent.
			SapTreeNode propNode = new SapTreeNode("PROPERTIES_19790325", exchange, olap);
			propNode.add(new DefaultMutableTreeNode() {
			});
			add(propNode);
		}
	}

	private void addMeasures(Cube c, Dimension dim) throws Exception {
		WaitDialogThread wd = new WaitDialogThread();
		wd.start();
		try {
			Element[] measures = c.getMeasures(dim);
			if (measures != null) {
				for (Element measure : measures) {
					SapTreeNode measureNode = new SapTreeNode(measure, exchange, olap);
					add(measureNode);
				}
			}
		} finally {
			wd.destroy();
		}
	}

	@Override
	protected void loadHierarchy(Hierarchy hierarchy) {
		// Levels are listed in the order the hierarchy returns them, without sorting and without a
		// wait dialog.
		Level[] lvl = hierarchy.getLevels();
		if (lvl != null) {
			for (Level level : lvl) {
				SapTreeNode levelNode = new SapTreeNode(level, exchange, olap);
				levelNode.add(new DefaultMutableTreeNode() {
				});
				add(levelNode);
			}
		}
	}

	private void addDatabases() {

		if (connection == null) {
			return;
		}

		WaitDialogThread wd = new WaitDialogThread();
		wd.start();
		try {

			// show non-virtual databases
			Database[] dbs = connection.getDatabases();
			for (Database db : dbs) {

				// ignore "virtual" databases
				String id = db.getId();
				// The two pseudo catalogs are skipped under the query-cubes node.
				if ("$INFOCUBE".equals(id) || "DSO_OBJECTS_19790235".equals(id)) {
					continue;
				}

				SapTreeNode node = new SapTreeNode(db, exchange, olap);
				node.add(new DefaultMutableTreeNode() {
				});
				add(node);
			}
		} finally {
			wd.destroy();
		}
	}

	/**
	 * Adds sub-areas first and then the area's cubes, each group sorted by name, so areas always
	 * come before cubes. The sub-area listing runs before the wait dialog starts.
	 */
	private void addInfoAreaContents(InfoArea infoArea) {

		// add child areas if there are any
		List<InfoArea> subList = infoArea.getChildAreas();
		if (subList != null && subList.size() > 0) {
			InfoArea[] areaSubList = subList.toArray(new InfoArea[subList
					.size()]);
			Arrays.sort(areaSubList, new Comparator() {
				public int compareAreas(InfoArea ia1, InfoArea ia2) {
					return ia1.name.compareTo(ia2.name);
				}

				public int compare(Object o1, Object o2) {
					return compareAreas((InfoArea) o1, (InfoArea) o2);
				}
			});
			for (InfoArea ia : areaSubList) {
				SapTreeNode subInfoAreaNode = new SapTreeNode(ia, exchange, olap);
				subInfoAreaNode.add(new DefaultMutableTreeNode() {
				});
				add(subInfoAreaNode);
			}
		}

		// add cubes for infoarea
		WaitDialogThread wd = new WaitDialogThread();
		wd.start();
		try {
			List<Cube> cubeList = infoArea.getCubes(true);
			Cube[] infoAreaCubes = cubeList.toArray(new Cube[cubeList.size()]);
			Arrays.sort(infoAreaCubes, new Comparator() {
				public int compareCubes(Cube c1, Cube c2) {
					return c1.getName().compareTo(c2.getName());
				}

				public int compare(Object o1, Object o2) {
					return compareCubes((Cube) o1, (Cube) o2);
				}
			});

			if (infoAreaCubes != null && infoAreaCubes.length > 0) {
				for (Cube iaCube : infoAreaCubes) {

					// create current selection and add it to selection map
					CubeSelection selection = CubeSelectionFactory
							.createSelection(iaCube, exchange);

					// As in loadDatabase, each cube of the area gets a newly created selection
					// stored in the shared map.
					olap.getCubeSelections().put(iaCube, selection);

					SapTreeNode cubeNode = new SapTreeNode(iaCube, exchange, olap);
					cubeNode.add(new DefaultMutableTreeNode() {
					});
					add(cubeNode);
				}
			}
		} finally {
			wd.destroy();
		}
	}

	@Override
	public String getTooltipText() {
		Object o = getUserObject();
		String id, name, msg;
		Object[] args = new Object[2];

		if (o instanceof Database) {
			Database db = (Database) o;
			args[0] = db.getId();
			args[1] = "Catalog: " + db.getName();
			msg = twoLineFormat.format(args);
			return msg;
		}

		if (o instanceof Cube) {
			Cube cube = (Cube) o;
			id = "[" + cube.getId() + "]";
			name = cube.getName();
			args[0] = id;
			args[1] = "Cube: " + name;
			msg = twoLineFormat.format(args);
			return msg;
		}

		if (o instanceof Dimension) {
			Dimension dim = (Dimension) o;
			args[0] = dim.getUniqueName();
			args[1] = "Dimension: " + dim.getName();
			msg = twoLineFormat.format(args);
			return msg;
		}

		if (o instanceof Hierarchy) {
			Hierarchy h = (Hierarchy) o;
			args[0] = h.getUniqueName();
			args[1] = "Hierarchy: " + h.getName();
			msg = twoLineFormat.format(args);
			return msg;
		}

		if (o instanceof Level) {
			Level level = (Level) o;
			args[0] = level.getId();
			args[1] = "Level: " + level.getName();
			msg = twoLineFormat.format(args);
			return msg;
		}

		if (o instanceof Element) {
			Element el = (Element) o;
			args[0] = el.getUniqueName();
			// Key figures and ordinary members differ only in this prefix.
			String key = el.isMeasureElement() ? "Key Figure: " : "Member: ";
			args[1] = key + el.getName();
			msg = twoLineFormat.format(args);
			return msg;
		}

		if (o instanceof InfoArea) {
			InfoArea ia = (InfoArea) o;
			args[0] = ia.getId();
			args[1] = "InfoArea: " + ia.getName();
			msg = twoLineFormat.format(args);
			return msg;
		}

		return null;
	}
}
