/*
 * Declares an interface that extends SheetTool and adds no members.
 */
package de.fenmedor.gui.tools.issues;

import de.fenmedor.gui.tools.SheetTool;

public interface IssueToolContract extends SheetTool
{
}
