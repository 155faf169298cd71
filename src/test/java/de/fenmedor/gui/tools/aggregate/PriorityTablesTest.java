package de.fenmedor.gui.tools.aggregate;

import static org.junit.Assert.assertEquals;

import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.ProducerGroup;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Scenarios;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

import org.junit.Before;
import org.junit.Test;

/**
 * The producers' priority tables: Mill (priority 0) and Yard (2) share the resource Steel, Farm
 * (1) uses none, so the table of the producers sharing a resource with Yard holds Mill and Yard
 * in rows 0 and 1.
 */
public class PriorityTablesTest {

    private final Model model = new Model();

    private final ProducerGroup group = new ProducerGroup();

    private Producer mill;

    private Producer farm;

    private Producer yard;

    private PriorityOrderTableModel yardTable;

    @Before
    public void setUp() {
        Project project = new Project();
        Scenarios scenarios = new Scenarios();
        project.addElement(scenarios);
        Scenario scenario = new Scenario();
        scenarios.addElement(scenario);
        scenario.addElement(model);
        model.addElement(group);
        Resource steel = new Resource();
        steel.setName("Steel");
        model.addElement(steel);
        EditingUtilities.createFactor(steel, "SteelLev", "level");
        EditingUtilities.createFactor(steel, "SteelEx", "rate");
        mill = producer("Mill", steel);
        farm = producer("Farm", null);
        yard = producer("Yard", steel);
        Box box = new Box();
        box.setRef(yard);
        yardTable = new PriorityOrderTableModel(box, model);
    }

    /** A producer with its process factors, the next priority and, if given, the resource's need. */
    private Producer producer(String name, Resource resource) {
        Producer p = new Producer();
        p.setName(name);
        model.addElement(p);
        p.setPriority(group.getRefs().size());
        group.addRefs(p);
        EditingUtilities.createFactor(p, name + "ProcAll", "auxiliary");
        EditingUtilities.createFactor(p, name + "Proc", "rate");
        if (resource != null) {
            EditingUtilities.createFactor(resource, "Steel" + name + "Need", "auxiliary");
            EditingUtilities.createInteraction(model, resource.getLevelFactor(), p.getProcessAllFactor(), null, null);
            EditingUtilities.createInteraction(model, p.getProcessFactor(), resource.getExtractionFactor(), null, null);
        }
        return p;
    }

    private static List<String> rows(TableModel table) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < table.getRowCount(); i++) {
            rows.add(table.getValueAt(i, 0) + " " + table.getValueAt(i, 1));
        }
        return rows;
    }

    /** Job: in Yard's table, Yard (row 1) is moved up past Mill. */
    @Test
    public void aMoveSwapsTheProducerWithTheRowAbove() {
        assertEquals(List.of("Mill 0", "Yard 2"), rows(yardTable));
        yardTable.movePriority(1, "up");
        assertEquals(List.of("Yard 0", "Mill 2"), rows(yardTable));
        assertEquals(Integer.valueOf(1), farm.getPriority());
    }

    /** Job: Mill and Farm are swapped in the list of all priorities opened from Yard's table. */
    @Test
    public void aSwapInTheWholeListKeepsTheRowsOfTheSharingProducers() {
        PriorityTableModel all = new PriorityTableModel(model);
        all.addTableModel(yardTable);
        all.swapPriority(0, 1);
        all.fireTableDataChanged();
        assertEquals(List.of("Mill 1", "Yard 2"), rows(yardTable));
    }

    /** Job: two priorities swapped in the path table reach the table that shows it. */
    @Test
    public void aSwapInThePathTableIsShown() {
        PriorityPathTableModel paths = new PriorityPathTableModel(model);
        final List<String> shown = new ArrayList<String>();
        paths.addTableModelListener(e -> shown.addAll(rows(paths)));
        paths.swapPriorities(0, 1);
        assertEquals(List.of("Farm 0", "Mill 1", "Yard 2"), shown);
    }
}
