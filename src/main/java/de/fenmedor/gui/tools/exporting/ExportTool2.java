/*
 * Declares the constants and the export call that export tools share; ExportRobot uses
 * defaultStylesheet whenever no existing css file is given, and calls runSimulationExport once per
 * opened model with itself as the ExportSettings.
 */
package de.fenmedor.gui.tools.exporting;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.model.ProjectStorage;
import de.fenmedor.model.elems.HTMLExport;
import de.fenmedor.model.elems.Project;

import java.io.File;

/**
 * Export tool contract; defaults here are resolved against the project files directory.
 */
public interface ExportTool2 extends SheetTool {

	public static final String defaultStylesheet = ProjectStorage.filesDirectory
			+ File.separator + "project.css";

	public static final String settingsFile = ProjectStorage.filesDirectory
			+ File.separator + "ExportSettings.txt";

	public static final String defaultFontSize = String.valueOf(9);

	public static final String defaultExportId = String.valueOf(10145074);

	public abstract HTMLExport getHtmlExport();

	public abstract String[] getSettings();

    /**
     * ExportRobot treats a false result as a failed simulation part, but still counts the model as
     * exported.
     */
    public boolean runSimulationExport(Project project, HTMLExport htmlExport,
            ExportSettings settings);

}
