package de.fenmedor.gui.tools.help;

/**
 * Marker type of the help tool, which registers the context help action.
 */
public interface IHelpTool {
}
