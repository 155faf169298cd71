package de.fenmedor;

import java.awt.Component;
import java.io.File;

/**
 * Interface for our versions of JFileChooser
 */

public interface IFileDialogue {
	
	/**
	 * Read once when the interface is loaded; a missing "internalVersion" key fails that load.
	 */
	public static final String internalVersion = Resources.getInternalVersion();
	
	public static final String exampleDirectory = System.getProperty("user.dir") + File.separator + "example";

	public static final String processModelerPluginPath = "plugins" + File.separator + "exchange" + File.separator + "ProcessModeler";

	public static final String modelerPluginPath = "plugins" + File.separator + "exchange" + File.separator + "Modeler";

	/**
	 * ".cons" appears twice as given.
	 */
	public static final String [] fileExtensions = {".fenmedor", ".cons", ".cons"};

	/** Let (the) user choose a file.
	 * @param parentDir the directory to start in
	 * @param pathName the path and name as obtained from the model
	 * @return name of the selected file (with path)
	 */
	public String chooseFile(File parentDir, String pathName);


	/** Loads the given file.
	 * @param filePath path and name of the file to be loaded
	 * @return a status code
	 */
	public int loadAction(String filePath);


	/** Resets the dialogue.
	 */
	public void reset();

	/**
	 * Returns an int answer code for the question shown relative to parent.
	 */
	public int confirm (Component parent, String question);
}
