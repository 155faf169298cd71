/*
 * Reads factors from a table and creates them in the current scenario, or updates existing ones
 * matched by external ID. importFactorRows validates the keys, merges columns that share a key and
 * maps keys to column indexes. Each row becomes a FactorRow with a cleaned, scenario-unique name,
 * IDs, type, formula, initial value and position. Positions come from coordinate columns or from a
 * square grid whose state lives in the column, row and gridSize fields and is reset on each run.
 * createFactor picks the target subsystem and diagram, adds a box and factor when needed and
 * applies the row's values, each inside its own undo transaction. A targetSubsystem set beforehand
 * overrides the per-row subsystem lookup.
 */
package de.fenmedor.methods.importer;

import de.fenmedor.AbstractComponent;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Param;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.undo.UndoTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.TableModel;

@SuppressWarnings(value={"unchecked","serial"})
public class FactorImporter extends AbstractComponent implements Importer {

    // Grid cursor shared between importFactorRows, which resets it, and assignGridPosition, which
    // advances it.
    private int column = 0;
    private int row = 0;
    private int gridSize = 0;
    // The order of these keys fixes the slots of keyMapping: 0 name, 1 external ID, 2 subsystem
    // external ID, 3 type, 4 formula, 5 initial value, 6 X, 7 Y.
    private static final String[] columnKeys = {
        "FactorImporter.importtypes.FactorName",
        "FactorImporter.importtypes.ExternalID",
        "FactorImporter.importtypes.SubsystemExternalID",
        "FactorImporter.importtypes.FactorType",
        "FactorImporter.importtypes.Formula",
        "FactorImporter.importtypes.InitialValue",
        "FactorImporter.importtypes.XCoord",
        "FactorImporter.importtypes.YCoord",
    };

    // A null field means the property is not applied. The position defaults to 100,100. params
    // maps parameter names to values that applyFactorValues adds to the factor.
    private static class FactorRow {

        protected String name = null;
        protected String externalId = null;
        protected String subsystemExternalId = null;
        protected String type = null;
        protected String formula = null;
        protected String initialValue = null;
        protected int xPos = 100, yPos = 100;
        protected HashMap params = new HashMap();

        @Override
        public String toString() {
            return name;
        }
    }
    // Only the name column is mandatory; every other column is optional.
    private static final String[] requiredKeys = {
        columnKeys[0]
    };
    // When non-null, every row goes into this subsystem, regardless of the subsystem-ID column.
    private Subsystem targetSubsystem = null;

    public String validate(String[] keys) {
        boolean found = false;
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key == null) {
                return I18N.get("Model").getString("IImporter.validation.internalError");
            }
            if (requiredKeys[0].equals(key)) {
                found = true;
            }
        }
        if (!found) {
            return I18N.get("Model").getString(
                    "IImporter.validation.{0}haveToAppear",
                    new Object[]{
                        I18N.get("Model").getString(requiredKeys[0])
                    });
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public ImportReport importSubsystems(TableModel tableModel, String[] keys) {
        // Table imports always request unique names in applyFactorValues.
        return importFactorRows(tableModel, keys, true);
    }

    public ImportReport importFactorRows(TableModel tableModel, String[] keys, boolean addUniqueNumbers) {
        ImportReport importReport = new ImportReport("FactorImporter", I18N.get("Model").getString("FactorImport"));
        String validationRet = this.validate(keys);
        if (validationRet != null) {
            importReport.addLine(validationRet);
            return importReport;
        }

        // Columns with equal keys are merged into the first of them with a space, so "Big" and
        // "Tank" under the name key give "Big Tank".
        for (int keyIdx1 = 0; keyIdx1 < keys.length; keyIdx1++) {
            for (int keyIdx2 = keyIdx1 + 1; keyIdx2 < keys.length; keyIdx2++) {
                if (!keys[keyIdx1].equals(keys[keyIdx2])) {
                    continue;
                }
                for (int dataRowIdx = 0; dataRowIdx < tableModel.getRowCount(); dataRowIdx++) {
                    String newValue = tableModel.getValueAt(dataRowIdx, keyIdx1) + " " + tableModel.getValueAt(dataRowIdx, keyIdx2);
                    tableModel.setValueAt(newValue, dataRowIdx, keyIdx1);
                }
            }
        }

        int[] keyMapping = new int[columnKeys.length];
        for (int idxColKeys = 0; idxColKeys < columnKeys.length; idxColKeys++) {
            keyMapping[idxColKeys] = -1;
            for (int idxKeys = 0; idxKeys < keys.length; idxKeys++) {
                if (columnKeys[idxColKeys].equals(keys[idxKeys])) {
                    keyMapping[idxColKeys] = idxKeys;
                    break;
                }
            }
        }

        Scenario scenario = ((ContextManager2) children.get("ContextManager")).getScenario();
        // Resetting here makes each import start its grid at the top-left.
        this.column = 0;
        this.row = 0;
        this.gridSize = 0;
        for (int dataRowIdx = 0; dataRowIdx < tableModel.getRowCount(); dataRowIdx++) {
            //
            // parse and normalize name data
            //
            FactorRow factorRow = new FactorRow();
            // there are some characters forbidden, check if the name extracted from the external file has any of them.
            // if a name has forbidden chars, a note is added to the import report.
            String[] forbiddenChars = {
                "[", "]", "{", "}", "#"
            };
            String testName = (String) tableModel.getValueAt(dataRowIdx, keyMapping[0]);
            boolean forbiddenCharFound = ModelUtilities.checkForbiddenChars(testName, false);
            /*
             * The illegal characters are replaced by nothing.
             */
            for (int indx = 0; indx < forbiddenChars.length; indx++) {
                if (forbiddenCharFound) {
                    testName = testName.replace(forbiddenChars[indx], "");
                }
            }
            // A name that is empty after cleaning falls back to the localized word for a factor.
            if (testName.equals("")) {
                testName = I18N.get("Glossary").getString("Factor");
            }
            // The name is made unique within the scenario before any factor is created.
            factorRow.name = scenario.getUniqueName(testName);
            if (forbiddenCharFound) {
                // The report shows the raw cell text alongside the final name.
                importReport.addLine(I18N.get("Model").getString("FactorImporter.conclusion.wrongCharInName_{0}_changed_to_name_{1}",
                        new String((String) tableModel.getValueAt(dataRowIdx, keyMapping[0])), new String(factorRow.name), "{}"));
                forbiddenCharFound = false;
            }

            if (keyMapping[1] != -1) {
                Object extObject = tableModel.getValueAt(dataRowIdx, keyMapping[1]);
                if (extObject != null) {
                    factorRow.externalId = extObject.toString();
                }
            }

            if (keyMapping[2] != -1) {
                Object subsystemExternalIdObject = tableModel.getValueAt(dataRowIdx, keyMapping[2]);
                if (subsystemExternalIdObject != null) {
                    factorRow.subsystemExternalId = subsystemExternalIdObject.toString();
                }
            }

            if (keyMapping[3] != -1) {
                String factorTypeString = (String) tableModel.getValueAt(dataRowIdx, keyMapping[3]);
                // Any other type text leaves type null, so an existing factor keeps its type and a
                // new one keeps the Factor default.
                if ("rate".equals(factorTypeString)
                        || "auxiliary".equals(factorTypeString)
                        || "level".equals(factorTypeString)) {
                    factorRow.type = factorTypeString;
                }
            }
            if (keyMapping[4] != -1) {
                // A mapped formula column sets formula even for an empty cell, which
                // applyFactorValues treats as a manual formula.
                factorRow.formula = (String) tableModel.getValueAt(dataRowIdx, keyMapping[4]);
            }

            if (keyMapping[5] != -1) {
                factorRow.initialValue = (String) tableModel.getValueAt(dataRowIdx, keyMapping[5]);
            }

            // Both coordinate columns must be mapped. Values are parsed as doubles and truncated,
            // so "12.7" gives 12. Any failure puts the factor at 100,100.
            if ((keyMapping[6] != -1) && (keyMapping[7] != -1)) {
                try {
                    factorRow.xPos
                            = (new Double((String) tableModel.getValueAt(dataRowIdx, keyMapping[6]))).intValue();
                    factorRow.yPos
                            = (new Double((String) tableModel.getValueAt(dataRowIdx, keyMapping[7]))).intValue();
                } catch (Exception e) {
                    factorRow.xPos = 100;
                    factorRow.yPos = 100;
                }
            } else {
                // With a coordinate column missing, every row takes its slot from the grid.
                this.assignGridPosition(tableModel, dataRowIdx, factorRow);
            }

            this.createFactor(factorRow, scenario, addUniqueNumbers, importReport);
        }
        importReport.addLine(I18N.get("Model").getString("FactorImporter.conclusion.{0}_factors_imported",
                (new Integer(importReport.getElements().size())).toString()));
        return importReport;
    }

    // On the first row, gridSize becomes the smallest i of at least 2 with i*i greater than the
    // row count, or the row count when the loop finds none. With 10 rows, 4*4 = 16 > 10 gives
    // gridSize 4. Rows 0 to 3 then fill row 0 at x = 50, 215, 380 and 545, and row 4 wraps to
    // column 0 of row 1 at y = 215.
    private void assignGridPosition(TableModel tableModel, int dataRowIdx, FactorRow factorRow) {
        if (dataRowIdx <= 0) {
            this.gridSize = tableModel.getRowCount();
            for (int i = 2; i < tableModel.getRowCount(); i++) {
                if (i * i > tableModel.getRowCount()) {
                    this.gridSize = i;
                    break;
                }
            }
        } else {
            if ((dataRowIdx % this.gridSize) == 0) {
                if (dataRowIdx > 1) {
                    this.column = 0;
                    this.row++;
                }
            }
        }
        factorRow.xPos = (this.column * 165) + 50;
        factorRow.yPos = (this.row * 165) + 50;
        this.column++;
    }

    // The local variable shadows the field. It holds the first listed subsystem whose external ID
    // equals the row's, and falls back to the scenario model when none matches, including when the
    // row has no subsystem ID.
    private Subsystem findTargetSubsystem(FactorRow factorRow, Scenario theScenario) {
        Subsystem targetSubsystem = null;
        if (this.targetSubsystem != null) {
            return this.targetSubsystem;
        } else {
            List targetSubsystems = ProjectQueries.listSubsystems(theScenario);
            for (int i = 0; i < targetSubsystems.size(); i++) {
                if (((Subsystem) targetSubsystems.get(i)).getExternalId().equals(factorRow.subsystemExternalId)) {
                    targetSubsystem = (Subsystem) targetSubsystems.get(i);
                    break;
                }
            }
            if (targetSubsystem == null) {
                targetSubsystem = theScenario.getModel();
            }
        }
        return targetSubsystem;
    }

    private void createFactor(FactorRow factorRow, Scenario theScenario, boolean addUniqueNumbers, ImportReport importReport) {
        Subsystem targetSubsystem = null;
        Diagram targetDiagram = null;
        Factor targetFactorElement = null;

        UndoTransaction ut = theScenario.getStorage().createEdit(I18N.get("Undo").getString(
                "UndoableEdit.FactorImporter.addFactor{0}", factorRow.name), true);
        try {

            //
            // find data entities
            //

            targetSubsystem = this.findTargetSubsystem(factorRow, theScenario);
            // The first diagram referring to the target subsystem receives the new box.
            List targetDiagrams = theScenario.findElementsByRef(targetSubsystem, Diagram.class);
            targetDiagram = (Diagram) (targetDiagrams.get(0));

            //
            // check for previously existing factor element
            //

            List previouslyExistingFactorList = targetSubsystem.findElementsByClass(Factor.class);

            // No break here, so the last factor with an equal external ID wins. A row without an
            // external ID never matches, so it always creates a new factor.
            for (int i = 0; i < previouslyExistingFactorList.size(); i++) {
                if (((Factor) previouslyExistingFactorList.get(i)).getExternalId().equals(factorRow.externalId)) {
                    targetFactorElement = (Factor) previouslyExistingFactorList.get(i);
                }
            }
            // The update is opened after the lookups and is closed by endUpdate within this same
            // try.
            targetDiagram.beginUpdate("Factor import");

            //
            // create factor element if it doesn't exist
            //

            if (targetFactorElement == null) {
                // A new factor gets the external ID only when one is non-empty. Its box, at the
                // row's position, goes into the diagram, and the factor goes into the subsystem.
                targetFactorElement = new Factor();
                if (!ModelUtilities.isEmptyString(factorRow.externalId)) {
                    targetFactorElement.setExternalId(factorRow.externalId);
                }
                Box factorBox = new Box();
                factorBox.addElement(new Coord(factorRow.xPos, factorRow.yPos));
                factorBox.setRef(targetFactorElement);

                targetDiagram.addElement(factorBox);
                targetSubsystem.addElement(targetFactorElement);
            }

            // Values are applied to found and new factors alike, so a re-import overwrites the
            // properties of a matched factor.
            this.applyFactorValues(factorRow, targetFactorElement, theScenario, addUniqueNumbers);
            targetDiagram.endUpdate("Factor import");

        } catch (Throwable e) {
            // A failure aborts the edit; ut.end still runs in finally. The report entry depends
            // only on whether a factor element was found or created.
            ut.abort(e, null);
        } finally {
            ut.end();
            if (targetFactorElement != null) {
                importReport.addLine(I18N.get("Model").getString("FactorImporter.conclusion.factor_{0}_imported_into_{1}",
                        targetFactorElement.getName(), targetFactorElement.getParentElement().getName()));
                importReport.addElement(targetFactorElement);
            }
        }
    }

    private void applyFactorValues(FactorRow factorRow, Factor targetFactorElement, Scenario theScenario, boolean addUniqueNumbers) {
        //
        // apply/overwrite properties
        // don't allow empty strings for these properties
        //


        String factorName = addUniqueNumbers ? theScenario.getUniqueName(factorRow.name) : factorRow.name;
        // The name is set only when the row has a non-empty one. With addUniqueNumbers, it is
        // passed through getUniqueName once more.
        if (!ModelUtilities.isEmptyString(factorRow.name)) {
            targetFactorElement.setName(factorName);
        }
        if (!ModelUtilities.isEmptyString(factorRow.type)) {
            targetFactorElement.setType(factorRow.type);
        }
        // A null check, not an emptiness check, so an empty formula cell still switches the factor
        // to a manual formula with empty text.
        if (factorRow.formula != null) {
            targetFactorElement.setFormulaType("manual");
            targetFactorElement.setFormulaText(factorRow.formula);
        }

        if (!ModelUtilities.isEmptyString(factorRow.initialValue)) {
            double initialValue = Double.NaN;
            try {
                // Text such as "3" gives 3.0. Text that does not parse stores NaN as the initial
                // value.
                initialValue = (new Double(factorRow.initialValue));
            } catch (Exception ex) {
            }
            targetFactorElement.setInitialValue(initialValue);
        }

        //
        // add parameters
        //

        ArrayList params = new ArrayList(factorRow.params.keySet());
        for (int i = 0; i < params.size(); i++) {

            // The list is fetched again on each pass so it reflects parameters added earlier. A
            // name that is already present is left with its existing value.
            List targetFactorParams = targetFactorElement.getElementsByClass(Param.class);
            boolean paramNotFound = true;
            for (int j = 0; j < targetFactorParams.size(); j++) {
                if (((Param) targetFactorParams.get(j)).getName().equals(params.get(i))) {
                    paramNotFound = false;
                }
            }
            if (paramNotFound) {
                Param param = new Param();
                targetFactorElement.addElement(param);
                param.setName((String) params.get(i));
                Object paramValue = factorRow.params.get(params.get(i));
                if (paramValue != null) {
                    param.setValue(paramValue.toString());
                }
            }
        }
    }

    // Copies keep the static key arrays unchanged by callers.
    public final String[] getImportKeys() {
        return columnKeys.clone();
    }

    public final String[] getRequiredKeys() {
        return requiredKeys.clone();
    }

    public Subsystem getTargetSubsystem() {
        return this.targetSubsystem;
    }

    // Set before importing to send every row into one subsystem; null restores the per-row lookup
    // by external ID.
    public void setTargetSubsystem(Subsystem targetSubsystem) {
        this.targetSubsystem = targetSubsystem;
    }

    public String getImporterName() {
        return "FactorImporter";
    }
}
