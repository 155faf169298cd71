/*
 * Starts the program once, builds a small stock-and-flow model, then drives the program's own
 * registered actions and dialogs the way a user would. The test thread posts work to the event
 * thread and waits with fixed sleeps or bounded polls. It finds dialog parts by walking every
 * visible dialog and matching on type, label or action command. Tests run in name order and share
 * static fields, so later tests see earlier edits: the units picked for the stock remain, and the
 * aux formula is changed. After each test, every visible dialog is disposed.
 */
package de.fenmedor.gui.tools.sysdyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.cld.DependenciesTableModel;
import de.fenmedor.gui.tools.sysdyn.support.FormulaTextArea;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.methods.unit.UnitExpressionParser;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The formula, unit and scenario jobs on the running program (started through Main, run under
 * Xvfb): a model of a stock with an inflow and an outflow, a parameter and an auxiliary, edited
 * with the program's tools and actions. The scenario job runs last: it leaves its copy as the
 * current scenario.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemDynamicsJobsTest {

  /**
   * Assigned once in the setup from ScreenState.getInstance(); gives the action registry and the
   * method components the tests look up.
   */
  private static ScreenState2 screen;

  /**
   * The program's model context; its current scenario is read fresh each time, so after the
   * scenario test makes a copy, lookups through it reach the copy.
   */
  private static ContextManager2 context;

  /**
   * The level, with initial value 100 and no formula; it is shared by all tests, so a unit or
   * description set in one test stays for the tests after it.
   */
  private static Factor stock;

  /**
   * Rate flowing into the stock with formula "5"; the scenario test changes only its copy in the
   * new scenario.
   */
  private static Factor inflow;

  /**
   * Auxiliary named "Double"; the formula test changes it from "[Stock] * 2" to "[Stock] * 3", and
   * later tests give it units.
   */
  private static Factor aux;

  /**
   * Reuses a program already running in this JVM. Otherwise it starts one, then polls up to 600
   * times at 100 ms (60 s) until both the screen and its scenario exist.
   */
  @BeforeClass
  public static void startProgramAndBuildModel() throws Exception {
    if (ScreenState.getInstance() == null) {
      Main.main(new String[] { "-corporate", "-no_update" });
    }
    for (int i = 0; i < 600 && (ScreenState.getInstance() == null
        || ScreenState.getInstance().getModel().getScenario() == null); i++) {
      Thread.sleep(100);
    }
    screen = ScreenState.getInstance();
    context = screen.getModel();
    // Builds the model on the event thread inside one undo edit; the finally block ends the edit
    // even if a step throws.
    SwingUtilities.invokeAndWait(() -> {
      Subsystem model = context.getScenario().getModel();
      UndoTransaction t = context.getProject().getStorage().createEdit("model", true);
      try {
        // Type strings used here are "level", "rate" and "auxiliary"; the stock gets no formula,
        // only an initial value.
        stock = factor(model, "Stock", "level", null);
        stock.setInitialValue(100);
        inflow = factor(model, "Inflow", "rate", "5");
        Factor outflow = factor(model, "Outflow", "rate", "[Rate]");
        Factor rate = factor(model, "Rate", "auxiliary", "2");
        aux = factor(model, "Double", "auxiliary", "[Stock] * 2");
        // Polarity +1 adds the inflow to the stock and -1 subtracts the outflow; Rate feeds the
        // outflow and the stock feeds Double.
        link(model, inflow, stock, 1);
        link(model, outflow, stock, -1);
        link(model, rate, outflow, 1);
        link(model, stock, aux, 1);
        // Times 0 to 4 with step 1 give five points, which the scenario test checks one by one.
        Simulation sim = (Simulation) model.generateSimulation();
        sim.setStartTime(0);
        sim.setEndTime(4);
        sim.setStepSize(1);
      } finally {
        t.end();
      }
    });
  }

  /**
   * Disposes every visible dialog so the next test's searches see only its own windows;
   * nonLevelPropertiesNameTheFactorOnce also calls it directly.
   */
  @After
  public void closeDialogs() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof Dialog && w.isVisible()) {
          w.dispose();
        }
      }
    });
  }

  /**
   * Adds the factor to the model before naming and typing it; a null formula leaves the formula
   * untouched, as for the stock.
   */
  private static Factor factor(Subsystem model, String name, String type, String formula) {
    Factor f = new Factor();
    model.addElement(f);
    f.setName(name);
    f.setType(type);
    if (formula != null) {
      f.setFormulaText(formula);
    }
    return f;
  }

  /**
   * Adds the link to the model first, then sets its ends and polarity.
   */
  private static void link(Subsystem model, Factor from, Factor to, int polarity) {
    Interaction i = new Interaction();
    model.addElement(i);
    i.setFrom(from);
    i.setTo(to);
    i.setPolarity(polarity);
  }

  /** Performs the registered action as a menu does; its dialogs open behind this call. */
  private void perform(String key, Object... args) throws Exception {
    // Uses invokeLater, not invokeAndWait, so a modal dialog the action opens cannot block the
    // test thread. The 1.5 s sleep is the only wait for it to appear. With arguments, the action
    // returned by withArguments is the one performed.
    SwingUtilities.invokeLater(() -> (args.length > 0
        ? screen.getActionRegistry().getAction(key).withArguments(args)
        : screen.getActionRegistry().getAction(key)).actionPerformed(new ActionEvent(screen, 1, key)));
    Thread.sleep(1500);
  }

  /**
   * Collects the components of all visible dialogs, nested ones included; callers run it on the
   * event thread.
   */
  private static List<Component> inDialogs() {
    List<Component> result = new ArrayList<>();
    for (Window w : Window.getWindows()) {
      if (w instanceof Dialog && w.isVisible()) {
        collect(w, result);
      }
    }
    return result;
  }

  /**
   * Walks depth first, adding each child before its own children.
   */
  private static void collect(Container c, List<Component> result) {
    for (Component child : c.getComponents()) {
      result.add(child);
      if (child instanceof Container) {
        collect((Container) child, result);
      }
    }
  }

  /**
   * Clicks only the first button labelled exactly "OK" across all visible dialogs; the return
   * leaves just the lambda. If no such button exists, nothing happens.
   */
  private static void pressOk() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (Component c : inDialogs()) {
        if (c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText())) {
          ((AbstractButton) c).doClick();
          return;
        }
      }
    });
    Thread.sleep(500);
  }

  /**
   * Sets the text of every formula area found; the 2 s sleep gives the editor time to check the
   * formula and update its message.
   */
  private static void enterFormula(String formula) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (Component c : inDialogs()) {
        if (c instanceof FormulaTextArea) {
          ((JTextComponent) c).setText(formula);
        }
      }
    });
    Thread.sleep(2000);
  }

  /**
   * Reads the non-editable text fields of the open dialogs; the last one found wins, and the
   * result is null if there is none.
   */
  private static String formulaMessage() throws Exception {
    final String[] message = new String[1];
    SwingUtilities.invokeAndWait(() -> {
      for (Component c : inDialogs()) {
        if (c instanceof JTextField && !((JTextField) c).isEditable()) {
          message[0] = ((JTextField) c).getText();
        }
      }
    });
    return message[0];
  }

  /** Job: a wrong formula typed in the formula editor is reported with the program's message. */
  @Test(timeout = 120000)
  public void formulaEditorReportsWrongFormulas() throws Exception {
    perform("FormulaEditorTool.open", aux);
    enterFormula("[Stock] * 2 + foo(1)");
    String unknown = formulaMessage();
    // The message must start with "Unknown name" and mention the unknown function "foo".
    assertTrue(unknown, unknown.startsWith("Unknown name") && unknown.contains("foo"));
    enterFormula("([Stock] * 2");
    // Reads the message afresh for each part: it must start with "Expected" and name the missing
    // ")".
    assertTrue(formulaMessage(), formulaMessage().startsWith("Expected") && formulaMessage().contains("\")\""));
    enterFormula("[Stock] * 3");
    // A valid formula shows the program's localized good-formula text.
    assertEquals(I18N.get("GUI").getString("FormulaEditorControl.good_formula"), formulaMessage());
    pressOk();
    assertEquals("[Stock] * 3", aux.getFormulaText());
    // The parsed term drops the spaces and turns 3 into 3.0: "[Stock] * 3" becomes
    // "([Stock]*3.0)".
    assertEquals("([Stock]*3.0)", aux.getTerm().toString());
  }

  /** Opens the factor's properties as "Show properties" on its box does. */
  private void openProperties(Factor factor) throws Exception {
    // Each call adds a new box to the first diagram of the current scenario, so repeated calls
    // leave several boxes pointing at the same factor.
    Box box = new Box();
    SwingUtilities.invokeAndWait(() -> {
      UndoTransaction t = context.getProject().getStorage().createEdit("box", true);
      try {
        ((Diagram) context.getScenario().findElementsByClass(Diagram.class).get(0)).addElement(box);
        box.setRef(factor);
      } finally {
        t.end();
      }
    });
    perform("DiagramTool.showProperties", box);
  }

  /** Types the unit into the unit box of the open properties. */
  private static void typeUnit(String unit) throws Exception {
    // Finds the unit box as a combo box sharing a parent with the unit-editor button. It sets the
    // item on every such combo and does not wait afterwards.
    SwingUtilities.invokeAndWait(() -> {
      for (Component c : inDialogs()) {
        if (c instanceof AbstractButton && isUnitEditorButton((AbstractButton) c)) {
          for (Component box : c.getParent().getComponents()) {
            if (box instanceof JComboBox) {
              ((JComboBox) box).setSelectedItem(unit);
            }
          }
        }
      }
    });
  }

  private static boolean isUnitEditorButton(AbstractButton b) {
    // Identifies the button by its action command, not its label.
    return b.getAction() != null && "UnitEditor.open".equals(b.getAction().getValue(Action.ACTION_COMMAND_KEY));
  }

  /** Picks the unit in the unit editor that the button beside the unit box opens; OK closes it. */
  private void pickUnit(String menu, String unit) throws Exception {
    // Clicks every item in the menu with the given text whose label equals the unit; if nothing
    // matches, no unit changes.
    inUnitEditor(editor -> {
      for (Component c : editor) {
        if (c instanceof JMenu && menu.equals(((JMenu) c).getText())) {
          for (int i = 0; i < ((JMenu) c).getItemCount(); i++) {
            if (unit.equals(((JMenu) c).getItem(i).getText())) {
              ((JMenu) c).getItem(i).doClick();
            }
          }
        }
      }
    });
  }

  /** Does the job in the unit editor that the button beside the unit box opens; OK closes it. */
  private void inUnitEditor(Consumer<List<Component>> job) throws Exception {
    // Snapshots the windows first, so the unit editor is recognised as a visible dialog that was
    // not there before.
    List<Window> before = new ArrayList<>(java.util.Arrays.asList(Window.getWindows()));
    SwingUtilities.invokeAndWait(() -> {
      for (Component c : inDialogs()) {
        if (c instanceof AbstractButton && isUnitEditorButton((AbstractButton) c)) {
          // Clicked later rather than inside this invokeAndWait, so a modal editor does not block
          // the test thread.
          SwingUtilities.invokeLater(() -> ((AbstractButton) c).doClick());
        }
      }
    });
    Thread.sleep(1500);
    // Runs the job and the OK clicks on the event thread against the new dialog's components;
    // every button there labelled "OK" is clicked.
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof Dialog && w.isVisible() && !before.contains(w)) {
          List<Component> editor = new ArrayList<>();
          collect(w, editor);
          job.accept(editor);
          for (Component c : editor) {
            if (c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText())) {
              ((AbstractButton) c).doClick();
            }
          }
        }
      }
    });
    Thread.sleep(500);
  }

  /**
   * Job: units given in a factor's properties, typed into the unit box or picked in the unit
   * editor its button opens; a rate whose unit does not fit its level is reported.
   */
  @Test(timeout = 120000)
  public void enteredUnitsAreCheckedAgainstTheLevel() throws Exception {
    openProperties(stock);
    typeUnit("people");
    // Typed "people" is stored in brackets as "[people]".
    assertEquals("[people]", stock.getUnit());
    pickUnit("Mass", "kilogram");
    pressOk();
    openProperties(inflow);
    pickUnit("Length", "metre");
    pressOk();
    // The picked kilogram replaced the typed unit and is stored by its symbol, "kg"; metre is
    // stored as "m".
    assertEquals("kg", stock.getUnit());
    assertEquals("m", inflow.getUnit());
    ValidatorService validators =
        (ValidatorService) screen.getMethods().findComponent("Validators");
    // Builds the expected issue from the Errors bundle with the level's name and unit followed by
    // the rate's name and unit.
    String expected = I18N.get("Errors").getString("UnitValidator.wrongUnitForLevel_{0}_{1}_{2}_{3}", "Stock", "kg", "Inflow", "m");
    boolean reported = false;
    // Polls up to 100 times at 100 ms, since the validators report asynchronously; once a match is
    // seen, the flag stays true.
    for (int i = 0; i < 100 && !reported; i++) {
      for (Object issue : validators.getIssues("units")) {
        reported |= expected.equals(issue.toString());
      }
      Thread.sleep(100);
    }
    assertTrue(expected + " in " + validators.getIssues("units"), reported);
  }

  /** Job: a level's properties, once closed, let go of the project: their inputs tables hear no later change. */
  @Test(timeout = 120000)
  public void closedLevelPropertiesLetGoOfTheProject() throws Exception {
    openProperties(stock);
    final List<TableModel> inputs = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> {
      for (Component c : inDialogs()) {
        if (c instanceof JTable && ((JTable) c).getModel() instanceof DependenciesTableModel) {
          inputs.add(((JTable) c).getModel());
        }
      }
    });
    // The level's properties are expected to show exactly two dependency tables.
    assertEquals(2, inputs.size());
    pressOk();
    final int[] heard = new int[1];
    SwingUtilities.invokeAndWait(() -> {
      for (TableModel m : inputs) {
        // Listeners are added after OK, so any event counted comes from a table still attached to
        // the project.
        m.addTableModelListener(e -> heard[0]++);
      }
      UndoTransaction t = context.getProject().getStorage().createEdit("description", true);
      try {
        // Changes the stock inside an undo edit, as the program's own edits do, so any listening
        // table would be notified.
        stock.setDescription("People in town");
      } finally {
        t.end();
      }
    });
    // Zero means neither closed table heard the description change.
    assertEquals(0, heard[0]);
  }

  /** Job: in Quantification the properties of a non-level factor are titled with its name once, as a level's are. */
  @Test(timeout = 120000)
  public void nonLevelPropertiesNameTheFactorOnce() throws Exception {
    // Remembers the current workstep so it can be restored by building the action key
    // "Workflow.setWorkstep" plus that name.
    String before = context.getCurrentWorkstep().getName();
    perform("Workflow.setWorkstepQuantification");
    openProperties(aux);
    final String[] title = new String[1];
    // Polls up to 10 s for a visible dialog whose title contains "Double"; String.valueOf turns a
    // null title into "null" instead of throwing.
    for (int i = 0; i < 100 && title[0] == null; i++) {
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          if (w instanceof Dialog && w.isVisible() && String.valueOf(((Dialog) w).getTitle()).contains("Double")) {
            title[0] = ((Dialog) w).getTitle();
          }
        }
      });
      Thread.sleep(100);
    }
    // Closes the properties before switching the workstep back, then asserts, so a failure still
    // leaves the workstep restored.
    closeDialogs();
    perform("Workflow.setWorkstep" + before);
    String kind = I18N.get("GUI").getString("BoxPropertiesTool.nonlevel.title");
    assertEquals(I18N.get("GUI").getString("BoxPropertiesTool.title_for_{0}_{1}", kind, "Double"), title[0]);
    // The first and last index of "Double" are equal only when the name appears once.
    assertEquals(title[0], title[0].indexOf("Double"), title[0].lastIndexOf("Double"));
  }

  /**
   * Job: a new unit made in the unit editor from a number times a unit ("1609*m") is that many of
   * the unit; the unit and its prefixed forms keep their names.
   */
  @Test(timeout = 120000)
  public void newUnitOfANumberTimesAUnitIsANewUnit() throws Exception {
    openProperties(aux);
    inUnitEditor(editor -> {
      String newUnit = I18N.get("GUI").getString("UnitEditorControl.newUnit.buttonlabel");
      List<JTextField> fields = new ArrayList<>();
      for (Component c : editor) {
        // The New unit button is clicked while scanning the list collected before the click, so
        // the text fields indexed below are those already present in the editor.
        if (c instanceof AbstractButton && newUnit.equals(((AbstractButton) c).getText())) {
          ((AbstractButton) c).doClick();
        }
        if (c instanceof JTextField) {
          fields.add((JTextField) c);
        }
      }
      // name (read only), symbol, equation
      fields.get(1).setText("mile");
      fields.get(2).setText("1609*m");
    });
    pressOk();
    // The new unit, given as the aux unit, is stored in brackets as "[mile]".
    assertEquals("[mile]", aux.getUnit());
    UnitExpressionParser parser = UnitExpressionParser.getInstance();
    // A mile parses to exactly 1609 times a metre.
    assertEquals(parser.parseUnit("m").multiply(1609), parser.parseUnit("[mile]"));
    assertEquals("m", UnitCollection.getInstance().normalizeUnit("m"));
    // a level in mile gives its rates mile per time unit
    assertEquals("[mile]/h", UnitCollection.getInstance().normalizeUnit("[mile]/h"));
    openProperties(aux);
    // Picking kilometre replaces mile, and the unit is stored as "km".
    pickUnit("Length", "kilometre");
    pressOk();
    assertEquals("km", aux.getUnit());
  }

  /** Job: a scenario made with the scenario tool gets its own formula and is simulated on its own. */
  @Test(timeout = 120000)
  public void scenarioCopyIsSimulatedOnItsOwn() throws Exception {
    Scenario first = context.getScenario();
    perform("ScenarioTool.openScenarios");
    // Selects the first row of the scenario tree before asking for a new scenario.
    SwingUtilities.invokeAndWait(() -> {
      for (Component c : inDialogs()) {
        if (c instanceof JTree) {
          ((JTree) c).setSelectionRow(0);
        }
      }
    });
    perform("ScenarioTool.newScenario");
    pressOk();
    // After OK, the context's current scenario is the new one.
    Scenario second = context.getScenario();
    assertNotSame(first, second);
    Factor secondInflow = null;
    Factor secondStock = null;
    // Looks up the copies by name, because the static fields still point at the first scenario's
    // factors.
    for (Iterator it = second.getModel().findElementsByClass(Factor.class).iterator(); it.hasNext();) {
      Factor f = (Factor) it.next();
      if (f.getName().equals("Inflow")) {
        secondInflow = f;
      }
      if (f.getName().equals("Stock")) {
        secondStock = f;
      }
    }
    assertNotNull(secondInflow);
    perform("FormulaEditorTool.open", secondInflow);
    // Only the copy's inflow becomes 10; the first scenario keeps 5.
    enterFormula("10");
    pressOk();

    // Runs once before any chart exists; the second run follows after the chart is added.
    perform("SystemDynamics.runSimulation");
    final Factor shown = secondStock;
    SwingUtilities.invokeAndWait(() -> {
      // the values of the stock are shown in a chart of the simulation cockpit
      UndoTransaction t = context.getProject().getStorage().createEdit("chart", true);
      try {
        SimCockpit cockpit = new SimCockpit();
        second.addElement(cockpit);
        Chart chart = new Chart();
        cockpit.addElement(chart);
        CurveGroup group = new CurveGroup();
        chart.addElement(group);
        Curve curve = new Curve();
        second.addElement(curve);
        // The curve refers to the copied stock's simulation series, placed in a curve group of a
        // chart inside a new cockpit.
        curve.setRef(shown.getSimSeries());
        group.addRefs(curve);
      } finally {
        t.end();
      }
    });
    perform("SystemDynamics.runSimulation");
    // Polls up to 10 s until the copy's simulation state reads 4; the state goes into the failure
    // message.
    for (int i = 0; i < 100 && ((Simulation) second.getModel().generateSimulation()).getState() != 4; i++) {
      Thread.sleep(100);
    }
    assertNotNull("state " + ((Simulation) second.getModel().generateSimulation()).getState(),
        secondStock.getSimSeries());
    for (int time = 0; time <= 4; time++) {
      // Initial 100, inflow 10 and outflow Rate 2 give a net +8 per step: 100, 108, 116, 124 and
      // 132 at times 0 to 4, within 1e-9.
      assertEquals("time " + time, 100 + 8 * time, secondStock.getSimSeries().getValue(time), 1e-9);
    }
  }
}
