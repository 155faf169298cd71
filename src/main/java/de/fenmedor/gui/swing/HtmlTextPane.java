/*
 * Keeps a caller's text in rawText and shows it three ways: as editable plain text, as read-only
 * HTML, or as a grey italic placeholder when empty. rawText and showingPlaceholder are the shared
 * state. setEditableMode saves the edited text before switching, and read-only setText turns
 * rawText into HTML through decorateHtml. Full HTML documents are loaded through a temporary file,
 * and read-only getText returns the undecorated rawText. Activated hyperlinks are opened through
 * OpenStart, and file links get the project's relative directory inserted.
 */
package de.fenmedor.gui.swing;

import components.OpenStart;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.util.FocusTraversal;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.AppUtils;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HtmlTextPane
extends JEditorPane
{
   
   private final String emptyText = "";
   private IApplicationFrame frame;  
   private Project project;
   /**
    * The border is taken from a fresh JTextField so the scroll pane from createScrollPane looks
    * like a text field.
    */
   private static final Border fieldBorder = new JTextField ().getBorder ();
   /**
    * Captured during field initialization, before the constructor body runs, so it holds the
    * initial foreground that showText and setEditableMode restore.
    */
   final private Color defaultForeground = getForeground ();
   /**
    * Placeholder text, shown only when the application frame is in full-screen mode.
    */
   private String defaultText = I18N.get ("GUI").getString (
         "DecisiveHtmlView.click_here_instruction_default");
   /**
    * Stays empty in this class, so decorateHtml always wraps the body in the font-family div.
    */
   private String htmlHead = "";
   /**
    * The caller's text without HTML decoration; getText returns it while the pane is read-only.
    */
   private String rawText;
   private boolean showingPlaceholder;
   private Logger logger;

   public HtmlTextPane (ScreenState2 ss) {
      // A null source leaves the pane showing the placeholder and installs no focus listener or
      // focus traversal keys.
      this (null, ss);
   }

   public HtmlTextPane (
      String source,
      ScreenState2 ss)
   {
      super ();
      logger = Logger.getLogger (this.getClass ().getPackage ().getName ());
	   rawText = "";
	   showingPlaceholder = true;
   
   	// frame must be assigned before any setText call, because showPlaceholder reads
   	// frame.isFullScreen().
   	this.frame = ss.getApplicationFrame ();;
      this.project = ss.getModel().getProject ();
   
      if (source == null)
      {
         this.setText ("");
         showingPlaceholder = true;
      }
      else
      {
         setCaretColor (Color.BLACK);
         setMargin (new JTextField ().getMargin ());

         // Clears the placeholder when focus arrives and restores it when focus leaves with empty
         // content.
         addFocusListener (new FocusListener () {
            public void focusGained (FocusEvent fe) {
               if (showingPlaceholder) showText ("");
            }

            public void focusLost (FocusEvent fe) {
               if (ModelUtilities.isEmptyString (HtmlTextPane.this.getText ()))
               {
                  showPlaceholder ();
               }
            }
         });

         FocusTraversal.installFocusTraversalKeys(this);      
         rawText = source;
         // The pane is still editable here, so plain source is shown undecorated; only text that
         // is already a full HTML document takes the HTML path.
         this.setText (source);
      }
      
      addHyperlinkListener(new HyperlinkListener()
      {
          @Override
          public void hyperlinkUpdate(HyperlinkEvent e)
          {
              if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
              {
                try
                {
                  String link = e.getDescription();
                  try
                  {
                    if(link.indexOf("file://") > -1) {
                      link = link.substring(0, 7) + project.getRelativeDirectory()
                      + link.substring (7);
                    }
                    OpenStart.Launch(link);
                  } catch (Exception ex)
                  {
                    // Launch failures are reported to the user. The outer catch only logs, at
                    // FINE, exceptions thrown outside the inner block, such as by the error
                    // reporting itself.
                    LogConfigurator.getErrorHandler().userError("DecisiveHtmlView.could_not_open_hyperlink_{0}", new Object[]{"\n" + ex.getLocalizedMessage()});
                  }                  
                } catch (Exception ex)
                {
                  logger.log(Level.FINE,
                      "DecisiveHTMLView, hyperlinkUpdate" + ex.getMessage());
                }
              }              
          }
        });            
   }

   public JComponent createScrollPane (int width, int height)
   {
      JScrollPane sp = new JScrollPane (this);
      sp.setVerticalScrollBarPolicy (ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      sp.setPreferredSize (new Dimension (width, height));
      sp.setBorder (fieldBorder);

      // The scroll bar is not focusable, so keyboard traversal moves from the text straight to the
      // next component.
      sp.getVerticalScrollBar ().setFocusable (false);

      return sp;      
   }

 	/**
 	 * Saves the current text into rawText only when leaving an editable state, with a placeholder
 	 * counting as empty. Entering edit mode clears the placeholder or shows rawText undecorated
 	 * and requests focus. Leaving it shows the placeholder or renders rawText as HTML. Returns
 	 * false after any exception, with rawText restored and the pane read-only.
 	 */
 	public boolean setEditableMode (boolean edit)
 	{
 		try
 		{
 			if (isEditable ())
 			{ 				
 				if (showingPlaceholder)
 					rawText = "";
 				else
 					rawText = super.getText ();
 			}
 			super.setEditable (edit);
 				
 			if (edit)
 			{ 				
 				if (showingPlaceholder)
 				{ 					
 					showText ("");
 					setFont (getFont ().deriveFont (Font.PLAIN));
 					setForeground (defaultForeground);
 				}
 				else
 				{					
 					setText (rawText);
 				}
 				requestFocus ();
 			}
 			else
 			{ 				
 				if (rawText.equals (""))
 				{   					
 					showPlaceholder ();
 				}
 				else
 				{   					
 					setText (rawText);
 				}
 			}
 			
 			return true;
 		}
 		catch (Exception e)
 		{
 			setText (rawText);
 			super.setEditable (false);
 			return false; // failed
 		}
 	}

   /**
    * Read-only mode returns the stored source rather than the generated HTML; editable mode
    * returns empty while the placeholder shows.
    */
   @Override
   public String getText () {
      if (!isEditable()) return rawText;

      if (showingPlaceholder) return emptyText;

      return super.getText ();
   }

   @Override
   public void setText (String text) {
      // Text that GuiUtilities.checkInvalidCharacters flags is ignored entirely, leaving the
      // current content and rawText unchanged.
      if (GuiUtilities.checkInvalidCharacters (text, true))
         return;
   
      setFont (GuiUtilities.getDefaultFont());

      if (ModelUtilities.isEmptyString (text)){
         rawText = "";
         showPlaceholder ();
      }
      else
      {
         // Only read-only mode records the text and decorates it, so editable text stays plain
         // unless it is already full HTML.
         if ( !isEditable()) {
        	 rawText = text;
        	 showingPlaceholder = false;
        	 text = decorateHtml(text);
         }
         // if the text has the starting and ending <html> nodes, display it as HTML
         
         if (text.indexOf("<html>") > -1 &&
             text.trim ().endsWith("</html>"))
         {
           try
           {
             URL url = null;
             // Loading HTML makes the pane read-only, even if it was called in editable mode.
             setEditable(false);
             // The HTML is written to a temporary file, deleted at JVM exit, and displayed through
             // setPage. Any failure here is swallowed, leaving the previous content.
             File htmlFile = File.createTempFile ("marksConsideohtml", "html");
             htmlFile.deleteOnExit ();
             BufferedWriter bw = new BufferedWriter(new FileWriter(htmlFile));
             try
             {
               bw.write (text);
               bw.flush ();
             } finally
             {
               bw.close ();
             }
             url = htmlFile.toURI().toURL();
             if (url != null)
             {
               try
               {
                 setContentType ("text/html");
                 super.setPage(url);
               } catch (IOException ioe){
                 System.err.println("Attempted to read a bad URL: " + url);
               }
             } else {
                 System.err.println("Couldn't find file: marksConsideohtml.html");
             }             
           } catch (Exception e)
           {
		   }
         }
         else
         {
            setContentType ("text/plain");
            // showText also overwrites rawText with the text, so in editable mode rawText follows
            // the last plain text set.
            showText (text);
         }
      }      
   }

   /**
    * Acts only in editable mode. It first syncs rawText from the editor unless the placeholder
    * shows, then splices s in at pos, which must lie between 0 and rawText.length(). Example:
    * "abc", "X", pos 1 gives "aXbc".
    */
   public void insertText(String s, int pos)
   {
	   if (isEditable())
	   { 		   
		   if (!showingPlaceholder)
		   {
			   rawText = super.getText();			   
		   }
		   
		   rawText = rawText.substring(0, pos)+ s + rawText.substring(pos);
		   
		   if (!ModelUtilities.isEmptyString(rawText)){
			   showingPlaceholder = false;
			   setText(rawText);
		   }		   
	   }		     	    
   }
   
   /**
    * Turns plain text into a full HTML document. The text is entity-escaped first, so the markers
    * are searched in escaped form: "&#60;link&#62;" is 14 characters long and "&#60;/link&#62;" is
    * 15, which gives the offsets used below.
    */
   private String decorateHtml (String source) {
      
      if (source.indexOf("<html>") > -1 && source.trim ().endsWith("</html>"))
      {
        return source;
      }
      // escape special characters as numeric entities
      source = AppUtils.convertHtmlEntities(source, true);
               
      int linkStart, linkEnd;
      // replace the tags representing links and mail addresses with HTML

      // replace links
      linkStart = source.indexOf ("&#60;link&#62;");
      while (linkStart > -1) {
         linkEnd = source.indexOf ("&#60;/link&#62;", linkStart);
         if (linkEnd < 0) break;
         // A comma after the first character splits the marker into address and label. Example:
         // "example.org,Home" becomes example.org">Home</a>, and without a comma the address
         // doubles as the label.
         String link = source.substring (linkStart + 14, linkEnd);
         if (link.indexOf (",") > 0) {
            link = link.replaceFirst (",", "\">");
            link += "</a>";
         }
         else {
            link += "\">" + link + "</a>";
         }

         if (!(link.indexOf ("ftp://") > -1
               || link.indexOf ("https://") > -1
               || link.indexOf ("http://") > -1))
         {
            link = "http://" + link;
         }

         source = source.substring (0, linkStart) + "<a href=\"" + link
                  + source.substring (linkEnd + 15);
         linkStart = source.indexOf ("&#60;link&#62;");
      }
         
      linkStart = source.indexOf ("&#60;file&#62;");
      while (linkStart > -1) {
         linkEnd = source.indexOf ("&#60;/file&#62;", linkStart);
         String link = source.substring (linkStart + 14, linkEnd);
         link += "\">" + link.substring (link.lastIndexOf (File.separator) + 1) + "</a>";
         source = source.substring (0, linkStart) + "<a href=\"file://" + link
                  + source.substring (linkEnd + 15);
         linkStart = source.indexOf ("&#60;file&#62;");
      }

      linkStart = source.indexOf ("&#60;mail&#62;");
      while (linkStart > -1) {
         linkEnd = source.indexOf ("&#60;/mail&#62;", linkStart);
         String link = source.substring (linkStart + 14, linkEnd);
         // Mail markers become mailto: anchors with the address as the label.
         link += "\">" + link + "</a>";
         source = source.substring (0, linkStart) + "<a href=\"mailto:" + link
                  + source.substring (linkEnd + 15);
         linkStart = source.indexOf ("&#60;mail&#62;");
      }

      // Runs after entity escaping, so the inserted <br> tags are not escaped.
      source = source.replace ("\n", "<br>");

      Font baseFont = getFont();
      String header = "<html><head>"+
	  		"\t<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"+
	  		"\t<title>Description</title>"+
	  		htmlHead+
	  		"</head><body alink=\"black\" vlink=\"black\" link=\"black\">"+
	  		"\t";
      String html;
      
      if (htmlHead.equals (""))
        		html = header+
        		"<div style=\"font-size:95%; font-family:"+baseFont.getFamily()+"\">"+
        		source +
        		"</div>"+
        		"\t</body></html>";
      else
          html = header+
      		source +
      		"\t</body></html>";
      
      return html;
   }

   /**
    * Calls super.setText, bypassing the overridden setText, so rawText is left untouched. The
    * empty or instruction text is drawn in italic mid gray.
    */
   private void showPlaceholder () {
      showingPlaceholder = true;
   
      if (frame.isFullScreen()) super.setText (defaultText);
      else super.setText (emptyText);
   
      setFont (getFont().deriveFont (Font.ITALIC));
      setForeground (GuiUtilities.getMidGray());
   }

   /**
    * Uses super.setText so the text is shown literally, without the invalid-character check or the
    * HTML handling.
    */
   private void showText (String text) {
      rawText = text;
      setFont (getFont().deriveFont (Font.PLAIN));
      setForeground (defaultForeground);
      super.setText(rawText);
      showingPlaceholder = false;
   }
}
