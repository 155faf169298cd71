package de.fenmedor.methods.sysdyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.methods.term.FormulaParsing;
import de.fenmedor.methods.term.RangeTerm;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Scenarios;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.simulation.RangeTermIterator;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Simulation of a stock and its inflow: the run over a time range and the integration methods.
 */
public class SimulationTest {

  private final Scenarios scenarios = new Scenarios();

  private final Scenario scenario = new Scenario();

  private final Model model = new Model();

  private final FormulaParsing parsing = new FormulaParsing();

  private Factor stock;

  private Factor inflow;

  @Before
  public void setUp() {
    new Project().addElement(scenarios);
    scenarios.addElement(scenario);
    scenario.addElement(model);
    stock = factor("Stock", "level");
    stock.setInitialValue(100);
  }

  private Factor factor(String name, String type) {
    Factor f = new Factor();
    f.setName(name);
    f.setType(type);
    model.addElement(f);
    return f;
  }

  private void inflow(String formula) throws Exception {
    inflow = factor("Inflow", "rate");
    Interaction i = new Interaction();
    model.addElement(i);
    i.setFrom(inflow);
    i.setTo(stock);
    if (formula.indexOf("Stock") >= 0) {
      Interaction back = new Interaction();
      model.addElement(back);
      back.setFrom(stock);
      back.setTo(inflow);
    }
    inflow.setFormulaText(formula);
    inflow.setTerm(parsing.parseFormula(inflow, formula));
  }

  private Simulation simulation(double end, double step) {
    Simulation sim = (Simulation) model.generateSimulation();
    sim.setStartTime(0);
    sim.setEndTime(end);
    sim.setStepSize(step);
    sim.setUseBeginning(true);
    sim.refresh(0);
    if (scenario.getElementsByClass(SimCockpit.class).isEmpty()) {
      // a fast simulation keeps the series of the factors shown in a cockpit chart
      SimCockpit cockpit = new SimCockpit();
      Chart chart = new Chart();
      CurveGroup group = new CurveGroup();
      Curve curve = new Curve();
      scenario.addElement(cockpit);
      cockpit.addElement(chart);
      chart.addElement(group);
      scenario.addElement(curve);
      curve.setRef(stock.getSimSeries());
      group.addRefs(curve);
      sim.refresh(0);
    }
    return sim;
  }

  /**
   * One step of the named method from the start values, returning the stock's next value.
   */
  private double step(String method) throws Exception {
    inflow("[Stock] * 0.1");
    Simulation sim = simulation(10, 1);
    ModelState current = sim.createIndependentModelState(0, 1);
    current.setStepIndex(1);
    current.computeValues();
    ModelState next = sim.createIndependentModelState(1, 1);
    Solver solver = SolverFactory.create(method);
    solver.step(current, next);
    return next.getValue(sim.getIndexFor(stock));
  }

  /** Job: over the time range, a stock with a constant inflow grows by the inflow in each step. */
  @Test
  public void stockWithConstantInflowGrowsStepByStep() throws Exception {
    inflow("5");
    Simulation sim = simulation(4, 1);
    sim.createSimulationRunnable(false).run();
    for (int t = 0; t <= 4; t++) {
      assertEquals("time " + t, 100 + 5 * t, stock.getSimSeries().getValue(t), 1e-9);
    }
  }

  /** Job: with no interpolator chosen, a simulated series still gives its value at each step. */
  @Test
  public void withoutInterpolatorTheStepValuesAreGiven() throws Exception {
    inflow("5");
    simulation(1, 0.1).createSimulationRunnable(false).run();
    TimeSeries series = stock.getSimSeries().getSeries();
    series.setInterpolatorInstance(null);
    double[] xs = series.getXValues();
    for (int t = 0; t < xs.length; t++) {
      assertEquals("step " + t, 100 + 0.5 * t, series.getValue(xs[t]), 1e-9);
    }
  }

  /** Job: a flow set to use dependencies that has no dependent series yet still lets the run end. */
  @Test
  public void flowUsingDependenciesWithoutTheirSeriesContributesNothing() throws Exception {
    inflow("5");
    inflow.setUseDependencies(true);
    simulation(2, 1).createSimulationRunnable(false).run();
    assertEquals(100, stock.getSimSeries().getValue(2), 1e-9);
  }

  /** Job: a scenario created from another one (as the scenario tool copies it) simulates on its own. */
  @Test
  public void newScenarioIsSimulatedOnItsOwn() throws Exception {
    inflow("5");
    simulation(2, 1).createSimulationRunnable(false).run();

    Scenario copy = copyWithInflow10();
    Factor copyStock = (Factor) copy.getModel().findElementsByName("Stock").get(0);
    Simulation copySim = (Simulation) copy.getModel().generateSimulation();
    copySim.refresh(0);
    copySim.createSimulationRunnable(false).run();

    assertEquals(120, copyStock.getSimSeries().getValue(2), 1e-9);
    assertEquals(110, stock.getSimSeries().getValue(2), 1e-9);
  }

  @Test
  public void ratesAreTakenAtTheTimeOfTheStep() throws Exception {
    // inflow = time: Euler sums the rates at the start of each step, RK2 at its midpoint
    inflow("time");
    Simulation sim = simulation(3, 1);
    sim.createSimulationRunnable(false).run();
    double[] euler = { 100, 100, 101, 103 };
    for (int t = 0; t <= 3; t++) {
      assertEquals("Euler, time " + t, euler[t], stock.getSimSeries().getValue(t), 1e-9);
    }
    sim.setMethod("Runge_Kutta_2");
    sim.refresh(0);
    sim.createSimulationRunnable(false).run();
    double[] rk2 = { 100, 100.5, 102, 104.5 };
    for (int t = 0; t <= 3; t++) {
      assertEquals("RK2, time " + t, rk2[t], stock.getSimSeries().getValue(t), 1e-9);
    }
  }

  @Test
  public void eulerTakesTheRateAtTheStart() throws Exception {
    assertEquals(110, step("simple_Euler"), 1e-9);
  }

  @Test
  public void rungeKutta2TakesTheRateAtTheMidpoint() throws Exception {
    assertEquals(110.5, step("Runge_Kutta_2"), 1e-9);
  }

  @Test
  public void rungeKutta4WeighsFourSlopes() throws Exception {
    // 100 * (1 + h + h^2/2 + h^3/6 + h^4/24) for h = 0.1
    assertEquals(110.51708333333333, step("Runge_Kutta_4"), 1e-9);
  }

  @Test
  public void unknownMethodNameFallsBackToEuler() {
    assertTrue(SolverFactory.create("no such method") instanceof EulerMethod);
  }

  @Test
  public void withoutFastModeEveryStepIsWrittenToItsOwnColumn() throws Exception {
    inflow("[Stock] * 0.1");
    Simulation sim = simulation(3, 1);
    sim.fastSimulation = false;
    sim.refresh(0);
    sim.createSimulationRunnable(false).run();
    double[] stockValues = { 100, 110, 121, 133.1 };
    for (int t = 0; t <= 3; t++) {
      assertEquals("stock, time " + t, stockValues[t], stock.getSimSeries().getValue(t), 1e-9);
      assertEquals("inflow, time " + t, stockValues[t] * 0.1, inflow.getSimSeries().getValue(t), 1e-9);
    }
  }

  @Test
  public void rangeTermGivesTheValueOfTheCurrentRun() throws Exception {
    inflow("range(2, 6, 2)");
    Simulation sim = simulation(2, 1);
    sim.setRangeAmount(3);
    sim.refresh(0);
    sim.createSimulationRunnable(false).run();
    // run 0 takes the first value of the range
    assertEquals(104, stock.getSimSeries().getValue(2), 1e-9);
  }

  @Test
  public void rangeValuesAreCombinedTermByTerm() throws Exception {
    RangeTerm a = (RangeTerm) parsing.parseFormula(null, "range(0, 1, 1)");
    RangeTerm b = (RangeTerm) parsing.parseFormula(null, "range(10, 35, 10)");
    assertEquals(3, b.getValues().length);
    assertEquals(6, ((RangeTerm) parsing.parseFormula(null, "range(0, 10, 2)")).getValues().length);
    assertEquals(1, ((RangeTerm) parsing.parseFormula(null, "range(5, 1, 1)")).getValues().length);
    RangeTermIterator runs = new RangeTermIterator(6, Arrays.asList(a, b));
    runs.compute();
    double[][] expected = { { 0, 10 }, { 0, 20 }, { 0, 30 }, { 1, 10 }, { 1, 20 }, { 1, 30 } };
    for (int run = 0; run < 6; run++) {
      assertEquals("a, run " + run, expected[run][0], runs.getValue(a, run), 0);
      assertEquals("b, run " + run, expected[run][1], runs.getValue(b, run), 0);
    }
    assertTrue(Double.isNaN(runs.getValue(a, 6)));
  }

  /** Job: a quarterly run from the last quarter of one year into the next counts its quarters. */
  @Test
  public void quarterlyRunAcrossTheTurnOfTheYearHasTwoSteps() {
    Simulation sim = (Simulation) model.generateSimulation();
    model.setTimeUnit("quarters");
    sim.setStartTime(new java.util.GregorianCalendar(2007, 9, 1).getTimeInMillis());
    sim.setEndTime(new java.util.GregorianCalendar(2008, 0, 1).getTimeInMillis());
    assertEquals(2, sim.getSimulationLength());
  }

  /** Job: a cycle without delay makes the simulation invalid, also when the factor has a delayed
   *  cause besides. */
  @Test
  public void cycleWithoutDelayBesideADelayedCauseIsInvalid() throws Exception {
    Factor a = factor("A", "auxiliary");
    Factor b = factor("B", "auxiliary");
    Factor c = factor("C", "auxiliary");
    Factor[][] arrows = { { b, a }, { c, a }, { a, c } };
    for (int k = 0; k < arrows.length; k++) {
      Interaction i = new Interaction();
      model.addElement(i);
      i.setFrom(arrows[k][0]);
      i.setTo(arrows[k][1]);
      i.setDelay(k == 0 ? 1 : 0);
    }
    Simulation sim = (Simulation) model.generateSimulation();
    scenario.getProject().setStorage(new UndoStorage());
    sim.setValid(true);
    sim.refresh(0);
    assertFalse(sim.getValid());
  }

  /** Runs a stock fed by the formula over 0..4 in steps of 1 and compares the stock. */
  private void stockFedBy(String formula, double... expected) throws Exception {
    inflow(formula);
    simulation(4, 1).createSimulationRunnable(false).run();
    for (int t = 0; t <= 4; t++) {
      assertEquals(formula + ", time " + t, expected[t], stock.getSimSeries().getValue(t), 1e-9);
    }
  }

  /** Job: a third order material delay passes its inflow on after the delay time. */
  @Test
  public void thirdOrderMaterialDelayTakesTheDelayTime() throws Exception {
    stockFedBy("delay3(3, 9)", 100, 100, 100, 100, 109);
  }

  @Test
  public void weightedAverageDividesByTheSumOfTheWeights() throws Exception {
    // weights 2 and 1: (2 * time + (time - 1)) / 3
    stockFedBy("weightedaverage(2, time)", 100, 100, 100 + 2.0 / 3, 100 + 7.0 / 3, 105);
  }

  @Test
  public void exponentialSmoothingWeighsTheCurrentInput() throws Exception {
    // 0, 0.5, 1.25, 2.125
    stockFedBy("expsmooth(0.5, time)", 100, 100, 100.5, 101.75, 103.875);
  }

  @Test
  public void accumulateAddsTheValueOfTheFirstStep() throws Exception {
    stockFedBy("accumulate(5)", 100, 105, 115, 130, 150);
  }

  /** Job: minvalue gives the smallest value of the previous run, also when all its values are
   *  positive. */
  @Test
  public void minValueGivesTheSmallestValueOfThePreviousRun() throws Exception {
    inflow("minvalue(time + 2)");
    Simulation sim = simulation(4, 1);
    for (int run = 0; run < 2; run++) {
      // as the run action does: the terms are reset, the simulation refreshed and run
      inflow.getTerm().reset();
      sim.refresh(0);
      sim.createSimulationRunnable(false).run();
    }
    // the first run saw 2 at its smallest
    assertEquals(108, stock.getSimSeries().getValue(4), 1e-9);
  }

  /** Job: when the first scenario's simulation gets more Monte Carlo runs, a chart that draws
   *  those runs for the stock of another scenario keeps that scenario's simulated series. */
  @Test
  public void moreMonteCarloRunsInTheFirstScenarioKeepAnotherScenariosSeries() throws Exception {
    inflow("5");
    Simulation sim = simulation(2, 1);
    sim.createSimulationRunnable(false).run();
    Scenario copy = copyWithInflow10();
    Simulation copySim = (Simulation) copy.getElementsByClass(Simulation.class).get(0);
    copySim.refresh(0);
    copySim.createSimulationRunnable(false).run();
    SimSeries copySeries = ((Factor) copy.getModel().findElementsByName("Stock").get(0)).getSimSeries();
    sim.setMonteCarloAmount(3);
    // the charts draw as many runs as the project's first simulation has
    copySeries.getValue(2, 2);
    assertEquals(120, copySeries.getValue(2), 1e-9);
  }

  /** A copy of the scenario, as the scenario tool makes it, whose inflow is 10. */
  private Scenario copyWithInflow10() throws Exception {
    Scenario copy = (Scenario) ModelUtilities.deepCloneGraph(scenario);
    scenarios.addElement(copy);
    ((Simulation) copy.getElementsByClass(Simulation.class).get(0)).setRef(copy.getModel());
    Factor copyInflow = (Factor) copy.getModel().findElementsByName("Inflow").get(0);
    copyInflow.setFormulaText("10");
    copyInflow.setTerm(parsing.parseFormula(copyInflow, "10"));
    return copy;
  }
}
