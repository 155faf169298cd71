package de.fenmedor.gui.tools.hyperlink;

/**
 * Marker type of the tool that lets the user pick a hyperlink and inserts it into a text.
 */
public interface HyperlinkTypes {
}
