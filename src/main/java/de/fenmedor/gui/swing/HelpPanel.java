/*
 * Shows application help in a separate window through one lazily created panel, which holds either
 * a JavaHelp viewer or, when no help set loads, an editor pane for plain URLs. The constructor
 * picks the viewer kind and calls layoutFrame to put the panel into its frame. toggleVisible flips
 * helpMode and shows or hides that frame, and showPage remembers the requested page and loads it
 * only while helpMode is on. Pressing F1 in the viewer or editor pane, or closing the window,
 * clears helpMode and hides the frame, so the next toggle shows it again.
 */
package de.fenmedor.gui.swing;

import components.OpenStart;

import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceConstants;
import de.fenmedor.util.LogSetup;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

@SuppressWarnings("serial")
public class HelpPanel extends javax.swing.JPanel
{
   /**
    * The single shared panel, created by getInstanceOrCreate on first use and returned on every
    * later call.
    */
   private static HelpPanel instance;
   private javax.help.JHelp helpViewer;
   private javax.swing.JEditorPane editorPane;
   private String currentPage;
   /**
    * Owned by this panel; layoutFrame adds the panel to it, and it is hidden, never disposed, so
    * it can be shown again.
    */
   private JFrame frame = new JFrame();
   /**
    * True while the help frame is meant to be visible; toggleVisible flips it, and F1 or closing
    * the window sets it back to false.
    */
   private boolean helpMode;

   private HelpPanel(boolean open)
   {
      helpViewer = null;
      editorPane = null;
      currentPage = null;
      helpMode = false;
      // Starts empty, so the first toggleVisible passes "" to showPage, which takes the
      // generated-page branch.
      currentPage = "";

      // The help set name is built as "FenmedorModeler_<version>_<language>.hs"; when open is
      // false no lookup happens and the editor pane is used.
      if(open)
         helpViewer = createHelpViewer("FenmedorModeler_" + LicenceConstants.getCurrentVersion() + "_" + ModelerSettings.getUserLanguage() + ".hs");

      if(helpViewer != null)
      {
         add(helpViewer);

         layoutFrame();

         // Set after the pack in layoutFrame, so this 400x800 size replaces the packed 250x800
         // size for the help viewer window.
         frame.setSize(400,800);
         frame.setLocation(0, 0);
      }
      else
      {
         // Without a help viewer, a read-only editor pane inside a scroll pane shows pages loaded
         // by URL.
         editorPane = createEditorPane();

         JScrollPane scroller = new JScrollPane(editorPane);

         scroller.setVerticalScrollBarPolicy(ScrollPaneConstants
               .VERTICAL_SCROLLBAR_AS_NEEDED);

         scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants
               .HORIZONTAL_SCROLLBAR_AS_NEEDED);

         add(scroller);

         layoutFrame();
      }
   }

   public static synchronized HelpPanel getInstance()
   {
      return getInstanceOrCreate(true);
   }

   /**
    * Returns the shared instance, creating it on first use.
    *
    * @param create whether a newly created instance loads the help set
    * @return the shared instance
    */
   private static synchronized HelpPanel getInstanceOrCreate(boolean create)
   {
      // The argument matters only on the first call; later calls return the existing panel
      // whatever they pass.
      if(null == instance)
      {
         instance = new HelpPanel(create);
      }
      return instance;
   }

   public boolean showPage(String url)
   {
      // A null url changes nothing and still returns true.
      if(url != null)
      {
         if(!url.equals(""))
         {
            currentPage = url;
         }
         else
         {
            // An empty url writes a fixed HTML page to a temp file and loads it into the editor
            // pane; any failure is only printed.
            try {
               java.io.File file = java.io.File.createTempFile("tomshtml", "html");

               java.io.BufferedWriter bw = new java.io.BufferedWriter( new java.io.FileWriter( file ) );

               bw.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
                        "<html>" +
                        "<head><title>Toms Hilfe</title></head>" +
                        "<body>" +
                        "<h1>Hilfeseite</h1><a href=\"http://www.tomweber.example/\">tomslink</a> " +
                        "<a href=\"file://C:\\ScaleNet.pdf\">tomsdateilink</a> " +
                        "<a href=mailto:\"tom.weber@mail.example\"> Mail an Tom</a>" +
                        "<h3>Die Hilfe-Methode muss noch evtl. Pfade bekommen, um die Dateien laden zu k\ufffdnnen, aber sonst... fertig.</h3>" +
                        "</body>" +
                        "</html>");

               bw.flush();
               java.net.URL docURL = file.toURI().toURL();

               if (docURL != null)
               {
                  try
                  {
                     editorPane.setPage(docURL);
                  }
                  catch (IOException e)
                  {
                     System.out.println("Attempted to read a bad URL: " + docURL);
                  }
               }
               else
                  System.out.println("Couldn't find file.");
            }
            catch(Exception e)
            {
               System.out.println("Couldn't create html.");
            }
         }

         // Outside help mode only currentPage is updated; the page is loaded on the next
         // toggleVisible that turns help mode on.
         if(helpMode)
         {
            if(helpViewer != null)
            {
               try
               {
                  // The viewer takes the url as a help set ID rather than a URL; an unknown ID
                  // falls back to the "no_help_available_html" ID.
                  helpViewer.setCurrentID(url);
               }
               catch(Exception exp)
               {
                  try
                  {
                     helpViewer.setCurrentID("no_help_available_html");
                  }
                  catch(Exception e)
                  {
                     System.out.println("Help Page " + currentPage + " not found");
                  }
                  System.out.println("Help Page " + currentPage + " not found");
               }
            }
            else
            {
               try
               {
                  // The editor pane path needs currentPage to be a full URL; these two catches are
                  // the only places showPage returns false.
                  java.net.URL page = new java.net.URL(currentPage);
                  editorPane.setPage(page);
               }
               catch (java.net.MalformedURLException mue)
               {
                  System.out.println("Could not create URL from: " + currentPage);
                  return false;
               }
               catch (IOException ioe)
               {
                  System.out.println("Attempted to read a bad URL/ID: " +
                                                                      currentPage);
                  return false;
               }
            }

            frame.repaint();
         }
      }

      return true;
   }

   public boolean toggleVisible()
   {
      // Example: the first call sets helpMode true, shows currentPage, makes the frame visible and
      // returns true; the next call hides it and returns false.
      helpMode = !helpMode;

      if(helpMode)
         showPage(currentPage);

      frame.setVisible(helpMode);

      return helpMode;
   }

   private javax.help.JHelp createHelpViewer(String hs)
   {
      try
      {
         // Set before the JHelp is built, so the new viewer uses this content viewer UI class.
         javax.help.SwingHelpUtilities.setContentViewerUI("de.fenmedor.gui.swing.DecisiveHelpExternalLinkCVUI");
         java.lang.ClassLoader cl = IApplicationFrame.class.getClassLoader();
         // The help set is resolved through the class loader of IApplicationFrame, so the .hs file
         // must be reachable from that loader.
         java.net.URL hsURL = javax.help.HelpSet.findHelpSet(cl, hs);
         javax.help.HelpSet hsSet = new javax.help.HelpSet(cl, hsURL);
         helpViewer = new javax.help.JHelp(hsSet);

         helpViewer.addKeyListener(new java.awt.event.KeyListener()
         {
            public void keyReleased(java.awt.event.KeyEvent event)
            {
               // Releasing F1 inside the viewer closes help and keeps helpMode in step with the
               // frame's visibility.
               if(event.getKeyCode() == java.awt.event.KeyEvent.VK_F1)
               {
                  helpMode = false;

                  frame.setVisible(false);
               }
            }

            public void keyPressed(java.awt.event.KeyEvent event)
            {
            }

            public void keyTyped(java.awt.event.KeyEvent event)
            {
            }
         });
      }
      catch (Exception ee)
      {
         // Retries with the help set named for standardVersion; if that fails too, null is
         // returned and the constructor falls back to the editor pane.
         helpViewer = null;
         System.out.println("API Help Set not found - Create one for this version");

         try
         {
            java.lang.ClassLoader cl = IApplicationFrame.class.getClassLoader();

            java.net.URL hsURL = javax.help.HelpSet.findHelpSet(cl, "FenmedorModeler_" + LicenceConstants.standardVersion + "_" + ModelerSettings.getUserLanguage() + ".hs");
            javax.help.HelpSet hsSet = new javax.help.HelpSet(cl, hsURL);
            helpViewer = new javax.help.JHelp(hsSet);
         }
         catch (Exception ee1)
         {
            System.out.println("API Help Set not found");
         }
      }

      return helpViewer;
   }
   
   private javax.swing.JEditorPane createEditorPane()
   {
      JEditorPane tempEditorPane = new JEditorPane();

      tempEditorPane.addKeyListener(new java.awt.event.KeyListener()
      {
         public void keyReleased(java.awt.event.KeyEvent event)
         {
            if(event.getKeyCode() == java.awt.event.KeyEvent.VK_F1)
            {
               helpMode = false;

               frame.setVisible(false);
            }
         }

         public void keyPressed(java.awt.event.KeyEvent event)
         {
         }

         public void keyTyped(java.awt.event.KeyEvent event)
         {
         }
      });

      // JEditorPane fires hyperlink events only when it is not editable, so this is needed for the
      // listener below to receive clicks.
      tempEditorPane.setEditable(false);

      tempEditorPane.addHyperlinkListener(new javax.swing.event.HyperlinkListener()
      {
         public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent e)
         {
            if (e.getEventType().equals(javax.swing.event.HyperlinkEvent.EventType.ACTIVATED))
            {
               try
               {
                  // The raw href text is used, so links that do not form a java.net.URL are still
                  // passed on to OpenStart.Launch.
                  String url = e.getDescription();
                  try
                  {
                     OpenStart.Launch(url);
                  }
                  catch (Exception ee)
                  {
                     // A link that cannot be opened is reported to the user with the exception
                     // message on a new line.
                     LogSetup.getErrorHandler().userError("DecisiveHtmlView.could_not_open_hyperlink_{0}", new Object[]{"\n" + ee.getLocalizedMessage()});
                  }
               }
               catch (Exception ee)
               {
                  LogSetup.getErrorHandler().userError("DecisiveHtmlView.could_not_open_hyperlink_{0}", new Object[]{"\n" + ee.getLocalizedMessage()});
               }
            }
         }
      });

      return tempEditorPane;
   }

   private void layoutFrame()
   {
      Image iconImage = null;

      java.net.URL iconImageUrl = ResourceLoader.getResourceUrl("de/fenmedor/resources/images/fenmedor.gif");
      iconImage = Toolkit.getDefaultToolkit().getImage(iconImageUrl);
      frame.setIconImage(iconImage);

      frame.setTitle(I18N.get("Glossary").getString("Help"));
      // Hiding on close keeps the frame for reuse; the windowClosing handler below also clears
      // helpMode.
      frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      frame.setPreferredSize(new Dimension(250, 800));
      frame.setMinimumSize(new Dimension(100, 100));
      frame.setLocation(0, 0);
      // A one-cell grid makes the single viewer or scroll pane fill the whole panel.
      setLayout(new java.awt.GridLayout(1,1));
      frame.add(this);
      frame.addWindowListener(new WindowListener()
      {
         public void windowActivated(WindowEvent event)
         {
         }

         public void windowClosed(WindowEvent event)
         {
         }

         public void windowClosing(WindowEvent event)
         {
            helpMode = false;
            frame.setVisible(false);
         }

         public void windowDeactivated(WindowEvent event)
         {
         }

         public void windowDeiconified(WindowEvent event)
         {
         }

         public void windowIconified(WindowEvent event)
         {
         }

         public void windowOpened(WindowEvent event)
         {
         }
      });
      // Packing sizes the frame from its 250x800 preferred size, no smaller than the 100x100
      // minimum.
      frame.pack();
   }
}
