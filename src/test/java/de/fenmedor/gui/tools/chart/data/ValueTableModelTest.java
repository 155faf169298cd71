package de.fenmedor.gui.tools.chart.data;

import static org.junit.Assert.assertEquals;

import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Scenarios;
import de.fenmedor.model.elems.XYSeries;

import org.junit.Test;

/**
 * A row inserted into a series table steps by the simulation's time unit.
 */
public class ValueTableModelTest {

  @Test
  public void rowAppendedStepsByTheTimeUnitReadFromAFile() {
    Scenarios scenarios = new Scenarios();
    new Project().addElement(scenarios);
    Scenario scenario = new Scenario();
    scenarios.addElement(scenario);
    Model model = new Model();
    scenario.addElement(model);
    Factor factor = new Factor();
    model.addElement(factor);
    model.generateSimulation();
    // a unit as read from a stored model: equal to the literal, not the same object
    model.setTimeUnit(new String("days"));
    XYSeries series = new XYSeries();
    factor.addElement(series);
    series.addValue(0, 5);
    // The samples lie one day apart in milliseconds, 86400000 being 24 × 60 × 60 × 1000.
    series.addValue(86400000, 7);

    // The new row at index 2 continues the one-day step: 2 × 86400000 = 172800000.
    new ValueTableModel(series).insertValueAt(2);

    assertEquals(3, series.getLength());
    // A delta of 0 demands the exact value, with no rounding allowed.
    assertEquals(2 * 86400000.0, series.getXValues()[2], 0);
  }
}
