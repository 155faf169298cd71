/*
 * Tests drive a Swing wizard on the event dispatch thread by clicking its buttons through the
 * window's component tree. After each click they check which step is current, what each step was
 * told on entry, and which result the wizard's single listener received. A helper builds each
 * wizard from stub steps with fixed previous and next ids and collects every reported result in a
 * shared list.
 */
package de.fenmedor.gui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Wizard page navigation, as the import and registration wizards use it: the Next and Back buttons
 * follow the steps' ids, the last step finishes, and the wizard actions hear the result.
 */
public class WizardTest {

    /**
     * Stub step whose ids are fixed at construction; entered keeps every previous id passed to
     * aboutToDisplay, in call order, and cleanedUp turns true once cleanUp runs.
     */
    private static class Step extends WizardStep {
        private final Object next;
        private final Object previous;
        final List<Object> entered = new ArrayList<Object>();
        boolean cleanedUp;

        Step(Object id, Object previous, Object next) {
            super(id, new JLabel(String.valueOf(id)));
            this.previous = previous;
            this.next = next;
        }

        @Override
        public Object getNextId() {
            return next;
        }

        @Override
        public Object getPreviousId() {
            return previous;
        }

        @Override
        public void aboutToDisplay(Object previousId) {
            entered.add(previousId);
        }

        @Override
        public void cleanUp() {
            cleanedUp = true;
        }
    }

    /**
     * JUnit 4 makes a new test instance per test method, so this list starts empty in each test.
     */
    private final List<Integer> results = new ArrayList<Integer>();

    private Wizard wizard(Step... steps) {
        Wizard wizard = new Wizard(false);
        for (Step step : steps) {
            // Each step is registered under its own id, so the ids its neighbours return resolve
            // to it.
            wizard.addStep(step.getId(), step);
        }
        wizard.addListener(new WizardAction() {
            @Override
            public void perform(int result) {
                results.add(result);
            }
        });
        return wizard;
    }

    /** Clicks the wizard's button with the action command, as the user does. */
    private static void click(Component c, String command) {
        // The walk is depth-first and clicks every button whose command matches, not just the
        // first; doClick fires the button's action listeners before returning, so the assertions
        // after a click already see the new step.
        if (c instanceof AbstractButton && command.equals(((AbstractButton) c).getActionCommand())) {
            ((AbstractButton) c).doClick();
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                click(child, command);
            }
        }
    }

    /** Job: go through a wizard with Next and Back and finish it. */
    @Test
    public void nextAndBackFollowTheStepIdsAndTheLastStepFinishes() throws Exception {
        final Step first = new Step("first", null, "second");
        final Step second = new Step("second", "first", "FINISH");
        final Wizard wizard = wizard(first, second);
        // invokeAndWait blocks until the block has run on the event dispatch thread, so the checks
        // after it see every click's effects.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                wizard.start();
                assertSame(first, wizard.getCurrentStep());
                click(wizard.getWindow(), "NextButtonActionCommand");
                assertSame(second, wizard.getCurrentStep());
                assertEquals("first", second.entered.get(0));
                click(wizard.getWindow(), "BackButtonActionCommand");
                assertSame(first, wizard.getCurrentStep());
                click(wizard.getWindow(), "NextButtonActionCommand");
                // The wizard is back on the second step and has reported nothing yet; only the
                // next click, from the step whose next id is "FINISH", is expected to finish.
                assertTrue(results.isEmpty());
                click(wizard.getWindow(), "NextButtonActionCommand");
            }
        });
        assertEquals(1, results.size());
        assertEquals(JOptionPane.OK_OPTION, results.get(0).intValue());
        assertTrue(first.cleanedUp && second.cleanedUp);
        // The wizard is expected to have disposed its window on finishing.
        assertFalse(wizard.getWindow().isDisplayable());
    }

    @Test
    public void theStartStepIsShownAndCancelReportsCancel() throws Exception {
        final Step first = new Step("first", null, "second");
        // A null next id marks the last step, so Next is expected to be disabled and its click to
        // change nothing.
        final Step second = new Step("second", "first", null);
        final Wizard wizard = wizard(first, second);
        // Set before start, so start opens on "second" instead of the first added step.
        wizard.setStartStep("second");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                wizard.start();
                assertSame(second, wizard.getCurrentStep());
                // no next step: Next does nothing
                assertFalse(wizard.isNextEnabled());
                click(wizard.getWindow(), "NextButtonActionCommand");
                assertSame(second, wizard.getCurrentStep());
                click(wizard.getWindow(), "CancelButtonActionCommand");
            }
        });
        assertEquals(1, results.size());
        // Cancel is expected to report 1, a different value from the OK result above.
        assertEquals(1, results.get(0).intValue());
    }

    /** Job: a wizard page with a title (an import or registration step) shows the content it sets. */
    @Test
    public void aTitledPageHoldsOnlyTheContentItSets() {
        final JLabel content = new JLabel("Choose the file");
        // The instance initializer calls setContent while the page is being built; the page then
        // holds one child that wraps the content, which makes the page the content's grandparent.
        WizardPanel page = new WizardPanel("Data source", false) {
            {
                setContent(content);
            }
        };
        assertEquals(1, page.getComponentCount());
        assertSame(page, content.getParent().getParent());
    }
}
