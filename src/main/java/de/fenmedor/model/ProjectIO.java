package de.fenmedor.model;

import de.fenmedor.Lifecycle;
import de.fenmedor.ResourceLoader;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Workstep;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads and writes <code>Project</code> instances from or to some
 * persistent storage like file systems.
 */
public interface ProjectIO extends Lifecycle {

    /**
     * Evaluated once, when the interface is first initialised.
     */
    public static final String defaultName = ResourceLoader.getInternalVersion();
    /**
     * Fixed from the working directory at class initialisation; a later change of user.dir does
     * not affect it.
     */
    public static final String filesDirectory = System.getProperty("user.dir") + File.separator + "files";

    public String getVersion();

    /** The absolute path to the base directory of the underlying file- or database.
     */
    public String getBaseDirectory();

    /**Returns <code>true</code> if the underlying data could be viewed, but shall not be updated.
     */
    public boolean isReadOnly();

    /**Returns <code>true</code> if the project returned by {@link #getProject} has been
     * changed.
     */
    public boolean isDirty();

    /** Return the project being read, saved, created or modified.
     */
    public Project getProject();

    /**Returns the filename that the current project was loaded from or saved to.
     */
    public String getFileName();

    /**
     * Reads project data of the given type from the stream; malformed XML is reported as
     * InvalidXmlException.
     */
    public void importStream (String type, InputStream in) throws InvalidXmlException, IOException;

    /**
     * Loads one element identified by uri.
     */
    public Element2 loadElement (String uri) throws InvalidXmlException, IOException;

    /**
     * Returns whether the save succeeded, not an exception.
     */
    public boolean saveProject(Project src, String filename);

    /**
     * Writes to a stream the caller supplies and still owns.
     */
    public boolean exportProject(Project src, OutputStream out);

    public Workstep getWorkstep();

    /**
     * Reads the named entry from the underlying storage and returns it as text.
     */
    public String readEntry (String entry) throws InvalidXmlException, IOException;
    
    public String readText (InputStream in) throws InvalidXmlException, IOException;    
}
