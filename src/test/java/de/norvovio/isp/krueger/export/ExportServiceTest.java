/*
 * Draws a red Swing panel into the Graphics that an ExportService hands out, writes the result to
 * a temporary file and reads it back to check its size and content. The JPEG check reads the file
 * with ImageIO directly. The EPS check cuts the Ascii85 block out of the PostScript text and
 * decodes it before reading it as an image.
 */
package de.norvovio.isp.krueger.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A red panel standing in for a diagram, printed as the export code prints components. */
	private static void paintDiagram(ExportService service, int w, int h) {
		JPanel diagram = new JPanel();
		diagram.setBackground(Color.RED);
		diagram.setSize(new Dimension(w, h));
		// Printing into the Graphics from createGraphics is what the later write call is expected
		// to save.
		Graphics g = service.createGraphics(w, h);
		diagram.print(g);
		g.dispose();
	}

	private static ExportService bySuffix(String suffix) {
		return (ExportService) ExportServiceFactory.getExportServiceBySuffix(suffix).next();
	}

	@Test
	public void jpgExportWritesTheDrawnImage() throws Exception {
		ExportService jpg = bySuffix("jpg");
		paintDiagram(jpg, 120, 80);
		File file = tmp.newFile("diagram.jpg");
		jpg.write(file);

		BufferedImage read = ImageIO.read(file);
		assertEquals(120, read.getWidth());
		assertEquals(80, read.getHeight());
		// JPEG is lossy, so the centre pixel at 60,40 is checked against loose bounds for red
		// rather than an exact colour.
		Color c = new Color(read.getRGB(60, 40));
		assertTrue(c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60);
	}

	@Test
	public void jpgRefusesImagesAboveItsLimit() {
		assertNull(bySuffix("jpg").createGraphics(3001, 10));
	}

	@Test
	public void epsExportCarriesTheJpegAsAscii85() throws Exception {
		ExportService eps = bySuffix("eps");
		paintDiagram(eps, 200, 100);
		File file = tmp.newFile("diagram.eps");
		eps.write(file);

		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
		assertTrue(text.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
		// a 200x100 image fits the page and is centred at its own size
		assertTrue(text.contains("%%BoundingBox: 197 371 397 471"));
		assertTrue(text.endsWith("%EOF"));
		// The image data starts after the seven characters of "} exec " and ends before "~>", the
		// Ascii85 end marker.
		String data = text.substring(text.indexOf("} exec ") + 7, text.indexOf("~>"));
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(decodeAscii85(data)));
		assertEquals(200, read.getWidth());
		assertEquals(100, read.getHeight());
	}

	/**
	 * Standard Ascii85: each group of five characters is a base-85 number, each digit offset from
	 * '!', and it gives four bytes, high byte first. A z at the start of a group stands for four
	 * zero bytes.
	 */
	private static byte[] decodeAscii85(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long word = 0;
		int n = 0;
		for (char c : s.toCharArray()) {
			if (Character.isWhitespace(c))
				continue;
			if (c == 'z' && n == 0) {
				out.write(new byte[4], 0, 4);
				continue;
			}
			word = word * 85 + (c - '!');
			if (++n == 5) {
				for (int i = 3; i >= 0; i--)
					out.write((int) (word >> (8 * i)) & 0xff);
				word = 0;
				n = 0;
			}
		}
		// A final group of n characters is padded with 84, the highest digit, and yields n - 1
		// bytes. For n = 3 the pad is 2, so only the bytes for i = 3 and 2 are written.
		if (n > 0) {
			int pad = 5 - n;
			for (int i = 0; i < pad; i++)
				word = word * 85 + 84;
			for (int i = 3; i >= pad; i--)
				out.write((int) (word >> (8 * i)) & 0xff);
		}
		return out.toByteArray();
	}
}
