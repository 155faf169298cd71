/*
 * Swing chooser filter that accepts directories and any file whose name ends with one of its
 * stored suffixes. The constructors fill the suffix list and description, which the chooser then
 * reads through getDescription and accept.
 */
package de.fenmedor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Filter for chooser accepting directories and all files ending with one of the given extensions
 */
public class FileExtensionFilter extends FileFilter {

    private String description;

    private List extensions = new ArrayList();

    public FileExtensionFilter(String description, String[] extensions) {
        // A null array throws a NullPointerException here.
        this.extensions.addAll(Arrays.asList(extensions));
        this.description = description;
    }

	public FileExtensionFilter(String description, String extension) {
		extensions.add(extension);
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean accept(File file) {
		boolean ret = false;
		// Directories always pass, so the user can browse into them.
		if(file.isDirectory()){
			ret = true;
		}
		//try all extensions
		for (Iterator e = extensions.iterator(); e.hasNext();) {
		    String extension = (String) e.next();
		    // The suffix test is case-sensitive: with extension "txt", "a.TXT" is rejected but
		    // "atxt" is accepted.
		    if (file.getName().endsWith(extension)){
		        ret = true;
		        break;
		    }
        }
		return ret;
	}

}
