/*
 * Imports a three-row subsystem hierarchy from a CSV file whose Parent column holds the Id of
 * another row. The importer gets its components from the fixture's map, where ComponentFactory is
 * a dynamic proxy that answers every lookup with a second proxy implementing SubsystemEditor and
 * Method2. On that second proxy only createDiagram does work: it adds a new Subsystem to the given
 * parent, adds a Diagram for it to the scenario and names the diagram. The result is read back
 * from the scenario's model: one top subsystem Sales with North and South inside.
 */
package de.fenmedor.methods.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Method2;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Subsystems come from the rows of a CSV file; a row names its parent by the parent's external id.
 */
public class SubsystemImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Job: import subsystems, nested by their parent ids, from a CSV file. */
    @Test
    public void importsNestedSubsystems() throws Exception {
        ModelFixture fixture = new ModelFixture();
        final Scenario scenario = ((ContextManager2) fixture.children.get("ContextManager")).getScenario();
        Diagram diagram = new Diagram();
        scenario.addElement(diagram);
        diagram.setRef(scenario.getModel());
        // a new subsystem with its diagram, as SubsystemEditing makes it
        final Object subsystems = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { SubsystemEditor.class, Method2.class }, (proxy, method, args) -> {
                    // Any other call returns null; a method with a primitive return type would
                    // make the proxy throw a NullPointerException, so only object or void methods
                    // can be served this way.
                    if (!method.getName().equals("createDiagram")) {
                        return null;
                    }
                    // args[0] is the parent subsystem and args[1] the diagram name.
                    Subsystem child = new Subsystem();
                    ((Subsystem) args[0]).addElement(child);
                    Diagram d = new Diagram();
                    scenario.addElement(d);
                    d.setRef(child);
                    d.setName((String) args[1]);
                    return d;
                });
        // Whatever method of ComponentLookup is called, the answer is the subsystems proxy.
        fixture.children.put("ComponentFactory", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ComponentLookup.class }, (proxy, method, args) -> subsystems));
        SubsystemImporter importer = new SubsystemImporter();
        importer.compose(fixture.children);
        importer.parametrize(new Properties());
        importer.initialize();

        FileWriter out = new FileWriter(new File(tmp.getRoot(), "regions.csv"));
        // Sales has an empty Parent and so lands at the top of the model; North (s2) and South
        // (s3) name s1, the Id of Sales, as their parent.
        out.write("Region;Parent;Id\nSales;;s1\nNorth;s1;s2\nSouth;s1;s3\n");
        out.close();
        CSVData csv = new CSVData();
        csv.setRelativeDir(tmp.getRoot().getPath() + File.separator);
        csv.setFilenames("regions.csv;");

        importer.importSubsystems(csv.getTableContent("regions.csv", new String[] { "Region", "Parent", "Id" }),
                new String[] { "SubsystemImporter.importtypes.SubsystemName", "SubsystemImporter.importtypes.ParentExternalID",
                        "SubsystemImporter.importtypes.ExternalID" });

        List top = scenario.getModel().getElementsByClass(Subsystem.class);
        assertEquals(1, top.size());
        Subsystem sales = (Subsystem) top.get(0);
        assertEquals("Sales", sales.getName());
        List regions = sales.getElementsByClass(Subsystem.class);
        assertEquals(2, regions.size());
        // The order of the two children is left open, so the first is only checked to be one of
        // the two names.
        assertTrue(((Subsystem) regions.get(0)).getName().matches("North|South"));
    }
}
