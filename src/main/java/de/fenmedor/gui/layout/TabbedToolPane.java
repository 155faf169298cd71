package de.fenmedor.gui.layout;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * One tab per tool role; a role with no tool yet gets a placeholder tab, whose component is later
 * swapped in place by refreshTab.
 */
public class TabbedToolPane extends AbstractTabbedPane
{
    /**
     * Keys are tab components and values roles; the inverse map finds a role's current tab.
     */
    private final BidiMap componentsByRole=new DualHashBidiMap();

    public void initialize()
    {
        super.initialize();
        String firstRole = null;
        for (Iterator iterator = this.toolRoles.iterator(); iterator.hasNext();)
        {
            final String role = (String) iterator.next();
            if( firstRole==null)
                firstRole=role;
                SheetTool tool = (SheetTool) this.children.get(role);
                if(tool!=null)
                {
                    logger.fine("TabbedToolPane.initialize(): Adding Control " + role + " from environment  "+tool);
                    this.addTool(tool);
                }//tool found
                else
                {
                    logger.fine("TabbedToolPane.initialize(): Adding tabrole for Tool " + role + " from ComponentFactory (later)");
                    // Keeps tab order equal to role order even before the tool exists.
                    this.addRolePlaceholder(role);
                }
        }
        if (firstRole != null)
        {
        	this.selectTool(firstRole);
        }
        this.tabbedPane.addChangeListener(this);
    }

    public void addTool(SheetTool tool)
    {
    	if(tool!=null)
    	{
	        final String role = tool.getRole();
	        // A role that has its tab already (placeholder or earlier view) gets the view swapped in.
	        if (componentsByRole.containsValue(role))
	        {
	            refreshTab(tool);
	            return;
	        }
	        final JComponent view = tool.getPresentation();
	        tabbedPane.addTab(I18N.get("GUI").getString(role + ".TITLE"), view);
	        componentsByRole.put(view, role);
    	}
    }
    private void addRolePlaceholder(String role)
    {
    	DecisiveLabel rolePlaceholder=new DecisiveLabel(role);
    	rolePlaceholder.setBackground(Color.BLUE);
    	rolePlaceholder.setName(role);
        tabbedPane.addTab(I18N.get("GUI").getString(role + ".TITLE"), rolePlaceholder);
        componentsByRole.put(rolePlaceholder, role);
    }

    protected void showTool(SheetTool tool)
    {
        final String role = tool.getRole();
        Component component=(Component)componentsByRole.inverseBidiMap().get(role);
        tabbedPane.setSelectedComponent(component);
        this.tabbedPane.revalidate();
        this.tabbedPane.repaint();
    }

    /**
     * Translates a tab change into the selection of the corresponding tool
     * and notifies the listeners
     */
    public void stateChanged(ChangeEvent changeEvent)
    {
    	if(logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "{0}: stateChange, ChangeEvent={1}", new Object[]
			{getRole(), changeEvent});
    	final Component selectedComponent=tabbedPane.getSelectedComponent();
        final String sheetRole=(String)componentsByRole.get(selectedComponent);

        final SheetTool selectedSheet=getTool(sheetRole);
        // Only a change to a different tool is selected and fired, so the selection made
        // programmatically by selectTool does not loop.
        if(activeTool!=selectedSheet)
        {
            this.selectTool(sheetRole);
	        this.fireItemStateChanged(activeTool);
        }
    }
    /**
     * Replaces the tab component of the tool when its view has changed
     */
    public void refreshTab(SheetTool tool)
    {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "refresh(\"{0}\") of role={1}, currentTool={2}", new Object[]
			{ tool.getRole(), getRole(), this.activeTool });

		String role = tool.getRole();
		if(!this.toolRoles.contains(role))
			return;
		JComponent comp=tool.getPresentation();
		
		Component formerComponent=(Component) this.componentsByRole.inverseBidiMap().get(role);
		if(formerComponent==null)
			throw new RuntimeException("assertion failed");
		int idx=this.tabbedPane.indexOfComponent(formerComponent);
		if(idx<0)
			throw new RuntimeException("assertion failed");
		// setComponentAt keeps the tab's position and title; the bidi map put replaces the old
		// component entry for the role.
		// A tool without a view yet (no sheet) keeps the tab's former component.
		if(comp!=null && formerComponent!=comp && idx>=0)
		{
			componentsByRole.put(comp, role);
			this.tabbedPane.setComponentAt(idx, comp);
			this.tabbedPane.revalidate();
			this.tabbedPane.repaint();
		}
    }

    public String getTitle()
    {
        return "";
    }
}
