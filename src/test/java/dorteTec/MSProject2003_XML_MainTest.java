/*
 * Tests the MS Project XML converter by writing a small project file to a temporary folder,
 * running the converter, and checking the model it writes. The first test also runs the reverse
 * export on that model and checks the project XML it produces. The second test checks how outline
 * levels place tasks relative to a summary task. The third test checks that a missing source makes
 * the conversion fail with a message.
 */
package dorteTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MSProject2003_XML_MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the MS Project XML to plan.xml, converts it to model.xml as the command line does, and reads the result. */
	private Document convert(String projectXml) throws Exception {
		// Each call creates plan.xml in the per-test temporary folder, so a test can call this
		// helper only once.
		File project = tmp.newFile("plan.xml");
		Files.write(project.toPath(), projectXml.getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "model.xml");
		// The same two path arguments a command-line run receives: the source first, the target
		// second.
		MSProject2003_XML_Main.main(new String[] { project.getPath(), out.getPath() });
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
	}

	@Test
	public void convertsTasksResourcesAndAssignments() throws Exception {
		Document doc = convert("<Project><Tasks>"
				+ "<Task><UID>1</UID><Name>Design</Name><Start>2026-01-05T08:00:00</Start><OutlineLevel>1</OutlineLevel></Task>"
				+ "<Task><UID>2</UID><Name>Build</Name><Start>2026-01-12T08:00:00</Start><OutlineLevel>1</OutlineLevel></Task>"
				+ "</Tasks><Resources><Resource><UID>1</UID><Name>Engineer</Name><Type>1</Type></Resource></Resources>"
				+ "<Assignments><Assignment><UID>1</UID><TaskUID>2</TaskUID><ResourceUID>1</ResourceUID></Assignment></Assignments>"
				+ "</Project>");
		Set<String> producers = new HashSet<String>();
		NodeList list = doc.getElementsByTagName("producer");
		for (int i = 0; i < list.getLength(); i++) {
			producers.add(((Element) list.item(i)).getAttribute("name"));
		}
		// A set is used, so a duplicate name would shrink it below the two tasks.
		assertEquals(2, producers.size());
		assertTrue(producers.contains("Design") && producers.contains("Build"));
		assertEquals("Engineer", ((Element) doc.getElementsByTagName("nonlevelResource").item(0)).getAttribute("name"));
		boolean assignment = false;
		list = doc.getElementsByTagName("interaction");
		for (int i = 0; i < list.getLength(); i++) {
			Element in = (Element) list.item(i);
			// The expected ids r1 and p2 match ResourceUID 1 and TaskUID 2 of the only assignment,
			// giving the direction from resource to task.
			assignment |= in.getAttribute("from").equals("r1") && in.getAttribute("to").equals("p2");
		}
		assertTrue("the assignment becomes an interaction from the resource to the task", assignment);

		// and back: the model exported as MS Project XML again, with the producers' start dates
		File back = new File(tmp.getRoot(), "back.xml");
		// This is the model.xml already written by the convert helper, so the export depends on
		// the conversion above having run first.
		File out = new File(tmp.getRoot(), "model.xml");
		// A third argument, "export", turns the direction around; convert returns true when it
		// succeeds.
		assertTrue(new MSProject2003_XML_Main().convert(new String[] { out.getPath(), back.getPath(), "export" }));
		Document exported = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(back);
		assertEquals(2, exported.getElementsByTagName("Task").getLength());
		// The first TaskUID holds the producer id p2 rather than the numeric UID 2 from the
		// source.
		assertEquals("p2", exported.getElementsByTagName("TaskUID").item(0).getTextContent());
		// The first Start is the Design date, 2026-01-05T08:00:00.
		assertEquals("2026-01-05T08:00:00", exported.getElementsByTagName("Start").item(0).getTextContent());
	}

	@Test
	public void taskBackAtOutlineLevelZeroLeavesTheSummary() throws Exception {
		Document doc = convert("<Project><Tasks>"
				+ "<Task><UID>1</UID><Name>Phase</Name><OutlineLevel>0</OutlineLevel><Summary>1</Summary></Task>"
				+ "<Task><UID>2</UID><Name>Design</Name><Start>2026-01-05T08:00:00</Start><OutlineLevel>1</OutlineLevel></Task>"
				+ "<Task><UID>3</UID><Name>Review</Name><Start>2026-01-12T08:00:00</Start><OutlineLevel>0</OutlineLevel></Task>"
				+ "</Tasks></Project>");
		NodeList list = doc.getElementsByTagName("producer");
		Set<String> outside = new HashSet<String>();
		for (int i = 0; i < list.getLength(); i++) {
			// A producer whose parent element is named subsystem sits under the summary task;
			// every other producer name is collected.
			if (!"subsystem".equals(list.item(i).getParentNode().getNodeName())) {
				outside.add(((Element) list.item(i)).getAttribute("name"));
			}
		}
		// Only Design and Review count: the summary task Phase does not become a producer itself.
		assertEquals(2, list.getLength());
		// Design, at level 1, stays under the summary; Review returns to level 0 and ends up
		// outside it.
		assertEquals(Collections.singleton("Review"), outside);
	}

	@Test
	public void missingSourceIsReported() {
		MSProject2003_XML_Main converter = new MSProject2003_XML_Main();
		File missing = new File(tmp.getRoot(), "missing.xml");

		// A single argument is enough to reach the source check, which fails because the file was
		// never created.
		assertEquals(false, converter.convert(new String[] { missing.getPath() }));
		assertTrue(converter.getMessages().contains("Source not found at given location!"));
	}
}
