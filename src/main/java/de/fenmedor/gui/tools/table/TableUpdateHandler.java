/*
 * A tool that updates a given table, taking a map of tables and an output list.
 */
package de.fenmedor.gui.tools.table;

import de.fenmedor.Tool;
import de.fenmedor.model.elems.Table;

import java.util.List;
import java.util.Map;

public interface TableUpdateHandler extends Tool
{
  public void updateTable(Table tab, Map tables, List output);
}
