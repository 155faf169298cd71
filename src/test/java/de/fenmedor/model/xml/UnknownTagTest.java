/*
 * Loads a project file from memory through the fixture's project factory and checks that a tag the
 * reader does not recognise, placed between known ones, does not stop the rest of the file from
 * being read.
 */
package de.fenmedor.model.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.ProjectStorage;
import de.fenmedor.model.elems.Project;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Reading a project file that holds a tag this program does not know.
 */
public class UnknownTagTest {

    /** The unknown tag and its content are skipped; the elements after it still join the project. */
    @Test
    public void anUnknownTagIsSkippedAndTheRestIsRead() throws Exception {
        ModelFixture f = new ModelFixture();
        // The gadget tag and its nested gizmo sit between description and sign; the version
        // attribute is the current version, so the file counts as current rather than as one to
        // upgrade.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<project id=\"r1\" name=\"P\" version=\"" + ProjectStorage.VERSION + "\">"
            + "<description id=\"r2\"><problem id=\"r3\" name=\"\"/></description>"
            + "<gadget id=\"r4\"><gizmo id=\"r5\"/></gadget>"
            + "<sign id=\"r6\"/>"
            + "<scenarios id=\"r7\" defaultScenario=\"r8\"><scenario id=\"r8\" name=\"S\">"
            + "<model id=\"r9\" name=\"M\"/></scenario></scenarios></project>";
        f.projectFactory.load("unknown-tag.xml",
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        ContextManager2 contextManager = f.contextManager;
        Project project = contextManager.getProject();
        // The default scenario is found through the defaultScenario reference to r8, so its name S
        // shows that the scenarios after the gadget were read.
        assertEquals("S", project.getScenarios().getDefaultScenario().getName());
        assertNotNull(project.getSignature());
    }
}
