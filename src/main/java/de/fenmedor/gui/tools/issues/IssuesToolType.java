/*
 * Marks issue tools as sheet tools, without adding members of its own.
 */
package de.fenmedor.gui.tools.issues;

import de.fenmedor.gui.tools.SheetTool;

public interface IssuesToolType extends SheetTool {

}
