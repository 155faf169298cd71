/*
 * Shows text that may contain link, file and mail markup: while not editable, the raw text is kept
 * in the text field and converted to an HTML document, which is written to a temporary file and
 * loaded as a page. While editable it shows the raw text as plain text. An empty value shows a
 * placeholder, tracked by showingPlaceholder, in italic disabled colour. setEditing moves between
 * the two modes, saving the edited content before switching, and getText returns the raw text
 * instead of the rendered HTML.
 */
package de.fenmedor.gui.swing;

import components.OpenStart;

import de.fenmedor.AppUtils;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.util.FocusTraversal;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.util.LogSetup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Editor pane that shows text with &lt;link&gt;, &lt;file&gt; and &lt;mail&gt;
 * markup as HTML with hyperlinks.
 * <p>When empty, it shows the "click here" instruction in edit mode and
 * nothing otherwise.
 */
@SuppressWarnings("serial")
public class LinkedHtmlPane extends JEditorPane
{
   private final String emptyText = "";
   private IApplicationFrame applicationFrame;
   private Project project;
   private static final Border textFieldBorder = new JTextField().getBorder();
   private final Color foregroundColor = getForeground();
   private String defaultInstruction = I18N.get("GUI").getString("DecisiveHtmlView.click_here_instruction_default");
   private String headExtra = "";
   /**
    * Raw, unconverted content, kept so the HTML shown in read-only mode can be turned back into
    * editable text.
    */
   private String text = "";

   /**
    * Whether we're currently showing the "click here" placeholder text rather
    * than user content.
    */
   private boolean showingPlaceholder = true;
   private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

   public LinkedHtmlPane(ScreenState2 screenState)
   {
      this(null, screenState);
   }

   public LinkedHtmlPane(String aText, ScreenState2 screenState)
   {
      super();

      // Must be set before any setText call, because an empty text reaches showPlaceholder, which
      // reads applicationFrame.
      applicationFrame = screenState.getApplicationFrame();
      project = screenState.getModel().getProject();

      // A null text only shows the placeholder; the focus handling and traversal keys below are
      // installed only when initial text is given.
      if(aText == null)
      {
         setText(emptyText);
         showingPlaceholder = true;
      }
      else
      {
         setCaretColor(Color.BLACK);
         setMargin(new JTextField().getMargin());
         addFocusListener(new FocusListener()
         {
            // Clears the placeholder on focus so typing starts in an empty, plain-styled field.
            public void focusGained(FocusEvent e)
            {
               if(showingPlaceholder)
               {
                  showText(emptyText);
               }
            }

            public void focusLost(FocusEvent e)
            {
               // Goes through the overridden getText, so a shown placeholder also counts as empty.
               if(ModelUtilities.isEmptyString(getText()))
               {
                  showPlaceholder();
               }
            }
         });

         FocusTraversal.installFocusTraversalKeys(this);

         text = aText;

         setText(aText);
      }

      addHyperlinkListener(new HyperlinkListener()
      {
         // Only clicks (ACTIVATED) open links; hover events are ignored.
         public void hyperlinkUpdate(HyperlinkEvent e)
         {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
            {
               try
               {
                  String url = e.getDescription();
                  try
                  {
                     if (-1 < url.indexOf("file://"))
                        url = url.substring(0, 7) + project.getRelativeDirectory() + url.substring(7);

                     OpenStart.Launch(url);
                  }
                  catch (Exception ee)
                  {
                     LogSetup.getErrorHandler().userError("DecisiveHtmlView.could_not_open_hyperlink_{0}", new Object[]{"\n" + ee.getLocalizedMessage()});
                  }
               }
               catch (Exception ee)
               {
                  // The outer catch logs at FINE level anything that escapes the inner handling,
                  // such as a failure of the error reporter itself.
                  logger.log(Level.FINE, "DecisiveHTMLView, hyperlinkUpdate" + ee.getMessage());
               }
            }
         }
      });
   }

   public JComponent createScrollPane(int aWidth, int aHeight)
   {
      JScrollPane scrollPane = new JScrollPane(this);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setPreferredSize(new Dimension(aWidth, aHeight));

      // The text field border and a non-focusable scroll bar make the pane look like a text field,
      // and Tab skips the scroll bar.
      scrollPane.setBorder(textFieldBorder);
      scrollPane.getVerticalScrollBar().setFocusable(false);
      return scrollPane;
   }

   public boolean setEditing(boolean aEditingMode)
   {
      try
      {
         // Content is saved only when leaving an editable state; when not editable, super.getText
         // would return the rendered HTML, not the raw text.
         if (isEditable())
         {
            if (showingPlaceholder)
            {
               text = emptyText;
            }
            else
            {
               text = super.getText();
            }
         }

         super.setEditable(aEditingMode);

         if (aEditingMode)
         {
            if(showingPlaceholder)
            {
               showText(emptyText);
               setFont(getFont().deriveFont(Font.PLAIN));
               setForeground(foregroundColor);
            }
            else
            {
               // Still editable here, so setText shows the raw text plainly instead of converting
               // it.
               setText(text);
            }
            requestFocus();
         }
         else
         {
            if (text.equals(emptyText))
            {
               showPlaceholder();
            }
            else
            {
               // Now non-editable, so setText converts the stored text to HTML.
               setText(text);
            }
         }

         return true;
      }
      catch (Exception ex)
      {
         // On any failure, restores the stored text, drops to read-only mode and reports false.
         setText(text);
         super.setEditable(false);
         return false;
      }
   }

   /**
    * Returns the stored text while not editable, an empty string while the
    * placeholder is shown, and the edited content otherwise.
    */
   @Override
   public String getText()
   {
      if(!isEditable())
         return text;

      if (showingPlaceholder)
      {
         return emptyText;
      }
      else
      {
         return super.getText();
      }
   }

   @Override
   public void setText(String text)
   {
      // When checkInvalidCharacters returns true, the call is ignored and the current content
      // stays.
      if(GuiUtilities.checkInvalidCharacters(text, true))
         return;

      setFont(GuiUtilities.getDefaultFont());

      if (ModelUtilities.isEmptyString(text))
      {
         this.text = emptyText;
         showPlaceholder();
      }
      else
      {
         if (!isEditable())
         {
            // The parameter shadows the field: the field keeps the raw text and the local variable
            // becomes the HTML to render.
            this.text = text;
            showingPlaceholder = false;
            text = toHtml(text);

         }

         // A complete HTML document is loaded through a temporary file with setPage and forces
         // read-only mode; exceptions are swallowed, leaving the previous display.
         if(-1 < text.indexOf("<html>") && text.trim().endsWith("</html>"))
         {
            try
            {

               setEditable(false);

               java.io.File file = java.io.File.createTempFile("tomsModeler" + "html", "html");

               java.io.BufferedWriter bw = new java.io.BufferedWriter( new java.io.FileWriter( file ) );

               bw.write(text);

               bw.flush();
               bw.close();
               // The file stays until the JVM exits, because the page is loaded from it.
               file.deleteOnExit();
               java.net.URL docURL = file.toURI().toURL();

               if (docURL != null)
               {
                  try
                  {
                     setContentType("text/html");
                     super.setPage(docURL);
                  }
                  catch (IOException e)
                  {
                     System.err.println("Attempted to read a bad URL: " + docURL);
                  }
               }
               else
               {
                  System.err.println("Couldn't find file: " + "tomsModeler" + "html.html");
               }
            }
            catch(Exception e)
            {
               // do nothing
            }
         }
         else
         {
            setContentType("text/plain");
            showText(text);
         }
      }
   }

   public void insertText(String aContent, int aPosition)
   {
      if (isEditable())
      {
         if (!showingPlaceholder)
         {
            text = super.getText();
         }

         // aPosition must lie between 0 and the stored text length, or substring throws; "abc"
         // with "X" at 1 gives "aXbc", and while the placeholder shows only position 0 is valid.
         text = text.substring(0, aPosition) + aContent + text.substring(aPosition);

         if (!ModelUtilities.isEmptyString(text))
         {
            showingPlaceholder = false;
            setText(text);
         }
      }
   }

   /**
    * Converts text with link, file and mail markup into an HTML document.
    */
   private String toHtml(String body)
   {
      // If the text already contains HTML tags, assume that it's a "real" HTML
      // document and doesn't need conversion.
      if (body.indexOf("<html>") > -1 && body.trim().endsWith("</html>"))
      {
         return body;
      }

      String head = "";

      // The loops below look for tags in entity form, so the markup must be entity-encoded first;
      // 14 and 15 are the lengths of the encoded opening and closing tags.
      body = AppUtils.convertHtmlEntities(body, true);

      // Each pass replaces the first marker, so searching again from the start ends when none is
      // left; an unclosed link tag stops the loop and leaves the rest unchanged.
      for(int urlMarker = body.indexOf("&#60;link&#62;"); -1 < urlMarker; urlMarker = body.indexOf("&#60;link&#62;"))
      {
         int urlTerminator = body.indexOf("&#60;/link&#62;", urlMarker);
         if(urlTerminator < 0)
            break;

         String urlNameCombined = body.substring(urlMarker + 14, urlTerminator);
         String urlTagged;

         // "x.org,Home" becomes x.org">Home</a>; a comma at position 0 is not treated as a
         // separator, and without a comma the address also serves as the label.
         if(0 < urlNameCombined.indexOf(","))
         {
            urlTagged = urlNameCombined.replaceFirst(",", "\">");
            urlTagged = urlTagged + "</a>";
         }
         else
         {
            urlTagged = urlNameCombined + "\">" + urlNameCombined + "</a>";
         }

         if(-1 == urlTagged.indexOf("ftp://") && -1 == urlTagged.indexOf("https://") && -1 == urlTagged.indexOf("http://"))
            urlTagged = "http://" + urlTagged;

         body = body.substring(0, urlMarker) + "<a href=\"" + urlTagged + body.substring(urlTerminator + 15);
      }

      for(int urlMarker = body.indexOf("&#60;file&#62;"); -1 < urlMarker; urlMarker = body.indexOf("&#60;file&#62;"))
      {
         int urlTerminator = body.indexOf("&#60;/file&#62;", urlMarker);

         String urlNameCombined = body.substring(urlMarker + 14, urlTerminator);
         String urlTagged;

         // The label is the part after the last path separator, so a file "/docs/a.pdf" on a
         // system using "/" shows as "a.pdf".
         urlTagged = urlNameCombined + "\">" + urlNameCombined.substring(urlNameCombined.lastIndexOf(java.io.File.separator) + 1) + "</a>";
         body = body.substring(0, urlMarker) + "<a href=\"file://" + urlTagged + body.substring(urlTerminator + 15);
      }

      for(int urlMarker = body.indexOf("&#60;mail&#62;"); -1 < urlMarker; urlMarker = body.indexOf("&#60;mail&#62;"))
      {
         int urlTerminator = body.indexOf("&#60;/mail&#62;", urlMarker);

         String urlNameCombined = body.substring(urlMarker + 14, urlTerminator);
         String urlTagged;

         // A mail address serves as both the mailto target and the label.
         urlTagged = urlNameCombined + "\">" + urlNameCombined + "</a>";
         body = body.substring(0, urlMarker) + "<a href=\"mailto:" + urlTagged + body.substring(urlTerminator + 15);
      }

      body = body.replace("\n", "<br>");
      Font font = getFont();

      head = "<html><head>" +
                  "\t<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                  "\t<title>Description</title>" +
                  headExtra +
                  "</head><body alink=\"black\" vlink=\"black\" link=\"black\">" +
                  "\t";

      String html;

      // Without extra head content, the body is wrapped in a div that sets the size to 95% and the
      // pane's current font family.
      if(headExtra.equals(""))
         html = head +
                  "<div style=\"font-size:95%; font-family:" + font.getFamily() + "\">" +
                  body +
                  "</div>" +
                  "\t</body></html>";
      else
         html = head +
                  body +
                  "\t</body></html>";

      return html;
   }

   private void showPlaceholder()
   {
      showingPlaceholder = true;
      // The instruction appears only in full-screen mode; otherwise the placeholder is an empty,
      // italic field.
      if (applicationFrame.isFullScreen())
      {
         // super.setText bypasses the override, which would call showPlaceholder again for an
         // empty string.
         super.setText(defaultInstruction);
      }
      else
      {
         super.setText(emptyText);
      }
      setFont(getFont().deriveFont(Font.ITALIC));
      setForeground(GuiUtilities.getDisabledColor());
   }

   private void showText(String content)
   {
      text = content;
      setFont(getFont().deriveFont(Font.PLAIN));
      setForeground(foregroundColor);
      // Bypasses the override, so the content is shown as is with no HTML conversion or character
      // check.
      super.setText(text);
      showingPlaceholder = false;
   }
}
