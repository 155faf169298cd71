package de.fenmedor.gui.tools.templates;

import de.fenmedor.Tool;

/**
 * Marker interface for the templates tool.
 */
public interface TemplatesToolMarker extends Tool {
}
