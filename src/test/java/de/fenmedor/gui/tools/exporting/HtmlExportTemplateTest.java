package de.fenmedor.gui.tools.exporting;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.ResourceLoader;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Subsystem;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The HTML export writes the project through ModelElementWriter into the templates the GUI
 * bundle names, as ExportTool does.
 */
public class HtmlExportTemplateTest {

    private static String transform(Project project, String templateKey, String[][] parameters) throws Exception {
        InputStream template = ResourceLoader.getResourceStream("de/fenmedor/resources"
                + I18N.get("GUI").getString(templateKey));
        assertNotNull(templateKey, template);
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(template));
        for (int i = 0; i < parameters[0].length; i++) {
            transformer.setParameter(parameters[0][i], parameters[1][i]);
        }
        StringWriter html = new StringWriter();
        transformer.transform(new SAXSource(new ModelElementWriter(project, true), new InputSource()),
                new StreamResult(html));
        return html.toString();
    }

    /** Job: HTML export of a project (main page and subsystem page). */
    @Test
    public void writesTheProjectAndSubsystemPages() throws Exception {
        ModelFixture fixture = new ModelFixture();
        ContextManager2 context = (ContextManager2) fixture.children.get("ContextManager");
        Project project = context.getProject();
        project.setName("Town");
        Subsystem model = context.getScenario().getModel();
        model.setExternalId("m1");
        Factor people = new Factor();
        model.addElement(people);
        people.setName("People");
        people.setType("level");
        String[][] parameters = { { "filename", "dirName", "linklist", "externalId" },
                { "town", "town_images", "m1#false", "m1" } };

        String page = transform(project, "ExportTool.HTMLTemplate", parameters);
        assertTrue(page, page.contains("<h1>Town</h1>"));
        assertTrue(page, page.contains("href=\"town_images/town_m1.htm\""));
        assertTrue(page, page.contains("People"));

        String subsystemPage = transform(project, "ExportTool.HTMLSubsystemTemplate", parameters);
        assertTrue(subsystemPage, subsystemPage.contains("src=\"m1.jpg\""));
        assertTrue(subsystemPage, subsystemPage.contains("People"));
    }
}
