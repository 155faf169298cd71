/*
 * Tests the OLAP explorer's tree nodes and actions against an in-memory OLAP fixture. Each test
 * gets a new fixture, project context and loaded root node from setUp. tearDown closes the fixture
 * afterwards. The child and element helpers walk the server's objects by name and fail the test at
 * once when a name is absent. The tests that open dialogs start a repeating Swing Timer that
 * answers the dialog, then run the action on the event thread with invokeAndWait. While the modal
 * dialog waits, its event loop still fires the timer.
 */
package de.fenmedor.gui.tools.olap.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.OlapFixture;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.methods.olap.info.CubeInfo;
import de.fenmedor.methods.olap.info.CubeInfoFactory;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.XYSeries;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.palo.api.Connection;
import org.palo.api.Cube;
import org.palo.api.Dimension;
import org.palo.api.Element;

/**
 * The OLAP explorer's jobs on the OLAP server stand-in: browse the connection's databases, cubes,
 * dimensions and elements; read a cube's values into a factor and read them again after a cell
 * changed; set a cube's properties, kept in the project; show the server icon on OLAP factors;
 * delete a connection from the tree.
 */
public class OlapExplorerJobsTest {
	/**
	 * Made new for every test and closed in tearDown, so no connection is shared between tests.
	 */
	private OlapFixture olapFixture;
	private ContextManager2 context;
	private Exchange exchange;
	private Connection conn;
	private OlapTreeNode root;

	@Before
	public void setUp() throws Exception {
		olapFixture = new OlapFixture();
		context = new ModelFixture().contextManager;
		exchange = context.getProject().getExchange();
		conn = olapFixture.connect();
		root = new OlapTreeNode(conn, exchange, olapFixture.olap);
		// The tree is loaded here, so each test can walk from root with child() without expanding
		// nodes itself.
		root.reload();
	}

	@After
	public void tearDown() {
		olapFixture.close();
	}

	/**
	 * Scans the direct children only and returns the first whose name equals the label. If none
	 * matches, it throws an AssertionError naming the parent instead of returning null.
	 */
	private OlapTreeNode child(OlapTreeNode node, String label) {
		for (int i = 0; i < node.getChildCount(); i++) {
			OlapTreeNode c = (OlapTreeNode) node.getChildAt(i);
			if (label.equals(c.getName())) {
				return c;
			}
		}
		throw new AssertionError(label + " not under " + node.getName());
	}

	/**
	 * Does the same for a dimension's elements, by exact name.
	 */
	private Element element(Dimension d, String name) {
		for (Element e : d.getElements()) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Compares with ==, which is exact here because the values looked for (10.0, 20.0, 12.0) are
	 * whole numbers and so are held exactly as doubles.
	 */
	private static boolean contains(double[] values, double value) {
		for (double v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void browseDatabasesCubesDimensionsAndElements() {
		OlapTreeNode cube = child(child(root, "Sales"), "Revenue");
		// Three dimensions; the tests below take index 0 for years, 1 for months and 2 for
		// products.
		assertEquals(3, cube.getChildCount());
		OlapTreeNode products = child(cube, "Products");
		OlapTreeNode total = child(products, "Total");
		assertEquals(2, total.getChildCount());
		assertTrue(cube.hasRealChildren());
		// the cube's time dimensions were found, so it shows without error and they with the clock
		assertEquals("palo/cube_on.gif", cube.getIconName());
		assertEquals("clock.gif", child(cube, "Years").getIconName());
		assertEquals("palo/dimension_on.gif", products.getIconName());
	}

	@Test
	public void readCubeValuesIntoAFactorAndRefreshThem() {
		Cube cube = (Cube) child(child(root, "Sales"), "Revenue").getUserObject();
		Dimension products = cube.getDimensions()[2];
		Factor factor = new Factor();
		factor.setName("Bikes");
		factor.setPaloType("read");
		// The factor's id joins the cube and the Bikes element; the third argument is left null.
		factor.setPaloId(olapFixture.olap.encodeElementKey(cube, element(products, "Bikes"), null));
		context.getSubsystem().addElement(factor);

		// readFactor reports success and fills the factor's "input" series with the cube values.
		assertTrue(olapFixture.olap.readFactor(factor));
		XYSeries input = factor.getXYSeriesWithType("input");
		assertNotNull(input);
		assertTrue(contains(input.getYValues(), 10.0));
		assertTrue(contains(input.getYValues(), 20.0));

		// Writes 12.0 into the cell 2020/Jan/Bikes. The second read must show 12.0 and no longer
		// 10.0, so it replaces the old values rather than adding to them.
		cube.setDataSplashed(new Element[] { element(cube.getDimensions()[0], "2020"),
				element(cube.getDimensions()[1], "Jan"), element(products, "Bikes") }, 12.0);
		assertTrue(olapFixture.olap.readFactor(factor));
		assertTrue(contains(factor.getXYSeriesWithType("input").getYValues(), 12.0));
		assertTrue(!contains(factor.getXYSeriesWithType("input").getYValues(), 10.0));
	}

	/** Presses the OK button of the dialog that shows next. */
	private static Timer pressOk() {
		// Looked up through I18N so it matches the button text in the current language.
		final String ok = I18N.get("GUI").getString("DecisiveDialog.OK.buttontext");
		// Fires every 100 ms and clicks OK in every JDialog that is showing.
		Timer timer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					for (JButton b : buttons(w)) {
						if (ok.equals(b.getText())) {
							b.doClick();
						}
					}
				}
			}
		});
		timer.start();
		// Returned so the caller can stop it; otherwise it would keep clicking in dialogs of later
		// tests.
		return timer;
	}

	/**
	 * Depth-first: nested containers are searched recursively, and a button's own children are not
	 * searched.
	 */
	private static List<JButton> buttons(Container c) {
		List<JButton> found = new ArrayList<JButton>();
		for (Component k : c.getComponents()) {
			if (k instanceof JButton) {
				found.add((JButton) k);
			} else if (k instanceof Container) {
				found.addAll(buttons((Container) k));
			}
		}
		return found;
	}

	@Test(timeout = 60000)
	public void setTheCubePropertiesKeptInTheProject() throws Exception {
		OlapTreeNode cubeNode = child(child(root, "Sales"), "Revenue");
		Cube cube = (Cube) cubeNode.getUserObject();
		// The settings are changed before the action runs: keep only the years dimension, and only
		// Cars for products. Pressing OK in the action's dialog should save them.
		CubeInfo info = olapFixture.olap.getExplorer().getCubeInfo(cube);
		Dimension years = cube.getDimensions()[0];
		Dimension products = cube.getDimensions()[2];
		info.setDimensions(new Dimension[] { years });
		info.setElementsFor(products, new Element[] { element(products, "Cars") });

		final SetDatabasePropertiesAction properties = new SetDatabasePropertiesAction(new JTree(root), context,
				olapFixture.olap);
		properties.setSelectedPaths(new TreePath[] { new TreePath(cubeNode.getPath()) });
		assertTrue(properties.isEnabled());
		Timer ok = pressOk();
		SwingUtilities.invokeAndWait(() -> properties.actionPerformed(null));
		ok.stop();

		// Read again through the factory from the project's exchange, which shows the settings
		// were stored there and not only in the object changed above.
		CubeInfo again = CubeInfoFactory.getInfo(cube, exchange);
		assertEquals(1, again.getDimensions().size());
		assertTrue(again.containsDimension(years));
		assertEquals("Cars", ((Element) again.getElementsFor(products).get(0)).getName());
	}

	@Test
	public void showTheServerIconOnOlapFactors() {
		Cube cube = (Cube) child(child(root, "Sales"), "Revenue").getUserObject();
		Dimension products = cube.getDimensions()[2];
		Factor factor = new Factor();
		factor.setName("Cars");
		factor.setPaloType("read");
		factor.setPaloId(olapFixture.olap.encodeElementKey(cube, element(products, "Cars"), null));
		context.getSubsystem().addElement(factor);

		// An array, so the proxy's lambda can set it.
		final boolean[] refreshed = new boolean[1];
		ScreenState screen = new ScreenState() {
			@Override
			public SheetTool getToolPanel() {
				// A dynamic proxy: every call to the SheetTool returns null, and a call to refresh
				// is recorded.
				return (SheetTool) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { SheetTool.class },
						(p, m, a) -> {
							refreshed[0] |= m.getName().equals("refresh");
							return null;
						});
			}
		};
		// The setting is global, so it is remembered here and restored in finally; otherwise later
		// tests would see it toggled.
		boolean shown = ModelerSettings.isShowPaloIcon();
		try {
			new ShowPaloIconAction(screen).actionPerformed(null);
			assertEquals(!shown, ModelerSettings.isShowPaloIcon());
			assertTrue(refreshed[0]);
			assertSame(Icons.olapReadIcon, OlapUtils.getFactorIcon(olapFixture.olap, factor));
		} finally {
			ModelerSettings.setShowPaloIcon(shown);
		}
	}

	@Test
	public void deleteAConnectionFromTheTree() throws Exception {
		// The connection node needs a parent in the tree model, so a top node is added above it.
		// The selected path runs from top to root.
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("All-Root-Node");
		top.add(root);
		final JTree tree = new JTree(new DefaultTreeModel(top));
		final DeleteDatabaseAction delete = new DeleteDatabaseAction(olapFixture.olap, tree);
		delete.setSelectedPaths(new TreePath[] { new TreePath(new Object[] { top, root }) });
		assertTrue(delete.isEnabled());

		// answers the confirmation with "yes"
		Timer yes = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// Takes the JOptionPane as the dialog's first content component. Setting its
					// value and disposing the dialog makes the confirmation return YES.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					pane.setValue(JOptionPane.YES_OPTION);
					w.dispose();
				}
			}
		});
		yes.start();
		SwingUtilities.invokeAndWait(() -> delete.actionPerformed(null));
		yes.stop();

		// After the delete, the node has left the tree, the registry holds no connections, and the
		// connection is closed.
		assertEquals(0, top.getChildCount());
		assertTrue(olapFixture.olap.getConnectionRegistry().getConnections().isEmpty());
		assertTrue(!conn.isConnected());
	}
}
