/*
 * Stores and restores an importer's setup as a tree of Param children on this data element, and
 * links the element to one referenced model element. getImporterConfiguration builds a new
 * ImporterWizardStep, finds the "Importer" Param whose value equals the importer's name, and
 * copies its "Table", attribute-column and importer-specific children into the step and the
 * importer. setImporterConfiguration does the reverse inside an undo transaction: it removes
 * matching "Importer" Params and writes a new one through createNewParam, so the names written
 * there must match the names read back. Table and column checks use getTables, getColumnNames and
 * validateConnection of this object, and a failed column lookup is remembered in
 * columnLookupFailed.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.importing.wizard.general.ImporterWizardStep;
import de.fenmedor.methods.importer.FactorImporter;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.methods.importer.ImportMethod;
import de.fenmedor.methods.importer.SubsystemImporter;
import de.fenmedor.undo.OutermostTransaction;
import de.fenmedor.undo.UndoEditFactory;
import de.fenmedor.undo.UndoSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <B>
 * Basisklasse der Daten-Objekte
 * </B>
 */
public abstract  class AbstractData extends Group implements IData
{
    /**
     * Element this data points to; setRef keeps it in step with the target's own reference set.
     */
    private ModelElement reference;

    /**
     * Wird gesetzt, wenn die Spaltennamen nicht ermittelt werden konnten.
     */
    public boolean columnLookupFailed = false;

    public AbstractData() {}

    /**
     * Liefert die gespeicherte Konfiguration fuer den angegebenen Importer.
     *
     * @param importer
     * @return
     */
    public ImporterWizardStep getImporterConfiguration(ImportMethod importer) {
        // The anonymous step holds the importer, the table and a map from importer attribute name
        // to column name. Its setters check values against this object's current tables and
        // columns, so the result depends on the data source's state at call time.
        ImporterWizardStep importerConfigs =
            new ImporterWizardStep() {
                private ImportMethod importer;
                private String table;
                private HashMap columnMap = new HashMap();

                // Keys are the importer attribute names whose column passed the check.
                public String[] getMappedKeys() {
                    return (String[]) columnMap.keySet().toArray(new String[0]);
                }

                public void mapColumns(String[] realColumns, String[] mappedColumns) {
                    // Pairs entries only up to the shorter array: 3 real and 2 mapped names map
                    // just the first 2, and the extra entry is ignored.
                    int size = 0;

                    if (realColumns.length < mappedColumns.length) {
                        size = realColumns.length;
                    } else {
                        size = mappedColumns.length;
                    }

                    // Clearing first makes each call replace earlier mappings instead of merging
                    // with them.
                    columnMap.clear();

                    for (int i = 0; i < size; i++) {
                        // The second array supplies the keys and the first array supplies the
                        // column values.
                        mapColumn(mappedColumns[i], realColumns[i]);
                    }
                }

                public ImportMethod getImporter() {
                    return importer;
                }

                public void setImporter(ImportMethod importer) {
                    this.importer = importer;
                }

                public String getTable() {
                    return table;
                }

                public void setTable(String table) {
                    // An unknown table name leaves the previous table in place instead of failing.
                    String[] tableNames = AbstractData.this.getTables();

                    if (isValidColumn(tableNames, table)) {
                        this.table = table;
                    }
                }

                public String getMappedColumn(String mappedColumnName) {
                    if (mappedColumnName == null) {
                        return null;
                    }

                    return (String) columnMap.get(mappedColumnName);
                }

                public void mapColumn(String mappedName, String realElem) {
                    if (mappedName == null) {
                        return;
                    }

                    // After one failed lookup, every later mapping is skipped without trying the
                    // lookup again.
                    if (AbstractData.this.columnLookupFailed) {
                        return;
                    }

                    // Looks up columns of the table set earlier, so setTable has to run before any
                    // mapping; with no table set, null is passed.
                    String[] columns = AbstractData.this.getColumnNames(table);

                    if (columns != null) {
                        if (isValidColumn(columns, realElem)) {
                            columnMap.put(mappedName, realElem);
                        }
                    } else {
                        // A null column list marks the lookup as failed for the whole data object,
                        // not just for this step.
                        AbstractData.this.columnLookupFailed = true;
                        return;
                    }
                }

                private boolean isValidColumn(String[] columns, String elem) {
                    // When validateConnection returns non-null, any name is accepted, even null,
                    // and the list is not checked.
                    if (AbstractData.this.validateConnection() != null) {
                        return true;
                    }

                    if ((elem == null) || (columns == null)) {
                        return false;
                    }

                    // Linear search for an exact, case-sensitive match.
                    for (int j = 0; j < columns.length; j++) {
                        if (elem.equals(columns[j])) {
                            return true;
                        }
                    }

                    return false;
                }
            };

        Param param = null;
        List props = getElementsByName("Importer");

        // There is no break, so when several Importer Params match, the last one in list order
        // wins.
        for (Param cur : (List<Param>) props) {
            if (importer.getImporterName().equals(cur.getValue())) {
                param = cur;
            }
        }

        // The importer is set even when nothing is stored, so callers always get a step tied to
        // it.
        importerConfigs.setImporter(importer);

        if (param == null) {
            return importerConfigs;
        }

        List howUnspecific = param.getElementsByName("Table");

        if (!howUnspecific.isEmpty()) {
            // Only the first Table child is used.
            Param unspecTable = (Param) howUnspecific.get(0);
            importerConfigs.setTable(unspecTable.getValue());
        }

        String[] attributes = importer.getAttributes();
        List realColumns = new ArrayList();
        List mappedColumns = new ArrayList();

        // Each stored child named after an attribute adds one pair. If an attribute has children
        // valued "ID" and then "KEY", both are queued, and the later put leaves KEY mapped.
        for (int i = 0; i < attributes.length; i++) {
            List possible = param.getElementsByName(attributes[i]);

            for (Param attrs : (List<Param>) possible) {
                realColumns.add(attributes[i]);
                mappedColumns.add(attrs.getValue());
            }
        }

        // Stored values go in as the first (column) array and attribute names as the second (key)
        // array, so the map keys end up as attribute names.
        importerConfigs.mapColumns(createStringArray(mappedColumns), createStringArray(realColumns));

        // Only these importer names carry extra settings, and each name check must agree with the
        // class in the cast or the cast throws.
        if ("SubsystemImporter".equals(importer.getImporterName())) {
            List hmIch = param.getElementsByName("importLocation");

            if (!hmIch.isEmpty()) {
                // The location is restored from the reference of the first importLocation child,
                // not from its value.
                Param wirBeidich = (Param) hmIch.get(0);
                ((SubsystemImporter) importer).setImportLocation(wirBeidich.getRef());
            }
        } else if ("FactorImporter".equals(importer.getImporterName())) {
            List hmIch = param.getElementsByName("importLocation");

            if (!hmIch.isEmpty()) {
                Param wirBeidich = (Param) hmIch.get(0);
                ((FactorImporter) importer).setImportLocation((Subsystem) wirBeidich.getRef());
            }
        } else if ("ArrowImporter".equals(importer.getImporterName())) {
        } else if ("FactorValueImporter".equals(importer.getImporterName())) {
            List hmIch = param.getElementsByName("importLocation");

            if (!hmIch.isEmpty()) {
                Param wirBeidich = (Param) hmIch.get(0);
                ((FactorValueImporter) importer).setImportLocation((Factor) wirBeidich.getRef());
            }

            List wiegehtdas = param.getElementsByName("addData");

            if (!wiegehtdas.isEmpty()) {
                // addData becomes true only for the exact string "true", which matches what
                // createNewParam writes.
                Param wiegehts = (Param) wiegehtdas.get(0);
                ((FactorValueImporter) importer).setAddData("true".equals(wiegehts.getValue()));
            }
        }
        return importerConfigs;
    }

    private String[] createStringArray(List strings) {
        // Each list entry must be a String, or the cast throws ClassCastException.
        String[] result = new String[strings.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = (String) strings.get(i);
        }

        return result;
    }

    /**
     * Speichert die Konfiguration des Importers als Parameter.
     *
     * @param importerConfigs
     */
    public void setImporterConfiguration(ImporterWizardStep importerConfigs) {
        ImportMethod importer = importerConfigs.getImporter();
        // Edits go into the project's storage when the element belongs to a project, and otherwise
        // into a standalone OutermostTransaction.
        UndoEditFactory storage = null;
        Project p = getProject();

        if (p != null) {
            storage = p.getStorage();
        } else {
            storage = new OutermostTransaction();
        }

        UndoSession transaction =
            storage.startTransaction("AbstractData - importerconfiguration", true);

        try {
            if (importer == null) {
                // Throwing here routes a missing importer to handleError instead of letting it
                // reach the caller.
                throw new Exception("Importer was null");
            } else {
                List oldParams = getElementsByName("Importer");

                // Every stored Importer Param with this importer name is removed first, so
                // repeated saves don't pile up duplicates.
                for (Param tmp : (List<Param>) oldParams) {
                    if (importer.getImporterName().equals(tmp.getValue())) {
                        removeElement(tmp);
                    }
                }

                createNewParam(importerConfigs);
                return;
            }
        } catch (Throwable t) {
            // Any failure, runtime errors included, goes to the transaction's error handler rather
            // than to the caller.
            transaction.handleError(t, null);
        } finally {
            // Ending the transaction in finally closes it on both the return path and the error
            // path.
            transaction.end();
        }
    }

    /**
     * Writes one Importer Param with a Table child, one child per mapped attribute and the
     * importer-specific entries, in the layout getImporterConfiguration reads back.
     */
    private void createNewParam(ImporterWizardStep importerConfigs) {
        ImportMethod importer = importerConfigs.getImporter();

        Param configs = new Param();
        addElement(configs);
        configs.setName("Importer");
        configs.setValue(importer.getImporterName());

        Param table = new Param();
        configs.addElement(table);
        table.setName("Table");
        // The Table child is written even when the table is null.
        table.setValue(importerConfigs.getTable());

        String[] attrs = importerConfigs.getMappedKeys();

        if (attrs != null) {
            for (int i = 0; i < attrs.length; i++) {
                Param threeTimes = new Param();
                configs.addElement(threeTimes);
                threeTimes.setName(attrs[i]);
                threeTimes.setValue(importerConfigs.getMappedColumn(attrs[i]));
            }
        }

        if ("SubsystemImporter".equals(importer.getImporterName())) {
            Param poor = new Param();
            configs.addElement(poor);
            poor.setName("importLocation");
            poor.setRef(((SubsystemImporter) importer).getImportLocation());
        } else if ("FactorImporter".equals(importer.getImporterName())) {
            Param poor = new Param();
            configs.addElement(poor);
            poor.setName("importLocation");
            poor.setRef(((FactorImporter) importer).getImportLocation());
        } else if ("ArrowImporter".equals(importer.getImporterName())) {
        } else if ("FactorValueImporter".equals(importer.getImporterName())) {
            Param importLocation = new Param();
            configs.addElement(importLocation);
            importLocation.setName("importLocation");
            importLocation.setRef(((FactorValueImporter) importer).getImportLocation());

            Param truth = new Param();
            configs.addElement(truth);
            truth.setName("addData");

            // Stored as the text "true" or "false" because the reading side compares against the
            // string "true".
            String val = "false";

            if (((FactorValueImporter) importer).isAddData()) {
                val = "true";
            }

            truth.setValue(val);
        }
    }

    public ModelElement getRef() {
        return reference;
    }

    public void setRef(ModelElement newref) {
        ModelElement oldValue = reference;

        // Deregisters from the old target first so that it no longer lists this element; targets
        // must implement INodeSupport or the cast throws.
        if (oldValue != null) {
            ((INodeSupport) oldValue).removeReference(this);
        }

        reference = newref;

        if (reference != null) {
            // The name field is written directly, bypassing setName, so no separate name event
            // fires.
            name = reference.getName();
            ((INodeSupport) reference).addReference(this);
        }

        // A single ref event carries both the old and the new target.
        handlePropertyChange("ref", oldValue, newref);
    }
}
