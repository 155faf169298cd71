package de.fenmedor.gui.tools.workflow;

import de.fenmedor.gui.tools.SheetTool;

/**
 * Marker interface of the workflow tool.
 */
public interface WorkflowToolSpec extends SheetTool {

}
