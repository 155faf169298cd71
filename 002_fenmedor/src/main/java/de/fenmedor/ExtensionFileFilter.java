/*
 * File chooser filter that shows every directory, so the user can navigate, and any file whose
 * name ends with one of the given extensions.
 */
package de.fenmedor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

	private String description;
	
	/**
	 * Holds the suffixes exactly as passed; no dot is added to them.
	 */
	private List extensions = new ArrayList();

	public ExtensionFileFilter(String description, String extension[]) {
		extensions.addAll(Arrays.asList(extension));
		this.description = description;
	}
	
	public ExtensionFileFilter(String description, String extension) {
		extensions.add(extension);
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean accept(File file) {

		boolean accepted = false;
		
		if (file.isDirectory()) {
			accepted = true;
		}

		Iterator iter = extensions.iterator();
		while (iter.hasNext()) {
			// Case-sensitive suffix test: ".xml" accepts "a.xml" but not "a.XML".
			if (file.getName().endsWith((String)iter.next())) {
				accepted = true;
				break;
			}
		}

		return accepted;
	}

}
