package de.fenmedor.methods.export;

import de.fenmedor.i18n.I18N;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter for CSV files. This is just a file filter that accepts
 * all files with "csv" extension and rejects all names that do not.
 */
public final class CsvFileFilter extends FileFilter {

	@Override
	public boolean accept(File file) {
		// Directories are always accepted so the file chooser can still navigate into them.
		if (file.isDirectory()) {
			return true;
		}

		//all files with "csv" extension are fine.
		if (getExtension(file).equals("csv")) {
			return true;
		}

		return false;
	}

	/**
	 * Note: tells about CSV FILES.
	 */
	@Override
	public String getDescription() {
		return I18N.get("GUI").getString("CrossImactTool_csvFiles");
	}

	/**
	 * This method returns the extension of the given file, if there is one.
	 * This are all characters after the last dot, in lower case.
	 */
	private String getExtension(File f) {
		String ext = "";

		String fileName = f.getName();
		int extPos = fileName.lastIndexOf('.');
		// A leading dot (".csv") or a trailing dot ("data.") yields no extension, so such names
		// are rejected.
		if ((extPos > 0) && (extPos < (fileName.length() - 1))) {
			ext = fileName.substring(extPos + 1).toLowerCase();
		}
		return ext;
	}
	
	/**
	 * This method takes a standard number string representation (US-style) and 
	 * replaces the decimal point with a comma when value is a number and not a string.
	 * 
	 * @param val This is a string representing a number, maybe with decimal point. 
	 * @return Maybe the same string with decimal point replaced by comma. If value 
	 * is not a number, the same string.
	 */
	public String toCommaDecimal(String val) {
		String result = val;
		// Only strings Double.parseDouble accepts are changed, e.g. "3.5" becomes "3,5" while
		// "a.b" stays as it is.
		if (isNumeric(val)) {
			result = val.replace('.', ',');
		}
		return result;	
	}
	
	/*
	 * Tests if the String is a number convertable to a Double.
	 */
	   private boolean isNumeric(String s) {
		      // A null argument throws NullPointerException here, which this catch does not
		      // handle.
		      try {
		         Double.parseDouble(s);
		         return true;
		      }
		      catch (NumberFormatException nfe) {
		         return false;
		      }
		   }

}
