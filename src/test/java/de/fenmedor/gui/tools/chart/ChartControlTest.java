/*
 * Builds a project tree in memory (project, scenarios, scenario, model, subsystem, a factor named
 * "Sales" with a ten-point series), makes a chart for that series and shows it in a ChartControl.
 * The control's screen state is assembled from dynamic proxies that answer only what the sheet
 * asks. The test finds the JFreeChart plot inside the control's presentation and reads its value
 * axis, first under the curve's automatic range and then after range properties are set on the
 * curve by hand. setUp fills the chart, curve and control fields, so it must run before the test.
 */
package de.fenmedor.gui.tools.chart;

import static org.junit.Assert.assertEquals;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.tools.EmptyTool;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Scenarios;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.XYSeries;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.reflect.Proxy;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.junit.Before;
import org.junit.Test;

/**
 * The result chart of a factor's series: the curve's value axis follows its range, automatic or
 * set by hand.
 */
public class ChartControlTest {

  /**
   * Root of the tree the chart is created against; the proxied context manager hands back this
   * same instance for getProject.
   */
  private final Project project = new Project();

  /**
   * Returned by the proxied context manager for getScenario, so the sheet sees the scenario that
   * holds the model.
   */
  private final Scenario scenario = new Scenario();

  private Chart chart;

  private Curve curve;

  private ChartControl control;

  @Before
  public void setUp() {
    Scenarios scenarios = new Scenarios();
    project.addElement(scenarios);
    scenarios.addElement(scenario);
    Model model = new Model();
    scenario.addElement(model);
    Subsystem subsystem = new Subsystem();
    model.addElement(subsystem);
    Factor factor = new Factor();
    factor.setName("Sales");
    subsystem.addElement(factor);
    subsystem.generateSimulation();
    XYSeries series = new XYSeries();
    factor.addElement(series);
    // x runs 0..9 and y = x*x, so the largest sample is 81 and the automatic range starts from
    // 0..81.
    for (int i = 0; i < 10; i++) {
      series.addValue(i, i * i);
    }
    series.setInterpolator("linear");
    chart = ChartUtilities.createChartForSeries(series, project);
    // The curve is the first reference of the chart's first CurveGroup; the test later changes
    // this object's properties and expects the shown axis to follow.
    curve = (Curve) ((CurveGroup) chart.findElementsByClass(CurveGroup.class).get(0)).getRefs().get(0);
    // The tool name "ChartTool" matches the one name the proxied component lookup answers in
    // findTool.
    control = new ChartControl(new EmptyTool("ChartTool", "chart"), screenState());
  }

  /** The screen state of the running program, as far as a chart sheet asks it. */
  private ScreenState screenState() {
    // Methods the sheet does not need return null; methods returning a primitive boolean get FALSE
    // instead, because unboxing a null return into a boolean throws NullPointerException.
    ClassLoader loader = getClass().getClassLoader();
    IApplicationFrame frame = (IApplicationFrame) Proxy.newProxyInstance(loader,
        new Class[] { IApplicationFrame.class },
        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    ContextManager2 context = (ContextManager2) Proxy.newProxyInstance(loader,
        new Class[] { ContextManager2.class },
        (proxy, method, args) -> "getScenario".equals(method.getName()) ? scenario
            : "getProject".equals(method.getName()) ? project
            : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    // Every registry method whose name ends in "Action" yields a new action that does nothing,
    // named by the first argument; the cast assumes such calls pass a String first.
    IActionRegistry registry = (IActionRegistry) Proxy.newProxyInstance(loader,
        new Class[] { IActionRegistry.class },
        (proxy, method, args) -> method.getName().endsWith("Action") ? new AbstractDecisiveAction((String) args[0]) {
          @Override
          public void actionPerformed(ActionEvent e) {
          }
        } : null);
    ChartTool chartTool = new ChartTool();
    // Each findTool("ChartTool") call returns the same ChartTool instance; any other lookup
    // returns null.
    ComponentLookup tools = (ComponentLookup) Proxy.newProxyInstance(loader,
        new Class[] { ComponentLookup.class },
        (proxy, method, args) -> "findTool".equals(method.getName()) && "ChartTool".equals(args[0]) ? chartTool : null);
    return new ScreenState() {
      @Override
      public IApplicationFrame getApplicationFrame() {
        return frame;
      }

      @Override
      public ContextManager2 getModel() {
        return context;
      }

      @Override
      public IActionRegistry getActionRegistry() {
        return registry;
      }

      @Override
      public ComponentLookup getMethods() {
        return tools;
      }

      @Override
      public void setDirty(boolean dirty) {
      }
    };
  }

  /**
   * Depth-first search through nested containers, in child order; returns the first ChartPanel
   * met, or null if the tree holds none.
   */
  private static ChartPanel chartPanel(Container c) {
    for (Component child : c.getComponents()) {
      if (child instanceof ChartPanel) {
        return (ChartPanel) child;
      }
      if (child instanceof Container) {
        ChartPanel found = chartPanel((Container) child);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private Range valueAxisRange() {
    // Throws NullPointerException if the presentation holds no ChartPanel yet, so it is only
    // called after setAbstraction.
    return ((XYPlot) chartPanel(control.getPresentation()).getChart().getPlot()).getRangeAxis().getRange();
  }

  @Test
  public void valueAxisFollowsTheCurveRangeAutomaticOrSetByHand() {
    control.setAbstraction(chart);
    // values 0..81 widened to even bounds
    assertEquals(new Range(-10, 83), valueAxisRange());

    // setAbstraction is not called again, so the control has to pick up the curve's property
    // changes by itself for the axis to become exactly 10..50.
    curve.setProperty("autoRange", Boolean.FALSE);
    curve.setProperty("maxValue", Integer.valueOf(50));
    curve.setProperty("minValue", Integer.valueOf(10));
    assertEquals(new Range(10, 50), valueAxisRange());
  }
}
