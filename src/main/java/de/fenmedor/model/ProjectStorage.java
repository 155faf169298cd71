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

/**
	Used to store/load projects to/from disk.
*/
public interface ProjectStorage extends Lifecycle {

	/** The version of the project files this program writes. */
	String VERSION = "6.5";

	/** Default locale key for localized project files. */
	String DEFAULT_LOCALE_KEY = ResourceLoader.getInternalVersion();

	/** default directory for image and other file storage. */
	String filesDirectory = 
			System.getProperty("user.dir") 
			+ File.separator + "files";


	/** 
		Returns the project file name.
	*/
	String getPath();
	/** the directory we are stored in. */
	String getDirectory();

	/**
	 * Whether the project has changes that are not saved yet.
	 */
	boolean isModified();
	/**
	 * Whether the current state has been written to disk.
	 */
	boolean isSaved();

	/**
		returns the {@link Project}. */
	Project getProject();

	/** the name of the project */
	String getTitle();
	
	/** 
		loads the project from an InputStream.

		@param key the version key
		@throws InvalidXmlException if the stream doesnt have valid xml with a legal project tree
		@throws IOException if an I/O error is occured
	*/
	void load(String key, InputStream x)
	throws InvalidXmlException, IOException;

	/**
	 * Reads the project file at path and returns its root element; fails with InvalidXmlException
	 * on an illegal tree.
	 */
	Element2 open(String path) throws InvalidXmlException, IOException;

	/** Saves given project to the given path. */
	boolean save(Project proj, String path);

	/** export project to path */
	boolean export(Project proj,OutputStream out);
	
		
	/** 
	 * Returns the default workstep definitions.
	 */
	Workstep getWorkstepDefaults();

	/** Reads the version of the project file at the given path. */
	String getFileVersion(String key)
			throws InvalidXmlException, IOException;
	
	/**
	 * reads the version of the project file from the stream
	 */
 	public String readVersion( InputStream x)
			throws InvalidXmlException, IOException;	
	
}
