/*
 * Starts the whole program, finds its component map through the File menu by reflection and adds
 * two simulated factors to the current scenario. It makes a cockpit chart of both curves by
 * ticking every leaf in the curve chooser. It then opens the chooser for that chart's curve group,
 * records which curves start ticked and presses OK, checking that the group still has two curves.
 * Finally it builds the chooser tool's curve tree for a group holding only the "Sales" curve and
 * reads the root's state. Dialog-opening actions go through invokeLater and dialog handling
 * through invokeAndWait.
 */
package de.fenmedor.gui.tools.chart.choosing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.fenmedor.AbstractComponent;
import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.trees.ChooserTree;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * Job, from the program's start: a chart's "add curve" opens the curve chooser with the chart's
 * curves ticked, so OK keeps them (run under Xvfb).
 */
public class ChartChooserFromStartTest {

  /**
   * Component map of the running program under role names; start() fills it.
   */
  private Map children;

  @Test(timeout = 240000)
  public void chooserOfAChartShowsItsCurvesTickedAndOkKeepsThem() throws Exception {
    start();
    IActionRegistry registry = (IActionRegistry) children.get("ActionRegistry");
    ContextManager2 context = (ContextManager2) children.get("ContextManager");
    // Waits for up to about 10 s for a current scenario.
    for (int i = 0; i < 100 && context.getScenario() == null; i++) {
      Thread.sleep(100);
    }
    Scenario scenario = context.getScenario();
    SwingUtilities.invokeAndWait(() -> {
      Model model = (Model) scenario.getModel();
      List diagrams = scenario.findElementsByClass(Diagram.class);
      Diagram diagram = diagrams.isEmpty() ? new Diagram() : (Diagram) diagrams.get(0);
      if (diagrams.isEmpty()) {
        scenario.addElement(diagram);
        diagram.setRef(model);
      }
      for (String name : new String[] { "Sales", "Costs" }) {
        Factor f = new Factor();
        f.setName(name);
        model.addElement(f);
        Box box = new Box();
        diagram.addElement(box);
        box.setRef(f);
      }
      // The simulation is refreshed and run to completion before the cockpit is opened on the
      // scenario.
      Simulation simulation = (Simulation) model.generateSimulation();
      simulation.refresh(0);
      simulation.createSimulationRunnable(false).run();
      registry.getAction("SimCockpitTool.openSimcockpit").withArguments(new Object[] { scenario })
          .actionPerformed(new ActionEvent(this, 0, "open"));
    });
    SimCockpit cockpit = (SimCockpit) scenario.findElementsByClass(SimCockpit.class).get(0);

    // a new chart of both curves
    SwingUtilities.invokeLater(() -> registry.getAction("ChartChooserTool.openShowCurve")
        .withArguments(new Object[] { 20, 20, cockpit }).actionPerformed(new ActionEvent(this, 0, "show")));
    // The modal chooser was opened through invokeLater, so the test thread stays free to poll for
    // it.
    JDialog chooser = waitForDialog();
    assertNotNull("no curve chooser", chooser);
    SwingUtilities.invokeAndWait(() -> {
      clickLeaves(chooser);
      pressOk(chooser);
    });
    // An empty task flushes events that OK queued, so the new chart exists before it is looked up.
    SwingUtilities.invokeAndWait(() -> { });
    CurveGroup group = ((Chart) scenario.findElementsByClass(Chart.class).get(0)).getCurveGroup();
    assertEquals(2, group.getRefs().size());

    // the chart's "add curve": its curves start ticked
    SwingUtilities.invokeLater(() -> registry.getAction("ChartChooserTool.openAddCurve")
        .withArguments(new Object[] { group, cockpit }).actionPerformed(new ActionEvent(this, 0, "add")));
    JDialog again = waitForDialog();
    assertNotNull("no curve chooser for the chart", again);
    List ticked = new ArrayList();
    SwingUtilities.invokeAndWait(() -> {
      // The selection is copied before OK is pressed, so it shows what the chooser started with,
      // not the result of closing it.
      ticked.addAll((List) all(again, ChooserTree.class).get(0).getSelection());
      pressOk(again);
    });
    // Flushes the events queued by OK before the group is counted again.
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(2, ticked.size());
    assertEquals(2, group.getRefs().size());

    // a chart of the first factor's curve only: the folders above it show a part ticked
    ChartChooserTool tool = (ChartChooserTool) ((ComponentLookup) children.get("ComponentFactory"))
        .findTool("ChartChooserTool");
    CurveGroup first = new CurveGroup();
    for (Object c : group.getRefs()) {
      // A curve counts as the first factor's when its referenced element's parent is named
      // "Sales".
      if ("Sales".equals(((Curve) c).getRef().getParentElement().getName())) {
        first.addRefs((Curve) c);
      }
    }
    // A one-element array lets the lambda on the event thread hand the state back, since a lambda
    // cannot assign a local variable.
    int[] state = new int[1];
    SwingUtilities.invokeAndWait(() -> state[0] = ((SelectableTreeNode) tool.buildCurveTree(first)).getState());
    assertEquals(2, state[0]);
  }

  /**
   * Expands every row, re-reading the row count so that nested nodes open too, then sends a
   * synthetic click to the middle-left of each leaf row.
   */
  private static void clickLeaves(Container dialog) {
    for (JTree tree : all(dialog, JTree.class)) {
      for (int r = 0; r < tree.getRowCount(); r++) {
        tree.expandRow(r);
      }
      for (int r = 0; r < tree.getRowCount(); r++) {
        TreePath path = tree.getPathForRow(r);
        if (((javax.swing.tree.TreeNode) path.getLastPathComponent()).isLeaf()) {
          Rectangle b = tree.getPathBounds(path);
          tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
              b.x + 5, b.y + b.height / 2, 1, false));
        }
      }
    }
  }

  /**
   * Clicks each button whose text is the localized OK label.
   */
  private static void pressOk(Container dialog) {
    String ok = I18N.get("GUI").getString("DecisiveDialog.OK.buttontext");
    for (AbstractButton b : all(dialog, AbstractButton.class)) {
      if (ok.equals(b.getText())) {
        b.doClick();
      }
    }
  }

  /** The running program's components, reached through an action of its File menu. */
  private void start() throws Exception {
    // Polls up to about a minute for the visible main frame with a menu bar.
    Main.main(new String[] { "-corporate", "-no_update" });
    JFrame frame = null;
    for (int i = 0; i < 600 && frame == null; i++) {
      for (Frame f : Frame.getFrames()) {
        if (f instanceof JFrame && f.isVisible() && ((JFrame) f).getJMenuBar() != null) {
          frame = (JFrame) f;
        }
      }
      if (frame == null) {
        Thread.sleep(100);
      }
    }
    assertNotNull("no main window", frame);
    Field childrenField = AbstractComponent.class.getDeclaredField("children");
    childrenField.setAccessible(true);
    JMenu file = frame.getJMenuBar().getMenu(0);
    // Walks outward from each File menu action, through at most three enclosing-instance or
    // component-typed fields, to an AbstractComponent whose private children map is then read.
    for (int i = 0; i < file.getItemCount() && children == null; i++) {
      Object o = file.getItem(i) == null ? null : file.getItem(i).getAction();
      for (int k = 0; k < 3 && o != null && !(o instanceof AbstractComponent); k++) {
        Object outer = null;
        for (Field f : o.getClass().getDeclaredFields()) {
          if (f.getName().startsWith("this$") || AbstractComponent.class.isAssignableFrom(f.getType())) {
            f.setAccessible(true);
            outer = f.get(o);
            break;
          }
        }
        o = outer;
      }
      if (o instanceof AbstractComponent) {
        children = (Map) childrenField.get(o);
      }
    }
    assertNotNull("no components behind the File menu", children);
  }

  /**
   * Returns the first visible modal dialog, or null after about 10 s of polling.
   */
  private static JDialog waitForDialog() throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isVisible() && ((JDialog) w).isModal()) {
          return (JDialog) w;
        }
      }
      Thread.sleep(100);
    }
    return null;
  }

  /**
   * Depth-first collection of every component of the given type.
   */
  private static <T> List<T> all(Container c, Class<T> type) {
    List<T> out = new ArrayList<T>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        out.add(type.cast(child));
      }
      if (child instanceof Container) {
        out.addAll(all((Container) child, type));
      }
    }
    return out;
  }
}
