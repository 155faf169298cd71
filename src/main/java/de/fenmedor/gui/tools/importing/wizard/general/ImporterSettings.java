package de.fenmedor.gui.tools.importing.wizard.general;

import de.fenmedor.methods.importer.Importer;

/**
 * The stored settings of one importer for one data source: the chosen table and
 * which column of it feeds each import key. The data source (IData) hands them out
 * and stores them back.
 */
public interface ImporterSettings {

    Importer getImporter();

    void setImporter(Importer importer);

    /**
     * Null when no table is chosen; the refresh import then skips the data source.
     */
    String getTable();

    /**
     * Setting a different table leaves the mappings as they are; putMapping refers to the current
     * table.
     */
    void setTable(String table);

    /** The import keys that have a column mapped. */
    String[] getKeys();

    /** The column mapped to the import key, or null. */
    String getMapping(String key);

    /** Maps the import key to a column of the current table. */
    void putMapping(String key, String column);

    /** Replaces all mappings: values[i] is the column of keys[i]. */
    void setMappings(String[] values, String[] keys);
}
