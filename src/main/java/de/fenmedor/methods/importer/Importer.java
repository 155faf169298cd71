package de.fenmedor.methods.importer;

import javax.swing.table.TableModel;

/**
 * Contract for table importers that map selected columns to import keys and produce an
 * ImportReport.
 */
public interface Importer {

    /**
     * Validates the user selection for the 
     * import operation. The problem is, 
     * that a user could select more than a single column
     * for a import field. The import component still
     * has to decide what to import if it that's possible.
     * 
     * @param selection has the length of the visible tablemodel columns.
     * Currently the model content
     * is still not accessible. Some import components could
     * get into problems about it. But then this could be prevented
     * with a fixed validation code.
     * 
     * @return <code>null</code> if the combination is supported otherwise
     * the (localized) string message of the validation problem.
     */
    public String validate(String[] selection);
    
    /**
     * Executes the Import operation with the supplied selection.
     * Some Importers dont need to validate the selection
     * ahead with {@link #validate(String[])} because they are able
     * to handle any condition.
     * 
     * @param tableModel
     * @param selection
     * @return Import problem report, containing errors, if there were some.
     */
    public ImportReport importSubsystems(TableModel tableModel, String[] selection);
    
    /**
     * 
     * @return The column name Strings which can be mapped to import fields.
     */
    public String[] getImportKeys();
    
    /**
     * 
     * @return The keys, which are required for being valid. E.g. it could be a 
     * name field, which is mandatory.
     */
    public String[] getRequiredKeys();
    
    /**
     * 
     * @return A unique name which identifies this Importer. 
     */
    public String getImporterName();

}
