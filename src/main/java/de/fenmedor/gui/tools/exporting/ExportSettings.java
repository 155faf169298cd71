package de.fenmedor.gui.tools.exporting;

import de.fenmedor.model.elems.Subsystem;

import java.util.List;

/**
 * What an export run takes from its settings: the target file, the chosen formats,
 * the chosen elements and the parameters of the frame document.
 */
public interface ExportSettings {

	/** The target file name, adjusted to the export extension (null for none). */
	public String getFileName(String ext);

	/**
	 * One separate flag per output format; they are not a single choice.
	 */
	public boolean isHTMLChecked();

	public boolean isPDFChecked();

	public boolean isPSChecked();

	public boolean isCsvChecked();

	/** True for an export without dialogs (command line). */
	public boolean isQuiet();

	/** The selected elements to export. */
	public List getExportElements();

	/** The setting values to be stored for the next export. */
	public String[] getSetting();

	/** Parameters for the frame document of the HTML export. */
	public String[][] getParameters(boolean forhtml);

	/** The subsystem the next parameters are built for. */
	public void setSubsystem(Subsystem subsystem);
}
