/*
 * Declares how views, each a SheetTool reachable by a name, are listed, fetched, added and made
 * current, alongside identity and selection choosing inherited from both parent interfaces.
 */
package de.fenmedor.gui;

import de.fenmedor.gui.tools.SelectionChooser;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.Identifiable;

/**
 * Controls the existing views and offers service for the actions.
 */
public interface ViewManager extends Identifiable, SelectionChooser {
    
    public String[] getPageNames();
    
    public SheetTool getCurrentTool();
    
    public SheetTool getInnermostTool();
    
    public SheetTool getTool(String viewName);
    
    public void selectTool(String viewName);
    
    public void addTool(SheetTool newView);
    
    
}
