package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.JTabbedPane;

/*
 * Styled JTabbedPane
 */
public class StyledTabbedPane extends JTabbedPane
{

   /**
    * Constructor
    * 
    * @param showContentBorder
    *           Should the content border be shown and the tabs kept apart from the content?
    */
   public StyledTabbedPane(boolean showContentBorder)
   {
      super();
      configure(showContentBorder);
   }

   /**
    * Constructor
    * 
    * @param showContentBorder
    *           Should the content border be shown and the tabs kept apart from the content?
    * @param tabPlacement
    *           bottom or top?
    */
   public StyledTabbedPane(boolean showContentBorder, int tabPlacement)
   {
      super(tabPlacement);
      configure(showContentBorder);
   }

   /**
    * Apply styles to this TabbedPane.
    * 
    * @param showContentBorder
    *           Should the content border be shown and the tabs kept apart from the content?
    */
   private void configure(boolean showContentBorder)
   {
      setFont(GuiUtilities.getDefaultFont());
      // The pane draws no border of its own; framing comes only from the content border setting
      // below.
      setBorder(null);

      // These client properties take effect only under a JGoodies look and feel; others ignore
      // them. Both flags are always set together.
      if (showContentBorder)
      {
         putClientProperty("jgoodies.noContentBorder", Boolean.FALSE);
         putClientProperty("jgoodies.embeddedTabs", Boolean.FALSE);
      }
      else
      {
         putClientProperty("jgoodies.noContentBorder", Boolean.TRUE);
         putClientProperty("jgoodies.embeddedTabs", Boolean.TRUE);
      }
      // Tabs that do not fit stay in one scrolling row instead of wrapping into several rows.
      setTabLayoutPolicy(SCROLL_TAB_LAYOUT);
   }
}
