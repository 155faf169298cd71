/*
 * Tests the mind-map converter by writing .mm files to a temporary folder and reading the XML it
 * writes. A map node becomes a factor and an arrow link becomes an interaction. Failures, whether
 * a source that is not well formed or a missing source, still leave an output file that holds an
 * error element.
 */
package lanlaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LanlaBex_MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertsMapNodesToFactorsAndArrowLinksToInteractions() throws Exception {
		File map = tmp.newFile("plan.mm");
		// There are four nodes in all, Root, Growth, Costs and Profit, and Costs has no ID
		// attribute.
		Files.write(map.toPath(), ("<map version=\"0.9.0\"><node ID=\"ID_1\" TEXT=\"Root\">"
				+ "<node ID=\"ID_2\" TEXT=\"Growth\"><arrowlink DESTINATION=\"ID_3\" ID=\"Arrow_1\"/></node>"
				+ "<node TEXT=\"Costs\"/><node ID=\"ID_3\" TEXT=\"Profit\"/></node></map>")
				.getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "plan.xml");

		LanlaBex_Main.main(new String[] { map.getPath(), out.getPath() });

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
		// The expected name "plan" matches the base name shared by plan.mm and plan.xml.
		assertEquals("plan", doc.getDocumentElement().getAttribute("name"));
		NodeList factors = doc.getElementsByTagName("factor");
		assertEquals(4, factors.getLength());
		boolean costs = false;
		for (int i = 0; i < factors.getLength(); i++) {
			Element factor = (Element) factors.item(i);
			// Factor ids get the prefix f_, so map node ID_2 becomes f_ID_2.
			assertTrue(factor.getAttribute("id").startsWith("f_"));
			costs |= factor.getAttribute("name").equals("Costs");
		}
		assertTrue("the node without an ID becomes a factor too", costs);
		boolean arrow = false;
		NodeList interactions = doc.getElementsByTagName("interaction");
		for (int i = 0; i < interactions.getLength(); i++) {
			Element in = (Element) interactions.item(i);
			// Growth (ID_2) holds the arrow link to ID_3 (Profit), so the interaction runs from
			// f_ID_2 to f_ID_3.
			arrow |= in.getAttribute("from").equals("f_ID_2") && in.getAttribute("to").equals("f_ID_3");
		}
		assertTrue("the arrow link becomes an interaction", arrow);
		// A well-formed map gives no error elements.
		assertEquals(0, doc.getElementsByTagName("error").getLength());
	}

	@Test
	public void sourceThatIsNotWellFormedStillWritesTheErrorReport() throws Exception {
		File map = tmp.newFile("broken.mm");
		// The root node is never closed, so the file is not well formed.
		Files.write(map.toPath(), "<map><node TEXT=\"Root\">".getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "broken.xml");

		// The return value is not checked here; only the written file matters.
		new LanlaBex_Main().convert(new String[] { map.getPath(), out.getPath() });

		String written = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.contains("<error>"));
	}

	@Test
	public void missingSourceIsReported() throws Exception {
		File out = new File(tmp.getRoot(), "none.xml");
		LanlaBex_Main converter = new LanlaBex_Main();

		// The output path is given even though the source is missing, because the error report is
		// still written there.
		assertFalse(converter.convert(new String[] { new File(tmp.getRoot(), "missing.mm").getPath(), out.getPath() }));
		assertTrue(converter.getMessages().contains("Source not found at given location!"));
		String written = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(written.contains("<error>"));
	}
}
