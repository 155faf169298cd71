package de.norvovio.isp.krueger.export;

import de.norvovio.isp.krueger.io.Ascii85OutputStream;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Creates an Export Service for printing in 
 * Encapsulated PostScript format (Level 3.0 EPSF)
 * with a DCTDecode filter.
 * A header with basic parameters like width and height and a list of operators to 
 * draw this image in a PostScript interpreter is followed by the image data, 
 * encoded with the JPEG codec and ASCII85 encoded. 
 * The resulting file can be streamed to a PostScript printer, edited 
 * with a text editor, embedded in another PostScript document, converted to PDF
 * or viewed with a PostScript interpreter.<p>
 * The values for the compression quality range from 0 to 1. <br>The default value is 
 * 0.75 meaning a balance between image quality and file size. Use setCompressionQuality
 * to change this value. <br>Setting it to 1 will result in the best image quality 
 * and the largest file size. Setting it to 0 will result in extremly 
 * heavy compression with very bad image quality.
 * 
 * @see ExportService
 */
public class EPSDCTExportService extends ExportService {

	private BufferedImage image;
	private static final int PageWidth = 595;
	private static final int PageHeight = 842;
	private static final int Margin = 20;
	private float compression = 0.75f;

	public EPSDCTExportService() {
		super();
		fileSuffix = "eps";
		formatName = "eps";
		MIMEType = "";
		description = "EPS with JPEG Compression (*."+fileSuffix+")";
	}
	
	/**
	 * Sets the compression value which must lie in the range from 0 to 1.
	 * 
	 * @param quality compression value
	 */
	public void setCompressionQuality(float quality) {
		compression = quality;
	}

	/**
	 * Returns the compression value which lies in the range from 0 to 1.
	 * 
	 * @return compression value
	 */
	public float getCompressionQuality() {
		return compression;
	}
	
	public Graphics createGraphics(int width, int height) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		return image.createGraphics();
	}

	/**
	 * @see de.norvovio.isp.krueger.export.ExportService#write
	 */
	public void write(OutputStream target) throws IOException {
		
		/*	relative width and height
		 *	assumes a4 paper size
		 */
		int width = image.getWidth();
		int height = image.getHeight();		
		float absWidth = PageWidth-2*Margin;
		float absHeight = PageHeight-2*Margin;
		
		float scale;
		int llx, lly, urx, ury;
		
		// Images that fit inside the printable area (555 x 802 points after the margins) are
		// centred at their native size; larger ones are scaled down uniformly.
		if (width > absWidth || height > absHeight) {
			
			// The smaller of the two ratios limits the scale, so the image keeps its aspect ratio
			// and fits both ways. For example, 1110 x 400 gives w = 0.5 and h of about 2.0, so the
			// scale is 0.5.
			float w = absWidth/width;
			float h = absHeight/height;
			
			if (w < h) {
				scale = w;
				llx = Margin;
				// Width is the limiting side, so the image spans the margins horizontally and is
				// centred vertically. The int casts truncate, so the bounding box can be up to one
				// point smaller than the drawn image.
				lly = (int) ((PageHeight-(scale*height))/2);
				urx = (int)(llx + scale*width);
				ury = (int)(lly + scale*height);
			} else {
				scale = h;
				llx = (int) ((PageWidth-(scale*width))/2);
				lly = Margin;
				urx = (int) (llx + scale*width);
				ury = (int) (lly + scale*height);
			}
		} else {
			scale = 1.f;
			// Integer division centres the image; an odd leftover drops half a point.
			llx = (PageWidth - width)/2;
			lly = (PageHeight - height)/2;
			urx = llx + width;
			ury = lly + height;
		}
		
		StringBuffer bf = new StringBuffer();
		bf.append("%!PS-Adobe-3.0 EPSF-3.0\r\n");
		bf.append("%%CreationDate: "+(new Date()).toString()+"\r\n");
		bf.append("%%BoundingBox: "+llx+" "+lly+" "+urx+" "+ury+"\r\n");
		bf.append("%%EndComments\r\n");
		bf.append("%%BeginProlog\r\n");
		bf.append("%%EndProlog\r\n");
		bf.append("%%Page: 1 1\r\n");
		bf.append("save\r\n");
		// The image data follows this header inline in the same file, so currentfile is read
		// through ASCII85 and then DCT (JPEG) decoding.
		bf.append("/RawData currentfile /ASCII85Decode filter def\r\n");
		bf.append("/Data RawData << >> /DCTDecode filter def\r\n");
		bf.append(llx+" "+lly+" translate\r\n");
		bf.append((scale*width)+" "+(scale*height)+" scale\r\n");
		bf.append("/DeviceRGB setcolorspace\r\n");
		bf.append("{ << /ImageType 1\r\n");
		bf.append("     /Width "+width+"\r\n");
		bf.append("     /Height "+height+"\r\n");
		// The negative Y term flips the image, because JPEG rows run from top to bottom while
		// PostScript's y axis points upward.
		bf.append("     /ImageMatrix [ "+width+" 0 0 -"+height+" 0 "+height+" ]\r\n");
		bf.append("     /DataSource Data\r\n");
		bf.append("     /BitsPerComponent 8\r\n");
		bf.append("     /Decode [0 1 0 1 0 1]\r\n");
		bf.append("  >> image\r\n");
		bf.append("  Data closefile\r\n");
		bf.append("  RawData flushfile\r\n");
		bf.append("  showpage\r\n");
		bf.append("  restore\r\n");
		bf.append("} exec ");

		// The PrintWriter and the ASCII85 stream both write to target, so the header has to be
		// flushed before any image bytes are written, or the two outputs would interleave.
		PrintWriter pw = new PrintWriter(target);
		pw.write(bf.toString());
		pw.write("\r\n");
		pw.flush();
		
		Ascii85OutputStream a85 = new Ascii85OutputStream(target);
		// "~>" is the ASCII85 end-of-data marker that the ASCII85Decode filter in the header waits
		// for.
		a85.setEODMarker("~>");
		
		// This throws NoSuchElementException if no JPEG writer is installed.
		Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
		ImageWriter writer = (ImageWriter) writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(compression);
		// The JPEG bytes go through the ASCII85 encoder, so the image payload stays printable
		// text.
		ImageOutputStream ios = ImageIO.createImageOutputStream(a85);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(image, null, null), param);
		ios.close();

		// The encoder is finished before the trailer is written so that its pending bytes and the
		// end marker come before "%EOF".
		a85.finish();
		
		pw.write("\r\n%EOF");
		pw.close();
	}

}
