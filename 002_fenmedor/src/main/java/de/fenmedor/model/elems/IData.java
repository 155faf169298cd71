/*
 * Contract for a model element that acts as a data source. It lists tables and their column names,
 * checks its connection, and loads table contents for chosen columns into a Swing table model. It
 * also reports whether it was modified and links an importer wizard step to each import method.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.importing.wizard.general.ImporterWizardStep;
import de.fenmedor.methods.importer.ImportMethod;

import javax.swing.table.DefaultTableModel;

public interface IData extends ModelElement {

    public String[] getTables();

    public String[] getColumnNames(String table);

    public String validateConnection();

    public DefaultTableModel getTableContent(String table, String[] columnNames);

    /**
     * @return dirty
     */
    public boolean hasBeenModified();

    public String generateName();

    public ModelElement getRef();

    public void setRef(ModelElement externalData);


    public ImporterWizardStep getImporterConfiguration(ImportMethod importMethod);

    public void setImporterConfiguration(ImporterWizardStep importerWizardStep);

    /**
     * DataElement can define if the import should really be possible
     */
    public boolean isImportPossible();
}
