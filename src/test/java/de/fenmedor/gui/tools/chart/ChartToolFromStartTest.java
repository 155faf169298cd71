package de.fenmedor.gui.tools.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Chart;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job, from the program's start: the chart tool's "Open subsystem" shows a chart of the current
 * subsystem's simulation, kept in the scenario (run under Xvfb).
 */
public class ChartToolFromStartTest {

    @Test(timeout = 180000)
    public void openSubsystemShowsAChartOfItsSimulation() throws Exception {
        RunningProgram.start();
        SwingUtilities.invokeAndWait(() -> RunningProgram.actions.getAction("ChartTool.openContextSubsystem")
            .actionPerformed(new ActionEvent(this, 0, "open")));
        RunningProgram.idle();
        ISheet[] sheets = ((ComponentLookup) RunningProgram.roles.get("ComponentFactory")).findTool("ChartTool")
            .getSheets();
        assertEquals(1, sheets.length);
        Chart chart = (Chart) sheets[0].getAbstraction();
        assertSame(RunningProgram.contextManager.getSubsystem().getSimulation(), chart.getRef());
        assertSame(RunningProgram.contextManager.getScenario(), chart.getParentElement());
    }
}
