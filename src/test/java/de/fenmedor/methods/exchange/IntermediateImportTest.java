package de.fenmedor.methods.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.AbstractComponent;
import de.fenmedor.AbstractContainerComponent;
import de.fenmedor.Method2;
import de.fenmedor.ModelerSettings;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.methods.term.ProducerFormulaParsing;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import dorteTec.MSProject2003_XML_Main;
import lanlaBex.LanlaBex_Main;

/**
 * The exchange tools hand a file to the converter, which writes SOURCE.Fenmedor.xml (the
 * intermediate format), and import that file into the current scenario.
 */
public class IntermediateImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ModelFixture fixture;
    private Scenario scenario;

    /** The program's context with a diagram of the model; diagrams for new subsystems as SubsystemEditing makes them. */
    private void setUpModel() {
        fixture = new ModelFixture();
        scenario = ((ContextManager2) fixture.children.get("ContextManager")).getScenario();
        Diagram diagram = new Diagram();
        scenario.addElement(diagram);
        diagram.setRef(scenario.getModel());
        final AbstractComponent aggregates = (AbstractComponent) AbstractContainerComponent.createComponent("AggregateEditing",
                "de.fenmedor.methods.editor.AggregateEditing");
        final SubsystemEditor subsystems = (SubsystemEditor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { SubsystemEditor.class, Method2.class }, (proxy, method, args) -> {
                    if (method.getName().equals("createDiagram")) {
                        Subsystem child = new Subsystem();
                        ((Subsystem) args[0]).addElement(child);
                        Diagram d = new Diagram();
                        scenario.addElement(d);
                        d.setRef(child);
                        d.setName((String) args[1]);
                        return d;
                    }
                    return null;
                });
        fixture.children.put("ComponentFactory", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ComponentLookup.class }, (proxy, method, args) -> {
                    if ("AggregateEditing".equals(args[0])) {
                        return aggregates;
                    }
                    return "SubsystemEditing".equals(args[0]) ? subsystems : null;
                }));
        aggregates.compose(fixture.children);
        aggregates.parametrize(new Properties());
        aggregates.initialize();
    }

    private Document convert(File source) throws Exception {
        File converted = new File(source.getPath() + ".Fenmedor.xml");
        assertTrue(converted.getPath(), converted.isFile());
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(converted);
    }

    private Element2 named(Class type, String name) {
        List found = scenario.getModel().findElementsByClassAndProperty(type, "name", name, 2);
        return found.isEmpty() ? null : (Element2) found.get(0);
    }

    private boolean arrow(String from, String to) {
        List interactions = scenario.getModel().findElementsByClass(Interaction.class);
        for (int i = 0; i < interactions.size(); i++) {
            Interaction in = (Interaction) interactions.get(i);
            if (from.equals(in.getFrom().getName()) && to.equals(in.getTo().getName())) {
                return true;
            }
        }
        return false;
    }

    /** Job: import an MS Project 2003 XML file (PM exchange tool, -import_intermediate). Tasks
     *  become producers, which only a licensed edition builds (the demo registers no producer
     *  formula solver): the demo leaves the task out, and the resources come in all the same. */
    @Test
    public void importsAConvertedMsProjectFile() throws Exception {
        setUpModel();
        assertTrue(importPlan("staff.xml", "<Project><Tasks><Task><UID>1</UID><Name>Design</Name>"
                + "<OutlineLevel>1</OutlineLevel></Task></Tasks><Resources>"
                + "<Resource><UID>1</UID><Name>Engineer</Name><Type>1</Type></Resource>"
                + "<Resource><UID>2</UID><Name>Welder</Name><Type>1</Type></Resource>"
                + "</Resources></Project>"));

        assertNotNull(named(NonlevelResource.class, "Engineer"));
        assertNotNull(named(NonlevelResource.class, "Welder"));
    }

    /** Job: -import_intermediate of a converted plan whose task follows another (the command line
     *  switches the process modeller on, so the demo builds producers): the predecessor's milestone
     *  gets one duration factor for the producer, named, and every interaction has both ends; the
     *  producer keeps its default start and stop values, which the converter does not write. */
    @Test
    public void importsAPredecessorLinkWithOneNamedDurationFactor() throws Exception {
        boolean processFeature = ModelerSettings.isShowProcessModelerFeature();
        ModelerSettings.setShowProcessModelerFeature(true);
        try {
            setUpModel();
            new ProducerFormulaParsing();
            assertTrue(importPlan("house.xml", "<Project><Tasks><Task><UID>0</UID><Name>House</Name><OutlineLevel>0</OutlineLevel>"
                    + "<Summary>1</Summary></Task><Task><UID>1</UID><Name>Foundation</Name><OutlineLevel>1</OutlineLevel><Summary>0</Summary>"
                    + "</Task><Task><UID>2</UID><Name>Walls</Name><OutlineLevel>1</OutlineLevel><Summary>0</Summary><PredecessorLink>"
                    + "<PredecessorUID>1</PredecessorUID></PredecessorLink></Task></Tasks></Project>"));

            assertEquals("1.0", ((Factor) named(Factor.class, "FoundationWallsDur")).getFormulaText());
            Producer walls = (Producer) named(Producer.class, "Walls");
            assertEquals("0.0 1.0", walls.getStartValueFactor().getFormulaText() + " " + walls.getStopValueFactor().getFormulaText());
            assertTrue(scenario.getModel().findElementsByClassAndProperty(Factor.class, "name", "", 2).isEmpty());
            List interactions = scenario.getModel().findElementsByClass(Interaction.class);
            for (int i = 0; i < interactions.size(); i++) {
                Interaction in = (Interaction) interactions.get(i);
                assertTrue(in.getFrom() + " --> " + in.getTo(), in.getFrom() != null && in.getTo() != null);
            }
        } finally {
            ModelerSettings.setShowProcessModelerFeature(processFeature);
        }
    }

    /** Writes the plan, converts it as the command line does and imports it (-import_intermediate). */
    private boolean importPlan(String name, String xml) throws Exception {
        File plan = tmp.newFile(name);
        Files.write(plan.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        MSProject2003_XML_Main.main(new String[] { plan.getPath() });
        PMExchangeMethods pm = new PMExchangeMethods();
        pm.compose(fixture.children);
        pm.parametrize(new Properties());
        pm.initialize();
        return pm.importData(convert(plan));
    }

    /** Whether the diagram of the element's own subsystem shows an arrow at its box. */
    private boolean arrowAtHome(Element2 element) {
        List arrows = scenario.findElementsByClass(Arrow.class);
        for (int i = 0; i < arrows.size(); i++) {
            Arrow a = (Arrow) arrows.get(i);
            if (((Diagram) a.getParentElement()).getRef() == element.getParentElement()
                    && (((Box) a.getFrom()).getRef() == element || ((Box) a.getTo()).getRef() == element)) {
                return true;
            }
        }
        return false;
    }

    /** Job: -import_intermediate of a converted plan whose task has two resources: the resources'
     *  diagram shows each assignment, also the second, for which the task's box is there already. */
    @Test
    public void showsEveryAssignmentInTheResourcesDiagram() throws Exception {
        boolean processFeature = ModelerSettings.isShowProcessModelerFeature();
        ModelerSettings.setShowProcessModelerFeature(true);
        try {
            setUpModel();
            new ProducerFormulaParsing();
            assertTrue(importPlan("team.xml", "<Project><Tasks><Task><UID>1</UID><Name>Design</Name><OutlineLevel>1</OutlineLevel>"
                    + "<Summary>0</Summary></Task></Tasks><Resources><Resource><UID>1</UID><Name>Engineer</Name><Type>1</Type>"
                    + "</Resource><Resource><UID>2</UID><Name>Welder</Name><Type>1</Type></Resource></Resources><Assignments>"
                    + "<Assignment><UID>1</UID><TaskUID>1</TaskUID><ResourceUID>1</ResourceUID></Assignment><Assignment>"
                    + "<UID>2</UID><TaskUID>1</TaskUID><ResourceUID>2</ResourceUID></Assignment></Assignments></Project>"));

            assertTrue(arrowAtHome(named(NonlevelResource.class, "Engineer")));
            assertTrue(arrowAtHome(named(NonlevelResource.class, "Welder")));
        } finally {
            ModelerSettings.setShowProcessModelerFeature(processFeature);
        }
    }

    /** Job: -import_intermediate of a converted plan of two tasks without a summary task (its
     *  producers and milestones stand right in the projects diagram): the milestones come in, and
     *  the second task takes the first one's milestone with its duration factor. */
    @Test
    public void importsAPlanWithoutSummaryTask() throws Exception {
        boolean processFeature = ModelerSettings.isShowProcessModelerFeature();
        ModelerSettings.setShowProcessModelerFeature(true);
        try {
            setUpModel();
            new ProducerFormulaParsing();
            assertTrue(importPlan("garden.xml", "<Project><Tasks><Task><UID>1</UID><Name>Dig</Name><OutlineLevel>1</OutlineLevel>"
                    + "<Summary>0</Summary></Task><Task><UID>2</UID><Name>Plant</Name><OutlineLevel>1</OutlineLevel><Summary>0</Summary>"
                    + "<PredecessorLink><PredecessorUID>1</PredecessorUID></PredecessorLink></Task></Tasks></Project>"));

            assertNotNull(named(Milestone.class, "Plant"));
            assertEquals("1.0", ((Factor) named(Factor.class, "DigPlantDur")).getFormulaText());
        } finally {
            ModelerSettings.setShowProcessModelerFeature(processFeature);
        }
    }

    /** Job: import a FreeMind map (mind map exchange tool): nodes become factors, the arrow link an interaction. */
    @Test
    public void importsAConvertedFreeMindMap() throws Exception {
        setUpModel();
        File map = tmp.newFile("ideas.mm");
        Files.write(map.toPath(), ("<map version=\"0.9.0\"><node ID=\"ID_1\" TEXT=\"Town\">"
                + "<node ID=\"ID_2\" TEXT=\"Growth\"><arrowlink DESTINATION=\"ID_3\" ID=\"Arrow_1\"/></node>"
                + "<node ID=\"ID_3\" TEXT=\"Profit\"/></node></map>").getBytes(StandardCharsets.UTF_8));
        LanlaBex_Main.main(new String[] { map.getPath() });
        MindMapExchangeMethods mm = new MindMapExchangeMethods();
        mm.compose(fixture.children);
        mm.parametrize(new Properties());
        mm.initialize();

        assertTrue(mm.importDocument(convert(map)));

        assertNotNull(named(Factor.class, "Town"));
        assertNotNull(named(Factor.class, "Profit"));
        assertTrue(arrow("Growth", "Profit"));
        assertTrue(arrow("Growth", "Town"));
    }

    /** Job: import a mind map into a model that already has its subsystem (imported in an earlier
     *  session): the subsystem is reused and its factor placed in it. */
    @Test
    public void importsAMindMapIntoAnExistingSubsystem() throws Exception {
        setUpModel();
        String map = "<model><factors><subsystem name=\"Town\"><factor name=\"Growth\"/></subsystem></factors></model>";

        for (int i = 0; i < 2; i++) {
            MindMapExchangeMethods mm = new MindMapExchangeMethods();
            mm.compose(fixture.children);
            mm.parametrize(new Properties());
            mm.initialize();
            assertTrue(mm.importDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(map.getBytes(StandardCharsets.UTF_8)))));
        }
        assertEquals(2, scenario.getModel().findElementsByClass(Factor.class).size());
    }
}
