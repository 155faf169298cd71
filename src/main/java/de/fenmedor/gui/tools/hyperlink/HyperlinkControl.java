/*
 * Provides a three-tab sheet for entering a hyperlink to a web address, a mail address or a file,
 * and turns that entry into tagged text. The tab order matches the HyperlinkTags arrays, so
 * getResult uses the selected tab index to pick the opening and closing tags. The URL tab uses a
 * single field for both the address and the display name; a button switches between them and keeps
 * each in urlText and nameText. getResult reads the fields of the selected tab, and for files it
 * may copy the chosen file into the project's relative directory and keep only the relative name.
 */
package de.fenmedor.gui.tools.hyperlink;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;
import de.fenmedor.util.LogConfigurator;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.io.FileUtils;

public class HyperlinkControl extends AbstractSheet {
	/**
	 * Returned by getResult when the selected tab has no input, so no tags are produced at all.
	 */
	private final String placeholder = "";

	private JComponent panel;

	private JTextField mailField;

	private JTextField fileField;

	private JTextField urlField;

	/**
	 * Stored URL and name from the URL tab; commas are stripped from both because getResult joins
	 * them with a comma.
	 */
	private String urlText = "";

	private String nameText = "";

	private JLabel urlLabel;

	private JTabbedPane tabs;

	private ConfirmDialog fileDialogs;

	private Project project;

	/**
	 * Takes the dialog handler and the project from the screen state, so both must be available at
	 * construction.
	 */
	public HyperlinkControl(HyperlinkTags parent,
			ScreenState2 screenState, boolean html) {
		super(parent);
		fileDialogs = screenState.getDialogHandler();
		project = screenState.getModel().getProject();
		createPresentation(html);
	}

	private void createPresentation(boolean html) {
		panel = new JPanel(new BorderLayout());
		tabs = new JTabbedPane(JTabbedPane.TOP);
		JComponent urlTab = createURLTab();
		String title =
				I18N.get("GUI").getString("HyperlinkControl.URL_TITLE");
		tabs.addTab(title, urlTab);
		title = I18N.get("GUI").getString("HyperlinkControl.Mail_TITLE");
		JComponent mailTab = createMailTab();
		tabs.addTab(title, mailTab);
		title =
				I18N.get("GUI").getString("HyperlinkControl.File_TITLE");
		JComponent fileTab = createFileTab();
		tabs.addTab(title, fileTab);

		// Moves focus to the input field of the newly selected tab; the indices follow the order
		// in which the tabs were added.
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				if (((JTabbedPane) evt.getSource()).getSelectedIndex() == 0)
					urlField.requestFocusInWindow();
				if (((JTabbedPane) evt.getSource()).getSelectedIndex() == 1)
					mailField.requestFocusInWindow();
				if (((JTabbedPane) evt.getSource()).getSelectedIndex() == 2)
					fileField.requestFocusInWindow();
			}
		});

		panel.add(tabs);
	}

	private JComponent createURLTab() {
		FormLayout layout =
				new FormLayout("right:30dlu, 4dlu, 105dlu, 4dlu, p", "p");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();
		urlLabel =
				new JLabel(I18N.get("GUI").getString("HyperlinkControl.URL"));
		String tip =
				I18N.get("GUI").getString("HyperlinkControl.URLToolTip");
		tip = "<html><table width=\"330px\"><tr><td valign=\"top\">" + tip
				+ "</td></tr></table></html>";
		urlLabel.setToolTipText(tip);
		builder.add(urlLabel, cc.xy(1, 1));
		urlField = new JTextField();
		String tooltip =
				I18N.get("GUI").getString("HyperlinkControl.URLToolTip");
		tooltip =
				"<html><table width=\"330px\"><tr><td valign=\"top\">"
						+ tooltip + "</td></tr></table></html>";
		urlField.setToolTipText(tooltip);
		builder.add(urlField, cc.xy(3, 1));
		AbstractDecisiveAction action = new AbstractDecisiveAction(
				"HyperlinkTool.addDescription") {

			// The label text shows which mode is active. In URL mode, a non-blank entry is saved
			// as the URL and the field switches to the name; a blank entry stays in URL mode. In
			// name mode, the entry is saved as the name and the saved URL is shown again.
			public void actionPerformed(ActionEvent e) {
				if (urlLabel.getText().equals(
									I18N.get("GUI").getString(
											"HyperlinkControl.URL"))) {
					urlText =
							urlField.getText().replace(",", "").trim();
					if (!urlText.equals("")) {
						urlField.setText(nameText);
						urlLabel.setText(I18N.get("GUI").getString(
								"HyperlinkControl.Name")
								+ ":");
					}
				} else {
					nameText =
							urlField.getText().replace(",", "").trim();
					urlLabel.setText(I18N.get("GUI").getString(
							"HyperlinkControl.URL"));
					urlField.setText(urlText);
				}
				urlField.requestFocusInWindow();
			}
		};
		builder.add(action.asButton(), cc.xy(5, 1));
		return builder.getPanel();
	}

	private JComponent createMailTab() {
		FormLayout layout =
				new FormLayout("right:30dlu, 4dlu, 105dlu", "p");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.add(new JLabel(I18N.get("GUI").getString(
				"HyperlinkControl.Mail")), cc.xy(1, 1));
		mailField = new JTextField();
		builder.add(mailField, cc.xy(3, 1));
		return builder.getPanel();
	}

	private JComponent createFileTab() {
		FormLayout layout =
				new FormLayout(
											"right:30dlu, 4dlu, 30dlu, 4dlu, 75dlu, 4dlu, p", "p");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();
		// The box is checked only when the project has a relative directory, and it is disabled,
		// so it only shows whether files will be relocated.
		boolean enabled = false;
		if (project.getRelativeDirectory().length() > 0) {
			enabled = true;
		}
		JCheckBox checkBox =
				new DecisiveCheckBox(I18N.get("GUI").getString(
						"HyperlinkControl.File.relative"), enabled);
		checkBox.setEnabled(false);
		String tip =
				I18N.get("GUI").getString(
						"HyperlinkControl.File.relativeTooltip",
						project.getRelativeDirectory());
		tip =
				"<html><table width=\"330px\"><tr><td valign=\"top\">"
						+ tip + "</td></tr></table></html>";
		checkBox.setToolTipText(tip);
		builder.add(checkBox, cc.xywh(1, 1, 3, 1));
		fileField = new JTextField();

		builder.add(fileField, cc.xy(5, 1));
		AbstractDecisiveAction action = new AbstractDecisiveAction(
				"HyperlinkTool.choose") {

			public void actionPerformed(ActionEvent e) {
				File file =
						fileDialogs.showFileDialogWithExtension(null,
																							1,
																							"",
																							null);
				// A null result leaves the field unchanged.
				if (file != null) {
					fileField.setText(file.getAbsolutePath());
				}

			}
		};
		builder.add(action.asButton(), cc.xy(7, 1));
		return builder.getPanel();
	}

	public JComponent getPresentation() {
		return panel;
	}

	/**
	 * Builds the opening tag, the value and the closing tag for the selected tab; any tab with a
	 * blank entry yields the empty placeholder instead.
	 */
	public String getResult() {
		int selected = tabs.getSelectedIndex();
		StringBuffer buffer = new StringBuffer();
		buffer.append(HyperlinkTags.openTags[selected]);
		switch (selected) {
		case 0: { // URL
			// A saved URL takes priority; without one, the raw field text is used in whichever
			// mode the label shows, with commas left in.
			String result = urlText;
			if (result.trim().length() == 0) {
				result = urlField.getText();
				if (result.trim().length() == 0) {
					return placeholder;
				}
			} else {
				// While the field is non-empty, URL mode takes it as the URL with the stored name;
				// name mode takes it as the name, e.g. "example.org,Home".
				if (urlField.getText().trim().length() > 0) {
					if (urlLabel.getText().equals(
							I18N.get("GUI").getString("HyperlinkControl.URL"))) {
						result = urlField.getText().replace(",", "").trim();
						if (nameText.length() > 0) {
							result += "," + nameText;
						}
					} else {
						result += "," + urlField.getText().trim();
					}
				}
			}
			if ((result.indexOf("http://") > -1)
					|| (result.indexOf("https://") > -1)
					|| (result.indexOf("ftp://") > -1)) {
				;
			} else {
				result = "http://" + result;
			}
			buffer.append(result);
			break;
		}
		case 1: { // Mail
			String result = mailField.getText();
			if (result.trim().length() == 0) {
				return placeholder;
			}
			buffer.append(result);
			break;
		}
		case 2: { // File
			String result = fileField.getText();
			if (result.trim().length() == 0) {
				return placeholder;
			}
			// With a relative directory set, the link holds a relative name. A path equal to the
			// directory plus the file name keeps just the file name, a path under the directory
			// keeps the part after it, and any other file is copied into the directory. For
			// example, with directory /proj/docs/, /home/u/a.pdf is copied and gives a.pdf, while
			// /proj/docs/sub/a.pdf gives sub/a.pdf.
			if (!project.getRelativeDirectory().equals("")) {
				String filename =
						result.substring(
												result.lastIndexOf(File.separator) + 1)
						.trim();
				try {
					if (!result.equals(project.getRelativeDirectory()
												+ filename)) {
						if (result
								.startsWith(project
										.getRelativeDirectory()))
						// it seems to be already in the relative
						// folder
						{
							filename =
									result.substring(project
											.getRelativeDirectory()
											.length());
						} else {
							FileUtils.copyFileToDirectory(
																					new File(result.trim()),
																					new File(project
																							.getRelativeDirectory()));
						}
					}
				} catch (Exception e) {
					// A failed copy is reported, but the bare file name is still used in the link.
					LogConfigurator.getErrorHandler().userError(
																					"HyperlinkControl.File.noMove",
																					new Object[] { e.getMessage() });
				}
				result = filename;
			}
			buffer.append(result);
			break;
		}
		}
		buffer.append(HyperlinkTags.closeTags[selected]);
		return buffer.toString();
	}

	/**
	 * No abstraction or selection is kept; these sheet methods return null or do nothing.
	 */
	public Object getAbstraction() {
		return null;
	}

	public void setAbstraction(Object abst) {
	}

	public void dispose() {
	}

	public void refresh(Object message) {
	}

	public void setSelection(Object abstraction2) {
	}

	public Object getSelection() {
		return null;
	}
}
