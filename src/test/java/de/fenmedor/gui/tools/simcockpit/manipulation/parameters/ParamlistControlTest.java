/*
 * Builds a default scenario with a plain factor whose formula is "5" and a level factor with
 * initial value 100, lists both in an input list inside a cockpit, and shows that list in a
 * ParamlistControl. Each test types text into one of the control's editable text fields and then
 * reads the factor back. The tests take the first editable field as the price's and the second as
 * the stock's, the same order as the list passed to setRefs. The screen state is a proxy that
 * answers getMethods with a lookup returning null for every call and hands every other call to a
 * stub.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation.parameters;

import static org.junit.Assert.assertEquals;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Inputlist;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/**
 * The parameter list of a simulation cockpit: a value entered for a factor becomes the value the
 * next simulation run uses.
 */
public class ParamlistControlTest {

    private Factor price;
    private Factor stock;
    private ParamlistControl control;

    @Before
    public void setUp() {
        ModelFixture fixture = new ModelFixture();
        Scenario scenario = ((ContextManager2) fixture.contextManager).getProject().getScenarios().getDefaultScenario();
        price = new Factor();
        price.setName("Price");
        scenario.getModel().addElement(price);
        price.setFormulaText("5");
        stock = new Factor();
        stock.setName("Stock");
        stock.setType("level");
        scenario.getModel().addElement(stock);
        stock.setInitialValue(100);
        SimCockpit cockpit = new SimCockpit();
        scenario.addElement(cockpit);
        Inputlist list = new Inputlist();
        cockpit.addElement(list);
        list.setRefs(new ArrayList(Arrays.asList(price, stock)));

        // The screen state's component lookup knows no cockpit tool here.
        final ComponentLookup noTools = (ComponentLookup) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ComponentLookup.class }, (proxy, method, args) -> null);
        // Target for every ScreenState2 call other than getMethods; the proxy below forwards those
        // calls to it by reflection.
        final Object plain = ModelFixture.stub(ScreenState2.class);
        ScreenState2 screenState = (ScreenState2) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ScreenState2.class }, (proxy, method, args) ->
                        "getMethods".equals(method.getName()) ? noTools : method.invoke(plain, args));
        control = new ParamlistControl((SheetTool) ModelFixture.stub(SheetTool.class), screenState);
        control.setAbstraction(list);
        // The tests read the control's presentation only after this refresh with the list set as
        // its abstraction.
        control.refresh(null);
    }

    private List fields() {
        List found = new ArrayList();
        collect(control.getPresentation(), found);
        return found;
    }

    /**
     * Depth-first walk in which a field is added before its own children are searched, so the
     * order follows getComponents at each level; fields that are not editable are skipped and do
     * not count as rows.
     */
    private static void collect(Container c, List found) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField && ((JTextField) child).isEditable()) {
                found.add(child);
            }
            if (child instanceof Container) {
                collect((Container) child, found);
            }
        }
    }

    /**
     * The row indexes only the editable fields; postActionEvent fires the field's action listeners
     * as pressing Enter would, and that is the point at which the control has to take the text.
     */
    private void enter(int row, String text) {
        JTextField field = (JTextField) fields().get(row);
        field.setText(text);
        field.postActionEvent();
    }

    /** Job: moving a parameter of the cockpit sets the factor the simulation reads. */
    @Test
    public void aValueEnteredForAFactorBecomesItsManualFormula() {
        // One editable field for each of the two factors in the list.
        assertEquals(2, fields().size());
        enter(0, "7.5");
        assertEquals("manual", price.getFormulaType());
        assertEquals(7.5, Double.parseDouble(price.getFormulaText()), 0.0);
    }

    @Test
    public void aLevelGetsTheValueAsItsInitialValue() {
        enter(1, "120");
        assertEquals(120.0, stock.getInitialValue(), 0.0);
        assertEquals("level", stock.getType());
    }

    @Test
    public void textThatIsNoNumberChangesNothing() {
        // Text that is not a number must leave the formula text at the "5" set in setUp.
        enter(0, "cheap");
        assertEquals("5", price.getFormulaText());
    }
}
