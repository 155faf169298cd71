/*
 * Builds a scenario whose model holds a subsystem of three factors, shows that subsystem in a
 * diagram and opens a CrossImpactControl on the diagram. Interactions between factors are drawn as
 * arrows or left undrawn, and the test checks the control's table model: its size, cell texts and
 * the sums row. It also edits one cell and checks that the control's table reflects the new value.
 * The diagram control and application frame are proxies, so only the matrix itself is exercised.
 */
package de.fenmedor.gui.tools.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.tools.cim.model.ImpactCell;
import de.fenmedor.gui.tools.cim.model.InteractionCell;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.undo.UndoStorage;

import java.lang.reflect.Proxy;

import javax.swing.JPanel;
import javax.swing.table.TableModel;

import org.junit.Before;
import org.junit.Test;

/**
 * The cross impact matrix of a subsystem: impacts entered between factors and the column sums.
 */
public class CrossImpactControlTest {

  private final Scenario scenario = new Scenario();

  private final Model model = new Model();

  private final Subsystem subsystem = new Subsystem();

  private final Diagram diagram = new Diagram();

  private Factor a, b, c;

  private CrossImpactControl control;

  @Before
  public void setUp() {
    // The storage is set before any element is added to the scenario.
    scenario.setStorage(new UndoStorage());
    scenario.addElement(model);
    model.addElement(subsystem);
    a = factor("A", subsystem);
    b = factor("B", subsystem);
    c = factor("C", subsystem);
    scenario.addElement(diagram);
    diagram.setRef(subsystem);
    // the diagram view is not under test; only its presentation is repainted
    IDiagramControl diagramControl = (IDiagramControl) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { IDiagramControl.class },
        (proxy, method, args) -> "getPresentation".equals(method.getName()) ? new JPanel() : null);
    // the cell editor asks the screen state's application frame whether it is in full screen
    IApplicationFrame frame = (IApplicationFrame) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { IApplicationFrame.class },
        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    // Only getApplicationFrame is overridden in the screen state; the second constructor argument
    // is null.
    control = new CrossImpactControl(diagramControl, null, new ScreenState() {
      @Override
      public IApplicationFrame getApplicationFrame() {
        return frame;
      }
    });
  }

  private Factor factor(String name, Subsystem owner) {
    Factor f = new Factor();
    f.setName(name);
    owner.addElement(f);
    return f;
  }

  /**
   * An interaction gets an Arrow in the diagram only when drawn is true; the second test relies on
   * this to leave one out.
   */
  private Interaction impact(Factor from, Factor to, double value, boolean drawn) {
    Interaction i = new Interaction();
    model.addElement(i);
    i.setFrom(from);
    i.setTo(to);
    i.setStaticImpact(value);
    if (drawn) {
      Arrow arrow = new Arrow();
      diagram.addElement(arrow);
      arrow.setRef(i);
    }
    return i;
  }

  /**
   * The last row of the table holds the column sums.
   */
  private double sumOfColumn(int column) {
    TableModel m = control.getTableModel();
    return ((ImpactCell) m.getValueAt(m.getRowCount() - 1, column)).getValue();
  }

  @Test
  public void enteredImpactsShowInTheMatrixAndItsSums() {
    // A→C is 30 and B→C is 50, so column 4 (C) sums to 80.
    impact(a, c, 30, true);
    impact(b, c, 50, true);
    control.setAbstraction(diagram);
    TableModel m = control.getTableModel();
    // rows: header, A, B, C, sums; columns: index, name, A, B, C
    assertEquals(5, m.getRowCount());
    assertEquals(5, m.getColumnCount());
    assertEquals("30", ((ImpactCell) m.getValueAt(1, 4)).getText());
    assertEquals(80, sumOfColumn(4), 0);

    ((InteractionCell) m.getValueAt(1, 4)).setValue(60);
    m = control.getTableModel();
    assertEquals(60, ((ImpactCell) m.getValueAt(1, 4)).getValue(), 0);
    assertEquals(110, sumOfColumn(4), 0);
  }

  @Test
  public void sumsCountExternalSourcesButNoUndrawnInteractions() {
    // The outside factor sits in another subsystem, so it is an external source of A.
    Subsystem other = new Subsystem();
    model.addElement(other);
    Factor outside = factor("Outside", other);
    impact(outside, a, 40, true);
    impact(b, a, 25, true);
    impact(c, a, 99, false);
    control.setAbstraction(diagram);
    TableModel m = control.getTableModel();
    // the outside source gets a row of its own but no column
    assertEquals(6, m.getRowCount());
    assertEquals(5, m.getColumnCount());
    // Column 2 is A: 40 from the outside source plus 25 from B gives 65, and the undrawn 99 from C
    // is not counted.
    assertEquals(65, sumOfColumn(2), 0);
    assertFalse(m.getValueAt(3, 2) instanceof ImpactCell);
  }
}
