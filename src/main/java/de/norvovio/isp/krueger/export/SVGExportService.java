package de.norvovio.isp.krueger.export;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Creates an Export Service for Scalable Vector Graphics (SVG). The drawing is kept
 * as an image (PNG, with transparency) and written into an SVG document of the same
 * size as an embedded image element.
 *
 * @see ExportService
 */
public class SVGExportService extends ExportService {

	private BufferedImage image;

	public SVGExportService() {
		super();
		fileSuffix = "svg";
		formatName = "svg";
		MIMEType = "image/svg+xml";
		description = "SVG (*." + fileSuffix + ")";
	}

	public Graphics createGraphics(int width, int height) {
		// ARGB keeps transparency, which the PNG carries on. write needs this call first, and each
		// call replaces the previous image.
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		return image.createGraphics();
	}

	public void write(OutputStream target) throws IOException {
		// The PNG is built in memory first because its bytes go base64-encoded into the href
		// attribute.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		int w = image.getWidth();
		int h = image.getHeight();
		// Only flushed, never closed, so the target stays open for the caller as the base class
		// requires.
		Writer out = new OutputStreamWriter(target, "UTF-8");
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// viewBox equal to width and height maps one image pixel to one SVG unit, e.g. 200 by 100
		// gives "0 0 200 100".
		out.write("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\" width=\""
				+ w + "\" height=\"" + h + "\" viewBox=\"0 0 " + w + " " + h + "\">\n");
		out.write("<image x=\"0\" y=\"0\" width=\"" + w + "\" height=\"" + h + "\" xlink:href=\"data:image/png;base64,");
		out.write(Base64.getEncoder().encodeToString(png.toByteArray()));
		out.write("\"/>\n</svg>\n");
		out.flush();
	}
}
