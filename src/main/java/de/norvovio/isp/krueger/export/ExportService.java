package de.norvovio.isp.krueger.export;

import java.awt.Graphics;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class of every export format. A subclass sets the four describing fields in its
 * constructor, hands out a Graphics to draw on and writes what was drawn to a stream.
 * ExportServiceFactory instantiates the registered subclasses.
 */
public abstract class ExportService {

	/**
	 * All four stay null until the subclass constructor sets them; the getters return them
	 * unchecked.
	 */
	protected String fileSuffix;
	protected String formatName;
	protected String MIMEType;
	protected String description;

	public String getSuffix() {
		return fileSuffix;
	}

	public String getFormatName() {
		return formatName;
	}

	public String getMIMEType() {
		return MIMEType;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns a Graphics of the given size to draw the image on, or null if the
	 * service cannot handle that size.
	 */
	public abstract Graphics createGraphics(int width, int height);

	/**
	 * Writes the drawn image to the stream; the caller closes the stream.
	 */
	public abstract void write(OutputStream target) throws IOException;

	/**
	 * Writes the drawn image to the file.
	 */
	public void write(File file) throws IOException {
		// The finally closes the file also when writing fails. The stream variant leaves closing
		// to its caller, so it must not close the stream itself.
		OutputStream out = new FileOutputStream(file);
		try {
			write(out);
		} finally {
			out.close();
		}
	}
}
