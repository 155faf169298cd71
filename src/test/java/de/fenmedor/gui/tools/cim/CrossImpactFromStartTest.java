/*
 * Drives the running program from Main through its cross-impact matrix and checks what the matrix
 * shows and what editing a cell does to the model. The program is started once per JVM by start(),
 * which keeps the root component's children map in a static field, so later tests reuse the same
 * program and its registry, context manager and component lookup. Each test builds its factors,
 * interactions, boxes and arrows on the Swing thread, opens the matrix with invokeLater because it
 * is a modal dialog, waits for it with waitForDialog and then reads or edits the table on the
 * Swing thread before hiding the dialog.
 */
package de.fenmedor.gui.tools.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.fenmedor.AbstractComponent;
import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.cim.model.CrossImpactCell;
import de.fenmedor.gui.tools.cim.model.ImpactCell;
import de.fenmedor.gui.tools.cim.model.InteractionCell;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Test;

/**
 * Job, from the program's start: "open context" shows the cross-impact matrix of the model's
 * diagram; an impact entered in a cell shows in the column sum (run under Xvfb).
 */
public class CrossImpactFromStartTest {

  /**
   * Keyed by the names the program registers its components under; null until start() has found
   * them, and static so a second test skips the start-up.
   */
  private static Map children;

  @Test(timeout = 240000)
  public void openContextShowsTheMatrixAndItsSums() throws Exception {
    start();
    IActionRegistry registry = (IActionRegistry) children.get("ActionRegistry");
    ContextManager2 context = (ContextManager2) children.get("ContextManager");
    ComponentLookup tools = (ComponentLookup) children.get("ComponentFactory");
    // Polls for up to 100 x 100 ms, about ten seconds, until the program has a scenario; without
    // it the model edits below would have nothing to work on.
    for (int i = 0; i < 100 && context.getScenario() == null; i++) {
      Thread.sleep(100);
    }
    Scenario scenario = context.getScenario();
    // invokeAndWait finishes all model and diagram changes on the Swing thread before the matrix
    // is opened.
    SwingUtilities.invokeAndWait(() -> {
      Model model = (Model) scenario.getModel();
      Factor a = new Factor();
      a.setName("A");
      model.addElement(a);
      Factor b = new Factor();
      b.setName("B");
      model.addElement(b);
      Interaction i = new Interaction();
      model.addElement(i);
      i.setFrom(a);
      i.setTo(b);
      // This impact is what the matrix cell later shows as "30".
      i.setStaticImpact(30);
      // the matrix shows the diagram's boxes and arrows
      Diagram diagram = (Diagram) scenario.findElementsByClass(Diagram.class).get(0);
      Box boxA = new Box();
      diagram.addElement(boxA);
      boxA.setRef(a);
      Box boxB = new Box();
      diagram.addElement(boxB);
      boxB.setRef(b);
      Arrow arrow = new Arrow();
      diagram.addElement(arrow);
      arrow.setRef(i);
      arrow.setFrom(boxA);
      arrow.setTo(boxB);
    });
    // invokeLater rather than invokeAndWait because the action shows a modal dialog, whose event
    // loop would keep invokeAndWait from returning until the dialog closes.
    SwingUtilities.invokeLater(() -> registry.getAction("CrossImpactTool.openContext")
        .actionPerformed(new ActionEvent(this, 0, "open")));
    JDialog dialog = waitForDialog();
    assertNotNull("no matrix", dialog);
    Object[] values = new Object[2];
    SwingUtilities.invokeAndWait(() -> {
      CrossImpactControl control = (CrossImpactControl) ((SheetAdapter) tools.findTool("CrossImpactTool")
          .getActiveSheet()).getControl();
      TableModel m = control.getTableModel();
      // row k holds a factor's impacts on the factors of columns k + 1; the last row the sums
      int a = -1;
      int b = -1;
      // Row 0 is skipped as the header row; column 1 holds each row's factor name.
      for (int r = 1; r < m.getRowCount(); r++) {
        String name = ((CrossImpactCell) m.getValueAt(r, 1)).getText();
        a = "A".equals(name) ? r : a;
        b = "B".equals(name) ? r : b;
      }
      // The column is the row of B plus one: with A in row 1 and B in row 2, A's impact on B sits
      // in cell (1, 3).
      values[0] = ((CrossImpactCell) m.getValueAt(a, b + 1)).getText();
      ((InteractionCell) m.getValueAt(a, b + 1)).setValue(60);
      // The table model is fetched again so the sum is read from whatever model the control holds
      // after the edit.
      m = control.getTableModel();
      // With 30 replaced by 60 and no other impact on B, the sum in B's column of the last row is
      // 60.
      values[1] = Double.valueOf(((ImpactCell) m.getValueAt(m.getRowCount() - 1, b + 1)).getValue());
      // Hiding the modal dialog ends its event loop so the pending invokeLater and later dialogs
      // are not blocked.
      dialog.setVisible(false);
    });
    assertEquals("30", values[0]);
    assertEquals(60, ((Double) values[1]).doubleValue(), 0);
  }

  /**
   * Job: in Causal analysis, a double click on the empty cell of two factors without an arrow,
   * 35 typed and Enter: the new arrow carries 35 in the matrix and the diagram, and no listener
   * of the model fails on the new interaction.
   */
  @Test(timeout = 240000)
  public void aStrengthTypedIntoAnEmptyCellMakesTheArrow() throws Exception {
    Factor[] factors = new Factor[2];
    Diagram[] diagram = new Diagram[1];
    // The x of 100 places both boxes in one column; the two arrays come back filled with the new
    // factors and the diagram.
    JDialog dialog = openMatrixWith(factors, diagram, 100, "Growth", "Inflow");
    Scenario scenario = ((ContextManager2) children.get("ContextManager")).getScenario();
    JTable table = all(dialog, JTable.class).get(0);
    int[] cell = new int[2];
    Point[] at = new Point[1];
    SwingUtilities.invokeAndWait(() -> {
      for (int r = 1; r < table.getRowCount(); r++) {
        String name = ((CrossImpactCell) table.getModel().getValueAt(r, 1)).getText();
        cell[0] = "Growth".equals(name) ? r : cell[0];
        // As in the first test, the factor of row r owns column r + 1.
        cell[1] = "Inflow".equals(name) ? r + 1 : cell[1];
      }
      Rectangle rect = table.getCellRect(cell[0], cell[1], false);
      // The point is turned into dialog coordinates because the mouse events below are sent to the
      // dialog, not to the table.
      at[0] = SwingUtilities.convertPoint(table, rect.x + rect.width / 2, rect.y + rect.height / 2, dialog);
    });
    // a double click as the mouse gives it: through the dialog to the component under the pointer
    for (int count = 1; count <= 2; count++) {
      // Copy of the loop counter so the lambda can use it; the first round sends a single click,
      // the second a click count of 2.
      int clicks = count;
      SwingUtilities.invokeAndWait(() -> {
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
          // Only the press carries the button-down mask, as a real button is no longer down on
          // release and click.
          dialog.dispatchEvent(new MouseEvent(dialog, id, System.currentTimeMillis(),
              id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, at[0].x, at[0].y, clicks, false,
              MouseEvent.BUTTON1));
        }
      });
    }
    Object[] seen = new Object[3];
    SwingUtilities.invokeAndWait(() -> {
      // 35 typed over what the field holds selected, and Enter
      JTextField field = (JTextField) table.getEditorComponent();
      // Typing replaces whatever the editor opened with selected, so the result is "35" whether or
      // not the cell had text.
      field.replaceSelection("35");
      // postActionEvent fires the field's action listeners as Enter does, which commits the edit.
      field.postActionEvent();
      seen[0] = ((CrossImpactCell) table.getModel().getValueAt(cell[0], cell[1])).getText();
      for (Object o : scenario.getModel().getElementsByClass(Interaction.class)) {
        if (((Interaction) o).getFrom() == factors[0] && ((Interaction) o).getTo() == factors[1]) {
          seen[1] = Double.valueOf(((Interaction) o).getStaticImpact());
          // Counts the diagram's arrows that refer to the new interaction; exactly one is
          // expected.
          seen[2] = Integer.valueOf(diagram[0].findElementsByRef((Interaction) o, Arrow.class).size());
        }
      }
      dialog.setVisible(false);
    });
    // The handler sits on a logger that lives across tests, so it is removed here; failures
    // belongs to this test instance.
    Logger.getLogger("de.fenmedor.undo").removeHandler(failureLog);
    // An empty list prints as "[]", so any failure message appears in the assertion output.
    assertEquals("[]", failures.toString());
    assertEquals("35", seen[0]);
    assertEquals(35.0, seen[1]);
    assertEquals(1, seen[2]);
  }

  /**
   * Job: in Causal analysis, an arrow of -20 made in the matrix by keyboard (Enter on the empty
   * cell) keeps its sign when its cell is opened and Enter pressed, and a cell emptied and
   * confirmed removes the arrow with no listener of the model failing.
   */
  @Test(timeout = 240000)
  public void aNegativeStrengthKeepsItsSignAndAClearedCellRemovesTheArrow() throws Exception {
    Factor[] factors = new Factor[2];
    // x of 400 keeps these boxes apart from those of another test when both run in the same
    // program.
    JDialog dialog = openMatrixWith(factors, new Diagram[1], 400, "Stock", "Outflow");
    JTable table = all(dialog, JTable.class).get(0);
    Object[] seen = new Object[4];
    SwingUtilities.invokeAndWait(() -> {
      int row = 0;
      int column = 0;
      for (int r = 1; r < table.getRowCount(); r++) {
        String name = ((CrossImpactCell) table.getModel().getValueAt(r, 1)).getText();
        row = "Stock".equals(name) ? r : row;
        column = "Outflow".equals(name) ? r + 1 : column;
      }
      // The test expects Enter on the selected empty cell to open its editor, so the cell is
      // selected first.
      table.changeSelection(row, column, false, false);
      table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
      JTextField field = (JTextField) table.getEditorComponent();
      field.setText("-20");
      field.postActionEvent();
      // opened again and confirmed as it stands
      table.editCellAt(row, column);
      field = (JTextField) table.getEditorComponent();
      seen[0] = field.getText();
      field.postActionEvent();
      // With one outgoing interaction the loop leaves its strength times polarity, -20 when the
      // sign survived the round trip.
      for (Object o : factors[0].getOutgoing()) {
        seen[1] = Double.valueOf(((Interaction) o).getStaticImpact() * ((Interaction) o).getPolarity());
      }
      // emptied and confirmed
      table.editCellAt(row, column);
      field = (JTextField) table.getEditorComponent();
      // An empty text confirmed removes the interaction, so no outgoing arrow is left on the first
      // factor.
      field.setText("");
      field.postActionEvent();
      seen[2] = ((CrossImpactCell) table.getModel().getValueAt(row, column)).getText();
      seen[3] = Integer.valueOf(factors[0].getOutgoing().size());
      dialog.setVisible(false);
    });
    Logger.getLogger("de.fenmedor.undo").removeHandler(failureLog);
    assertEquals("-20", seen[0]);
    assertEquals(-20.0, seen[1]);
    assertEquals("", seen[2]);
    assertEquals(0, seen[3]);
    assertEquals("[]", failures.toString());
  }

  /** Exceptions logged by the model's listeners while a matrix is open. */
  private final List<String> failures = new ArrayList<String>();

  /**
   * Records only log entries that carry a throwable; flush and close have nothing to do.
   */
  private final Handler failureLog = new Handler() {
    public void publish(LogRecord r) {
      if (r.getThrown() != null) {
        failures.add(r.getThrown().toString());
      }
    }
    public void flush() {}
    public void close() {}
  };

  /**
   * Causal analysis with two new factors of these names, their boxes at x, in the scenario's
   * first diagram, and the cross-impact matrix opened; the model's listener failures are
   * collected from here on.
   */
  private JDialog openMatrixWith(Factor[] factors, Diagram[] diagram, int x, String... names) throws Exception {
    start();
    IActionRegistry registry = (IActionRegistry) children.get("ActionRegistry");
    ContextManager2 context = (ContextManager2) children.get("ContextManager");
    for (int i = 0; i < 100 && context.getScenario() == null; i++) {
      Thread.sleep(100);
    }
    // Attached before the workstep change and model edits, so anything thrown from here on is
    // collected.
    Logger.getLogger("de.fenmedor.undo").addHandler(failureLog);
    // The matrix is opened in Causal analysis, as the tests' descriptions require.
    SwingUtilities.invokeAndWait(() -> registry.getAction("Workflow.setWorkstepCausal_analysis").actionPerformed(null));
    Scenario scenario = context.getScenario();
    SwingUtilities.invokeAndWait(() -> {
      diagram[0] = (Diagram) scenario.findElementsByClass(Diagram.class).get(0);
      for (int k = 0; k < 2; k++) {
        factors[k] = new Factor();
        factors[k].setName(names[k]);
        scenario.getModel().addElement(factors[k]);
        Box box = new Box();
        diagram[0].addElement(box);
        box.setRef(factors[k]);
        Coord coord = new Coord();
        coord.setXpos(x);
        // Boxes stand 150 apart vertically, at y 100 and 250.
        coord.setYpos(100 + 150 * k);
        box.addElement(coord);
      }
    });
    SwingUtilities.invokeLater(() -> registry.getAction("CrossImpactTool.openContext")
        .actionPerformed(new ActionEvent(this, 0, "open")));
    JDialog dialog = waitForDialog();
    assertNotNull("no matrix", dialog);
    return dialog;
  }

  /** The running program's components, reached through an action of its File menu. */
  private void start() throws Exception {
    // A second call in the same JVM reuses the program already started.
    if (children != null) {
      return;
    }
    Main.main(new String[] { "-corporate", "-no_update" });
    JFrame frame = null;
    // Waits up to 600 x 100 ms, about a minute, for a visible JFrame with a menu bar, taken as the
    // main window.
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
    // The children map is a private field of AbstractComponent and is read by reflection.
    Field childrenField = AbstractComponent.class.getDeclaredField("children");
    childrenField.setAccessible(true);
    JMenu file = frame.getJMenuBar().getMenu(0);
    for (int i = 0; i < file.getItemCount() && children == null; i++) {
      Object o = file.getItem(i) == null ? null : file.getItem(i).getAction();
      // Follows at most three links from a menu action to an enclosing object, either an inner
      // class's synthetic "this$" field or a field typed as AbstractComponent, until an
      // AbstractComponent is reached.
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
        // The first File menu item whose chain ends at an AbstractComponent supplies the map and
        // stops the outer loop.
        children = (Map) childrenField.get(o);
      }
    }
    assertNotNull("no components behind the File menu", children);
  }

  /**
   * Polls for up to ten seconds and returns the first visible modal JDialog, or null if none
   * appears.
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
   * Depth-first search that also collects matches nested inside matching containers.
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
