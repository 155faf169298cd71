/*
 * Type for the templates tool that adds nothing to SheetTool.
 */
package de.fenmedor.gui.tools.templates;

import de.fenmedor.gui.tools.SheetTool;

public interface TemplatesToolInterface extends SheetTool {

}
