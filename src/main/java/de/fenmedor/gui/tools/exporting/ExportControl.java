/*
 * A Swing panel for choosing what to export and how. The user picks elements in a chooser tree, an
 * output file, a stylesheet, output formats, and font and background settings. The constructor
 * copies the export tool's persisted string settings into fields through setSetting before
 * createComponents, because the components take their initial values from those fields; the
 * settings dialog panel is built last. getSetting writes the live widget state back into the same
 * eight-slot layout. getExportElements orders the tree selection for the exporter, and
 * getParameters builds name/value pairs for the HTML frame document from the widgets and the refs
 * of the shared HTMLExport.
 */
package de.fenmedor.gui.tools.exporting;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.AppUtils;
import de.fenmedor.ExtensionFileFilter;
import de.fenmedor.IFileDialogue;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.gui.trees.ChooserTree;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Description;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.HTMLExport;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.util.LogConfigurator;
import de.fenmedor.util.RelativePaths;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Steuerelement für die Auswahl und die Einstellungen des Exports.
 */
public class ExportControl extends AbstractControl implements ExportSettings {

	/**
	 * GUI-Elemente
	 */
	private ChooserTree          selectionTree;
	/**
	 * Holds the export target paths. It is editable only while code sets a value, so the user
	 * changes it through the browse dialog.
	 */
	private JComboBox            fileComboBox;
	private StyledButton         browseButton;
	private StyledButton         browseStylesheetButton;
	private StyledButton         settingButton;
	private JComboBox            fontTypeComboBox;
	private JComboBox            fontSizeComboBox;
	private JCheckBox            htmlCheckBox;
	private JCheckBox            pdfCheckBox;
	private JCheckBox            psCheckBox;
	private JCheckBox            csvCheckBox;
	private JPanel               settingPanel;
	private JColorChooser        colorChooser;
	private JTextField           stylesheetField;

	//Infos
	private boolean   htmlChecked;
	/**
	 * These flags and the font and colour fields below only carry the loaded settings into
	 * createComponents; later reads go to the widgets themselves.
	 */
	private boolean   pdfChecked;
	private boolean   psChecked;
	private boolean   csvChecked;
	private String    fontType;
	private String    fontSize;
	/**
	 * Recently used export paths parsed from settings[2]. When non-empty, the first one is
	 * preselected in the file combo box.
	 */
	private String[]  fileNames;
	/**
	 * A 24-bit RGB value with no alpha, as stored by getSetting, used to seed the colour chooser.
	 */
	private int       backgroundColor;
	/**
	 * The model file name given to the constructor; createFnComboBox derives the suggested export
	 * base name from it.
	 */
	private String    fileName;
	/**
	 * Shared with the export tool. It receives the stylesheet name, its refs feed getParameters,
	 * and getExportElements inserts it ahead of a matrix subsystem.
	 */
	private HTMLExport htmlExport;

	private Subsystem subsystem;

	/**
	 * Rebuilt at the start of each getParameters call, so repeated calls do not accumulate text.
	 */
	private StringBuffer simulationOverview = new StringBuffer();

	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * Used only to construct the placeholder stylesheet text field.
	 */
	private ScreenState2 context;

	private Object    abstraction;
	private JComponent presentation;

	/** Constructors */

	public ExportControl(String defaultFilename, ExportTool2 exportTool, ScreenState2 context) {
		// The order matters: settings must be loaded before components are created, tooltips need
		// the components, and both panels need the finished components.
		this.context = context;
		this.fileName = defaultFilename;
		htmlExport = exportTool.getHtmlExport();
		setSetting(exportTool);
		createComponents();
		setTooltips();
		presentation = createPresentation();
		settingPanel = createSettingPresentation();
	}

	/**
	 * Gibt die Einstellungen zur weiteren Verwendung zurück.
	 *
	 * @return The setting Object[] of the last choise
	 */
	public String[] getSetting() {
		// Slot layout matches setSetting: 0 font type, 1 size, 2 file list, 3 HTML, 4 PDF, 5 PS, 6
		// colour, 7 CSV.
		String[] settings = new String[8];
		settings[0] = (String) fontTypeComboBox.getSelectedItem();
		settings[1] = (String) fontSizeComboBox.getSelectedItem();

		StringBuffer buffer = new StringBuffer();
		// The selected file comes first, followed by up to four more combo entries, five paths at
		// most, joined with File.pathSeparator. The duplicate check searches the whole buffer as
		// text, so an entry that appears inside an earlier path is skipped too. For example,
		// selected "/a/x.pdf" with items "/a/x.pdf" and "/b/y.htm" gives "/a/x.pdf:/b/y.htm" on
		// Unix.
		buffer.append(fileComboBox.getSelectedItem());
		int count = 1;
		for (int i = 0; i < fileComboBox.getItemCount(); i++) {
			String name = (String) fileComboBox.getItemAt(i);
			if (!(buffer.toString().indexOf(name) >= 0)) {
				buffer.append(File.pathSeparator + name);
				count++;
				if (count >= 5)
					break;
			}
		}

		settings[2] = buffer.toString();
		settings[3] = htmlCheckBox.isSelected() ? "true" : "false";
		settings[4] = pdfCheckBox.isSelected() ? "true" : "false";
		settings[5] = psCheckBox.isSelected() ? "true" : "false";
		// Masking off alpha stores plain RGB, so opaque white becomes "16777215", which setSetting
		// parses back with Integer.parseInt.
		settings[6] = String.valueOf(colorChooser.getColor().getRGB() & 0x00ffffff);
		settings[7] = csvCheckBox.isSelected() ? "true" : "false";

		return settings;
	}

	/**
	 * Gibt die gesetzten Einstellungen weiter an die Vorgänge Klasse
	 *
	 * @param exportTool The ExportTool to set
	 */
	private void setSetting(ExportTool2 exportTool) {
		// Needs at least eight entries, and settings[6] must be a decimal integer; otherwise the
		// exception escapes the constructor.
		String[] settings = exportTool.getSettings();

		this.fontType = settings[0];
		this.fontSize = settings[1];
		// StringTokenizer drops empty tokens, so "a::b" yields two file names.
		StringTokenizer token = new StringTokenizer(settings[2], File.pathSeparator);
		this.fileNames = new String[token.countTokens()];
		int i = 0;
		while (token.hasMoreTokens()) {
			String t = token.nextToken();
			this.fileNames[i] = t;
			i++;
		}
		this.htmlChecked = settings[3].equals("true");
		this.pdfChecked = settings[4].equals("true");
		this.psChecked = settings[5].equals("true");
		this.backgroundColor = (Integer.parseInt(settings[6]));
		this.csvChecked = settings[7].equals("true");
	}

	/**
	 * Returns the valid filename due to the export type.
	 *
	 * @param ext The export extension
	 * @return The filename adjusted to the export extension
	 */
	public String getFileName(String ext) {

		// The extension gets the same umlaut transliteration as the file name, so both parts of
		// the result are consistent.
		if (ext != null) {
			// Internationale Umlaute (z.B. deutsche Umlaute unterstützt).
			ext = AppUtils.transliterateUmlauts(ext);
		}
		// The combo box must have a selected item, because the result is dereferenced below.
		String result = (String) fileComboBox.getSelectedItem();

		// die Methode stellt sicher, dass die Funktion auf den Basisnamen
		// des Dateinamen angewendet wird (z.B. bei Aufruf durch
		// getParameters)
		int dirIndex = result.lastIndexOf(File.separator);
		if (dirIndex >= 0) {
			String filePart = AppUtils
					.transliterateUmlauts(result.substring(dirIndex, result.length()));

			result = result.substring(0, dirIndex) + filePart;
		}

		// Matching is case-insensitive but the original string is cut. "/out/Report.HTML" with
		// ".pdf" gives "/out/Report.pdf", and with null gives "/out/Report".
		String lowered = result.toLowerCase();

		if (lowered.endsWith(".htm")) {
			if (null == ext) {
				result = result.substring(0, result.length() - 4);
			} else {
				result = result.substring(0, result.length() - 4) + ext;
			}
		} else if (lowered.endsWith(".html")) {
			if (null == ext) {
				result = result.substring(0, result.length() - 5);
			} else {
				result = result.substring(0, result.length() - 5) + ext;
			}
		} else if (lowered.endsWith(".pdf")) {
			result = result.substring(0, result.length() - 4) + (null == ext ? "" : ext);
		} else if (lowered.endsWith(".ps")) {
			result = result.substring(0, result.length() - 3) + (null == ext ? "" : ext);
		} else /* Neue, nicht-Standarderweiterungen. */ {
			// Unrecognised endings are kept: "/out/r.csv" with ".pdf" becomes "/out/r.csv.pdf",
			// and with null it stays unchanged.
			if (null != ext) {
				result = result + ext;
			}
		}
		return result;
	}

	//TODO Auf smartere Lösung überlegen.

	/**
	 * Liefert eine Liste der zu exportierenden Elemente.
	 * Es wird dabei sichergestellt dass die Übergebenen Elemente der Abstraktion
	 * in der Reihenfolge stehen wie in der Baumstruktur.
	 *
	 * @return List of the selected elements to export
	 */
	public List getExportElements() {
		// Descriptions are moved to the front, then Scenarios, then Paths; other objects are
		// appended in selection order. A selection of Path, Scenario, Description, Chart yields
		// [Description, Scenario, Path, Chart].
		List selection = (List) selectionTree.getSelection();
		List result = new ArrayList();
		for (int i = 0; i < selection.size(); i++) {
			ExportTreeNode node = (ExportTreeNode) selection.get(i);
			Object userObject = node.getUserObject();
			if (userObject instanceof Description) {
				// Each Description is inserted at index 0, which shifts any Scenario or Path
				// already placed one step back.
				result.add(0, userObject);
			} else if (userObject instanceof Scenario) {
				//falls Description vorhanden, stets als zweites aufnehmen.
				boolean isDescriptionFirst = false;
				for (int j = 0; j < result.size(); j++) {
					if (result.get(j) instanceof Description) {
						isDescriptionFirst = true;
						break;
					}
				}
				if (isDescriptionFirst) {
					result.add(1, userObject);
				} else {
					result.add(0, userObject);
				}
			} else if (userObject instanceof Path) {
				boolean isDescriptionFirst = false;
				boolean isScenarioFirst = false;
				//falls Description oder Scenario vorhanden, dahinter aufnehmen.
				for (int j = 0; j < result.size(); j++) {
					Object tmp = result.get(j);
					if (tmp instanceof Description) {
						isDescriptionFirst = true;
					} else if (tmp instanceof Scenario) {
						isScenarioFirst = true;
					}
				}

				if (isDescriptionFirst && isScenarioFirst) {
					result.add(2, userObject);
				} else if (!isDescriptionFirst && isScenarioFirst || isDescriptionFirst && !isScenarioFirst) {
					result.add(1, userObject);
				} else {
					result.add(0, userObject);
				}
			} else {
				/*  Workaround: falls der Node eine Matrix-Node ist,
						* dass Object nicht weiter behandeln, sondern ein HTMLExport
						* und ein Subsystem an die Liste hängen. So wird gewährleistet, dass am Anfang
						* Bilder, Beschreibungen etc stehen, am Ende aber Tabellen.
						*/
				if (userObject instanceof String
						&& userObject.equals(I18N.get("GUI").getString("ExportTool.matrix"))) {
					// The subsystem is read from the parent's second child. If that object is not
					// a Subsystem, the matrix node contributes nothing.
					Object subsystem = ((ExportTreeNode) ((ExportTreeNode) node.getParent()).getChildAt(1)).getUserObject();
					if (subsystem instanceof Subsystem) {
						result.add(htmlExport);
						result.add(subsystem);
					}
				} else {
					result.add(userObject);
				}
			}
		}
		return result;
	}

	/**
	 * getParameters reports this subsystem's externalId, or "default" while it is null.
	 */
	public void setSubsystem(Subsystem subsystem) {
		this.subsystem = subsystem;
	}


	/**
	 * Liefert Parameter für das Rahmendokument für den HTMLExport.
	 * Diese Methode stellt also stellt also die Schnittstelle zu
	 * der Rahmenseite (Framedocument) dar.
	 *
	 * @param forhtml arg für das wie exportieren
	 * @return The Parameters for the framedocument of HTMLExport
	 */

	public String[][] getParameters(boolean forhtml) {
		simulationOverview = new StringBuffer();

		// Row 0 holds the parameter names and row 1 the values, in ten matching columns.
		String[][] parameters = new String[2][10];

		parameters[0][0] = "fontType";
		parameters[1][0] = (String) fontTypeComboBox.getSelectedItem();
		parameters[0][1] = "fontSize";
		parameters[1][1] = (String) fontSizeComboBox.getSelectedItem();
		// getFileName(null) strips a known extension. "/out/Report.html" gives all = "/out/Report"
		// and fileName = "Report", and the image directory names append the localized ending to
		// each.
		String all = getFileName(null);
		String fileName = all.substring(all.lastIndexOf(File.separator) + 1, all.length());
		parameters[0][2] = "dirName";
		parameters[1][2] = fileName + I18N.get("GUI").getString("ExportControl.imagesDirEnding");
		parameters[0][3] = "absDirName";
		parameters[1][3] = all + I18N.get("GUI").getString("ExportControl.imagesDirEnding");
		parameters[0][4] = "titleBackgroundColor";
		String bgColor = Integer.toHexString(colorChooser.getColor().getRGB() & 0x00ffffff);
		// Pads the hex value to six digits, so pure blue "ff" becomes "#0000ff".
		for (int b = bgColor.length(); b < 6; b++)
			bgColor = "0" + bgColor;
		parameters[1][4] = "#" + bgColor;
		parameters[0][5] = "stylesheetName";
		// parameters[1][3] must already be set, because the stylesheet path is computed relative
		// to the image directory.
		parameters[1][5] = getRelativeStylesheetPath(forhtml, parameters[1][3]);
		parameters[0][6] = "externalId";
		if (subsystem == null) {
			parameters[1][6] = "default";
		} else {
			parameters[1][6] = subsystem.getExternalId();
		}
		parameters[0][7] = "filename";
		parameters[1][7] = fileName;


		parameters[0][8] = "linklist";

		/*
			Die Linkliste enthält die externen Ids der gewählten Subsysteme und Diagramme;
			das letzte Element gibt an, ob eine Chart exportiert wird.
		 */

		Chart chart = null;
		List addedIds = new ArrayList();
		// If several Charts appear, the last one wins. Each InputManip adds an overview fragment.
		// Subsystem ids, and Diagram ids taken from the diagram's ref, are kept once each in
		// first-seen order.
		for (int i = 0; i < htmlExport.getRefs().size(); i++) {
			if (htmlExport.getRefs().get(i) instanceof Element2) {
				Element2 currentElement = (Element2) htmlExport.getRefs().get(i);
				if (currentElement instanceof Chart) {
					chart = (Chart) currentElement;
				} else if (currentElement instanceof InputManip) {
					InputManip inputManip = (InputManip) currentElement;
					simulationOverview.append(generateSimulationOverviewString(inputManip));
				} else if (currentElement instanceof Subsystem) {
					String iid = (String) currentElement.getProperty("externalId");
					if (!addedIds.contains(iid)) {
						addedIds.add(iid);
					}
				} else if (currentElement instanceof Diagram) {
					String iid = (String) ((Diagram) currentElement).getRef().getProperty("externalId");
					if (!addedIds.contains(iid)) {
						addedIds.add(iid);
					}
				}
			}
		}

		// The chart flag is always appended, so the link list is never empty. Ids "s1" and "s2"
		// with a chart give "s1#s2#true".
		if (chart != null) {
			addedIds.add("true");
		} else {
			addedIds.add("false");
		}

		StringBuffer selectedIds = new StringBuffer();
		for (int k = 0; k < addedIds.size(); k++) {
			selectedIds.append((String) addedIds.get(k));
			if (k < addedIds.size() - 1) { // um den String nicht mit "#" abzuschließen
				selectedIds.append("#");
			}
		}
		logger.log(Level.FINE, "ExportControl: selected ids =" + selectedIds);
		parameters[1][8] = selectedIds.toString();
		parameters[0][9] = "simulationOverview";
		// Trimming removes only outer whitespace; the fragments stay concatenated without
		// separators.
		parameters[1][9] = simulationOverview.toString().trim();
		return parameters;
	}

	/**
	 * Liefert die relative Stylesheetposition-angeben aus.
	 * Falls forhtml true ist, ist es in Meinung der Auslagerung (für HTml-Datei).
	 * Falls false, ist die Stylesheet-Position für die Dateien zum Converting(wie PDF und PS).
	 *
	 * @param forhtml Ausgangspunkt für den Stylesheetpfad Berechnugn
	 * @param all absoluter Pfad des Bilderverzeichnisses
	 * @return der relative Pfad zum Stylesheet
	 */
	private String getRelativeStylesheetPath(boolean forhtml, String all) {

		// For HTML the stylesheet is resolved relative to the image directory itself. Otherwise it
		// is resolved against that directory's parent, which is where the export file lies. If the
		// separator is absent or at index 0, the path is used unchanged.
		String stylesheetName = htmlExport.getStylesheetName();
		String filepath = "";

		if (forhtml) {
			filepath = all;
		} else {
			int lindex = all.lastIndexOf(File.separator);
			if (lindex > 0) {
				filepath = all.substring(0, lindex);
			} else {
				filepath = all;
			}
		}

		String subPath = RelativePaths.relativize(stylesheetName, filepath);


		return subPath;
	}

	/**
	 * Generiert einen String, der die Daten (hauptsächlich Simulationseinstellungen) der inputManip nach
	 * bestimmten Muster enthält.
	 *
	 * @param inputManip Die inputManip
	 * @return der String mit den Nutzdaten
	 */
	public static String generateSimulationOverviewString(InputManip inputManip) {
		// Produces "name (kind)]value[" with localized kind words. An input Factor "A" with
		// formula "x+1" gives "A (" + the Input term + ")]x+1[". A Factor that is neither input
		// nor "level" gives "B ()][".
		StringBuffer sbuf = new StringBuffer();
		Element2 element = inputManip.getRef();
		sbuf.append(element.getName());
		sbuf.append(" (");
		if (element instanceof Factor) {
			Factor factor = (Factor) element;
			if (factor.isInput()) {
				sbuf.append(I18N.get("Glossary").getString("Input"));
			} else if ("level".equals(factor.getType())) {
				sbuf.append(I18N.get("Glossary").getString("Level"));
			}
		} else if (element instanceof Interaction) {
			sbuf.append(I18N.get("Glossary").getString("Interaction"));
		}
		sbuf.append(")");
		sbuf.append("]");
		if (element instanceof Factor) {
			Factor factor = (Factor) element;
			if (factor.isInput()) {
				sbuf.append(factor.getFormulaText());
			} else if ("level".equals(factor.getType())) {
				sbuf.append(factor.getInitialValue());
			}
		} else if (element instanceof Interaction) {
			// For interactions the value part is the "delay" property, appended through its string
			// form.
			sbuf.append(element.getProperty("delay"));
		}
		sbuf.append("[");
		return sbuf.toString();
	}


	/**
	 * Returns if the HTML-Element should be exported or not.
	 *
	 * @return True, if the element is checked
	 */
	public boolean isHTMLChecked() {
		// Reads the live checkbox; htmlChecked only holds the value loaded at construction, and
		// the other format getters work the same way.
		return htmlCheckBox.isSelected();
	}

	/**
	 * Returns if the PDF-Element should be exported or not.
	 *
	 * @return True, if the element is checked
	 */
	public boolean isPDFChecked() {
		return pdfCheckBox.isSelected();
	}

	/**
	 * Returns if the PS-Element should be exported or not.
	 *
	 * @return True, if the element is checked
	 */
	public boolean isPSChecked() {
		return psCheckBox.isSelected();
	}

	/**
	 * Returns if the CSv-Element should be exported or not.
	 *
	 * @return True, if the element is checked
	 */
	public boolean isCsvChecked() {
		return csvCheckBox.isSelected();
	}

	public Object getAbstraction() {
		return abstraction;
	}

	public void setAbstraction(Object abstraction) {
		// Keeps the tree in sync, since the tree was created before any abstraction was set.
		this.abstraction = abstraction;
		selectionTree.setAbstraction(abstraction);
	}

	/** Presentation */

	public JComponent getPresentation() {
		return presentation;
	}

	public void dispose() {
		selectionTree.dispose();
	}

	/**
	 * The argument is ignored; the panel is only laid out and painted again.
	 */
	public void refresh(Object abstraction) {
		presentation.revalidate();
		presentation.repaint();
	}

	public void setSelection(Object sel) {
		selectionTree.setSelection(sel);
	}

	/**
	 * Screen initialization *
	 */

	private void createComponents() {

		//Initialisierung der Dokumentenauswahl
		selectionTree = new ChooserTree(
				I18N.get("GUI").getString("ExportControl.selectionHeader"),
				(SelectableTreeNode) abstraction);
		// The abstraction field is still unset at this point; setAbstraction later passes the real
		// one to the tree.
		selectionTree.setFont(GuiUtilities.getDefaultFont());

		//Initialisierung der Eingabekomponenten für die Einstellungen
		colorChooser = createColorChooser();

		browseButton = new StyledButton(I18N.get("GUI").getString("ExportControl.browse"));
		// The stylesheet flag is false here, so the initializer picks the export-file filter and a
		// confirmed choice goes into the file combo box.
		browseButton.addActionListener(new ActionListener() {

			private ExtensionFileFilter fileFilter;
			private boolean stylesheet = false;

			{
				if (!stylesheet) {
					fileFilter = new ExtensionFileFilter(
							"Export-file(*.htm;*.html;*.pdf;*.ps;*.csv)", new String[] { "html", "htm",
							"pdf", "ps", "csv" });
				} else {
					fileFilter = new ExtensionFileFilter("Stylesheet-file(*.css)", new String[] { "css" });
				}
			}

			public void actionPerformed(ActionEvent ev) {
				File file;
				if (stylesheet) {
					file = new File(stylesheetField.getText());
				} else {
					file = new File((String) fileComboBox.getSelectedItem());
				}
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setCurrentDirectory(file);
				fileChooser.setSelectedFile(file);
				fileChooser.setFileFilter(fileFilter);
				int result = fileChooser.showSaveDialog(getPresentation());

				if (JFileChooser.APPROVE_OPTION == result) {
					file = fileChooser.getSelectedFile();
					if (file != null) {
						if (stylesheet) {
							if (setStylesheetName(file.getAbsolutePath())) {
								stylesheetField.setText(file.getAbsolutePath());
								htmlExport.setStylesheetName(stylesheetField.getText());
							}
						} else { //export file
							// The combo box is made editable briefly because a non-editable
							// JComboBox ignores setSelectedItem for values not in its list; it is
							// locked again afterwards.
							fileComboBox.setEditable(true);
							fileComboBox.setSelectedItem(file.getAbsolutePath());
							fileComboBox.setToolTipText(file.getAbsolutePath());
							fileComboBox.setEditable(false);
						}
					}
				}
			}
		});

		browseStylesheetButton = new StyledButton(
				I18N.get("GUI").getString("ExportControl.browseStylesheet"));
		// The same listener body as the browse button, but the flag is true, so it filters *.css
		// and passes the choice through setStylesheetName validation.
		browseStylesheetButton.addActionListener(new ActionListener() {

			private ExtensionFileFilter fileFilter;
			private boolean stylesheet = true;

			{
				if (!stylesheet) {
					fileFilter = new ExtensionFileFilter(
							"Export-file(*.htm;*.html;*.pdf;*.ps;*.csv)", new String[] { "html", "htm",
							"pdf", "ps", "csv" });
				} else {
					fileFilter = new ExtensionFileFilter("Stylesheet-file(*.css)", new String[] { "css" });
				}
			}

			public void actionPerformed(ActionEvent ev) {
				File file;
				if (stylesheet) {
					file = new File(stylesheetField.getText());
				} else {
					file = new File((String) fileComboBox.getSelectedItem());
				}
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setCurrentDirectory(file);
				fileChooser.setSelectedFile(file);
				fileChooser.setFileFilter(fileFilter);
				int result = fileChooser.showSaveDialog(getPresentation());

				if (JFileChooser.APPROVE_OPTION == result) {
					file = fileChooser.getSelectedFile();
					if (file != null) {
						if (stylesheet) {
							if (setStylesheetName(file.getAbsolutePath())) {
								stylesheetField.setText(file.getAbsolutePath());
								htmlExport.setStylesheetName(stylesheetField.getText());
							}
						} else { //export file
							fileComboBox.setEditable(true);
							fileComboBox.setSelectedItem(file.getAbsolutePath());
							fileComboBox.setToolTipText(file.getAbsolutePath());
							fileComboBox.setEditable(false);
						}
					}
				}
			}
		});
		settingButton = new StyledButton(I18N.get("GUI").getString("ExportControl.setting"));
		settingButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// The current font and colour are snapshotted before the dialog opens, because the
				// dialog edits the shared widgets directly. Cancel restores the snapshot, and OK
				// keeps the edits.
				OkCancelDialog okid = new OkCancelDialog(true, true);
				String fontStandardType = (String) fontTypeComboBox.getSelectedItem();
				String fontStandardSize = (String) fontSizeComboBox.getSelectedItem();
				Color backgroundStandardColor = colorChooser.getColor();
				int res = okid
						.showDialog(settingPanel, I18N.get("GUI").getString("ExportControl.setting_title"),
								null);
				if (res == OkCancelDialog.RESULT_CANCEL) {
					fontTypeComboBox.setSelectedItem(fontStandardType);
					fontSizeComboBox.setSelectedItem(fontStandardSize);
					colorChooser.setColor(backgroundStandardColor);
				}

			}
		});
		settingButton.setToolTipText(I18N.get("GUI").getString("ExportControl.setting.tooltip"));

		String[] fontNames

				= GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		fontTypeComboBox = new StyledComboBox(fontNames);
		fontTypeComboBox.setSelectedItem(fontType);

		fontSizeComboBox = new StyledComboBox();
		fontSizeComboBox.setFont(GuiUtilities.getDefaultFont());
		// Offers sizes 5 through 20. A stored size outside that range is not in the list.
		for (int i = 5; i < 21; i++) {
			fontSizeComboBox.addItem(Integer.toString(i));
		}
		fontSizeComboBox.setSelectedItem(fontSize);

		fileComboBox = createFnComboBox();
		// The tooltip follows the selected path, because the box may be too narrow to show it in
		// full.
		fileComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				fileComboBox.setToolTipText(e.getItem().toString());
			}
		});
		/**
		 * Initialisierung der Ausgabeformate
		 */
		htmlCheckBox = new DecisiveCheckBox(" HTML   ");
		htmlCheckBox.setSelected(htmlChecked);

		pdfCheckBox = new DecisiveCheckBox(" PDF    ");
		pdfCheckBox.setSelected(pdfChecked);

		psCheckBox = new DecisiveCheckBox(" PS     ");
		psCheckBox.setSelected(psChecked);

		csvCheckBox = new DecisiveCheckBox(" CSV     ");
		csvCheckBox.setSelected(csvChecked);

		stylesheetField = createStylesheetField();
	}

	private JTextField createStylesheetField() {
		// The name is validated both when focus leaves the field and when Enter is pressed, so
		// typed paths reach htmlExport either way.
		final JTextField result = new PlaceholderTextField(context);
		result.setText(htmlExport.getStylesheetName());
		result.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				setStylesheetName(result.getText());
			}
		});
		result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setStylesheetName(result.getText());
			}
		});

		return result;
	}

	private boolean setStylesheetName(String val) {
		boolean result;
		// A missing file is accepted only when it equals the default stylesheet path exactly as a
		// string. Any other missing path is reported, the field reverts to the current htmlExport
		// name, and the method returns false so callers skip their own update.
		String defaultStylesheetName = new File(ExportTool2.defaultStylesheet).toString();
		if (!new File(val).exists() && !val.equals(defaultStylesheetName)) {
			LogConfigurator.getErrorHandler().userError(
					"ExportControl.setStylesheetName_file_{0}_does_not_exist", val);
			stylesheetField.setText(htmlExport.getStylesheetName());
			result = false;
		} else {
			htmlExport.setStylesheetName(val);
			result = true;
		}
		return result;
	}

	/**
	 * Creates the filename ComboBox and fills it in as a dropdown
	 * with the content of fileNames[]
	 *
	 * @return The filename combobox
	 */
	private JComboBox createFnComboBox() {

		// First ".xml" is removed, then each known extension in array order, each checked against
		// the already shortened name, so "m<ext>.xml" loses both endings. The base is only
		// preselected when no saved file names exist, and it is always used as the tooltip.
		String base = fileName;
		// The ".xml" suffix and then each known fenmedor extension are removed from the model file
		// name, to form the suggested base name.
		if (base.endsWith(".xml")) {
			base = base.substring(0, base.length() - 4);
		}

		for (int i = 0; i < IFileDialogue.fenmedorExtensions.length; i++) {
			String ext = IFileDialogue.fenmedorExtensions[i];
			int extLen = ext.length();

			if (base.endsWith(ext)) {
				base = base.substring(0, base.length() - extLen);
			}
		}
		JComboBox result = new StyledComboBox(fileNames);
		result.setFont(GuiUtilities.getDefaultFont());
		// Editable so that setSelectedItem accepts the base name even though it is not in the
		// list; it is locked again below.
		result.setEditable(true);

		// pre-select the last used filename if not empty
		if (fileNames != null && fileNames.length >= 1) {
			result.setSelectedItem(fileNames[0]);
		} else {
			result.setSelectedItem(base);
		}

		result.setToolTipText(base);
		result.setEditable(false);

		return result;
	}

	private JColorChooser createColorChooser() {
		// Color(int) reads only the low 24 bits, so the chooser starts with an opaque colour.
		return new JColorChooser(new Color(backgroundColor));
	}

	private JComponent createPresentation() {

		// Components sit in the even-numbered columns and rows; the odd ones are fixed gaps. The
		// tree spans columns 2 to 12 in the 110dlu row.
		FormLayout layout = new FormLayout(
				"7dlu,50dlu,5dlu,50dlu,5dlu,50dlu,5dlu,107dlu,10dlu,pref,10dlu,pref,6dlu",
				"9dlu,110dlu,10dlu, pref,5dlu,pref,5dlu, pref,5dlu,pref,5dlu,pref,2dlu,pref");

		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);

		builder.add(selectionTree, cc.xyw(2, 2, 11));

		builder.add(new DecisiveLabel(I18N.get("GUI").getString("ExportControl.styleSheet")),
				cc.xyw(2, 4, 3));
		builder.add(stylesheetField, cc.xyw(2, 6, 9));
		builder.add(browseStylesheetButton, cc.xy(12, 6));

		builder.add(new DecisiveLabel(I18N.get("GUI").getString("ExportControl.fileLocation")),
				cc.xyw(2, 8, 3));
		builder.add(fileComboBox, cc.xyw(2, 10, 7));
		builder.add(browseButton, cc.xy(10, 10));

		builder.add(new DecisiveLabel(I18N.get("GUI").getString("ExportControl.exportFormat")),
				cc.xy(2, 12)
		);
		builder.add(htmlCheckBox, cc.xy(2, 14));
		builder.add(pdfCheckBox, cc.xy(4, 14));
		builder.add(psCheckBox, cc.xy(6, 14));
		builder.add(csvCheckBox, cc.xy(8, 14));
		// The settings button shares row 10 with the file combo box, in column 12 under the
		// stylesheet browse button.
		builder.add(settingButton, cc.xy(12, 10));
		return builder.getPanel();
	}

	/**
	 * Always false for this control.
	 */
	public boolean isQuiet() {
		return false;
	}


	private JPanel createSettingPresentation() {
		// Shown inside the OK/Cancel dialog by the settings button. The colour chooser spans rows
		// 8 to 10, including the 220dlu row.
		FormLayout layout = new FormLayout(
				"7dlu,80dlu,5dlu,30dlu,5dlu,160dlu,5dlu,7dlu",
				"7dlu,pref,5dlu,pref,5dlu,pref,5dlu,220dlu,5dlu,pref,7dlu");

		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);

		builder.add(new DecisiveLabel(I18N.get("GUI").getString("ExportControl.type")), cc.xy(2, 2));
		builder.add(fontTypeComboBox, cc.xywh(4, 2, 3, 1));

		builder.add(new DecisiveLabel(I18N.get("GUI").getString("ExportControl.size")), cc.xy(2, 4));
		builder.add(fontSizeComboBox, cc.xywh(4, 4, 3, 1));

		builder.add(new DecisiveLabel(I18N.get("GUI").getString("ExportControl.bgcolor")), cc.xyw(2, 6, 4));
		builder.add(colorChooser, cc.xywh(2, 8, 5, 3));

		return builder.getPanel();
	}

	/**
	 * Set the tooltips to the components
	 */
	private void setTooltips() {
		// Must run after createComponents, because every component referenced here is created
		// there.
		fontTypeComboBox.setToolTipText(I18N.get("GUI").getString("ExportControl.fontType.tooltip"));
		fontSizeComboBox.setToolTipText(I18N.get("GUI").getString("ExportControl.fontSize.tooltip"));
		htmlCheckBox.setToolTipText(I18N.get("GUI").getString("ExportControl.html.tooltip"));
		pdfCheckBox.setToolTipText(I18N.get("GUI").getString("ExportControl.pdf.tooltip"));
		psCheckBox.setToolTipText(I18N.get("GUI").getString("ExportControl.ps.tooltip"));
		csvCheckBox.setToolTipText(I18N.get("GUI").getString("ExportControl.csv.tooltip"));
		browseButton.setToolTipText(I18N.get("GUI").getString("ExportControl.browse.tooltip"));
		browseStylesheetButton.setToolTipText(I18N.get("GUI")
				.getString("ExportControl.browseStylesheet.tooltip")
		);
	}

}
