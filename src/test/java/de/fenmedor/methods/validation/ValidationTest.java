/*
 * Builds small models in one scenario and runs the quantification, unit and model validators over
 * them. The tests check which issues land on which element and with which type. started() wires
 * each validator in the order its container would: compose with a proxy component factory, then
 * parametrize, then initialize. setUp registers m, kg and m/s in the shared UnitCollection before
 * factors use them. issuesOf filters a result list down to the issues that point at one element.
 */
package de.fenmedor.methods.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.graph.LoopAnalysis;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * The validators: a model with faults lists its issues; the model, quantification and unit rules.
 */
public class ValidationTest {

    private final Scenario scenario = new Scenario();
    private final Model model = new Model();

    @Before
    public void setUp() throws Exception {
        // The validators are given the scenario, so the model must hang under it to be seen.
        scenario.addElement(model);
        // The collection comes from getInstance, so the units entered here stay known to every
        // later use of it.
        UnitCollection units = UnitCollection.getInstance();
        units.normalizeUnit("m");
        units.normalizeUnit("kg");
        units.normalizeUnit("m/s");
    }

    private Factor factor(String name, String type, String unit) {
        Factor f = new Factor();
        f.setName(name);
        f.setType(type);
        f.setUnit(unit);
        model.addElement(f);
        return f;
    }

    private Interaction link(Factor from, Factor to) {
        Interaction i = new Interaction();
        model.addElement(i);
        i.setFrom(from);
        i.setTo(to);
        return i;
    }

    /** Starts a validator as the container does; the component factory knows the loop analysis. */
    private static <T extends AbstractValidator> T started(T validator) {
        final LoopAnalysis loops = new LoopAnalysis();
        // The proxy answers any call whose first argument is "LoopAnalysis" with the one
        // LoopAnalysis made above, and every other call, including calls without arguments, with
        // null.
        ComponentLookup lookup = (ComponentLookup) Proxy.newProxyInstance(
                ValidationTest.class.getClassLoader(), new Class[] { ComponentLookup.class },
                (proxy, method, args) -> args != null && "LoopAnalysis".equals(args[0]) ? loops : null);
        // The raw map is handed to compose, with the proxy under the key "ComponentFactory".
        Map children = new HashMap();
        children.put("ComponentFactory", lookup);
        validator.compose(children);
        // Empty properties leave every validator setting at its default.
        validator.parametrize(new Properties());
        validator.initialize();
        return validator;
    }

    private static List issuesOf(List issues, Object element) {
        List result = new ArrayList();
        for (Object o : issues) {
            // Identity comparison: only issues whose context is this very object count, not ones
            // for an equal element.
            if (((IIssueElement) o).getContext() == element) {
                result.add(o);
            }
        }
        return result;
    }

    /** Job: a model with a factor without formula and a unit mismatch lists both issues. */
    @Test
    public void aFaultyModelListsItsIssues() {
        // Sales has no formula, which quantification reports as an error; Inflow in m/s into a kg
        // stock is a unit mismatch, which is reported as a warning.
        Factor sales = factor("Sales", "auxiliary", "kg");
        Factor inflow = factor("Inflow", "rate", "m/s");
        Factor stock = factor("Stock", "level", "kg");
        link(inflow, stock);

        Validators validators = new Validators();
        validators.addValidator(started(new QuantificationValidator()));
        validators.addValidator(started(new UnitValidator()));

        // The key string picks the validator; the same validators object serves both keys.
        List quantification = validators.validate(scenario, "quantification", false);
        List units = validators.validate(scenario, "units", false);

        List salesIssues = issuesOf(quantification, sales);
        assertEquals(1, salesIssues.size());
        assertEquals("error", ((IIssueElement) salesIssues.get(0)).getType());
        List stockIssues = issuesOf(units, stock);
        assertEquals(1, stockIssues.size());
        assertEquals("warning", ((IIssueElement) stockIssues.get(0)).getType());
    }

    @Test(expected = RuntimeException.class)
    public void anUnknownValidatorKeyIsRefused() {
        // No validator is added, so the key "semantics" matches none and the call throws.
        new Validators().validate(scenario, "semantics", false);
    }

    @Test
    public void aLevelFedByARateNeedsTheRateUnitTimesSeconds() {
        // A flow of m/s over seconds gives m, so Distance fits and Weight in kg gets one issue.
        Factor inflow = factor("Inflow", "rate", "m/s");
        Factor fitting = factor("Distance", "level", "m");
        Factor wrong = factor("Weight", "level", "kg");
        link(inflow, fitting);
        link(inflow, wrong);

        List issues = started(new UnitValidator()).validate(scenario, false);

        assertTrue(issuesOf(issues, fitting).isEmpty());
        assertEquals(1, issuesOf(issues, wrong).size());
    }

    /** A rate's unit carries the model's time unit (km/year), a name nobody entered: it fits a level in m. */
    @Test
    public void aRateUnitPerTimeUnitFitsItsLevel() {
        model.setTimeUnit("years");
        Factor inflow = factor("Inflow", "rate", "km");
        Factor distance = factor("Distance", "level", "m");
        Factor weight = factor("Weight", "level", "kg");
        link(inflow, distance);
        link(inflow, weight);

        List issues = started(new UnitValidator()).validate(scenario, false);

        // After validation the rate's unit reads km/year; km/year times seconds is a length, so
        // the m level fits and the kg level does not.
        assertEquals("km/year", inflow.getUnit());
        assertTrue(issuesOf(issues, distance).isEmpty());
        assertEquals(1, issuesOf(issues, weight).size());
    }

    @Test
    public void quantificationReportsEmptyFormulasAndMissingInitialValues() {
        // Empty and Filled get one issue each: a formula of blank spaces counts as empty.
        Factor empty = factor("Empty", "auxiliary", "m");
        Factor filled = factor("Filled", "auxiliary", "m");
        filled.setFormulaText("   ");
        Factor level = factor("Level", "level", "m");
        level.setInitialValue(Double.NaN);
        Factor levelOk = factor("LevelOk", "level", "m");
        levelOk.setInitialValue(5);

        List issues = started(new QuantificationValidator()).validate(scenario, false);

        // LevelOk has no formula either yet gets no issue, so Level's single issue comes from its
        // NaN initial value.
        assertEquals(1, issuesOf(issues, empty).size());
        assertEquals(1, issuesOf(issues, filled).size());
        assertEquals(1, issuesOf(issues, level).size());
        assertTrue(issuesOf(issues, levelOk).isEmpty());
    }

    @Test
    public void modelValidationReportsSelfLoopsParallelEdgesAndAuxiliaryToLevelEdges() {
        Factor a = factor("A", "auxiliary", "m");
        Factor b = factor("B", "auxiliary", "m");
        Factor rate = factor("R", "rate", "m");
        Factor level = factor("L", "level", "m");
        // Issues attach to the interactions themselves, not to the factors.
        Interaction self = link(a, a);
        Interaction first = link(a, b);
        link(a, b);
        link(rate, level);
        Interaction auxToLevel = link(b, level);
        b.setType("auxiliary"); // linking to a level made B a rate; the user sets it back

        List issues = started(new ModelValidator()).validate(scenario, false);

        assertEquals(1, issuesOf(issues, self).size());
        // Of the two parallel A-to-B edges, only the first is checked here.
        assertEquals(1, issuesOf(issues, first).size());
        assertEquals(1, issuesOf(issues, auxToLevel).size());
        assertEquals("error", ((IIssueElement) issuesOf(issues, auxToLevel).get(0)).getType());
    }

    @Test
    public void aCorrectModelHasNoModelIssues() {
        // The chain rate to level to auxiliary is the shape the model validator accepts.
        Factor rate = factor("R", "rate", "m");
        Factor level = factor("L", "level", "m");
        Factor aux = factor("A", "auxiliary", "m");
        link(rate, level);
        link(level, aux);

        List issues = started(new ModelValidator()).validate(scenario, false);

        // The list's text is the failure message, so a failing run shows the unexpected issues.
        assertTrue(issues.toString(), issues.isEmpty());
    }

}
