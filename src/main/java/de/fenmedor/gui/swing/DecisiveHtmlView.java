/*
 * Editor pane that shows a description as plain text while editable and as generated HTML with
 * clickable links while read-only, with a grey italic hint when it is empty. The field rawText
 * holds the unformatted text and showingHint marks the hint state. setEditing, setText,
 * insertText, showHint and showText all update these two fields, and outside editing getText reads
 * rawText instead of the pane contents. HTML is shown by writing it to a temporary file and
 * loading that file as a page. Activated links are opened through OpenStart.Launch, and file links
 * are made relative to the project directory.
 */
package de.fenmedor.gui.swing;

import components.OpenStart;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.util.FocusTraversal;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class DecisiveHtmlView extends JEditorPane {

	private final String empty = "";

	private IApplicationFrame frame;

	private Project project;

	/**
	 * Border taken from a fresh JTextField, so the scroll panes built by createScrollPane look
	 * like text fields.
	 */
	private static final Border textFieldBorder = new JTextField().getBorder();

	/**
	 * Captured before any hint styling, so showText and setEditing can restore the normal colour
	 * after showHint greys the text.
	 */
	private final Color defaultForeground;

	/**
	 * Text for clicking into the empty view
	 */
	private String clickHereInstruction = I18N.get("GUI").getString("DecisiveHtmlView.click_here_instruction_default");

	/**
	 * text to add to the HTML head
	 */
	private String headExtra = empty;

	/**
	 * the raw text that is being shown multiline, no HTML stuff
	 */
	private String rawText = empty;

	/**
	 * are we showing a greyed hint?
	 */
	private boolean showingHint = true;

	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

	/**
	 * Delegates with null text, which takes the branch without the focus listener or
	 * focus-traversal keys.
	 */
	public DecisiveHtmlView(ScreenState2 guiController) {
		this(null, guiController);
	}

	public DecisiveHtmlView(String text, ScreenState2 guiController) {
		super();
		this.defaultForeground = this.getForeground();
		this.frame = guiController.getApplicationFrame();
		this.project = guiController.getModel().getProject();

		// A null text only passes an empty string to setText. A non-null text installs the caret
		// colour, the text-field margin, the focus listener and the traversal keys, then stores
		// the text and shows it.
		if (text == null) {
			setText(empty);
			showingHint = true;
		} else {
			setCaretColor(Color.BLACK);
			setMargin(new JTextField().getMargin());
			addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
					// Clearing the hint on focus gives the user an empty, plain-styled field to
					// type into.
					if (showingHint) {
						showText(empty);
					}
				}

				@Override
				public void focusLost(FocusEvent e) {
					// Leaving the field with nothing typed brings the hint back.
					if (ModelUtilities.isEmptyString(getText())) {
						showHint();
					}
				}

			});
			FocusTraversal.installFocusTraversalKeys(this);
			// rawText is filled here because setText leaves it untouched while the pane is
			// editable, which a new JEditorPane is.
			rawText = text;
			setText(text);
		}

		addHyperlinkListener(new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(HyperlinkEvent event) {
				// Only clicks (ACTIVATED) are handled; ENTERED and EXITED hover events fall
				// through.
				if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					try {
						String description = event.getDescription();
						try {
							if (description.indexOf("file://") > -1) {
								description = description.substring(0, 7) + project.getRelativeDirectory()
										+ description.substring(7);
							}
							OpenStart.Launch(description);
						} catch (Exception ex) {
							// Launch failures are reported to the user. The outer catch only logs
							// at FINE what escapes this block, such as a failure inside the error
							// handler.
							LogConfigurator.getErrorHandler().userError("DecisiveHtmlView.could_not_open_hyperlink_{0}",
									new Object[] { "\n" + ex.getLocalizedMessage() });
						}
					} catch (Exception e) {
						logger.log(Level.FINE, "DecisiveHTMLView, hyperlinkUpdate" + e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * The vertical scroll bar is made unfocusable, so keyboard focus moves past it rather than
	 * stopping on it.
	 */
	public JComponent createScrollPane(int width, int height) {
		JScrollPane pane = new JScrollPane(this);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		pane.setPreferredSize(new Dimension(width, height));
		pane.setBorder(textFieldBorder);
		pane.getVerticalScrollBar().setFocusable(false);

		return pane;
	}

	/**
	 * Change editing state
	 * 
	 * @param editable the new editable state
	 * @return success
	 */
	public boolean setEditing(boolean editable) {
		// The current edit state is checked before it changes. A pane that is still editable saves
		// its text into rawText, or an empty string if only the hint shows, and the read-only view
		// below is built from that.
		try {

			// store current value in raw text
			if (this.isEditable()) {
				if (showingHint) {
					rawText = empty;
				} else {
					rawText = super.getText();
				}
			}

			super.setEditable(editable);
			if (editable) {
				// Entering edit mode with the hint shown clears it and restores the plain font and
				// normal colour. Otherwise the raw text, not its HTML form, is put back for
				// editing.
				if (showingHint) {
					showText(empty);
					setFont(getFont().deriveFont(Font.PLAIN));
					setForeground(defaultForeground);
				} else {
					setText(rawText);
				}
				requestFocus();
			} else {
				// Read-only mode shows the hint for empty text. Otherwise it passes the toHtml
				// form of rawText, which setText then loads as an HTML page.
				if (rawText.equals(empty)) {
					showHint();
				} else {
					setText(toHtml(rawText));
				}
			}

			return true;
		} catch (Exception e) {
			// On any failure the pane falls back to read-only showing rawText and reports false.
			setText(rawText);
			super.setEditable(false);
			return false;
		}
	}

	@Override
	public String getText() {
		// Outside edit mode the displayed HTML is ignored and the stored raw text is returned. In
		// edit mode a visible hint counts as empty.
		if (!this.isEditable()) {
			return rawText;
		}
		if (showingHint) {
			return empty;
		}
		return super.getText();
	}

	@Override
	public void setText(String value) {
		// check the gui's ability to show this stuff
		if (GuiUtilities.checkInvalidCharacters(value, true)) {
			// When checkInvalidCharacters returns true the call is ignored and the current content
			// stays.
			return;
		}

		setFont(GuiUtilities.getDefaultFont());

		if (ModelUtilities.isEmptyString(value)) {
			showHint();
		}

		else {

			// Only a read-only pane with no stored raw text takes value as its new raw text and
			// converts it. In every other case value is shown as given.
			if (isEditable() || !ModelUtilities.isEmptyString(rawText)) {
				// do not always set rawtext
			} else {
				// this is a RAW text, no HTML in it
				this.rawText = value;
				this.showingHint = false;
				value = toHtml(value);
			}

			// Text framed by <html> and </html> makes the pane read-only, is written to a
			// temporary file that is deleted at JVM exit, and is loaded with setPage as text/html.
			// Anything else goes to showText, which also replaces rawText.
			if (value.indexOf("<html>") > -1 && value.trim().endsWith("</html>")) { // it's a Description with Links
				try {
					this.setEditable(false);
					File f = File.createTempFile("marksConsideohtml", "html");
					f.deleteOnExit();
					try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
						bw.write(value);
					}

					URL url = f.toURI().toURL();
					if (url != null) {
						try {
							this.setContentType("text/html");
							super.setPage(url);
						} catch (IOException ioe) {
							System.err.println("Attempted to read a bad URL: " + url);
						}
					} else {
						System.err.println("Couldn't find file: marksConsideohtml.html");
					}
				} catch (Exception ex) {
				}
			} else { // it's a raw Description without links
				setContentType("text/plain");
				showText(value);
			}
		}
	}

	/**
	 * Only acts in edit mode. The pane's text becomes rawText unless the hint shows, in which case
	 * the stored rawText is used. insertPosition must lie between 0 and its length or substring
	 * throws. For example, "abc" with "X" at 1 gives "aXc".
	 */
	public void insertText(String textToInsert, int insertPosition) {
		if (isEditable()) {
			if (!showingHint) {
				rawText = super.getText();
			}

			rawText = rawText.substring(0, insertPosition) + textToInsert + rawText.substring(insertPosition);

			if (!ModelUtilities.isEmptyString(rawText)) {
				showingHint = false;
				setText(rawText);
			}
		}
	}

	private String toHtml(String value) {
		if (value.indexOf("<html>") > -1 && value.trim().endsWith("</html>")) {
			// already html
			return value;
		}

		// replace characters
		value = value.replace("&", "&amp;") //
				.replace("\u00e4", "&auml;") //
				.replace("\u00c4", "&Auml;") //
				.replace("\u00f6", "&ouml;") //
				.replace("\u00d6", "&Ouml;") //
				.replace("\u00fc", "&uuml;") //
				.replace("\u00dc", "&Uuml;") //
				.replace("\u00df", "&szlig;") //
				.replace("<", "&lt;") //
				.replace(">", "&gt;") //
				.replace("\"", "&quot;"); //

		// replace link tags with html tags
		int startPosition = value.indexOf("&lt;link&gt;");
		// Escaping runs first, so tags are searched in escaped form. The offsets 12 and 13 are the
		// lengths of &lt;link&gt; and &lt;/link&gt;; the file and mail tags have the same lengths.
		while (startPosition > -1) {
			int endPosition = value.indexOf("&lt;/link&gt;", startPosition);

			String link = value.substring(startPosition + 12, endPosition);

			if (link.indexOf(",") > 0) {
				link = link.replaceFirst(",", "\">");
				link += "</a>";
			} else {
				link = link + "\">" + link + "</a>";
			}

			if (link.indexOf("ftp://") > -1) {
				// ok
			} else if (link.indexOf("https://") > -1) {
				// ok
			} else if (link.indexOf("http://") > -1) {
				// ok
			} else {
				link = "http://" + link;
			}

			value = value.substring(0, startPosition) + "<a href=\"" + link + value.substring(endPosition + 13);

			// Searching again from the start works because each replaced tag no longer matches.
			startPosition = value.indexOf("&lt;link&gt;");
		}

		// file
		startPosition = value.indexOf("&lt;file&gt;");
		while (startPosition > -1) {
			int endPosition = value.indexOf("&lt;/file&gt;", startPosition);

			String link = value.substring(startPosition + 12, endPosition);
			link = link + "\">" + link.substring(link.lastIndexOf(File.separator) + 1) + "</a>";

			value = value.substring(0, startPosition) + "<a href=\"file://" + link + value.substring(endPosition + 13);

			startPosition = value.indexOf("&lt;file&gt;");
		}

		// mail
		startPosition = value.indexOf("&lt;mail&gt;");
		while (startPosition > -1) {
			int endPosition = value.indexOf("&lt;/mail&gt;", startPosition);

			String link = value.substring(startPosition + 12, endPosition);
			// Mail addresses become mailto: links labelled with the address itself.
			link = link + "\">" + link + "</a>";

			value = value.substring(0, startPosition) + "<a href=\"mailto:" + link + value.substring(endPosition + 13);

			startPosition = value.indexOf("&lt;mail&gt;");
		}

		// Newlines become <br> because HTML rendering would otherwise fold them into spaces.
		value = value.replace("\n", "<br>");
		Font font = getFont();
		String result = "<html><head>"
				+ "\t<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" //
				+ "\t<title>Description</title>" + headExtra + "</head>"
				+ "<body alink=\"black\" vlink=\"black\" link=\"black\">" + "\t";

		// Without headExtra the body is wrapped in a div using the pane's current font family at
		// 95% size. With headExtra the body is left unstyled.
		if (headExtra.equals(empty)) {
			result += "<div style=\"font-size:95%; font-family:" + font.getFamily() + "\">" + value + "</div>";
		} else {
			result += value;
		}

		result += "\t</body>" + "</html>";

		return result;

	}

	/**
	 * The hint text appears only in full-screen frames; otherwise the hint is an empty italic grey
	 * pane. rawText is not changed here.
	 */
	private void showHint() {
		showingHint = true;
		if (frame.isFullScreen()) {
			super.setText(clickHereInstruction);
		} else {
			super.setText(empty);
		}

		setFont(getFont().deriveFont(Font.ITALIC));
		setForeground(GuiUtilities.getMidGray());
	}

	/**
	 * Sets rawText as well as the pane, so anything shown through here is what getText later
	 * returns in read-only mode.
	 */
	private void showText(String value) {
		this.rawText = value;
		setFont(getFont().deriveFont(Font.PLAIN));
		setForeground(defaultForeground);
		super.setText(rawText);
		showingHint = false;
	}
}
