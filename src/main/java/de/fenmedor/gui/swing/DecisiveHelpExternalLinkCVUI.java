package de.fenmedor.gui.swing;

import components.OpenStart;

import de.fenmedor.util.LogSetup;

import java.net.URL;

import javax.help.JHelpContentViewer;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Content viewer UI of the help window: a link to a web page or a mail address is opened outside
 * the help window with the desktop's program; links within the help set stay in the viewer.
 */
@SuppressWarnings("serial")
public class DecisiveHelpExternalLinkCVUI extends BasicContentViewerUI
{
   public DecisiveHelpExternalLinkCVUI(JHelpContentViewer viewer)
   {
      super(viewer);
   }

   /**
    * Factory the Swing UI machinery calls by convention; the component must be a
    * JHelpContentViewer, or the cast throws.
    */
   public static ComponentUI createUI(JComponent c)
   {
      return new DecisiveHelpExternalLinkCVUI((JHelpContentViewer) c);
   }

   protected void linkActivated(URL url)
   {
      String protocol = url.getProtocol();
      // Only web and mail links leave the help window; every other protocol keeps the default
      // in-viewer navigation.
      if ("http".equals(protocol) || "https".equals(protocol) || "mailto".equals(protocol))
      {
         try
         {
            OpenStart.Launch(url.toExternalForm());
         }
         catch (Exception ee)
         {
            LogSetup.getErrorHandler().userError("DecisiveHtmlView.could_not_open_hyperlink_{0}", new Object[]{"\n" + ee.getLocalizedMessage()});
         }
      }
      else
      {
         super.linkActivated(url);
      }
   }
}
