/*
 * Starts the program through Main.main and reaches its map of components by reflection through an
 * action in the File menu. On the event thread it adds Sales, Costs and Profit factors with boxes,
 * runs a simulation and opens the cockpit. It then opens the chooser with "Selected_Values", ticks
 * Sales and Costs, and expects exactly one table of type selectedValuesType with two curves, shown
 * by a TimeStampTableControl. The table tool's bold actions, fed through putValue, are checked
 * against the sheet's boldRows set. After that, a changed choice of curves and the popup's freeze
 * item are checked against the headers, the frozen flag and a second table. Empty invokeAndWait
 * calls after each dialog let the tasks queued by its OK button run before anything is read.
 */
package de.fenmedor.gui.tools.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.AbstractComponent;
import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Table;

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
 * Job, from the program's start: the cockpit's "add selected values" opens the curve chooser; the
 * chosen curves make a time-stamp table, whose rows the table tool's actions set bold, whose
 * columns follow a changed choice of curves and which the popup freezes (run under Xvfb).
 */
public class TimeStampTableFromStartTest {

  /**
   * Components of the running program by role name, filled by start; the test reads the
   * ActionRegistry, ContextManager and ComponentFactory entries.
   */
  private Map children;

  @Test(timeout = 240000)
  public void chosenCurvesMakeATimeStampTableWithBoldRows() throws Exception {
    start();
    IActionRegistry registry = (IActionRegistry) children.get("ActionRegistry");
    ContextManager2 context = (ContextManager2) children.get("ContextManager");
    ComponentLookup tools = (ComponentLookup) children.get("ComponentFactory");
    // Polls up to 100 times at 100 ms, about 10 seconds, for a loaded scenario.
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
      for (String name : new String[] { "Sales", "Costs", "Profit" }) {
        Factor f = new Factor();
        f.setName(name);
        model.addElement(f);
        Box box = new Box();
        diagram.addElement(box);
        box.setRef(f);
      }
      // the simulation gives each factor its series and curve
      Simulation simulation = (Simulation) model.generateSimulation();
      simulation.refresh(0);
      simulation.createSimulationRunnable(false).run();
      registry.getAction("SimCockpitTool.openSimcockpit").withArguments(new Object[] { scenario })
          .actionPerformed(new ActionEvent(this, 0, "open"));
    });
    SimCockpit cockpit = (SimCockpit) scenario.findElementsByClass(SimCockpit.class).get(0);

    // Queued with invokeLater so the dialog the action shows does not hold up the test thread,
    // which then waits for it and confirms it in check.
    SwingUtilities.invokeLater(() -> registry.getAction("TableChooserTool.openShowTable")
        .withArguments(new Object[] { 20, 20, cockpit, "Selected_Values" })
        .actionPerformed(new ActionEvent(this, 0, "add")));
    check(waitForDialog(), "Sales", "Costs");
    // The empty task returns only after everything queued before it on the event thread has run,
    // including work set off by OK, before the tables are read.
    SwingUtilities.invokeAndWait(() -> { });

    List tables = scenario.findElementsByClass(Table.class);
    assertEquals(1, tables.size());
    Table table = (Table) tables.get(0);
    assertEquals("selectedValuesType", table.getType());
    // Two refs, one curve for each of the two factors ticked.
    assertEquals(2, table.getCurveGroup().getRefs().size());
    TimeStampTableControl sheet = null;
    for (de.fenmedor.gui.tools.ISheet s : tools.findTool("TableTool").getSheets()) {
      if (s.getAbstraction() == table) {
        sheet = (TimeStampTableControl) s;
      }
    }
    assertNotNull(sheet);
    // A final copy of sheet, which is reassigned in the loop, because the lambdas below can only
    // capture effectively final locals.
    final TimeStampTableControl timeStampSheet = sheet;
    // its saved widths are not read as key;width pairs: every chosen curve has its column
    assertEquals("[Time, Costs, Sales]", headers(timeStampSheet));

    // The actions take their target through the selectedTable and selectedRow values put here
    // before they are performed; row 1 is the second row.
    IDecisiveAction bold = registry.getAction("TableTool.addBoldRow");
    bold.putValue("selectedTable", table);
    bold.putValue("selectedRow", Integer.valueOf(1));
    SwingUtilities.invokeAndWait(() -> bold.actionPerformed(new ActionEvent(this, 0, "bold")));
    assertTrue(isBold(timeStampSheet, 1));
    // Only the chosen row is bold, not row 0.
    assertTrue(!isBold(timeStampSheet, 0));
    IDecisiveAction plain = registry.getAction("TableTool.removeBoldRow");
    plain.putValue("selectedTable", table);
    plain.putValue("selectedRow", Integer.valueOf(1));
    SwingUtilities.invokeAndWait(() -> plain.actionPerformed(new ActionEvent(this, 0, "plain")));
    assertTrue(!isBold(timeStampSheet, 1));

    // the context menu's "change selected values" opens the chooser with the table's curves checked
    IDecisiveAction change = registry.getAction("TableTool.changeSelectedValues");
    change.putValue("selectedTable", table);
    SwingUtilities.invokeLater(() -> change.actionPerformed(new ActionEvent(this, 0, "change")));
    // Clicking a curve toggles it: Sales was ticked, so its click unticks it, and Profit's click
    // ticks it, which leaves Costs and Profit as two refs with headers Time, Costs, Profit.
    check(waitForDialog(), "Profit", "Sales");
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(2, table.getCurveGroup().getRefs().size());
    assertEquals("[Time, Costs, Profit]", headers(timeStampSheet));

    // the popup's "freeze": the table keeps its columns, frozen; a live copy of the same type is added
    SwingUtilities.invokeAndWait(() -> {
      // The click at (5, 5) on the sheet's table is flagged as a popup trigger; updateSelection
      // prepares the context menu for this table and row 0 before its items are searched.
      timeStampSheet.contextMenu.updateSelection(table, new MouseEvent(timeStampSheet.table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, true), 0);
      for (Component c : timeStampSheet.contextMenu.getComponents()) {
        // Every button whose action command is the freeze command is clicked, and doClick runs it
        // here on the event thread.
        if (c instanceof AbstractButton && "TablePopup.FreezeTable".equals(((AbstractButton) c).getAction().getValue(javax.swing.Action.ACTION_COMMAND_KEY))) {
          ((AbstractButton) c).doClick();
        }
      }
    });
    assertTrue(table.getFreezed());
    assertEquals("[Time, Costs, Profit]", headers(timeStampSheet));
    // The second Table in the scenario is the copy added by freezing, and it keeps the frozen
    // table's type.
    assertEquals("selectedValuesType", ((Table) scenario.findElementsByClass(Table.class).get(1)).getType());
  }

  /** The factor names heading the sheet's columns. */
  private static String headers(TimeStampTableControl sheet) throws Exception {
    // Reads the headers on the event thread and keeps the text before " [", so "Costs [x]" gives
    // "Costs".
    List<String> names = new ArrayList<String>();
    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < sheet.table.getColumnCount(); i++) {
        names.add(String.valueOf(sheet.table.getColumnModel().getColumn(i).getHeaderValue()).split(" \\[")[0]);
      }
    });
    return names.toString();
  }

  /** Clicks the curves of the named factors in the chooser and confirms it. */
  private static void check(JDialog chooser, String... factors) throws Exception {
    assertNotNull("no curve chooser", chooser);
    SwingUtilities.invokeAndWait(() -> {
      // Searches every tree in the dialog, expands all its rows, then clicks each leaf whose
      // parent prints as one of the given factor names.
      for (JTree tree : all(chooser, JTree.class)) {
        for (int r = 0; r < tree.getRowCount(); r++) {
          tree.expandRow(r);
        }
        for (int r = 0; r < tree.getRowCount(); r++) {
          TreePath path = tree.getPathForRow(r);
          javax.swing.tree.TreeNode node = (javax.swing.tree.TreeNode) path.getLastPathComponent();
          if (node.isLeaf() && java.util.Arrays.asList(factors).contains(String.valueOf(node.getParent()))) {
            Rectangle b = tree.getPathBounds(path);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                b.x + 5, b.y + b.height / 2, 1, false));
          }
        }
      }
      // The OK button is matched by its localized text, and every button with that text is
      // clicked.
      String ok = I18N.get("GUI").getString("DecisiveDialog.OK.buttontext");
      for (AbstractButton b : all(chooser, AbstractButton.class)) {
        if (ok.equals(b.getText())) {
          b.doClick();
        }
      }
    });
  }

  private static boolean isBold(TimeStampTableControl sheet, int row) {
    // Reads the sheet's boldRows set directly rather than the font used to draw the row.
    return sheet.boldRows.contains(Integer.valueOf(row));
  }

  /** The running program's components, reached through an action of its File menu. */
  private void start() throws Exception {
    // After Main.main, polls up to 600 times at 100 ms, about a minute, for a visible JFrame with
    // a menu bar to stand as the main window.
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
    // The private children field of AbstractComponent, read by reflection once a component is
    // reached.
    Field childrenField = AbstractComponent.class.getDeclaredField("children");
    childrenField.setAccessible(true);
    JMenu file = frame.getJMenuBar().getMenu(0);
    // For each File menu item, the walk starts at its action and follows at most three links; at
    // each step it takes the first declared field named this$…, the enclosing instance of an inner
    // class, or typed as AbstractComponent. The outer loop stops at the first item that reaches an
    // AbstractComponent.
    for (int i = 0; i < file.getItemCount() && children == null; i++) {
      Object o = file.getItem(i) == null ? null : file.getItem(i).getAction();
      // The walk ends early when a step finds no matching field, since outer then stays null.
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
   * Returns the first visible modal JDialog, polling up to 100 times at 100 ms; after about 10
   * seconds it returns null, which check turns into the "no curve chooser" failure.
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
   * Depth-first search over the whole tree below c: a match is added before its own children are
   * searched, and nested matches are included.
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
