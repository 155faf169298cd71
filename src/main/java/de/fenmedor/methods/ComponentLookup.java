package de.fenmedor.methods;

import de.fenmedor.Method2;
import de.fenmedor.gui.tools.SheetTool;

/**
 * Looks up method components by role.
 */
public interface ComponentLookup extends Method2 {
    
	/** Find an abstract component by role */
    Method2 findComponent(String role);
    /** Find a tool by role */
    SheetTool findTool(String role);
}
