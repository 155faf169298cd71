/*
 * Shows the sheets of several tools as tabs of one tabbed pane and keeps tabs and tool selection
 * in step both ways. addTool reconciles a tool's current sheets with the tabs, while the
 * refreshing flag keeps the tab events this causes away from stateChanged. A tab the user selects
 * is mapped back through sheetComponents to its sheet; that sheet's tool is told to select it, and
 * an item event is fired. After each reconcile, the pane passes itself to its parent pane's
 * addTool.
 */
package de.fenmedor.gui.layout;

import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetTool;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * A layout pane that holds several presentations inside a tabbed pane.
 * Sheets can be added by active tools
 */
@SuppressWarnings("serial")
public class TabbedSheetPane extends AbstractTabbedPane {


  /** Sheets currently shown as tabs */
  private List sheets = new ArrayList();

  /**
   * Maps each sheet's presentation component to its sheet; stateChanged uses it to find the sheet
   * behind the selected tab.
   */
  protected BidiMap sheetComponents = new DualHashBidiMap();
  
  
 	/**
 	 * True while addTool changes tabs, so stateChanged ignores the selection events those changes
 	 * cause.
 	 */
 	private boolean refreshing = false;


  /**
   * Adds the sheets of the tools, selects the first tool and listens to tab changes.
   */
  @Override
  public void initialize() {
    super.initialize();
    String stroleMain = null;
   	// The first role is remembered for selection, but sheets are added for every role that has a
   	// tool in children.
   	for (Iterator it = toolRoles.iterator(); it.hasNext();) {
    	 String currentRole = (String)it.next();
    	if( stroleMain == null ){
    		stroleMain = currentRole;
    	}
    	SheetTool tool = (SheetTool) children.get ( currentRole );
      if( tool != null ){
        if( logger.isLoggable( Level.FINE ) ){
          logger.log( Level.FINE, "{0}#initialize(): Adding sheets of tool={1}", new Object[]{getRole(), currentRole} );
        }
        addToolSheets(tool);
      }
      
  	}

   	if( stroleMain != null ){
   		selectTool( stroleMain );
   	}

    // The listener is attached only after the first tabs and selection exist, so building them
    // fires no stateChanged.
    tabbedPane.addChangeListener(this);
  }

  private void addToolSheets(SheetTool tool) {
    ISheet[] newSheets = tool.getSheets();
    for (int idx = 0; idx < newSheets.length; idx++) {
      addSheet( newSheets[idx] );
    }
    tools.add( tool );
  }
  
  private void addSheet( ISheet newSheet ){
    // A sheet already in the list is not added a second time.
    if( !sheets.contains( newSheet )){
      JComponent sheetPane = newSheet.getPresentation( );
      tabbedPane.addTab( newSheet.getLabel(), newSheet.getIcon(), sheetPane);
      sheets.add( newSheet );
      sheetComponents.put( sheetPane, newSheet );
    }
  }
  
  private void updateSheet( ISheet sheet ){
    if( sheets.contains( sheet )){
      JComponent sheetPane = sheet.getPresentation( );
      int tabIndex = tabbedPane.indexOfComponent( sheetPane );
      if( tabIndex >= 0 ){
        tabbedPane.setIconAt(tabIndex, sheet.getIcon()); 
        tabbedPane.setTitleAt(tabIndex, sheet.getLabel()); 
      }
    }   
  }
  
  private void removeSheet( ISheet sheet ){
    JComponent sheetPane = sheet.getPresentation( );
    int tabIndex = tabbedPane.indexOfComponent( sheetPane );
    int oldTabCount =  tabbedPane.getTabCount();
   // A sheet without a tab makes this throw; addTool calls it only for sheets already in the list.
   if( tabIndex >= 0 ){
     
      sheets.remove( sheet );
      sheetComponents.remove( sheetPane );
      // An index error during removal is logged, and the layout and repaint still run.
      try {
        tabbedPane.removeTabAt( tabIndex );
      } catch( ArrayIndexOutOfBoundsException e ){
        int newTabCount = tabbedPane.getTabCount();
        
        logger.severe( "Could not remove tab at position " + tabIndex + " tabCount=" +  newTabCount + " " + e.getMessage()  );
        e.printStackTrace();
      }
      tabbedPane.revalidate();
      tabbedPane.repaint();
   } else {
      throw new RuntimeException( "Assertion failed; could not remove pos=" + tabIndex );
   }
  }
  
  private boolean containsSheet( ISheet sheet ){
    if( sheet == null )
      return false;
    int tabIndex = tabbedPane.indexOfComponent( sheet.getPresentation() );
    return tabIndex >= 0;
  }
  
  @Override
  protected void showTool( SheetTool tool ){
    ISheet activeSheet = tool.getActiveSheet();
    highlightTab( activeSheet );
    showSheet( activeSheet );
  }
  
  private void highlightTab( ISheet reportSheet ){
    if( reportSheet == null )
      return;
    int tabIndex = this.tabbedPane.indexOfComponent(reportSheet.getPresentation());
    try {
      // Tabs are coloured by position, and index errors are ignored.
      for( int i = 0; i < tabbedPane.getComponentCount(); i++ ){
        if( i == tabIndex ){
          tabbedPane.setForegroundAt(i, Color.BLUE);
        } else {
          tabbedPane.setForegroundAt(i, Color.BLACK);
        }
      }
    }catch( ArrayIndexOutOfBoundsException e ){
      
    } catch( IndexOutOfBoundsException e ){
      
    }
  }
  
  private void showSheet( ISheet newSheet ){
    if( containsSheet( newSheet )){
      tabbedPane.setSelectedComponent( newSheet.getPresentation() );
      tabbedPane.revalidate();
      tabbedPane.repaint();
    } else if ( newSheet != null ) {
      addSheet( newSheet  ); 
      showSheet( newSheet );
    }
    
  }

    @Override
	public void stateChanged(ChangeEvent ce) {
      if(refreshing) return;
    	
      Component newComp = tabbedPane.getSelectedComponent();
      ISheet newSheet = (ISheet)sheetComponents.get( newComp );
      // Reselecting the active sheet, or a selected component with no sheet, fires nothing.
      if( newSheet != null && newSheet != getActiveSheet() ){
        newSheet.getTool().select( newSheet.getAbstraction() );
        if( logger.isLoggable( Level.FINE )){
          logger.log( Level.FINE, "{0}, firing stateChanged for sheet={1}" , new Object[]{ getRole(),newSheet } );
        }
        fireItemStateChanged( newSheet );
      }
	}

  @Override
  public void addTool(SheetTool tool) {
    refreshing = true;
    try {
    if (logger.isLoggable(Level.FINE)) {
      logger.log( Level.FINE, "refresh(\"{0}\") of role={1}, currentTool={2}", new Object[]{tool.getRole(), getRole(), activeTool} );
    }
    String otherRole = tool.getRole();
    // For example, if a tool's tabs were A and B and its sheets are now B and C, A is removed, B
    // gets its label and icon updated, and C is added.
    if( toolRoles.contains( otherRole ) ) {
        List foundSheets =  Arrays.asList( tool.getSheets());
        List sheetsToAdd = new ArrayList( foundSheets );
        List existingSheets = new ArrayList( sheets );
       for( Iterator i2 = existingSheets.iterator(); i2.hasNext(); ){
        ISheet sheet = (ISheet)i2.next();
        // Only sheets of the refreshed tool are reconciled: kept sheets are updated, sheets that
        // disappeared are removed, and the remaining new ones are added below.
        if( sheet.getTool() == tool ){
          if( sheetsToAdd.contains( sheet )){
            updateSheet( sheet );
            sheetsToAdd.remove( sheet );
          } else {
            removeSheet( sheet );
          }
        }
       }
       for( Iterator it2 = sheetsToAdd.iterator(); it2.hasNext(); ){
         ISheet sheet = (ISheet)it2.next();
         addSheet(  sheet );
       }
       // Only the active tool's sheet is brought to the front.
       if( tool == activeTool ){
         showSheet( activeTool.getActiveSheet());
       }

        ToolScreen parentPane = this.getParentPane(); 
        if( parentPane != null ){
          // The parent pane then places this pane again with its new tabs.
          parentPane.addTool( this );
        }
    }
    } finally {
    // Reset in a finally block, so an exception thrown above, such as from removeSheet, does not
    // leave tab events ignored from then on.
    refreshing = false;
    }
  }
  
  public String getTitle(){
	    return "";
	  }
}
