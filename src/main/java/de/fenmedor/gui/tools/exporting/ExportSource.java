package de.fenmedor.gui.tools.exporting;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.model.ProjectStore;
import de.fenmedor.model.elems.HTMLExport;

import java.io.File;

/**
 * The export source provides the HTMLExport model element and the stored
 * settings used for exporting.
 * @see de.fenmedor.model.elems.HTMLExport
 */
public interface ExportSource extends SheetTool
{
	/**
	 * The path of the project stylesheet
	 */
	public static final String PROJECT_STYLESHEET = ProjectStore.filesDirectory+File.separator+"project.css";
 
	/**
	 * The path of the setting-file which contains the export settings
	 */
	public static final String SETTINGS_FILE = ProjectStore.filesDirectory+File.separator+"ExportSettings.txt";
	
	/**
	 * The default fontSize of an export
	 */
	public static final String DEFAULT_FONT_SIZE = String.valueOf(9);
	
	/**
	 * The default background color of an export
	 */
	public static final String DEFAULT_BACKGROUND_COLOR = String.valueOf(0x9ACD32);
	
	/**
	 * Returns the HTMLExport ModelElement which represents the source tree for generating the export content
	 */
	public HTMLExport getExport();
	
	/**
	 * Retrieves the setting values which were previously set by user for adding specific look to the export 
	 */
	public String[] getSettingValues();
 }
