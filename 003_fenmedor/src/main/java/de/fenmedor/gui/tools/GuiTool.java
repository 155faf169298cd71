package de.fenmedor.gui.tools;

/**
 * A tool of the window.
 */
public interface GuiTool extends Tool {
}
