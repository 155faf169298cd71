package de.fenmedor.gui.tools.exporting;

import de.fenmedor.model.elems.Subsystem;

import java.util.List;

/**
 * Settings a caller reads to decide which elements and formats an export produces.
 */
public interface ExportOptions {
    /**
     * 
     * @return the list of all elements chosen for exporting
     */
	public List getExportElements();
	
    /**
     * 
     * @return a string array with the export settings
     */
	public String[] getSetting();

    /**
     * 
     * @param paramsO_excludeI
     *            exclude parameters with opt "I"
     * @return a string array with all parameters as name value pairs
     */
	public String[][] getParameters(boolean paramsO_excludeI);

    /**
     * 
     * @return true if the html selector is selected
     */
    public boolean isHTMLChecked();

    /**
     * 
     * @return true if the pdf selector is selected
     */
    public boolean isPDFChecked();

    /**
     * 
     * @return true if the csv selector is selected
     */
    public boolean isCsvChecked();

    /**
     * 
     * @return true if the ps selector is selected
     */
    public boolean isPSChecked();

    /**
     * 
     * @param subsystem
     *            The active subsystem.
     */
    public void setSubsystem(Subsystem subsystem);
    
    /** Adjusts the given fileName to fit within the ExportOptions.
     * @param fileName the given file name
     * @return the fileName to use for further processing
     */
    public String getFileName(String fileName );

    /**
     * @return <code>true</code> if problems during an export should only be logged, not shown in the GUI
     */
    boolean isQuiet();

}
