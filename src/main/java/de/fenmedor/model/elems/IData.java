/*
 * Model element for a tabular data source: it lists tables and columns, loads table contents into
 * a Swing table model, checks its connection, and keeps importer settings and a referenced
 * element.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.importing.wizard.general.ImporterSettings;
import de.fenmedor.methods.importer.Importer;

import javax.swing.table.DefaultTableModel;

public interface IData extends Element2 {
  String[] getTables();

  String[] getColumnNames(String tableName);

  /**
   * Checks whether the connection succeeds.
   */
  public String validateConnection();

  DefaultTableModel getTableContent(String tableName, String[] columnNames);

  boolean hasBeenModified();

  String generateName();

  Element2 getRef();

  void setRef(Element2 ref);

  ImporterSettings getImporterConfiguration(Importer importer);

  void setImporterConfiguration(ImporterSettings configuration);

  boolean isImportPossible();
}
