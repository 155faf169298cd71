/*
 * Builds a feedback form and turns its state into a plain-text report. The constructor creates
 * every field, radio button and checkbox first and calls createLayout() last, because the layout
 * adds these final components. createFeedbackReport() reads those components and adds data from
 * ResourceLoader, ModelerSettings, LogConfigurator and the JVM system properties. It adds project
 * data only when the checkbox allows it, taking that data from the BugReportSource passed to the
 * constructor. The tool calls it with Unix newlines when saving and with CRLF when sending or
 * mailing.
 */
package de.fenmedor.gui.tools.bugs;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.util.LogConfigurator;

import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Sheet for composing a feedback report: type, description, sender, email and options. It turns
 * these into the plain-text report that is sent or saved.
 */
public class BugReportControl extends AbstractSheet {

	/**
	 * Set only through setAbstraction(), which casts to JComponent, so any other non-null type
	 * throws ClassCastException there.
	 */
	private JComponent abstraction;

	private final JComponent presentation;

	private final JTextField senderField;

	private final DecisiveTextArea descriptionArea;

	private final JTextField emailField;

	private final JCheckBox includeProjectFileBox;

	private final JCheckBox saveFeedbackBox;

	private final ButtonGroup reportTypeGroup;

	private final JRadioButton commentButton;

	private final JRadioButton bugButton;

	private final JRadioButton requestButton;

	/**
	 * Supplied by the source's send action, so clicking it runs the tool's code, not code in this
	 * sheet.
	 */
	private final JButton sendButton;

	public BugReportControl(BugReportSource tool, ScreenState2 ss) {
		// The superclass keeps this source as tool, which createFeedbackReport() later casts back
		// to BugReportSource for the project file data.
		super(tool);
		// The description area is bound to the abstraction field, which is still null at this
		// point in the constructor.
		descriptionArea = createDescriptionArea(ss);
		sendButton = tool.getSendButton();
		bugButton = new FontRadioButton(I18N.get("GUI").getString(
				"BugReportControl.reportType_Bug"));
		commentButton = new FontRadioButton(I18N.get("GUI").getString(
				"BugReportControl.reportType_Comment"));
		requestButton = new FontRadioButton(I18N.get("GUI").getString(
				"BugReportControl.reportType_Request"));
		// Bug is preselected so the report always has a type.
		bugButton.setSelected(true);
		reportTypeGroup = new ButtonGroup();
		reportTypeGroup.add(bugButton);
		reportTypeGroup.add(commentButton);
		reportTypeGroup.add(requestButton);
		includeProjectFileBox = new DecisiveCheckBox(I18N.get("GUI").getString(
				"BugReportControl.includeProjectFileButtonTitle"));
		includeProjectFileBox.setHorizontalTextPosition(SwingConstants.LEFT);
		saveFeedbackBox = new DecisiveCheckBox(I18N.get("GUI").getString(
				"BugReportControl.saveFeedback"));
		saveFeedbackBox.setHorizontalTextPosition(SwingConstants.LEFT);
		senderField = createSenderField(ss);
		emailField = createEmailAdrField(ss);
		// Must stay the last step: every component it places has to be assigned already, or the
		// builder receives null.
		presentation = createLayout();
	}

	private DecisiveTextArea createDescriptionArea(ScreenState2 ss) {
		BeanControl control = new BeanControl(abstraction, "description",
				new DecisiveTextArea(ss), "text");
		return (DecisiveTextArea) control.getPresentation();
	}

	private JTextField createEmailAdrField(ScreenState2 ss) {
		JTextField f = new PlaceholderTextField(ss);
		// Starts with a placeholder address, and whatever text remains is copied unchanged into
		// the report's email section.
		f.setText("name@mail.example");
		return f;
	}

	private JTextField createSenderField(ScreenState2 ss) {
		JTextField f = new PlaceholderTextField(ss);
		f.setText(System.getProperty("user.name"));
		return f;
	}

	/**
	 * Rows alternate content and gaps. For example, the type radios sit on row 4 and the sender
	 * field on row 13. Changing a row spec shifts every index below it.
	 */
	private JComponent createLayout() {
		final String lineSep = "7dlu";
		final String rowSep = "3dlu";
		String typeGroupSpec = "9dlu, " + rowSep + ", 14dlu";
		String descriptionSpec = "9dlu,3dlu,3dlu,48dlu";
		String senderSpec = "9dlu, " + rowSep + ", 14dlu";
		String emailSpec = "9dlu, " + rowSep + ", 14dlu";
		String sendButtonSpec = "14dlu";
		// Columns 2, 4 and 6 hold content between 5dlu gaps. The row spec expands to 21 rows: 1
		// gap, 2–4 type (label, gap, radios), 5 gap, 6–9 description, 10 gap, 11–13 sender, 14
		// gap, 15–17 email, 18 gap, 19 checkboxes, 20 gap, 21 send button.
		FormLayout layout = new FormLayout(
				"7dlu, 60dlu, 5dlu, 60dlu, 5dlu, 45dlu,7dlu",
				lineSep + "," + typeGroupSpec + "," + lineSep + ","
						+ descriptionSpec + "," + lineSep + "," + senderSpec
						+ "," + lineSep + "," + emailSpec + "," + lineSep + ","
						+ "14dlu" + "," + lineSep + "," + sendButtonSpec);
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);
		builder.add(new DecisiveLabel(I18N.get("GUI").getString(
				"BugReportControl.typeChooserLabel")), cc.xyw(2, 2, 5));
		builder.add(bugButton, cc.xy(2, 4));
		builder.add(commentButton, cc.xy(4, 4));
		builder.add(requestButton, cc.xy(6, 4));
		builder.add(new DecisiveLabel(I18N.get("GUI").getString(
				"BugReportControl.descriptionArea.label")), cc.xyw(2, 6, 5));
		// The description spans rows 8–9, which are the "3dlu,48dlu" part of its spec, under the
		// label on row 6.
		builder.add(descriptionArea.createScrollPane(), cc.xywh(2, 8, 5, 2));
		builder.add(new DecisiveLabel(I18N.get("GUI").getString(
				"BugReportControl.sender.label")), cc.xy(2, 11));
		builder.add(senderField, cc.xyw(2, 13, 5));
		builder.add(new DecisiveLabel(I18N.get("GUI").getString(
				"BugReportControl.emailAddress.label")), cc.xyw(2, 15, 5));
		builder.add(emailField, cc.xyw(2, 17, 5));
		builder.add(includeProjectFileBox, cc.xy(2, 19));
		// Spans columns 4 to 6 on one row, so its left-placed label has room beside the
		// project-file box in column 2.
		builder.add(saveFeedbackBox, cc.xywh(4, 19, 3, 1));
		builder.add(sendButton, cc.xy(4, 21));
		return builder.getPanel();
	}

	/**
	 * Returns the selected button's action command, or "" if none is selected.
	 */
	private String getReportType() {
		Enumeration en = reportTypeGroup.getElements();
		while (en.hasMoreElements()) {
			JRadioButton b = (JRadioButton) en.nextElement();
			if (b.isSelected()) {
				// Swing falls back to the button text when no action command has been set, so the
				// report then shows the localized label.
				return b.getActionCommand();
			}
		}
		return "";
	}

	private boolean allowProjectFile() {
		return includeProjectFileBox.isSelected();
	}

	/**
	 * saveReport() checks this after writing the report file to decide whether to offer a second
	 * copy.
	 */
	protected boolean wantsToSaveFeedbackReport() {
		return saveFeedbackBox.isSelected();
	}

	/**
	 * Create an error report.
	 * 
	 * @param useUnixNewlines
	 *            If false use linebreaks for MS-OS, otherwise
	 *            UNIX-linebreaks.
	 */
	protected StringBuffer createFeedbackReport(boolean useUnixNewlines) {
		// Marker zur Trennung von Bericht-Teilen
		String lineBreakString = "\r\n";
		// Each section is written as two line breaks followed by a header and its value. With Unix
		// newlines, the start of the report is "\n\nREPORT TYPE: " followed by the type. The
		// description and system log headers end in a fixed "\n\n" in both modes.
		if (useUnixNewlines) // teste mit Unix-Zeilenumbruch
			lineBreakString = "\n";

		StringBuffer feedbackBuffer = new StringBuffer();

		feedbackBuffer.append(lineBreakString + lineBreakString
				+ "REPORT TYPE: ");
		feedbackBuffer.append(getReportType());

		feedbackBuffer.append(lineBreakString + lineBreakString + "DATE: ");
		// Formatted with the default locale's short date and time style.
		feedbackBuffer.append(DateFormat.getInstance().format(new Date()));

		feedbackBuffer.append(lineBreakString + lineBreakString
				+ "PRODUCT NAME: ");
		feedbackBuffer.append(ResourceLoader.getLicenceName());

		feedbackBuffer.append(lineBreakString + lineBreakString
				+ "INTERNAL PRODUCT VERSION: ");
		feedbackBuffer.append(ResourceLoader.getInternalVersion());

		feedbackBuffer.append(lineBreakString + lineBreakString
				+ "EXTERNAL PRODUCT VERSION: ");
		feedbackBuffer.append(ResourceLoader.getExternalVersion());

		// Absender dazu
		feedbackBuffer.append(lineBreakString + lineBreakString
				+ "AUTHOR NAME: ");
		// Sender and email are copied exactly as typed, with no check.
		feedbackBuffer.append(senderField.getText());

		feedbackBuffer.append(lineBreakString + lineBreakString
				+ "AUTHOR EMAIL ADDRESS: ");
		feedbackBuffer.append(emailField.getText());

		feedbackBuffer.append(lineBreakString + lineBreakString
				+ "USERNAME (First4Serial): ");

		// The first three characters of the serial are appended. A serial shorter than four
		// characters becomes "none", which is then cut to "non".
		String sn = ModelerSettings.getLicenceSerialNumber();
		if (sn.length() < 4)
			sn = "none";
		// For user name "u" and serial "ABCD1234", the line reads "u ABC".
		feedbackBuffer.append(ModelerSettings.getLicenceUserName() + " "
				+ sn.substring(0, 3));

		// Kommentar/Beschreibung des Problems
		feedbackBuffer.append(lineBreakString + lineBreakString + "DESCRIPTION/COMMENT:\n\n");
		feedbackBuffer.append(descriptionArea.getText());

		// error log und fehlermeldung
		feedbackBuffer.append(lineBreakString + lineBreakString + "SYSTEM LOG:\n\n");
		// Adds the whole current log text, including the severe entries from the tool's validator
		// listener.
		feedbackBuffer.append(LogConfigurator.getLogText());

		// ProjektDateiName und Projektdateiinhalt
		if (allowProjectFile()) {
			// Safe only because the constructor takes a BugReportSource and hands it to the
			// superclass as tool.
			BugReportSource source = (BugReportSource) tool;
			feedbackBuffer.append(lineBreakString + lineBreakString + "NAME OF PROJECT FILE:"
					+ lineBreakString + lineBreakString);
			feedbackBuffer.append(source.getProjectFileName());
			feedbackBuffer.append(lineBreakString + lineBreakString + "CONTENTS OF PROJECT FILE:"
					+ lineBreakString + lineBreakString);
			// Contents come from the source's in-memory project export. On a close failure this is
			// an error text rather than the project.
			feedbackBuffer.append(source.getProjectFileContents());
		}

		feedbackBuffer.append(lineBreakString + lineBreakString + "JAVA SYSTEM PROPERTIES:"
				+ lineBreakString + lineBreakString);
		// Every JVM system property is listed as "name:\tvalue", one per line.
		for (Iterator propertyNames = System.getProperties().keySet().iterator(); propertyNames
				.hasNext();) {

			final String propName = (String) propertyNames.next();
			feedbackBuffer.append(propName).append(":\t").append(
					System.getProperty(propName)).append(lineBreakString);
		}
		// The two feature flags follow the property list, each on its own line.
		feedbackBuffer.append(lineBreakString);
		
		feedbackBuffer.append("PROCESS MODELER FEATURE active = ").append(ModelerSettings.isShowProcessModelerFeature());
		feedbackBuffer.append(lineBreakString);
		feedbackBuffer.append("OLAP MODELER FEATURE active = ").append(ModelerSettings.isShowOlapFeature());
		feedbackBuffer.append(lineBreakString);

		// "END" closes the report.
		feedbackBuffer.append(lineBreakString + lineBreakString + "END"
				+ lineBreakString);
		// openMailClient() splits this text at "AUTHOR NAME:" and "DESCRIPTION/COMMENT", so
		// renaming those headers changes the mail subject and body.
		return feedbackBuffer;

	}

	public Object getAbstraction() {
		return abstraction;
	}

	public void setAbstraction(Object source) {
		// A null source is accepted. The description binding created in the constructor keeps the
		// null it saw then.
		abstraction = (JComponent) source;
	}

	public JComponent getPresentation() {
		return presentation;
	}

	public void dispose() {
		// Nothing needed.
	}

	/**
	 * The argument is ignored. Only the panel is laid out and repainted again.
	 */
	public void refresh(Object source) {
		presentation.revalidate();
		presentation.repaint();
	}

	// Feedback report has no selection.
	public void setSelection(Object selection) {
		throw new UnsupportedOperationException(
				"Feedback report has no selection.");
	}

	public Object getSelection() {
		return null;
	}

	/**
	 * instantiateSheet() uses this to preset the description with a localized text when the sheet
	 * opens for a text component. It replaces any text already present.
	 */
	protected void setMessage(String message) {
		descriptionArea.setText(message);
	}

}
