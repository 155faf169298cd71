/*
 * Declares an empty subinterface of Tool that adds no methods of its own.
 */
package de.fenmedor.gui.tools.aggregate;

import de.fenmedor.Tool;

public interface AggregateTool extends  Tool {
}
