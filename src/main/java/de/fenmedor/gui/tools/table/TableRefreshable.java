package de.fenmedor.gui.tools.table;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.model.elems.Table;

import java.util.List;
import java.util.Map;

/**
 * Schnittstelle für Tools, deren Tabellen aktualisiert werden können
 *
 */
public interface TableRefreshable extends SheetTool {

	/**
	 * Aktualisiert die Tabelle mit den übergebenen Werten und Zeilen
	 */
	void refreshTable(Table key, Map values, List rows);
}
