/*
 * Starts the whole program, reaches its component map by reflection and drives the chart GUI the
 * way a user would. It adds two factors to the current scenario's model with boxes in a diagram,
 * runs the simulation, opens the cockpit and makes a chart of both curves through the curve
 * chooser. It then picks "Set range" from the curve popup, enters 10 and 500 in the modal dialog
 * and checks the curve and the plot axis. It also checks that a time unit set later rebuilds the
 * chart with a date axis, and that a newly made chart has a range axis. Calls that open modal
 * dialogs go through invokeLater, and changes to dialogs and the model run through invokeAndWait.
 */
package de.fenmedor.gui.tools.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.AbstractComponent;
import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.AbstractDecisiveAction;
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
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jfree.chart.axis.DateAxis;
import org.junit.Test;

/**
 * Job, from the program's start: "Set range" of a chart's curve popup opens the axis range dialog;
 * the range entered there becomes the curve's and the chart axis's range (run under Xvfb).
 */
public class ChartRangeFromStartTest {

  /**
   * Map of the program's components under role names such as "ActionRegistry", "ContextManager"
   * and "ComponentFactory"; null until start() has found it.
   */
  private Map children;

  @Test(timeout = 240000)
  public void chooserOfAChartShowsItsCurvesTickedAndOkKeepsThem() throws Exception {
    start();
    IActionRegistry registry = (IActionRegistry) children.get("ActionRegistry");
    ContextManager2 context = (ContextManager2) children.get("ContextManager");
    // Polls for up to 100 × 100 ms, about 10 s, for the program to set a current scenario; if none
    // appears, scenario stays null and the next block throws.
    for (int i = 0; i < 100 && context.getScenario() == null; i++) {
      Thread.sleep(100);
    }
    Scenario scenario = context.getScenario();
    SwingUtilities.invokeAndWait(() -> {
      Model model = (Model) scenario.getModel();
      List diagrams = scenario.findElementsByClass(Diagram.class);
      // Reuses the scenario's first diagram if there is one, else adds a new one that refers to
      // the model.
      Diagram diagram = diagrams.isEmpty() ? new Diagram() : (Diagram) diagrams.get(0);
      if (diagrams.isEmpty()) {
        scenario.addElement(diagram);
        diagram.setRef(model);
      }
      // Two factors, each shown by a box in the diagram, so the chooser later offers two curves.
      for (String name : new String[] { "Sales", "Costs" }) {
        Factor f = new Factor();
        f.setName(name);
        model.addElement(f);
        Box box = new Box();
        diagram.addElement(box);
        box.setRef(f);
      }
      // The simulation is refreshed and then run to the end on the event thread, so its values
      // exist before the cockpit opens on it.
      Simulation simulation = (Simulation) model.generateSimulation();
      simulation.refresh(0);
      simulation.createSimulationRunnable(false).run();
      registry.getAction("SimCockpitTool.openSimcockpit").withArguments(new Object[] { scenario })
          .actionPerformed(new ActionEvent(this, 0, "open"));
    });
    // get(0) throws if opening the cockpit did not add a SimCockpit element to the scenario.
    SimCockpit cockpit = (SimCockpit) scenario.findElementsByClass(SimCockpit.class).get(0);

    // a new chart of both curves
    chartOfAllCurves(registry, cockpit);
    CurveGroup group = ((Chart) scenario.findElementsByClass(Chart.class).get(0)).getCurveGroup();
    assertEquals(2, group.getRefs().size());

    Curve curve = (Curve) group.getRefs().get(0);
    // The first sheet of the chart tool is taken as the chart just made.
    ChartControl chart = (ChartControl) ((ComponentLookup) children.get("ComponentFactory")).findTool("ChartTool")
        .getSheets()[0];
    CurvePlot plot = ((EditableChartPanel) chart.getFreeChartPanel()).getCurvePlot();
    // An action built under the key "CurvePopup.SetRange" is used only to read its display name,
    // so the popup item is matched by the same localized text the program shows.
    String setRange = (String) new AbstractDecisiveAction("CurvePopup.SetRange") {
      public void actionPerformed(ActionEvent e) {
      }
    }.getValue(Action.NAME);
    // updateForCurve fills the plot panel with the curve's items; the matching button is then
    // clicked through invokeLater, because the click opens a modal dialog that would block
    // invokeAndWait until it closed.
    SwingUtilities.invokeAndWait(() -> chart.plotPanel.updateForCurve(curve, plot, 0));
    for (Component item : chart.plotPanel.getComponents()) {
      if (item instanceof AbstractButton && setRange.equals(((AbstractButton) item).getText())) {
        SwingUtilities.invokeLater(() -> ((AbstractButton) item).doClick());
      }
    }
    JDialog range = waitForDialog();
    assertNotNull("no range dialog", range);
    // Relies on the dialog's component order: the first check box is cleared, and the first two
    // text fields get the lower and upper bounds.
    SwingUtilities.invokeAndWait(() -> {
      all(range, JCheckBox.class).get(0).setSelected(false);
      all(range, JTextField.class).get(0).setText("10");
      all(range, JTextField.class).get(1).setText("500");
      pressOk(range);
    });
    // An empty task waits until the events queued before it, such as those posted after OK, have
    // been handled.
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(Boolean.FALSE, Boolean.valueOf(curve.getAutoRange()));
    // A delta of 0 demands the exact bounds entered in the dialog.
    assertEquals(10, plot.getRangeAxis(0).getLowerBound(), 0);
    assertEquals(500, plot.getRangeAxis(0).getUpperBound(), 0);

    // a time unit set afterwards: the chart is rebuilt once the unit is in, with a date axis, and
    // shows the rebuilt chart only
    SwingUtilities.invokeAndWait(() -> scenario.getModel().setTimeUnit("months"));
    // Flushes the queue so the rebuild that the unit change sets off has run before the plot is
    // checked.
    SwingUtilities.invokeAndWait(() -> { });
    assertTrue(((EditableChartPanel) chart.getFreeChartPanel()).getCurvePlot().getDomainAxis() instanceof DateAxis);
    // Exactly one chart panel must remain in the presentation after the rebuild.
    assertEquals(1, all((Container) chart.getPresentation(), EditableChartPanel.class).size());

    // a new chart of the dated model gets the range axis of its curve
    chartOfAllCurves(registry, cockpit);
    // Covers every chart sheet, both the rebuilt one and the new one.
    for (Object sheet : ((ComponentLookup) children.get("ComponentFactory")).findTool("ChartTool").getSheets()) {
      assertNotNull(((EditableChartPanel) ((ChartControl) sheet).getFreeChartPanel()).getCurvePlot().getRangeAxis());
    }
  }

  /**
   * The first loop re-reads getRowCount on each pass, so rows added by expanding a node get
   * expanded as well and the whole tree opens. The second loop then sends a click to each leaf
   * row, 5 pixels in from its left edge at half its height.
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
   * Clicks each button in the dialog whose text equals the localized OK label.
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
    // Polls up to 600 × 100 ms, about a minute, for a visible JFrame with a menu bar; within one
    // pass the last matching frame wins.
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
    // children is a private field of AbstractComponent and is read by reflection.
    Field childrenField = AbstractComponent.class.getDeclaredField("children");
    childrenField.setAccessible(true);
    JMenu file = frame.getJMenuBar().getMenu(0);
    // For each File menu action, follows up to three links outward: at each step it takes the
    // first declared field that is an inner class's enclosing-instance field or has a component
    // type. The walk stops once it reaches an AbstractComponent or finds no such field.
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
   * Returns the first visible modal JDialog among all windows, polling up to 100 × 100 ms, about
   * 10 s; null if none shows.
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
   * Collects every component of the given type at any depth, each parent before its own
   * descendants.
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

  /** A new chart in the cockpit: its curve chooser opened, every curve ticked, OK. */
  private void chartOfAllCurves(IActionRegistry registry, SimCockpit cockpit) throws Exception {
    // invokeLater keeps the test thread free while the chooser dialog blocks modally.
    SwingUtilities.invokeLater(() -> registry.getAction("ChartChooserTool.openShowCurve")
        .withArguments(new Object[] { 20, 20, cockpit }).actionPerformed(new ActionEvent(this, 0, "show")));
    JDialog chooser = waitForDialog();
    assertNotNull("no curve chooser", chooser);
    SwingUtilities.invokeAndWait(() -> {
      clickLeaves(chooser);
      pressOk(chooser);
    });
    // Waits until the chart created by OK has been processed.
    SwingUtilities.invokeAndWait(() -> { });
  }
}
