package de.norvovio.isp.krueger.export;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Creates an Export Service for writing JPEG images.
 * The Joint Photographic Experts Group (JPEG) defines a compression method for color images.
 * The values for the compression quality range from 0 to 1. <br>The default 
 * value is 0.75 meaning a balance between image quality and file size. Use 
 * setCompressionQuality to change this value. <br>Setting it to 1 will 
 * result in the best image quality and the largest file size. Setting
 * it to 0 will result in extremly heavy compression with very bad image 
 * quality.
 * 
 * @see ExportService
 */
public class JPGExportService  extends ExportService {

	private BufferedImage image;
	private float compression = 0.75f;

	public JPGExportService() {
		super();
		fileSuffix = "jpg";
		formatName = "jpeg";
		MIMEType = "image/jpeg";
		description = "JPEG (*."+fileSuffix+")";
	}
	
	/**
	 * Sets the compression value which must lie in the range from 0 to 1.
	 * 
	 * @param quality compression value
	 * @throws IllegalArgumentException if the value is outside of 0 to 1
	 */
	public void setCompressionQuality(float quality) {
		
		// NaN passes this check because both comparisons with NaN are false.
		if(quality < 0 || 1 < quality)
			throw new IllegalArgumentException("compression quality must be a value between 0 and 1");
		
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
	
	/**
	 * Returns null if width or height exceed 3000 pixels.
	 * @see de.norvovio.isp.krueger.export.ExportService
	 */
	public Graphics createGraphics(int width, int height) {
		// Requests above 3000 pixels in either direction return null, and ExportUI then offers to
		// save only the visible area. At this limit an image takes up to 3000 × 3000 × 3 bytes,
		// which is 27,000,000 bytes.
		int WIDTH = 3000;
		int HEIGHT = 3000;
		
		if(width > WIDTH || height > HEIGHT)
			return null;
		
		// TYPE_3BYTE_BGR has no alpha channel, because JPEG cannot store transparency.
		image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		return image.createGraphics();
	}
	
	/**
	 * @see de.norvovio.isp.krueger.export.ExportService#write
	 */
	public void write(OutputStream target) throws IOException {
		
		Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
		// This throws NoSuchElementException if no JPEG writer is installed.
		ImageWriter writer = (ImageWriter) writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// Explicit mode is required; without it the writer ignores the quality setting.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(compression);
		ImageOutputStream ios = ImageIO.createImageOutputStream(target);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(image, null, null), param);
		// Only the image stream is closed here. The caller still owns target and must close it.
		ios.close();
	}

}
