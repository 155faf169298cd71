/*
 * Builds a VersionMaintenance whose component lookup is a dynamic proxy, then checks how it sorts
 * version strings and how its incrementers change project XML. The upgrade test goes through a
 * real file in a temporary folder and expects that file rewritten and a backup kept. The last two
 * tests call single incrementers directly on parsed documents.
 */
package de.fenmedor.model.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ProjectStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Version check and upgrade of older project files through the incrementers the component
 * factory finds under their role names.
 */
public class VersionMaintenanceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VersionMaintenance start() {
        // The proxy answers findComponent by creating the class with that simple name in this
        // package through its no-argument constructor, so each role name asked for must be the
        // name of a class here; every other method call returns null.
        ComponentLookup lookup = (ComponentLookup) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { ComponentLookup.class }, (proxy, method, args) -> {
                if (method.getName().equals("findComponent")) {
                    return Class.forName("de.fenmedor.model.xml." + args[0]).getDeclaredConstructor().newInstance();
                }
                return null;
            });
        // The lookup goes in as the child named ComponentFactory, and compose, parametrize with
        // empty properties and initialize are called in this order before the instance is used.
        Map children = new HashMap();
        children.put("ComponentFactory", lookup);
        VersionMaintenance maintenance = new VersionMaintenance();
        maintenance.compose(children);
        maintenance.parametrize(new Properties());
        maintenance.initialize();
        return maintenance;
    }

    /** The current version loads as it is, listed older ones are upgraded, others refused. */
    @Test
    public void versionsAreSortedIntoCurrentOlderAndUnknown() {
        VersionMaintenance maintenance = start();
        assertEquals(0, maintenance.checkVersion(ProjectStorage.VERSION));
        assertEquals(1, maintenance.checkVersion("6.0"));
        assertEquals(1, maintenance.checkVersion("0.4.0"));
        // 0.5.3 lies between the accepted 0.4.0 and 6.0 yet is refused, as is 7.0.
        assertEquals(-1, maintenance.checkVersion("0.5.3"));
        assertEquals(-1, maintenance.checkVersion("7.0"));
    }

    /** Job: an older file is upgraded step by step to the current version, with a backup. */
    @Test
    public void anOlderFileIsUpgradedToTheCurrentVersion() throws Exception {
        String old = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<project id=\"r1\" version=\"6.0\"><scenarios id=\"r2\">"
            + "<factorimpactconfig id=\"r3\"/><scenario id=\"r4\" name=\"S\"/></scenarios></project>";
        File file = folder.newFile("old.xml");
        Files.write(file.toPath(), old.getBytes(StandardCharsets.UTF_8));

        InputStream upgraded;
        try (InputStream in = new FileInputStream(file)) {
            // The returned stream is parsed only after the try block has closed the file stream,
            // so the test expects it to carry its own data.
            upgraded = start().upgrade(file.getPath(), in, true);
        }

        Document doc = XmlProjectIds.parse(upgraded);
        assertEquals(ProjectStorage.VERSION, doc.getDocumentElement().getAttribute("version"));
        // After the upgrade the factorimpactconfig element is gone, while its sibling scenario
        // stays.
        assertEquals(0, doc.getElementsByTagName("factorimpactconfig").getLength());
        assertEquals(1, doc.getElementsByTagName("scenario").getLength());
        Document written = XmlProjectIds.parse(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        assertEquals(ProjectStorage.VERSION, written.getDocumentElement().getAttribute("version"));
        // The backup name appends _BACKUP_ and the old version with its dot turned into an
        // underscore, so 6.0 gives _6_0.
        assertTrue(new File(file.getPath() + "_BACKUP_6_0").exists());
    }

    /** Job: the 0.5.1 step succeeds on a file without scenarios; nothing there needs moving. */
    @Test
    public void aFileWithoutScenariosIsUpgraded() throws Exception {
        Document doc = XmlProjectIds.parse(new ByteArrayInputStream(
            "<project id=\"r1\" version=\"0.5.1\"/>".getBytes(StandardCharsets.UTF_8)));
        assertTrue(new VersionIncrementer_0_5_1().upgrade(doc));
    }

    /** Job: an additive factor of a 0.4.4 file keeps its additive formula after the upgrade. */
    @Test
    public void anAdditiveFactorGetsAnAdditiveFormula() throws Exception {
        Document doc = XmlProjectIds.parse(new ByteArrayInputStream(("<project version=\"0.4.4\">"
            + "<factor id=\"a\" name=\"a\"/><factor id=\"b\" name=\"b\"/>"
            + "<factor id=\"c\" name=\"c\" formulaType=\"additive\"/>"
            + "<interaction from=\"a\" to=\"c\" polarity=\"1\"/><interaction from=\"b\" to=\"c\" polarity=\"-1\"/>"
            + "</project>").getBytes(StandardCharsets.UTF_8)));
        assertTrue(new VersionIncrementer_0_4_4().upgrade(doc));
        // In document order, index 2 is factor c. Its inputs are a with polarity 1 and b with
        // polarity -1, and they become [a] - [b]. The trim allows whitespace around the formula
        // text.
        Element c = (Element) doc.getElementsByTagName("factor").item(2);
        assertEquals("[a] - [b]", c.getAttribute("formulaText").trim());
        assertEquals("manual", c.getAttribute("formulaType"));
    }
}
