package de.fenmedor.gui.tools.aggregate;

import de.fenmedor.gui.tools.Tool;

/**
 * Marker type for tools of the aggregate package; it adds nothing to Tool.
 */
public interface AggregateTool extends  Tool {
}
