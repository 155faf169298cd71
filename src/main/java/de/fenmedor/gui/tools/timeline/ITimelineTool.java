/*
 * Defines the timeline tool type as a marker extension of Tool.
 */
package de.fenmedor.gui.tools.timeline;

import de.fenmedor.Tool;

public interface ITimelineTool extends Tool {
}
