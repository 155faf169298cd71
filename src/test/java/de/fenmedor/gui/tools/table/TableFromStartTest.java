/*
 * Starts the whole program, switches to the causal analysis workstep and, on the event thread,
 * adds Sales and Costs factors with boxes in the scenario's diagram, runs a simulation and opens
 * the cockpit. It then drives the table chooser: it expands every tree row, clicks every leaf,
 * confirms, finds the TableTool sheet showing the new table and checks its column headers and
 * width string. A loop then opens the add-curve dialog twice, clicks only the leaves under Sales,
 * and expects the Sales pair to leave the width string and then return. Dialog actions are queued
 * with invokeLater so the test thread stays free to find the dialog and press its button.
 */
package de.fenmedor.gui.tools.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Table;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.Test;

/**
 * Job, from the program's start: the cockpit's "add table" opens the curve chooser; the chosen
 * curves make a table with a column for the time and one for each curve, which "add curve" takes
 * out and puts back (run under Xvfb).
 */
public class TableFromStartTest {

  @Test(timeout = 240000)
  public void chosenCurvesMakeATableWithAColumnEach() throws Exception {
    RunningProgram.start();
    // the project definition shows no sheets: the cockpit is opened from a step that does
    RunningProgram.click("Workflow.setWorkstepCausal_analysis");
    IActionRegistry registry = RunningProgram.actions;
    ComponentLookup tools = (ComponentLookup) RunningProgram.roles.get("ComponentFactory");
    // Polls up to 100 times at 100 ms, about 10 seconds, for a scenario to be loaded; if it stays
    // null, the first use of the scenario below fails with a NullPointerException.
    for (int i = 0; i < 100 && RunningProgram.contextManager.getScenario() == null; i++) {
      Thread.sleep(100);
    }
    Scenario scenario = RunningProgram.contextManager.getScenario();
    // invokeAndWait keeps the test waiting until the factors exist and the cockpit has opened,
    // which the lookup of the SimCockpit right after this block needs.
    SwingUtilities.invokeAndWait(() -> {
      Model model = (Model) scenario.getModel();
      List diagrams = scenario.findElementsByClass(Diagram.class);
      // Reuses the scenario's first diagram, or creates one, adds it to the scenario and points it
      // at the model.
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
      // The runnable's run is called directly rather than on its own thread, so the simulation
      // finishes inside this event-thread task, before the cockpit opens.
      Simulation simulation = (Simulation) model.generateSimulation();
      simulation.refresh(0);
      simulation.createSimulationRunnable(false).run();
      registry.getAction("SimCockpitTool.openSimcockpit").withArguments(new Object[] { scenario })
          .actionPerformed(new ActionEvent(this, 0, "open"));
    });
    SimCockpit cockpit = (SimCockpit) scenario.findElementsByClass(SimCockpit.class).get(0);

    // "add table" of the cockpit's popup: a plain table of the chosen curves
    SwingUtilities.invokeLater(() -> registry.getAction("TableChooserTool.openShowTable")
        .withArguments(new Object[] { 20, 20, cockpit, "" }).actionPerformed(new ActionEvent(this, 0, "add")));
    // The action above was queued with invokeLater, so this thread waits here for the chooser
    // dialog it shows.
    JDialog chooser = RunningProgram.waitForDialog();
    SwingUtilities.invokeAndWait(() -> {
      JTree tree = (JTree) RunningProgram.findOf(chooser, JTree.class);
      // Every row is expanded first. getRowCount is read on each pass because expanding a row adds
      // rows below it.
      for (int r = 0; r < tree.getRowCount(); r++) {
        tree.expandRow(r);
      }
      for (int r = 0; r < tree.getRowCount(); r++) {
        // Each leaf is clicked 5 pixels inside its left edge at half its height. dispatchEvent
        // delivers the click at once, since this code already runs on the event thread.
        if (((TreeNode) tree.getPathForRow(r).getLastPathComponent()).isLeaf()) {
          Rectangle b = tree.getRowBounds(r);
          tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
              b.x + 5, b.y + b.height / 2, 1, false));
        }
      }
    });
    // Confirming creates the table, and the next line takes the scenario's first Table, so the
    // test expects exactly one.
    RunningProgram.pressButton(chooser, I18N.get("GUI").getString("DecisiveDialog.OK.buttontext"));

    Table table = (Table) scenario.findElementsByClass(Table.class).get(0);
    TableControl sheet = null;
    // Picks the TableTool sheet whose abstraction is this very table; with several, the last one
    // wins, and with none, sheet stays null and assertNotNull fails.
    for (ISheet s : tools.findTool("TableTool").getSheets()) {
      if (s.getAbstraction() == table) {
        sheet = (TableControl) s;
      }
    }
    assertNotNull(sheet);
    // the sheet is shown once the curves are in: each column keeps a key;width pair
    List<String> headers = new ArrayList<String>();
    for (int i = 0; i < sheet.table.getColumnCount(); i++) {
      // Only the header text before " [" is kept, so a header such as "Costs [x]" becomes "Costs".
      headers.add(String.valueOf(sheet.table.getColumnModel().getColumn(i).getHeaderValue()).split(" \\[")[0]);
    }
    // The time column comes first and the curves follow as Costs then Sales, which is not the
    // order in which the factors were added.
    assertEquals("[Time, Costs, Sales]", headers.toString());
    // The width string pairs each column key with a pixel width; for example
    // "[time];120;Costs;80;Sales;80" matches. The string itself is the failure message.
    assertTrue(table.getWidthCoords(), table.getWidthCoords().matches("\\[time\\];\\d+;Costs;\\d+;Sales;\\d+"));

    // "add curve" of the table's popup: Sales unticked, its column goes; ticked again, it comes back
    for (String widths : new String[] { "\\[time\\];\\d+;Costs;\\d+", "\\[time\\];\\d+;Costs;\\d+;Sales;\\d+" }) {
      // The first pass clicks the Sales leaves, so the Sales pair must be gone from the width
      // string; the second pass clicks them again, so the pair must be back.
      SwingUtilities.invokeLater(() -> registry.getAction("TableChooserTool.openAddTable")
          .withArguments(new Object[] { table.getCurveGroup() }).actionPerformed(new ActionEvent(this, 0, "add")));
      JDialog adder = RunningProgram.waitForDialog();
      SwingUtilities.invokeAndWait(() -> {
        JTree tree = (JTree) RunningProgram.findOf(adder, JTree.class);
        for (int r = 0; r < tree.getRowCount(); r++) {
          tree.expandRow(r);
        }
        for (int r = 0; r < tree.getRowCount(); r++) {
          TreeNode node = (TreeNode) tree.getPathForRow(r).getLastPathComponent();
          // Only leaves whose parent node prints as "Sales", the factor holding those curves, are
          // clicked.
          if (node.isLeaf() && "Sales".equals(String.valueOf(node.getParent()))) {
            Rectangle b = tree.getRowBounds(r);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                b.x + 5, b.y + b.height / 2, 1, false));
          }
        }
      });
      RunningProgram.pressButton(adder, I18N.get("GUI").getString("DecisiveDialog.OK.buttontext"));
      // The check runs straight after pressButton, so the width string must already be updated
      // when pressButton returns.
      assertTrue(table.getWidthCoords(), table.getWidthCoords().matches(widths));
    }
  }
}
