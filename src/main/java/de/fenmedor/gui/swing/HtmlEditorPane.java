/*
 * An editor pane that keeps a raw description and shows it in two modes. When it is not editable,
 * the raw text is turned into HTML, written to a temporary file and loaded as a page, with link,
 * file and mail markers turned into clickable anchors. When it is editable, the plain raw text is
 * shown. rawText holds the description, and showingPlaceholder marks content that is not real
 * input. getText and setEditing rely on both. The placeholder focus behaviour is installed only
 * when a placeholder string is passed.
 */
package de.fenmedor.gui.swing;

import components.OpenStart;

import de.fenmedor.LicenceCommands;
import de.fenmedor.gui.ColorScheme;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.util.FocusTraversal;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.ElementUtils;
import de.fenmedor.util.ErrorReporter;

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
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A JEditorPane that shows its description as html (hyperlinks are clickable)
 * or lets the plain description be edited. While it holds no text it can show
 * a placeholder which is no actual input.
 */
public class HtmlEditorPane extends javax.swing.JEditorPane 
{
	private final String emptyString = "";
	private IApplicationFrame applicationFrame;
	private Project project;
	/**
	 * Taken from a fresh JTextField, so the scroll pane is framed like the other text fields.
	 */
	private static final Border fieldBorder = new JTextField().getBorder();
	/**
	 * Captured at construction and restored whenever real text replaces the placeholder's colour.
	 */
	private final Color defaultForeground = getForeground();
	/**
	 * Default placeholder. It stays in effect when the constructor receives null.
	 */
	private String placeholder = I18N.get("GUI").getString("DecisiveHtmlView.click_here_instruction_default");
	private String headStyle = emptyString;
	private String rawText = emptyString;
	private boolean showingPlaceholder = true;
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	
	
	/***********
	 * construction + configuration
	 ***********/	
	
	public HtmlEditorPane(GuiContext context)
	{
		this(null, context);
	}
	
	public HtmlEditorPane(String placeholder, GuiContext context)
	{
		// Must be assigned before any setText call, because setText's empty branch reaches
		// showPlaceholder, which asks the frame for full-screen mode.
		applicationFrame = context.getApplicationFrame();
		project = context.getModel().getProject();
		
		if (placeholder == null)
		{
			// Goes through the overridden setText, whose empty branch shows the placeholder
			// styling.
			setText(emptyString);
			showingPlaceholder = true;	
		}
		else
		{
			setCaretColor(Color.BLACK);
			
			setMargin(new JTextField().getMargin());
			
			addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					// Gaining focus clears the placeholder, so typing starts on an empty
					// plain-styled text. Losing focus with no text shows the placeholder again.
					if (showingPlaceholder)
					{
						showText(emptyString);
					}
				}
				
				@Override
				public void focusLost(FocusEvent e)
				{
					if (ElementUtils.isEmpty(getText()))
					{
						showPlaceholder();
					}
				}
			});
			
			FocusTraversal.installFocusTraversalKeys(this);
			this.placeholder = placeholder;
			showPlaceholder();
		}	
		
		//Hyperlink Listener to handle clicks on links
		addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public void hyperlinkUpdate(final HyperlinkEvent event)
			{
				if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
				{
					try
					{
						String link = event.getDescription();
						try
						{
							if (link.indexOf("file://") > -1)
							{
								link = link.substring(0,7) + project.getRelativeDirectory() + link.substring(7);
							}
							OpenStart.Launch(link);
						}
						catch (final Exception e)
						{
							ErrorReporter.getInstance().showMessage("DecisiveHtmlView.could_not_open_hyperlink_{0}",
									new Object[] { "\n" + e.getLocalizedMessage() });
						}
					}
					catch (final Exception e)
					{
						logger.log(Level.FINE,"DecisiveHTMLView, hyperlinkUpdate" + e.getMessage());
					}
				}
			}
		});
	}

	public JComponent createScrollPane(final int width, final int height)
	{
		final JScrollPane result = new JScrollPane(this);
		result.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		result.setPreferredSize(new Dimension(width, height));
		result.setBorder(fieldBorder);
		// The vertical scroll bar is not focusable, so focus traversal does not stop on it.
		result.getVerticalScrollBar().setFocusable(false);
		return result;
	}

	/***********
	 * setting the text
	 ***********/
	public boolean setEditing(boolean b)
	{
		try
		{
			// When leaving or re-entering a mode from edit mode, the text typed so far is first
			// saved into rawText; a shown placeholder counts as empty.
			if (isEditable())
			{
				if (showingPlaceholder)
				{
					rawText = emptyString;
				}
				else
				{
					rawText = super.getText();
				}
			}
			super.setEditable(b);
			if (b)
			{
				if (showingPlaceholder)
				{
					showText(emptyString);
					setFont(getFont().deriveFont(Font.PLAIN));
					setForeground(defaultForeground);
				}
				else
				{
					// In edit mode setText skips the HTML conversion, so the user edits the plain
					// raw description.
					setText(rawText);
				}
				requestFocus();
			}
			else
			{
				// When leaving edit mode, empty text brings back the placeholder; otherwise
				// setText renders the saved text as HTML.
				if (rawText.equals(emptyString))
				{
					showPlaceholder();
				}
				else
				{
					setText(rawText);
				}
			}	
		}
		catch(Exception e)
		{
			// On any failure the pane is left read-only with the last raw text, and false reports
			// that the switch did not happen.
			setText(rawText); 
			super.setEditable(false);
			return false;
		}	
		return true;
	}
	
	@Override
	public String getText()
	{
		// A read-only pane returns the raw description, not the HTML it displays, and a shown
		// placeholder reads as empty.
		if (!isEditable())
		{
			return rawText;
		}
		else if (showingPlaceholder)
		{
			return emptyString;
		}
		return super.getText();
	}
	
	@Override
	public void setText(String pText)
	{	
		// Text rejected by the character check is ignored, and the current content and rawText
		// stay as they are.
		if (GuiUtilities.checkInvalidCharacters(pText, true))
		{
			return;
		}
		
		// The font is reset first, because the placeholder and text paths below derive italic or
		// plain styles from the current font.
		setFont(ColorScheme.getDefaultFont());
		
		if (ElementUtils.isEmpty(pText))
		{
			rawText = emptyString;
			showPlaceholder();
		}
			
		else
		{
			// Only in read-only mode is the input stored as the raw description and converted to
			// HTML; in edit mode it is shown as plain text.
			if (!isEditable())
			{
				rawText = pText;
				showingPlaceholder = false;
				pText = toHtml(pText);
			}		
			// A complete HTML document is written to a temporary file and loaded with setPage as
			// text/html, so the editor pane's HTML view renders it and its links fire hyperlink
			// events. The file is deleted when the JVM exits.
			if ((pText.indexOf("<html>") > -1) && (pText.trim().endsWith("</html>")))
			{
				try
				{
					setEditable(false);
					File outfile = File.createTempFile("olesAppHtml", "html");
					BufferedWriter bw = new BufferedWriter(new FileWriter(outfile));
					bw.write(pText);
					bw.close();
					outfile.deleteOnExit();

					URL url = outfile.toURI().toURL();
					if (url != null)
					{
						try
						{
							setContentType("text/html");
							super.setPage(url);
						}
						catch (IOException e)
						{
							System.err.println("Attempted to read a bad URL: "+ url);
						}
					}
					else
					{
						System.err.println("Couldn't find file: olesAppHtml.html");
					}
				}
				catch (Exception e)
				{
				}
			} 
			else
			{
				setContentType("text/plain");
				showText(pText);
			}
		}
	}
	
	/**
	 * position indexes into rawText and must lie between 0 and its length. Nothing happens outside
	 * edit mode, and an empty result is not shown.
	 */
	public void insertText(String pText, int position)
	{
		if (isEditable())
		{
			if (!showingPlaceholder)
			{
				rawText = super.getText();
			}
			rawText = rawText.substring(0, position) + pText + rawText.substring(position);
			if (!ElementUtils.isEmpty(rawText))
			{	
				showingPlaceholder = false;
				setText(rawText);
			}
		}
	}
	
	private String toHtml(String pDescription)
	{
		if ((pDescription.indexOf("<html>") > -1) && (pDescription.trim().endsWith("</html>")))
		{
			return pDescription;
		}
		
		// After escaping, the angle brackets of the markers appear as &#60; and &#62;. 14 is the
		// length of "&#60;link&#62;", and 15 is the length of the closing marker.
		String description = LicenceCommands.escapeHtml(pDescription, true);

		int posV = description.indexOf("&#60;link&#62;");
		while (posV > -1)
		{
			int posBis = description.indexOf("&#60;/link&#62;", posV);
			if (posBis < 0)
			{
				break;
			}
			String url = description.substring(posV + 14, posBis);
			if (url.indexOf(",") > 0)
			{
				url = url.replaceFirst(",", "\">");
				url += "</a>";
			}
			else
			{
				url += "\">" + url + "</a>";
			}
			if ((url.indexOf("ftp://") <= -1) && (url.indexOf("https://") <= -1) && (url.indexOf("http://") <= -1))
			{
				url = "http://" + url;
			}
			description = description.substring(0, posV) + "<a href=\"" + url + description.substring(posBis + 15);
			// The search restarts from the beginning, which works because the replaced markers no
			// longer match.
			posV = description.indexOf("&#60;link&#62;");
		}

		posV = description.indexOf("&#60;file&#62;");
		while (posV > -1)
		{
			int posBis = description.indexOf("&#60;/file&#62;", posV);
			String filename = description.substring(posV + 14, posBis);
			// The link label is only the file name after the last path separator, while the href
			// keeps the full path.
			String link = filename + "\">" + filename.substring(filename.lastIndexOf(File.separator) + 1) + "</a>";
			description = description.substring(0, posV) + "<a href=\"file://" + link + description.substring(posBis + 15);
			posV = description.indexOf("&#60;file&#62;");
		}

		posV = description.indexOf("&#60;mail&#62;");
		while (posV > -1)
		{
			int posBis = description.indexOf("&#60;/mail&#62;", posV);
			String mail = description.substring(posV + 14, posBis);
			String link = mail + "\">" + mail + "</a>";
			description = description.substring(0, posV) + "<a href=\"mailto:" + link + description.substring(posBis + 15);
			posV = description.indexOf("&#60;mail&#62;");
		}

		description = description.replace("\n", "<br>");
		Font font = this.getFont();
		// Without a custom head style, the body is wrapped in a div at 95% size in the pane's
		// current font family, so the HTML matches the plain-text look.
		if (headStyle.equals(emptyString))
		{
			description = "<html><head>"
				+ "\t<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
				+ "\t<title>Description</title>" + headStyle + "</head>"
				+ "<body alink=\"black\" vlink=\"black\" link=\"black\">"
				+ "\t<div style=\"font-size:95%; font-family:" + font.getFamily()
				+ "\">" 
				+ description + "</div>\t</body></html>";
		}
		else
			description = "<html><head>"
				+ "\t<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
				+ "\t<title>Description</title>" + headStyle + "</head>"
				+ "<body alink=\"black\" vlink=\"black\" link=\"black\">\t"
				+ description + "\t</body></html>";
		return description;
	}
	
	private void showPlaceholder()
	{
		showingPlaceholder = true;
		// The placeholder text is only displayed in full-screen mode. Otherwise the pane is
		// emptied but still gets the placeholder's italic font and colour.
		if (applicationFrame.isFullScreen())
		{	
			super.setText(placeholder);
		}
		else
		{
			super.setText(emptyString);
		}
		setFont(getFont().deriveFont(Font.ITALIC));
		setForeground(ColorScheme.getPlaceholderColor());
	}
	
	private void showText(String pText)
	{
		// Also sets rawText and clears the placeholder flag, so getText in edit mode returns what
		// is shown.
		rawText = pText;
		setFont(getFont().deriveFont(Font.PLAIN));
		setForeground(defaultForeground); 
		super.setText(rawText);
		showingPlaceholder = false;
	}
}
