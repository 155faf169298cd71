package de.fenmedor.methods.olap;

import de.fenmedor.AbstractComponent;
import de.fenmedor.LicenceStatus;
import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.swing.ProgressDialog;
import de.fenmedor.gui.swing.ProgressTask;
import de.fenmedor.gui.tools.olap.explorer.OlapTreeNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.info.CubeInfo;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Transformation;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.palo.api.Connection;
import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.Hierarchy;
import org.palo.api.OlapObject;
import org.palo.api.impl.InfoArea;
import org.palo.api.impl.Level;

/**
 * Managing class for OLAP access.
 * Encodes and resolves paths from strings to OlapObjects and back.
 * Keeps references to the connections and the detailed view.
 * 
 * The key encoding:
 *  1§icon§profile§databaseId§cubeId§dimId§elemId§elemName            1 Short element
 *  2§icon§profile§databaseId§cubeId§dimUniqueName§hierarchyUniqueName§levelId§elemUniqueName§elemName          2 Element at level
 *  3§icon§profile§databaseId§cubeId§dimUniqueName§hierarchyUniqueName§levelId§elemUniqueName§elemName        3 Time element at level
 *  4§icon§profile§databaseId§cubeId§dimUniqueName§hierarchyUniqueName§levelId§levelName              4 Level
 *  5§icon§profile§databaseId§cubeId§dimUniqueName§elemUniqueName§elemName             5 Measure
 *  6§icon§profile§databaseId§cubeId§dimUniqueName§hierarchyUniqueName§elemUniqueName§elemName         6 Hierarchy element
 *  7§icon§profile§databaseId§cubeId§dimUniqueName§hierarchyUniqueName§elemUniqueName§elemName         7 Time Hierarchy element
 * 
 */

public class Olap extends AbstractComponent implements DimensionOrder {
	/**
	 * Created lazily on the first getSupportedSystems call and never changed afterwards; callers
	 * only ever see an unmodifiable view.
	 */
	private static List supportedSystems;
	/**
	 * Maps a full key string to the OlapObject it resolved to. Only successful lookups are stored,
	 * so a key that failed once is tried again on the next call. clearCache empties it.
	 */
	private final Map elementCache = new HashMap();
	/** Storage for all connections, from back end. */
	private ConnectionManager connectionRegistry;
	/**
	 * Created in initialize only when an OLAP licence is present; otherwise it stays null.
	 */
	private CubeInfoMap explorer;
	/** The cube selections of the explorer nodes, created with the explorer. */
	private CubeInfoCache cubeSelections;
	/** The root node of the tree searched by buildTreePath. */
	private DefaultMutableTreeNode treeRoot;
	/**
	 * Set in initialize from the "Screenstate" child; stays null without an OLAP licence, so
	 * updateAllFactors needs a licensed initialize first.
	 */
	private ScreenState screenState;
	/**
	 * Package-visible because SimulationTask reads it to fire the simulation action.
	 */
	IActionRegistry actionRegistry;

	public static List getSupportedSystems() {
		if (supportedSystems == null) {
			supportedSystems = new ArrayList(3);
			supportedSystems.add("SAP BW");
			supportedSystems.add("SSAS");
			supportedSystems.add("Palo");
		}
		return Collections.unmodifiableList(supportedSystems);
	}

	/**
	 * Generate a free format key string for an element.
	 * Pass the icon name, or null for the default icon.
	 */
	public String encodeElementKey(Cube cube, Element element, String icon) {
		// Parts are joined with '§' and no escaping, so an id or name that contains '§' would
		// shift every later part when the key is tokenized again. The element name is always the
		// last part, which lastKeyPart and penultimateKeyPart rely on.
		StringBuilder sb = new StringBuilder();
		Dimension dimension = element.getDimension();
		Database database = dimension.getDatabase();
		Connection cn = database.getConnection();
		if (icon == null) {
			icon = "ball.gif";
		}
		// Palo cubes always get the short type-1 form, measure or not. Only the other backends use
		// the measure, level and hierarchy forms.
		if (cube.isPalo()) {
			sb.append("1"); // Short element
			sb.append("§" + icon);
			sb.append("§" + cn.getProfile().toKey());
			sb.append("§" + database.getId());
			sb.append("§" + cube.getId());
			sb.append("§" + dimension.getId());
			sb.append("§" + element.getId());
			sb.append("§" + element.getName());
		} else if (element.isMeasureElement()) {
			sb.append("5"); // Measure
			sb.append("§" + icon);
			sb.append("§" + cn.getProfile().toKey());
			sb.append("§" + database.getId());
			sb.append("§" + cube.getId());
			sb.append("§" + dimension.getUniqueName());
			sb.append("§" + element.getUniqueName());
			sb.append("§" + element.getName());
		} else {
			Level lvl = element.getLevel();
			// Elements outside any level are keyed by hierarchy (type 6/7); they carry no level
			// id, so they have one part fewer than types 2/3.
			if (lvl == null) {
				// An element without a level.
				Hierarchy hierarchy = element.getHierarchy();
				sb.append(dimension.isTimeDimension() ? "7" : "6"); // Time or usual hierarchy element
				sb.append("§" + icon);
				sb.append("§" + cn.getProfile().toKey());
				sb.append("§" + database.getId());
				sb.append("§" + cube.getId());
				sb.append("§" + dimension.getUniqueName());
				sb.append("§" + hierarchy.getUniqueName());
				sb.append("§" + element.getUniqueName());
				sb.append("§" + element.getName());
			} else {
				Hierarchy hierarchy = lvl.getHierarchy();
				// Element at level
				sb.append(dimension.isTimeDimension() ? "3" : "2"); // Time or usual element
				sb.append("§" + icon);
				sb.append("§" + cn.getProfile().toKey());
				sb.append("§" + database.getId());
				sb.append("§" + cube.getId());
				sb.append("§" + dimension.getUniqueName());
				sb.append("§" + hierarchy.getUniqueName());
				sb.append("§" + lvl.getId());
				sb.append("§" + element.getUniqueName());
				sb.append("§" + element.getName());
			}
		}

		return sb.toString();
	}

	/**
	 * Returns null when there are fewer than two tokens. For "a§b§c" it returns "b".
	 */
	private String penultimateToken(StringTokenizer st) {
		String last = null;
		String penultimate = null;
		while (st.hasMoreTokens()) {
			penultimate = last;
			last = st.nextToken();
		}
		return penultimate;
	}

	/** The last part is the element name. */
	public String penultimateKeyPart(String key) {
		// For a type-1 key this gives the element id, and for types 2, 3, 5, 6 and 7 the element
		// unique name, because the name always comes last.
		return penultimateToken(new StringTokenizer(key, "§"));
	}

	/**
	 * Test whether the key has a element of the same type as any of the element
	 * in the view.
	 * 
	 * @param what
	 *            the cube info to test against
	 * @return boolean
	 */
	public boolean matchesFilter(String key, CubeInfo what) {
		if (key == null) {
			return false;
		}

		// Five parts or fewer marks a keyless-prefix Palo key (cn, db, cube, dim, element); every
		// typed key has at least eight parts. A slash-separated very old key counts as one token,
		// so it also lands in this branch.
		StringTokenizer st = new StringTokenizer(key, "§");
		if (st.countTokens() <= 5) {
			// Old short key.
			OlapObject old = resolveObject(key);
			return old instanceof Element && what.containsDimension(((Element) old).getDimension());
		}
		String type = st.nextToken();
		if ("1".equals(type)) {
			// Short element.
			OlapObject shortElement = resolveObject(key);
			return shortElement instanceof Element
					&& what.containsDimension(((Element) shortElement).getDimension());
		} else {
			// Non-Palo keys pass the filter only for time elements, time hierarchy elements and
			// levels; the CubeInfo is not consulted for them.
			return "7".equals(type) // Time.
					|| "4".equals(type) // Level
					|| "3".equals(type);
		}
	}

	public String encodeLevelKey(Cube cube, Level lvl) {
		StringBuilder sb = new StringBuilder();
		Hierarchy hierarchy = lvl.getHierarchy();
		Dimension dimension = hierarchy.getDimension();
		Database database = dimension.getDatabase();
		Connection cn = database.getConnection();

		// Levels always use the fixed "clock.gif" icon; no icon parameter is taken here.
		sb.append("4"); // Level
		sb.append("§clock.gif"); // The icon.
		sb.append("§" + cn.getProfile().toKey());
		sb.append("§" + database.getId());
		sb.append("§" + cube.getId());
		sb.append("§" + dimension.getUniqueName());
		sb.append("§" + hierarchy.getUniqueName());
		sb.append("§" + lvl.getId());
		sb.append("§" + lvl.getName());

		return sb.toString();
	}

	/**
	 * Given an encoded string, resolve the element.
	 */
	@Override
	public OlapObject resolveObject(String key) {
		return resolveOlapObject(key, false);
	}

	/**
	 * Given an encoded string, resolve the element.
	 * With the remote flag, fetch missing objects from OLAP.
	 */
	public OlapObject resolveOlapObject(String key, boolean remote) {
		if (key == null) {
			return null;
		}

		// Find whether it is cached.
		OlapObject object = (OlapObject) elementCache.get(key);
		if (object != null) {
			return object;
		}

		StringTokenizer st = new StringTokenizer(key, "§");
		// One token means the key has no '§' at all; it is then split on '/' instead.
		if (st.countTokens() == 1) {
			// Very old key, no section marks.
			return resolveDimensionElement(key, new StringTokenizer(key, "/"));
		}
		// Exactly five '§' parts is the old Palo form without type and icon. Keys with 2 to 4 or 6
		// to 7 parts fall through and are read as typed keys.
		if (st.countTokens() == 5) {
			return resolveDimensionElement(key, st);
		}
		// An unknown type code yields null rather than an exception. Typed keys with too few parts
		// throw NoSuchElementException in the resolvers.
		String type = st.nextToken();
		if ("1".equals(type)) {
			// A short key.
			return resolveShortElement(key, st);
		} else if ("2".equals(type) || "3".equals(type)) {
			// A usual or time-element.
			return resolveElementAtLevel(key, st, remote);
		} else if ("4".equals(type)) {
			// Level
			return resolveLevel(key, st, remote);
		} else if ("5".equals(type)) {
			// Measure
			return resolveMeasure(key, st, remote);
		} else if ("6".equals(type) || "7".equals(type)) {
			// Hierarchy elements
			return resolveHierarchyElement(key, st, remote);
		} else {
			return null;
		}
	}

	/**
	 * The same element, possibly with new key parts in dimension and cube.
	 * Return null if cannot be transformed to the expected connection type.
	 */
	public String toKeyWithConnection(Connection cn, String key) {
		// Returns null both when the key cannot be converted and when the target connection is
		// already the key's connection; callers cannot tell the two apart.
		if (key == null || "".equals(key)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		StringTokenizer tok = new StringTokenizer(key, "§");
		// Old keys are first rewritten into a type-1 key on the new connection, with a trailing
		// '§' that StringTokenizer ignores. They are then resolved and encoded again so that the
		// result uses the current key layout.
		if (tok.countTokens() <= 5) {
			// A Palo key.
			if (tok.countTokens() == 1) {
				tok = new StringTokenizer(key, "/");
			}
			tok.nextToken(); // old connection
			sb.append("1§"); // short element
			sb.append("ball.gif§"); // icon
			sb.append(cn.getProfile().toKey() + "§"); // new connection
			while (tok.hasMoreTokens()) {
				sb.append(tok.nextToken() + "§");
			}
			// We just switched back to short element form.
			// Resolve with the new cubeId.
			key = sb.toString();
			// resolveObject stores this rewritten key in the cache on success.
			OlapObject obj = resolveObject(key);
			Cube cube = findCube(key);
			if (obj instanceof Element && cube != null) {
				return encodeElementKey(cube, (Element) obj, null);
			}
		} else {
			// The full key. Resolve the objects of the connection,
			// database, cube, dimension.
			sb.append(tok.nextToken() + "§"); // type
			sb.append(tok.nextToken() + "§"); // icon
			String cnId = cn.getProfile().toKey();
			String keyId = tok.nextToken();
			// The source connection is checked only for typed keys; an old key already on the same
			// connection is still rewritten.
			if (cnId.equals(keyId)) {
				// This is a no-operation copy; ignore it
				return null;
			}
			sb.append(cnId + "§"); // new connection

			while (tok.hasMoreTokens()) {
				sb.append(tok.nextToken() + "§");
			}
			key = sb.toString();

			// Non-remote lookup: the cube must already be loaded on the new connection, even
			// though the element lookup below may fetch from the server.
			Cube cube = findCube(key);
			if (cube instanceof Cube) {
				// Measure, element and hierarchy keys come back as Element; type-4 keys come back
				// as Level. Each is re-encoded, so the type code may change (for example from 6 to
				// 2 when the new server places the element at a level).
				OlapObject obj = resolveOlapObject(key, true);
				if (obj instanceof Element) {
					return encodeElementKey(cube, (Element) obj, null);
				}
				if (obj instanceof Level) {
					return encodeLevelKey(cube, (Level) obj);
				}
			}
		}

		return null;
	}

	/**
	 * The same element, possibly with new key parts in dimension and cube.
	 */
	public String toKeyWithDatabase(Database db, String key) {
		if (key == null || "".equals(key)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Like toKeyWithConnection, but it replaces both the connection and the database part. The
		// connection is taken from db.
		StringTokenizer tok = new StringTokenizer(key, "§");
		Connection cn = db.getConnection();
		if (tok.countTokens() <= 5) {
			// A Palo key.
			if (tok.countTokens() == 1) {
				tok = new StringTokenizer(key, "/");
			}
			tok.nextToken(); // old connection
			// Old keys always lose their database part here, even when it already matches db.
			tok.nextToken(); // old database
			sb.append("1§"); // short element
			sb.append("ball.gif§"); // icon
			sb.append(cn.getProfile().toKey() + "§"); // new connection
			sb.append(db.getId() + "§"); // new database
			while (tok.hasMoreTokens()) {
				sb.append(tok.nextToken() + "§");
			}
			// We just switched back to short element form.
			// Resolve with the new cubeId.
			key = sb.toString();
			OlapObject obj = resolveObject(key);
			Cube cube = findCube(key);
			if (obj instanceof Element && cube != null) {
				return encodeElementKey(cube, (Element) obj, null);
			}
		} else {
			// The full key. Resolve the objects of the connection,
			// database, cube, dimension.
			sb.append(tok.nextToken() + "§"); // type
			sb.append(tok.nextToken() + "§"); // icon
			String cnId = cn.getProfile().toKey();
			String dbId = db.getId();
			String keyCnId = tok.nextToken();
			String keyDbId = tok.nextToken();
			// Only a key that matches on both connection and database counts as a no-operation
			// copy.
			if (cnId.equals(keyCnId) && dbId.equals(keyDbId)) {
				// This is a no-operation copy; ignore it
				return null;
			}
			sb.append(cnId + "§"); // new connection
			sb.append(dbId + "§"); // new database

			while (tok.hasMoreTokens()) {
				sb.append(tok.nextToken() + "§");
			}
			key = sb.toString();

			Cube cube = findCube(key);
			if (cube instanceof Cube) {
				OlapObject obj = resolveOlapObject(key, true);
				if (obj instanceof Element) {
					return encodeElementKey(cube, (Element) obj, null);
				}
				if (obj instanceof Level) {
					return encodeLevelKey(cube, (Level) obj);
				}
			}
		}

		return null;
	}

	/**
	 * Reads a type-5 key. It skips the dimension part because measures are looked up on the cube
	 * directly.
	 */
	private Element resolveMeasure(String key, StringTokenizer st, boolean remote) {
		st.nextToken(); // icon
		String cnId = st.nextToken();
		String dbId = st.nextToken();
		String cubeId = st.nextToken();
		st.nextToken(); // dimension key
		String elementId = st.nextToken();
		Connection con = connectionRegistry.findConnection(cnId);
		if (con == null) {
			return null;
		}

		// When a lookup fails with remote set, the full list is loaded once and the lookup is
		// retried, so an object created after the first load can still be found. The same pattern
		// repeats in the other remote resolvers below.
		Database db = con.getDatabaseById(dbId, remote);
		if (db == null) {
			if (remote) {
				// The list might not be complete.
				con.getDatabases();
				db = con.getDatabaseById(dbId, remote);
			}
			if (db == null) {
				return null;
			}
		}
		Cube cube = db.getCubeById(cubeId);
		if (cube == null) {
			if (remote) {
				// The list might not be complete.
				db.getCubes();
				cube = db.getCubeById(cubeId);
			}
			if (cube == null) {
				return null;
			}
		}
		Element element = cube.getMeasureById(elementId);
		if (element != null) {
			elementCache.put(key, element);
		}
		return element;
	}

	/**
	 * Returns null for an empty key or one made only of '§'. Throws NullPointerException on a null
	 * key.
	 */
	public String lastKeyPart(String key) {
		StringTokenizer st = new StringTokenizer(key, "§");
		String last = null;
		while (st.hasMoreTokens()) {
			last = st.nextToken();
		}
		return last;
	}

	/**
	 * Returns the second part, which is the icon for typed keys, not the profile. For an old
	 * five-part key it returns the database id.
	 */
	public String getProfileKey(String key) {
		StringTokenizer st = new StringTokenizer(key, "§");
		st.nextToken(); // type
		return st.nextToken(); // icon
	}

	public boolean isMeasureKey(String key) {
		StringTokenizer st = new StringTokenizer(key, "§");
		// Old keys are never measures; only a type-5 prefix marks one.
		if (st.countTokens() <= 5) {
			return false;
		}
		String type = st.nextToken();
		return "5".equals(type);
	}

	/**
	 * The type=4 key contains the details for a hierarchy level. Resolve it.
	 */
	private Level resolveLevel(String key, StringTokenizer st, boolean remote) {
		st.nextToken(); // icon
		String cnId = st.nextToken();
		String dbId = st.nextToken();
		String cubeId = st.nextToken();
		String dim = st.nextToken();
		String hie = st.nextToken();
		String lvlId = st.nextToken();
		Connection con = connectionRegistry.findConnection(cnId);
		if (con == null) {
			return null;
		}

		Database db = con.getDatabaseById(dbId, remote);
		if (db == null) {
			if (remote) {
				// The list might be outdated.
				con.getDatabases();
				db = con.getDatabaseById(dbId, remote);
			}
			if (db == null) {
				return null;
			}
		}
		Cube cube = db.getCubeById(cubeId);
		if (cube == null) {
			if (remote) {
				// The list might not be complete.
				db.getCubes();
				cube = db.getCubeById(cubeId);
			}
			if (cube == null) {
				return null;
			}
		}
		Dimension d = cube.getDimensionById(dim);
		if (d == null) {
			if (remote) {
				// The list might not be complete.
				cube.getDimensions();
				d = cube.getDimensionById(dim);
			}
			if (d == null) {
				return null;
			}
		}
		Hierarchy h = d.getHierarchyById(hie);
		if (h == null) {
			if (remote) {
				// The list might not be complete.
				d.getHierarchies();
				h = d.getHierarchyById(hie);
			}
			if (h == null) {
				return null;
			}
		}
		// A Level is cached under its key too, so resolveObject may return a Level and not an
		// Element.
		Level lvl = h.getLevelById(lvlId, remote);
		if (lvl != null) {
			elementCache.put(key, lvl);
		}
		return lvl;
	}

	/**
	 * Reads type-2 and type-3 keys. The element is found through its level, not directly through
	 * the hierarchy.
	 */
	private Element resolveElementAtLevel(String key, StringTokenizer st, boolean remote) {
		st.nextToken(); // icon
		String cnId = st.nextToken();
		String dbId = st.nextToken();
		String cubeId = st.nextToken();
		String dim = st.nextToken();
		String hie = st.nextToken();
		String lvlId = st.nextToken();
		String elementId = st.nextToken();
		Connection con = connectionRegistry.findConnection(cnId);
		if (con == null) {
			return null;
		}

		Database db = con.getDatabaseById(dbId, remote);
		if (db == null) {
			if (remote) {
				// The list might be outdated.
				con.getDatabases();
				db = con.getDatabaseById(dbId, remote);
			}
			if (db == null) {
				return null;
			}
		}
		Cube cube = db.getCubeById(cubeId);
		if (cube == null) {
			if (remote) {
				// The list might not be complete.
				db.getCubes();
				cube = db.getCubeById(cubeId);
			}
			if (cube == null) {
				return null;
			}
		}
		Dimension d = cube.getDimensionById(dim);
		if (d == null) {
			if (remote) {
				// The list might not be complete.
				cube.getDimensions();
				d = cube.getDimensionById(dim);
			}
			if (d == null) {
				return null;
			}
		}
		Hierarchy h = d.getHierarchyById(hie);
		if (h == null) {
			if (remote) {
				// The list might not be complete.
				d.getHierarchies();
				h = d.getHierarchyById(hie);
			}
			if (h == null) {
				return null;
			}
		}
		Level lvl = h.getLevelById(lvlId, remote);
		if (lvl == null) {
			return null;
		}
		Element element = lvl.getElementById(elementId, remote);
		if (element != null) {
			elementCache.put(key, element);
		}
		return element;
	}

	/**
	 * Reads type-6 and type-7 keys. The element is searched in the whole hierarchy, because these
	 * keys carry no level.
	 */
	private OlapObject resolveHierarchyElement(String key, StringTokenizer st, boolean remote) {
		st.nextToken(); // icon
		String cnId = st.nextToken();
		String dbId = st.nextToken();
		String cubeId = st.nextToken();
		String dim = st.nextToken();
		String hie = st.nextToken();
		String elementId = st.nextToken();
		Connection con = connectionRegistry.findConnection(cnId);
		if (con == null) {
			return null;
		}

		Database db = con.getDatabaseById(dbId, remote);
		if (db == null) {
			if (remote) {
				// The list might be outdated.
				con.getDatabases();
				db = con.getDatabaseById(dbId, remote);
			}
			if (db == null) {
				return null;
			}
		}
		Cube cube = db.getCubeById(cubeId);
		if (cube == null) {
			if (remote) {
				// The list might not be complete.
				db.getCubes();
				cube = db.getCubeById(cubeId);
			}
			if (cube == null) {
				return null;
			}
		}
		Dimension d = cube.getDimensionById(dim);
		if (d == null) {
			if (remote) {
				// The list might not be complete.
				cube.getDimensions();
				d = cube.getDimensionById(dim);
			}
			if (d == null) {
				return null;
			}
		}
		Hierarchy h = d.getHierarchyById(hie);
		if (h == null) {
			if (remote) {
				// The list might not be complete.
				d.getHierarchies();
				h = d.getHierarchyById(hie);
			}
			if (h == null) {
				return null;
			}
		}
		Element element = h.getElementById(elementId, remote);
		if (element != null) {
			elementCache.put(key, element);
		}
		return element;
	}

	/**
	 * Reads the five-part old key, from either '§' or '/' tokens. This path never fetches
	 * remotely.
	 */
	private Element resolveDimensionElement(String key, StringTokenizer st) {
		String cn = st.nextToken();
		String db = st.nextToken();
		String cube = st.nextToken();
		String dim = st.nextToken();
		String element = st.nextToken();
		Connection con = connectionRegistry.findConnection(cn);
		if (con == null) {
			return null;
		}

		Database dbase = con.getDatabaseById(db);
		if (dbase == null) {
			return null;
		}
		Cube pcube = dbase.getCubeById(cube);
		if (pcube == null) {
			return null;
		}
		Dimension dimension = pcube.getDimensionById(dim);
		if (dimension == null) {
			return null;
		}
		Element e = dimension.getElementById(element);
		if (e != null) {
			elementCache.put(key, e);
		}
		return e;
	}

	/**
	 * Reads a type-1 key. Like the old form, it only searches objects that are already loaded.
	 */
	private Element resolveShortElement(String key, StringTokenizer st) {
		st.nextToken(); // icon
		String cn = st.nextToken();
		String db = st.nextToken();
		String cube = st.nextToken();
		String dim = st.nextToken();
		String elementId = st.nextToken();
		Connection con = connectionRegistry.findConnection(cn);
		if (con == null) {
			return null;
		}
		Database dbase = con.getDatabaseById(db);
		if (dbase == null) {
			return null;
		}
		Cube pcube = dbase.getCubeById(cube);
		if (pcube == null) {
			return null;
		}
		Dimension dimension = pcube.getDimensionById(dim);
		if (dimension == null) {
			return null;
		}
		Element e = dimension.getElementById(elementId);
		if (e != null) {
			elementCache.put(key, e);
		}
		return e;
	}

	/**
	 * Whether the key is a short element key: an old key with at most 5 parts,
	 * or a key of type 1.
	 */
	public boolean isElementKey(String key) {
		// Null input throws NullPointerException. Old keys count as element keys because they
		// always name a dimension element.
		StringTokenizer st = new StringTokenizer(key, "§");
		if (st.countTokens() <= 5) {
			return true;
		}
		String type = st.nextToken();
		// All short keys start with 1.
		return "1".equals(type);
	}

	/**
	 * Return whether the key is an old key with at most 5 parts.
	 */
	public boolean isShortKey(String key) {
		StringTokenizer st = new StringTokenizer(key, "§");
		if (st.countTokens() <= 5) {
			return true;
		}
		return false;
	}

	/** Resolve the cube that is part of the key path, return it. */
	public Cube findCube(String key) {
		if (key == null) {
			return null;
		}
		// The first three parts after type and icon are always connection, database and cube in
		// every key form, so one parser serves them all.
		StringTokenizer st = new StringTokenizer(key, "§");
		if (st.countTokens() == 1) {
			// Very old key, separated by slashes.
			st = new StringTokenizer(key, "/");
		} else if (st.countTokens() > 5) {
			// Skip type and icon.
			st.nextToken();
			st.nextToken();
		}
		// Keys whose part count is between 2 and 5 but which are not the old layout would throw
		// NoSuchElementException here.
		String cnId = st.nextToken();
		String dbId = st.nextToken();
		String cubeId = st.nextToken();
		Connection con = connectionRegistry.findConnection(cnId);
		if (con == null) {
			return null;
		}

		Database db = con.getDatabaseById(dbId);
		if (db == null) {
			return null;
		}
		return db.getCubeById(cubeId);
	}

	/** Resolve the dimension from the first 4 parts. */
	public Dimension findDimension(String key) {
		if (key == null) {
			return null;
		}
		// Old keys hold the dimension id and newer keys hold the dimension unique name, both
		// resolved through getDimensionById.
		StringTokenizer st = new StringTokenizer(key, "§");
		if (st.countTokens() == 1) {
			st = new StringTokenizer(key, "/");
			// keep the st as key
		} else if (st.countTokens() <= 5) {
			// keep the st as key
		} else {
			st.nextToken();
			st.nextToken();
		}
		String cnId = st.nextToken();
		String dbId = st.nextToken();
		String cubeId = st.nextToken();
		String dimId = st.nextToken();
		Connection con = connectionRegistry.findConnection(cnId);
		if (con == null) {
			return null;
		}
		Database db = con.getDatabaseById(dbId);
		if (db == null) {
			return null;
		}
		Cube cube = db.getCubeById(cubeId);
		if (cube == null) {
			return null;
		}
		return cube.getDimensionById(dimId);
	}

	/**
	 * Check whether the other series can be used on the same factor.
	 */
	public boolean canShareSeries(Element2 baseItem, Element2 fac) {
		// Non-factor elements and mixed factor types are never restricted.
		if (!(baseItem instanceof Factor)) {
			return true;
		}
		Factor baseFactor = (Factor) baseItem;
		if (!(fac instanceof Factor)) {
			return true;
		}
		Factor otherFactor = (Factor) fac;
		if (baseFactor.isOlap() && otherFactor.isOlap()) {
			return canCombineOlap(baseFactor, otherFactor);
		}
		// An OLAP factor may share with a plain factor only when it does not write to OLAP.
		if (baseFactor.isOlap() && !otherFactor.isOlap()) {
			return firstIsReadOnly(baseFactor, otherFactor);
		}
		if (!baseFactor.isOlap() && otherFactor.isOlap()) {
			return secondIsWritable(baseFactor, otherFactor);
		}
		return true;
	}

	/**
	 * The query strategy follows the connection type. The type-two check comes before the SAP
	 * check, so a connection matching both gets the drill-down query.
	 */
	private ResultSource createSyncTask(Cube cube, Factor factor, boolean timeMap) {
		Connection cn = cube.getDatabase().getConnection();
		if (OlapUtils.isPaloConnection(cn)) {
			return new DrilldownCoordinateSet(this, cube, factor, timeMap);
		}
		if (OlapUtils.isSapConnection(cn)) {
			return new TimeCoordinateSet(this, cube, factor, timeMap);
		}
		return new MqnfQuery(this, cube, factor, timeMap);
	}

	/**
	 * Read the measures from OLAP database cube into the factor.
	 * Return true if the query succeeds.
	 */
	public boolean readFactor(Factor factor) {
		// Returns false when there is nothing to read. Throws OlapException when the cube is not
		// reachable, for example when not logged in.
		if (factor == null || !factor.isOlapRead()) {
			return false;
		}
		// To read the data, we need a connection, a database and a cube.
		Cube cube = findCube(factor.getPaloId());
		if (cube == null) {
			throw new OlapException("Cube for " + factor.getName() + " can not be found.\n"
					+ "Please log into the OLAP database.");
		}
		// Everything from here runs inside one undo transaction, so creating the series, filling
		// it and pruning the transformations undo together. end() runs even when the query throws.
		UndoTransaction utb = factor.getStorage().createEdit("Read Time Sequence",
				true);
		try {
			// Fill in data for the first timeseries.
			XYSeries series = factor.getXYSeriesWithType("input");
			// The "input" series is created on the first read and reused afterwards, so its OLAP
			// time map carries over between reads.
			if (series == null) { // First query
				series = new XYSeries();
				series.setType("input");
				series.setInterpolator("linear");
				series.setYName(I18N.get("GUI").getString("BoxPropertiesTool.Value"));
				factor.addElement(series);
			}

			logger.info("Read data for " + factor.getName());
			// Create the task for the OLAP query.
			ResultSource query = createSyncTask(cube, factor, //
					series.getOlapTimeMap());
			query.execute();
			double values[] = query.getValues();
			double xAxis[] = query.getResults();
			// A null result leaves the previous values untouched and does not clear them.
			if (values != null) {
				series.clear();
				series.addValues(xAxis, values, query.getTable());
			}
			// Each transformation keeps at most its first series. Any transformation that holds
			// exactly two loses the second, which forces it to be recomputed from the new data.
			List trans = factor.getElementsByClass(Transformation.class);
			for (int i = 0; i < trans.size(); i++) {
				Transformation t = (Transformation) trans.get(i);
				List serlist = t.getElementsByClass(XYSeries.class);
				if (serlist.size() == 2) {
					// Remove a second series.
					t.removeElement((XYSeries) serlist.get(1));
				}
			}
			return true;
		} finally {
			utb.end();
		}
	}

	/**
	 * Read all factors that contain OLAP read data, with a progress dialog,
	 * then run the simulation.
	 */
	public void updateFactors(Project project) {
		if (project == null) {
			return;
		}

		// Find all factors that have cube data attached.
		List sources = OlapUtils.findOlapReadSources(ModelUtilities.findCurveSourceFactors(project));
		logger.info(sources.size() + " OLAP factors are updated.");
		// Shows one task per factor, followed by one simulation task; the dialog cannot be
		// cancelled.
		ProgressDialog dlg = new ProgressDialog(JOptionPane.getRootFrame(), I18N.get("GUI").getString("Olap.updateDataTitle"),
				I18N.get("GUI").getString("Olap.updateDataText", sources.size()));
		for (int i = 0; i < sources.size(); i++) {
			dlg.addTask(this.createUpdateTask(dlg, (Factor) sources.get(i), i + 1,
					sources.size()));
		}
		// Run the simulation
		dlg.addTask(createSimulationAction());
		dlg.setCancellable(false);
		dlg.setAlwaysOnTop(true);
		dlg.runTasks();
	}

	private ProgressTask createSimulationAction() {
		return new SimulationTask(this);
	}

	private ProgressTask createUpdateTask(final ProgressDialog dlg, final Factor factor, final int n,
			final int total) {
		return new ProgressTask() {
			@Override
			public void run() {
				try {
					// Transformations are applied only after a read that succeeded.
					if (readFactor(factor)) { // We read some values.
						OlapUtils.applyTransformations(Olap.this, factor);
					}
				} catch (Throwable ex) {
					dlg.dispose();
					OlapUtils.showError(ex);
				}
			}

			@Override
			protected String getDescription() {
				StringBuilder sb = new StringBuilder();
				sb.append(n);
				sb.append('/');
				sb.append(total);
				sb.append(", ");
				sb.append(I18N.get("GUI").getString("Olap.updating2", factor.getName()));
				return sb.toString();
			}
		};
	}

	/**
	 * Reads the measures from OLAP database cube into the factors.
	 * Goes through all factors and updates the ones with OLAP connection and data.
	 * Reports progress in the content panel.
	 */
	public void updateAllFactors(Project project) {
		// Does nothing unless OLAP data reload is enabled in the settings.
		if (!ModelerSettings.isOlapDataReload()) {
			return;
		}
		if (project == null) {
			return;
		}
		List factors = ModelUtilities.findCurveSourceFactors(project);
		if (factors == null || factors.size() == 0) {
			return;
		}
		List sources = OlapUtils.findOlapReadSources(factors);
		if (sources.size() == 0) {
			return;
		}
		// More than 20 sources need the user's confirmation first.
		if (sources.size() > 20) {
			// Ask user whether this is okay.
			String title = I18N.get("GUI").getString("Olap.confirmUpdateTitle");
			int result = JOptionPane.showConfirmDialog(null,
					I18N.get("GUI").getString("Olap.confirmUpdateText", sources.size()),
					title, JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if (result != JOptionPane.YES_OPTION) {
				return;
			}
		}
		logger.info(sources.size() + " OLAP factors are updated.");

		de.fenmedor.gui.WaitDialogThread dlg = screenState.getWaitDialog();
		try {
			// Go through all sources and read from those.
			for (int i = 0; i < sources.size(); i++) {
				Factor source = (Factor) sources.get(i);
				// The content panel may be missing; the progress message is then skipped.
				if (dlg != null) {
					dlg.updateMessage(I18N.get("GUI").getString("Olap.updating", i + 1, sources.size())
							+ source.getName());
				}
				// Read the data from OLAP
				if (!readFactor(source)) {
					return;
				}
				// Apply transformations, if applicable.
				OlapUtils.applyTransformations(this, source);
			}
		} catch (Throwable ex) {
			OlapUtils.showError(ex);
		}
	}

	/**
	 * Write a series into the OLAP database.
	 */
	public boolean writeFactor(Factor factor) {
		if (factor == null || !factor.isOlapWrite()) {
			return false;
		}
		Cube cube = findCube(factor.getPaloId());
		if (cube == null) {
			throw new OlapException("Cube for " + factor.getName() + " can not be found.\n"
					+ "Please log into the OLAP database.");
		}
		// A missing cube still throws OlapException. Only failures during the write are caught,
		// shown and returned as false.
		try {
			new CubeSeriesWriter(this, cube).writeSeries(factor);
			return true;
		} catch (Exception e) {
			OlapUtils.showError(e);
			return false;
		}
	}

	/**
	 * The base factor is not OLAP, so sharing depends only on whether the other factor writes.
	 */
	private boolean secondIsWritable(Factor baseItem, Factor fac) {
		return fac.isOlapWrite();
	}

	private boolean firstIsReadOnly(Factor baseItem, Factor fac) {
		return !baseItem.isOlapWrite();
	}

	/** Both factors are olap. Compare if they can share one olap series. */
	private boolean canCombineOlap(Factor one, Factor two) {
		try {
			// Factors with different cubes can't be combined
			Cube oneCube = findCube(one.getPaloId());
			Cube twoCube = findCube(two.getPaloId());
			// A null first cube skips this check, so factors whose first cube cannot be resolved
			// continue to the key comparison.
			if (oneCube != null && oneCube != twoCube) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		// Read-read combinations depend on the keys.
		if (one.isOlapRead() && two.isOlapRead()) {
			// Any failure while parsing or resolving the keys means the factors are not combined.
			try {
				return sameSourceKey(one.getPaloId(), two.getPaloId());
			} catch (Exception e) {
				return false;
			}
		}
		if (one.isOlapWrite() && two.isOlapWrite()) {
			return false;
		}

		// Only the read-then-write pairing is allowed. Write-then-read, and neither side reading,
		// are refused.
		if (two.isOlapWrite()) {
			return true; // write-read allowed.
		}

		return false;
	}

	/** Compare the two keys for value series differences. */
	private boolean sameSourceKey(String key1, String key2) {
		boolean is1 = isElementKey(key1);
		boolean is2 = isElementKey(key2);
		if (is1 != is2) {
			return false;
		}
		if (is1) {
			// These need different dimensions to be different.
			Dimension d1 = findDimension(key1);
			Dimension d2 = findDimension(key2);
			if (d1 == null || d2 == null) {
				return false;
			}
			// Element keys may share only when their dimensions differ.
			return d1 != d2;
		}
		// Measures are compatible with hierarchy keys.
		boolean m1 = isMeasureKey(key1);
		boolean m2 = isMeasureKey(key2);

		// Two measures always conflict. A measure and a non-measure can always share.
		if (m1 && m2) {
			return false;
		} else if (m1 != m2) {
			return true;
		}

		// Everything else is similar. Compare the element path.
		String what1 = getKeyPath(key1);
		String what2 = getKeyPath(key2);
		if (what1 == null || what2 == null) {
			return false;
		}
		// Compares the dimension-free path (hierarchy plus level or element), not the full key.
		return !what1.equals(what2);
	}

	/**
	 * Return the hierarchy part of a full key, or null for old keys,
	 * measures and short keys.
	 */
	public String getTargetId(String key) {
		if (key == null) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(key, "§");
		if (st.countTokens() <= 5) {
			return null;
		}
		String type = st.nextToken();
		// Throws NoSuchElementException for typed keys with fewer than seven parts.
		st.nextToken(); // icon
		st.nextToken(); // connection
		st.nextToken(); // database
		st.nextToken(); // cube
		// Type-1 and type-5 keys have no hierarchy part.
		if ("5".equals(type) || "1".equals(type)) {
			// A measure does not point to a hierarchy
			return null;
		}
		st.nextToken(); // dim
		return st.nextToken(); // hier
	}

	/**
	 * Give the generic path for the element OLAP key. That will be
	 * identical for different databases, same connection type.
	 */
	public String getKeyPath(String key) {
		if (key == null) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(key, "§");
		if (st.countTokens() <= 5) {
			if (st.countTokens() == 1) {
				st = new StringTokenizer(key, "/");
			}
			st.nextToken(); // connection
			st.nextToken(); // database
			st.nextToken(); // cube
			// For old keys the path is only the dimension id.
			return st.nextToken(); // dimension
		}
		String type = st.nextToken();
		st.nextToken(); // icon
		st.nextToken(); // profile
		st.nextToken(); // db
		st.nextToken(); // cube
		// For type-1 and type-5 keys the path is only the dimension part.
		if ("5".equals(type) || "1".equals((type))) {
			// Measures and short keys only depend on the dimension.
			return st.nextToken(); // dimension
		}
		st.nextToken(); // dim
		// For type 2, 3 and 4 keys this gives hierarchy§levelId. For type 6 and 7 keys it gives
		// hierarchy§elementUniqueName. Example: "4§clock.gif§p§db§c§[T]§[T].[H]§L2§Year" gives
		// "[T].[H]§L2".
		return st.nextToken() + "§" + st.nextToken(); // hierarchy and level or element
	}

	/**
	 * Give back the connection registry with all connections.
	 */
	public ConnectionManager getConnectionRegistry() {
		return connectionRegistry;
	}

	/**
	 * Give back the cube info holder.
	 */
	public CubeInfoMap getExplorer() {
		return explorer;
	}

	public CubeInfoCache getCubeSelections() {
		return cubeSelections;
	}

	/**
	 * Transform a series using the transformation parameters.
	 */
	public void transformSeries(Transformation trans) {
		if (trans == null) {
			return;
		}
		String activity = "transform";
		// Transforms every referenced series inside one undo transaction. Errors are passed to the
		// transaction, not thrown.
		UndoTransaction utb = trans.getStorage().createEdit(activity, true);
		try {
			Iterator it = trans.getReferences().iterator();
			while (it.hasNext()) {
				// Assumes every reference is an XYSeries; any other type throws
				// ClassCastException, which is then handled as an error.
				XYSeries orig = (XYSeries) it.next();
				orig.transform(trans, true);
			}
		} catch (Exception e) {
			utb.rollback(e, activity);
		} finally {
			utb.end();
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// Without an OLAP licence, the registries and screen state stay null.
		if (!LicenceStatus.isRestricted()) {
			return;
		}
		this.screenState = (ScreenState) this.children.get("Screenstate");
		this.actionRegistry = (IActionRegistry) this.children.get("ActionRegistry");
		// The connection registry for all available OLAP connections keeps the references.
		connectionRegistry = new ConnectionManager(this);
		explorer = new CubeInfoMap(this);
		cubeSelections = new CubeInfoCache(this);
	}

	/**
	 * Give a flag array indicating which factors have data. This will give
	 * only true flags for OLAP factors.
	 */
	public boolean[] hasDataFlags(Factor[] facs) {
		if (facs == null) {
			return null;
		}
		// The result array has the same length and order as facs; a null entry in facs throws.
		boolean[] rc = new boolean[facs.length];
		for (int i = 0; i < rc.length; i++) {
			rc[i] = hasData(facs[i]);
		}
		return rc;
	}

	private boolean hasData(Factor factor) {
		SimSeries sim = factor.getSimSeries();
		if (sim == null) {
			return false;
		}
		TimeSeries series = sim.getSeries();
		if (series == null) {
			return false;
		}
		double[] xAxis = series.getXValues();
		if (xAxis == null) {
			return false;
		}
		double values[] = series.getYValues();
		if (values == null) {
			return false;
		}
		// Requires non-empty x and y arrays of equal length.
		if (xAxis.length == 0 || xAxis.length != values.length) {
			// Empty or mismatching arrays.
			return false;
		}
		// A single NaN x value counts as an empty series.
		if (xAxis.length == 1 && Double.isNaN(xAxis[0])) {
			// Only a NaN element.
			return false;
		}
		// A factor counts as having data only when it also has OLAP sources.
		List targets = OlapUtils.findOlapSources(factor);
		if (targets == null) {
			return false;
		}
		if (targets.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Compare the key paths of the two keys.
	 */
	public boolean sameProfileKey(String one, String two) {
		// A null first key gives false; a null second key gives false because equals(null) is
		// false.
		String onePrefix = getKeyPath(one);
		if (onePrefix == null) {
			return false;
		}
		return onePrefix.equals(getKeyPath(two));
	}

	/**
	 * Given the full key path, find a DefaultMutableTreeNode
	 * that contains that full path. Also build up the path,
	 * return it to the caller.
	 */
	public List buildTreePath(String key, DefaultMutableTreeNode root) {
		if (root == null) {
			return null;
		}
		// Saved for findConnectionNode, which searches from this root, so each call replaces the
		// root used by the next search.
		treeRoot = root;
		List rct = new ArrayList();
		// The root is always the first entry of the returned path.
		rct.add(root);

		boolean found = false;
		StringTokenizer st = new StringTokenizer(key, "§");
		if (st.countTokens() == 1) {
			// Very old key, no section marks.
			found = expandDimensionPath(new StringTokenizer(key, "/"), rct);
		} else if (st.countTokens() == 5) {
			// Old five-part keys hold ids, so this searches by id.
			found = expandDimensionPath(st, rct);
		} else {
			String type = st.nextToken();
			if ("1".equals(type)) {
				// A short key.
				st.nextToken(); // icon
				// Type-1 keys hold ids like the old form once type and icon are skipped.
				found = expandDimensionPath(st, rct);
			} else if ("5".equals(type)) { // Measure, we need dim.
				// Measure, element, level and hierarchy keys hold unique names, so these paths
				// search by name.
				found = expandCubePath(st, rct);
			} else if ("2".equals(type) || "3".equals(type)) { // Element at level
				found = expandElementPath(st, rct);
			} else if ("4".equals(type)) {
				// Level
				found = expandHierarchyPath(st, rct);
			} else if ("6".equals(type) || "7".equals(type)) {
				// Usual or time hierarchy element - we need dim and hier.
				found = expandSubtreePath(st, rct);
			}
		}

		// The list always holds the root, so this null case is reached only when nothing was
		// matched. A partial path is returned even when found is false.
		if (!found && rct.size() <= 1) {
			// At least the root must be preset; otherwise return null
			return null;
		}
		// If a full path could not be discovered, we still have a partial one.
		return rct;
	}

	private boolean expandDimensionPath(StringTokenizer st, List rct) {
		// Matches by id, which fits the old and type-1 key forms.
		boolean found = expandToDimension(st, rct, true);
		if (!found) {
			return false;
		}
		OlapTreeNode dimension = (OlapTreeNode) rct.get(rct.size() - 1);
		String elementKey = st.nextToken();

		List path = findDimensionPath(dimension, elementKey, true);
		if (path == null || path.size() == 0) {
			return false;
		}
		rct.addAll(path);
		return true;
	}

	/**
	 * Find the dimension with the given key. Return the path to
	 * the dimension and to the dimension node itself. If the
	 * id flag is set, search for an Id, otherwise a name.
	 */
	private boolean expandToDimension(StringTokenizer st, List rct, boolean id) {
		// On failure the nodes matched so far stay in rct, so the caller gets the deepest partial
		// path.
		OlapTreeNode cn = findConnectionNode(st.nextToken());
		if (cn == null) {
			return false;
		}
		rct.add(cn);

		// cn != null.
		List dbn = findDatabasePath(cn, st.nextToken());
		if (dbn == null || dbn.size() == 0) {
			return false;
		}
		rct.addAll(dbn);

		// May return info-area group nodes ahead of the cube node; the last entry is the cube.
		List cub = findCubeNode((OlapTreeNode) dbn.get(dbn.size() - 1), st.nextToken());
		if (cub == null || cub.size() == 0) {
			return false;
		}
		rct.addAll(cub);

		OlapTreeNode dimensionNode = findDimensionNode((OlapTreeNode) cub.get(cub.size() - 1),
				st.nextToken(), id);
		if (dimensionNode == null) {
			return false;
		}
		rct.add(dimensionNode);
		return true;
	}

	/**
	 * In the olap tree, find the cube node somewhere under the database.
	 */
	private List findCubeNode(OlapTreeNode db, String cubeId) {
		// Returns null when the database node has no real children yet.
		if (!db.hasRealChildren()) {
			return null;
		}
		List cube = new ArrayList();
		int childs = db.getChildCount();
		for (int i = 0; i < childs; i++) {
			OlapTreeNode node = (OlapTreeNode) db.getChildAt(i);
			Object uo = node.getUserObject();
			if (uo instanceof Cube) {
				Cube candidate = (Cube) uo;
				if (candidate.getId().equals(cubeId)) {
					cube.add(node);
					return cube;
				}
			} else if (uo instanceof InfoArea) {
				// Cubes may be grouped by info area.
				if (findCubeRecursive(cube, node, cubeId)) {
					return cube;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search through nested info areas. The current node is pushed first and popped
	 * again on a miss, so on success the list holds the whole info-area chain followed by the
	 * cube.
	 */
	private boolean findCubeRecursive(List cubes, OlapTreeNode infoArea, String cubeId) {
		cubes.add(infoArea);
		int childs = infoArea.getChildCount();
		for (int i = 0; i < childs; i++) {
			TreeNode node = infoArea.getChildAt(i);
			if (!(node instanceof OlapTreeNode)) {
				continue;
			}
			OlapTreeNode onode = (OlapTreeNode) node;
			Object uo = onode.getUserObject();
			if (uo instanceof InfoArea) {
				if (findCubeRecursive(cubes, onode, cubeId)) {
					return true;
				}
			} else if (uo instanceof Cube) {
				Cube candidate = (Cube) uo;
				if (candidate.getId().equals(cubeId)) {
					cubes.add(onode);
					return true;
				}
			}
		}
		cubes.remove(cubes.size() - 1);
		return false;
	}

	/**
	 * Find the path from a dimension tree node down to the element
	 * with the given id or unique name.
	 */
	private List findDimensionPath(OlapTreeNode dimension, String elementKey, boolean id) {
		// The element search below is recursive, so the element may sit at any depth under the
		// dimension.
		if (!dimension.hasRealChildren()) {
			return null;
		}
		Object uo = dimension.getUserObject();
		if (!(uo instanceof Dimension)) {
			return null;
		}
		OlapTreeNode found = findElementNode(dimension, elementKey, id);
		if (found == null) {
			return null;
		}
		List path = new ArrayList();
		// Climbs up to the node passed in; this only ends when that node is an ancestor, which
		// findElementNode ensures.
		while (found != dimension) {
			// Up to the dimension. Assemble the path.
			path.add(0, found);
			// Assured to have a tree parent.
			found = (OlapTreeNode) found.getParent();
		}
		return path;
	}

	/**
	 * A dimension might consist of seperate hierarchy nodes that are under the dimension.
	 * To find the element, recourse through all the children.
	 */
	private OlapTreeNode findElementNode(OlapTreeNode parent, String elementKey, boolean byId) {
		// Searches breadth-first within each node: it checks the direct children first, then
		// descends into them in order. The flag chooses matching by id (true) or by unique name
		// (false).
		int childs = parent.getChildCount();
		for (int i = 0; i < childs; i++) {
			TreeNode tc = parent.getChildAt(i);
			if (!(tc instanceof OlapTreeNode)) {
				continue;
			}
			OlapTreeNode child = (OlapTreeNode) tc;
			Object uo = child.getUserObject();
			if (uo instanceof Element) {
				Element element = (Element) uo;
				if (byId) {
					if (element.getId().equals(elementKey)) {
						return child;
					}
				} else if (element.getUniqueName().equals(elementKey)) {
					return child;
				}
			}
		}
		// Find on next level.
		for (int i = 0; i < childs; i++) {
			TreeNode tc = parent.getChildAt(i);
			if (!(tc instanceof OlapTreeNode)) {
				continue;
			}
			OlapTreeNode child = (OlapTreeNode) tc;
			if (child.getChildCount() > 0) {
				OlapTreeNode found = findElementNode(child, elementKey, byId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Find the dimension tree node under a cube node,
	 * by id or by unique name.
	 */
	private OlapTreeNode findDimensionNode(OlapTreeNode cube, String dimId, boolean id) {
		if (!cube.hasRealChildren()) {
			return null;
		}
		int childs = cube.getChildCount();
		for (int i = 0; i < childs; i++) {
			OlapTreeNode child = (OlapTreeNode) cube.getChildAt(i);
			Object uo = child.getUserObject();
			if (uo instanceof Dimension) {
				Dimension dimension = (Dimension) uo;
				if (id) {
					if (dimension.getId().equals(dimId)) {
						return child;
					}
				} else {
					if (dimension.getUniqueName().equals(dimId)) {
						return child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Navigate to the database containing the dimension. Return the
	 * database nodes on the path.
	 */
	private List findDatabasePath(OlapTreeNode conn, String dbId) {
		if (!conn.hasRealChildren()) {
			return null;
		}
		List path = new ArrayList();
		int childs = conn.getChildCount();
		for (int i = 0; i < childs; i++) {
			OlapTreeNode child = (OlapTreeNode) conn.getChildAt(i);
			Object element = child.getUserObject();
			if (element instanceof Database) {
				if (((Database) element).getId().equals(dbId)) {
					path.add(child);
					return path;
				}
			} else if ("$QUERY_CUBES".equals(element)) {
				// Down into child level.
				List down = findDatabasePath(child, dbId);
				if (down != null && down.size() > 0) {
					path.add(child);
					path.addAll(down);
					return path;
				}
			} else if ("$INFOCUBE".equals(element) || "DSO_OBJECTS_19790235".equals(element)) {
				// Detect the SAP infocubes and dso.
				path.add(child);
				return path;
			}
		}
		return null;
	}

	/**
	 * Navigate to the connection with the given key.
	 * This connection lies under the root node.
	 */
	private OlapTreeNode findConnectionNode(String cnId) {
		// The nodes under the root of a new tree.
		int cns = treeRoot.getChildCount();
		for (int i = 0; i < cns; i++) {
			OlapTreeNode child = (OlapTreeNode) treeRoot.getChildAt(i);
			if (ConnectionManager.matchesConnection((Connection) child.getUserObject(), cnId)) {
				return child;
			}
		}
		return null;
	}

	/** Add the nodes leading to the measure. The connection, database, cube, dimension. */
	private boolean expandCubePath(StringTokenizer st, List rct) {
		st.nextToken(); // The icon.
		if (!expandToDimension(st, rct, false)) {
			return false;
		}
		// After expandToDimension the last node is the dimension, not the cube.
		OlapTreeNode dimension = (OlapTreeNode) rct.get(rct.size() - 1);
		if (!dimension.hasRealChildren()) {
			return false;
		}

		String elementKey = st.nextToken(); // measure unique name
		List path = findDimensionPath(dimension, elementKey, false);
		if (path == null || path.size() == 0) {
			return false;
		}
		rct.addAll(path);
		return true;
	}

	/**
	 * Find and expand the tree node for an element at some level.
	 */
	private boolean expandElementPath(StringTokenizer st, List rct) {
		st.nextToken(); // icon
		if (!expandToDimension(st, rct, false)) {
			return false;
		}
		OlapTreeNode dimension = (OlapTreeNode) rct.get(rct.size() - 1);
		if (!dimension.hasRealChildren()) {
			return false;
		}
		if (!expandLevelPath(st, rct, dimension)) {
			return false;
		}
		// Find the level with the element. Go through the children.
		OlapTreeNode level = (OlapTreeNode) rct.get(rct.size() - 1);
		if (!level.hasRealChildren()) {
			return false;
		}
		// Only the level's direct children are matched, by unique name; deeper elements are not
		// searched.
		String elementKey = st.nextToken();
		int childs = level.getChildCount();
		for (int i = 0; i < childs; i++) {
			OlapTreeNode child = (OlapTreeNode) level.getChildAt(i);
			Object el = child.getUserObject();
			if (el instanceof Element) { // Find the full unique name.
				String name = ((Element) el).getUniqueName();
				if (name.equals(elementKey)) {
					// Did we find the node?
					rct.add(child);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Resolve the path down into the subtree under the dimension.
	 */
	private boolean expandLevelPath(StringTokenizer st, List rct, OlapTreeNode dimension) {
		String hierarchyKey = st.nextToken();
		String levelId = st.nextToken();
		// The hierarchy may sit directly under the dimension or under one group node.
		OlapTreeNode hierarchy = findHierarchyNode(dimension, hierarchyKey);
		if (hierarchy == null || !hierarchy.hasRealChildren()) {
			return false;
		}
		// Find the level in the hierarchy tree.
		OlapTreeNode level = null;
		int childs = hierarchy.getChildCount();
		for (int i = 0; i < childs; i++) {
			OlapTreeNode child = (OlapTreeNode) hierarchy.getChildAt(i);
			Object el = child.getUserObject();
			// Only direct children of the hierarchy node are checked for the level.
			if (el instanceof Level && ((Level) el).getId().equals(levelId)) {
				level = child;
				break;
			}
		}
		if (level == null) {
			return false;
		}
		// Assemble the path.
		List path = new ArrayList();
		// Climbs from the level back up to the dimension, which takes in any group and hierarchy
		// nodes on the way.
		while (level != dimension) {
			path.add(level);
			level = (OlapTreeNode) level.getParent();
		}
		// Reverse the order into the final path.
		for (int i = path.size() - 1; i >= 0; i--) {
			rct.add(path.get(i));
		}
		return true;
	}

	/**
	 * Resolve the given hierarchy in the tree.
	 */
	private OlapTreeNode findHierarchyNode(OlapTreeNode dimension, String hierarchy) {
		int childs = dimension.getChildCount();
		for (int i = 0; i < childs; i++) {
			OlapTreeNode child = (OlapTreeNode) dimension.getChildAt(i);
			Object element = child.getUserObject();
			if (element instanceof Hierarchy) {
				if (((Hierarchy) element).getUniqueName().equals(hierarchy)) {
					return child;
				}
			} else if (element instanceof String) { // A group Node.
				int gchilds = child.getChildCount();
				for (int j = 0; j < gchilds; j++) {
					OlapTreeNode gchild = (OlapTreeNode) child.getChildAt(j);
					element = gchild.getUserObject();
					if (element instanceof Hierarchy) {
						if (((Hierarchy) element).getUniqueName().equals(hierarchy)) {
							return gchild;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Expand to a hierarchy and a level.
	 */
	private boolean expandHierarchyPath(StringTokenizer st, List rct) {
		st.nextToken(); // The icon.
		if (!expandToDimension(st, rct, false)) {
			return false;
		}
		OlapTreeNode dimension = (OlapTreeNode) rct.get(rct.size() - 1);
		if (!dimension.hasRealChildren()) {
			return false;
		}
		return expandLevelPath(st, rct, dimension);

	}

	/** Navigate down the subtree. */
	private boolean expandSubtreePath(StringTokenizer st, List rct) {
		st.nextToken(); // The icon.
		if (!expandToDimension(st, rct, false)) {
			return false;
		}
		OlapTreeNode dimension = (OlapTreeNode) rct.get(rct.size() - 1);
		if (!dimension.hasRealChildren()) {
			return false;
		}
		String hierarchy = st.nextToken();
		OlapTreeNode hierarchyNode = findHierarchyNode(dimension, hierarchy);
		if (hierarchyNode == null || !hierarchyNode.hasRealChildren()) {
			return false;
		}
		if (hierarchyNode.getChildCount() == 0) {
			return false;
		}
		String elementKey = st.nextToken();
		// Find the element, recursively expanding if needed.
		OlapTreeNode levelNode = (OlapTreeNode) hierarchyNode.getChildAt(0);
		OlapTreeNode found = findElementNode(levelNode, elementKey, false);
		if (found == null) {
			return false;
		}
		List path = new ArrayList();
		// Includes the hierarchy and group nodes on the way up, in reverse order.
		while (found != dimension) {
			// Up to the dimension. Assemble the path.
			path.add(found);
			// Assured to have a tree parent.
			found = (OlapTreeNode) found.getParent();
		}
		// Reverse the order into the final path.
		for (int i = path.size() - 1; i >= 0; i--) {
			rct.add(path.get(i));
		}
		return true;
	}

	/**
	 * Clears the key cache; the next resolution queries the OLAP objects again.
	 */
	public void clearCache() {
		elementCache.clear();
	}
}
