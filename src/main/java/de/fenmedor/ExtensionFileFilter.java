package de.fenmedor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * A File Filter that treats all directories as valid files, and filters files 
 * according to their extensions.
 */
public class ExtensionFileFilter extends FileFilter {

    /**
     * List of valid file extensions
     */
    private List extensions = new ArrayList();

    /**
     * File chooser description.
     */
    private String description;

    /**
     * Constructor for a file filter
     * @param desc String to describe the filter
     * @param newexts String Array of accepted file extensions
     */
    public ExtensionFileFilter(String desc, String[] newexts) {
        // The given array is copied into the list, so later changes to that array do not affect
        // the filter.
        extensions.addAll(Arrays.asList(newexts));
        description = desc;
    }

    /**
     * Constructor for a file filter with a single extension
     * @param desc String to describe the filter
     * @param newext the accepted file extension
     */
    public ExtensionFileFilter(String desc, String newext) {
        extensions.add(newext);
        description = desc;
    }

    /**
     * Returns the file Chooser description
     * @return String
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Returns if a file is accepted based on its extension
     * @return boolean
     */
    @Override
    public boolean accept(File f) {
        // Directories are always accepted so the user can navigate into them.
        boolean accepted=false;

        if (f.isDirectory()){
            accepted = true;
        }
        Iterator extIt = extensions.iterator();
        String ext = "";
        while ( !accepted && extIt.hasNext()) {
            ext = (String)extIt.next();
            // The match is by plain suffix and is case-sensitive, so ".JPG" does not match ".jpg".
            // An empty extension accepts every file.
            if (f.getName().endsWith(ext)) {
                accepted = true;
                break;
            }
        }

        return accepted;
    }
}
