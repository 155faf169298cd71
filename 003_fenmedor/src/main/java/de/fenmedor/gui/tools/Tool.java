package de.fenmedor.gui.tools;

/**
 * A tool showing sheets: the current sheet can be set, sheets added and removed, and an element
 * selected.
 */
public interface Tool {

	String getName();

	void select(Object element);

	void setSheet(Object sheet);

	void addSheet(Object sheet);

	void removeSheet(Object sheet);
}
