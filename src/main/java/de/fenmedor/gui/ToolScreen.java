package de.fenmedor.gui;

import de.fenmedor.Method2;
import de.fenmedor.gui.tools.Selectable;
import de.fenmedor.gui.tools.SheetTool;

/**
 * The ToolScreen can be used for the selection of tools.
 */
public interface ToolScreen
	extends Method2, Selectable {

    /**
     * Returns all the pagenames of the ToolPanel
     * 
     * @return String[] with the page names
     */

    String[] getPageNames();

    /**
     * Returns the currently selected tool.
     * 
     * @return the current selected Tool
     */

    SheetTool getCurrentTool();

    /**
     * Returns the innermost active tool of this ToolPanel
     * 
     * @return SheetTool the innermost active tool
     */

    SheetTool getInnermostTool();

    /**
     * Method to get a component of the toolbox by its name
     * 
     * @param toolname
     *            String name of the component
     * @return SheetTool the tool
     */

    SheetTool getTool(final String toolname);

    /**
     * Selects the shown Tool
     */

    void selectTool(final String toolname);

    /**
     * Add a tool to the ToolPanel
     * 
     * @param tool
     *            the tool to add
     */

    void addTool(final SheetTool tool);

}
