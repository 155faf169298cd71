/*
 * Maps an AWT Font to a PostScript font name using the JRE's psfontj2d.properties, loaded once at
 * class initialization, then builds a metrics object by loading the class of that name, with
 * hyphens replaced by underscores, from the package named in the font resource bundle.
 */
package de.norvovio.isp.krueger.fonts;

import java.awt.Font;
import java.awt.FontMetrics;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

public class PSFonts {
	
	private static ResourceBundle resource = ResourceBundle.getBundle("de.norvovio.isp.krueger.fonts.resources.font");
	 
	
	private static Properties fontProperties;

	static {
		String sep = System.getProperty("file.separator");
		String path = System.getProperty("java.home");
		path += sep + "lib" + sep + "psfontj2d.properties";
		
		fontProperties = new Properties();
		try {
			// If the file cannot be read, the error is printed and the table stays empty, so every
			// lookup falls back to Helvetica.
			fontProperties.load(new FileInputStream(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getPSName(Font font) {
		// The family entry gives a base name and the style picks the variant, e.g. a bold font
		// whose family maps to X looks up X.latin1.bold.
		String key = fontProperties.getProperty(font.getFamily().toLowerCase()) + ".latin1." + getStyle(font);
		String psName;
		
		psName = fontProperties.getProperty(key);
		if(psName == null)
			psName = "Helvetica";
		
		return psName;
	}
	
	public static FontMetrics getFontMetrics(Font font) {
		String ps = getPSName(font);
		PSFontMetrics fm;
		
		//Replace - by _
		ps = ps.replace('-', '_');
		
		ps = resource.getString("package") + "." + ps;
		
		try {
			fm = (PSFontMetrics) Class.forName(ps).newInstance();
			fm.setSize(font.getSize());
			return fm;
			
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	private static String getStyle(Font font) {
		switch (font.getStyle()) {
		case Font.ITALIC:
			return "italic";
		case Font.BOLD:
			return "bold";
		case Font.BOLD | Font.ITALIC:
			return "bolditalic";
		default:
			return "plain";
		}
		
	}
}
