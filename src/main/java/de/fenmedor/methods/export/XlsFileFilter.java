package de.fenmedor.methods.export;

import de.fenmedor.i18n.I18N;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter for Excel files: accepts directories and all files with the "xls"
 * extension.
 */
public final class XlsFileFilter extends FileFilter {

	@Override
	public boolean accept(File file) {
		// Directories pass so the file chooser can still open them.
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName();
		int extPos = name.lastIndexOf('.');
		// extPos > 0 skips names that start with the dot: "a.XLS" passes, ".xls" does not.
		return extPos > 0 && name.substring(extPos + 1).equalsIgnoreCase("xls");
	}

	@Override
	public String getDescription() {
		return I18N.get("GUI").getString("XlsFileFilter.description");
	}
}
