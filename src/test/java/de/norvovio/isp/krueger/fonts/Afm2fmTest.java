/*
 * Runs the afm2fm converter's main on an AFM resource and its Fontmap and reads the generated Java
 * source for Helvetica_Bold. A second test checks that an AFM file of the wrong form is refused
 * with a RuntimeException.
 */
package de.norvovio.isp.krueger.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Afm2fmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void turnsAnAfmFileIntoFontMetrics() throws Exception {
		// The resource's folder is the input directory; the arguments are input folder, Fontmap
		// path and output folder, in that order.
		File dir = new File(getClass().getResource("test.afm").toURI()).getParentFile();
		File out = tmp.getRoot();

		afm2fm.main(new String[] { dir.getPath(), new File(dir, "Fontmap").getPath(), out.getPath() });

		File generated = new File(out, "de/norvovio/isp/krueger/fonts/metrics/Helvetica_Bold.java");
		String src = new String(Files.readAllBytes(generated.toPath()), StandardCharsets.UTF_8);
		assertTrue(src.contains("public class Helvetica_Bold extends PSFontMetrics"));
		assertTrue(src.contains("ascent = 718;"));
		assertTrue(src.contains("fontBBox = {-166, -225, 1000, 931};"));
		// 'A' (65) is 667 wide and kerns -70 against 'V' (86)
		String[] widths = src.substring(src.indexOf("width = {") + 9).split(",");
		assertTrue(widths[65].trim().equals("667"));
		String[] kernMap = src.substring(src.indexOf("kernMap = {")).split("\n");
		assertTrue(kernMap[1 + 65].contains("{86}"));
		String[] kernData = src.substring(src.indexOf("kernData = {")).split("\n");
		assertTrue(kernData[1 + 65].contains("{-70}"));
	}

	@Test
	public void reportsAnAfmFileOfTheWrongForm() throws Exception {
		File dir = tmp.newFolder("bad");
		// The third line, C 65 WX 667 ;, is the record without ';' after its code that the
		// converter must reject.
		Files.write(new File(dir, "test.afm").toPath(),
				"StartFontMetrics 2.0\nStartCharMetrics 1\nC 65 WX 667 ;\nEndCharMetrics\n".getBytes(StandardCharsets.US_ASCII));
		File src = new File(getClass().getResource("Fontmap").toURI());
		Files.copy(src.toPath(), new File(dir, "Fontmap").toPath());

		try {
			afm2fm.main(new String[] { dir.getPath(), new File(dir, "Fontmap").getPath(), tmp.newFolder("out").getPath() });
			fail("a record without ';' after the code must be refused");
		} catch (RuntimeException e) {
			assertEquals("Error in mapfile at line 3", e.getMessage());
		}
	}
}
