/*
 * Turns the rows of a table into subsystems of a scenario model, either creating new ones or
 * updating existing ones matched by external ID. importSubsystems first validates the column
 * selection and merges columns mapped to the same key. It then maps each import key to a column
 * and builds one record per row, with a position read from the coordinate columns or laid out on a
 * grid. Records are nested under the record whose external ID equals their parent ID, and the
 * resulting trees are imported recursively inside one undo transaction. initialize has to run
 * before importing, because subsystem creation goes through the editor it looks up.
 */
package de.fenmedor.methods.importer;

import de.fenmedor.AbstractComponent;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Param;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.TableModel;

public class SubsystemImporter extends AbstractComponent implements Importer {
    
    /**
     * Holds the values read from one table row and the records that name it as their parent,
     * forming a tree that importRecord walks depth first.
     */
    private class ImportRecord {
        
        protected String name = null;
        protected String externalId = null;
        protected String parentExternalId = null;
        protected List children = new ArrayList();
        protected HashMap params = new HashMap();
        protected String diagramName = null;
        protected boolean hasCoords = false;
        protected int xpos = 150;
        protected int ypos = 150;

    }
    
    // Layout helper
    private int colIndex = 0;
    /**
     * Grid cursor and grid width are shared between importSubsystems and assignLayout;
     * importSubsystems resets all three before each run, and gridSize is fixed when row 0 is laid
     * out.
     */
    private int rowIndex = 0;
    private int gridSize = 0;
    
    /**
     * Order matters, because importSubsystems indexes selectionMapping by position: 0 is the name,
     * 1 the external ID, 2 the parent ID, and 3 and 4 the coordinates.
     */
    private static final String[] importTypeKeys = new String[] {
        "SubsystemImporter.importtypes.SubsystemName"
        , "SubsystemImporter.importtypes.ExternalID"                   
        , "SubsystemImporter.importtypes.ParentExternalID"
        , "SubsystemImporter.importtypes.XCoord"
        , "SubsystemImporter.importtypes.YCoord"};
    
    /**
     * Only the name key is required, and validate checks just this first entry.
     */
    private static final String[] requiredKeys = new String[] {importTypeKeys[0]};
    private SubsystemEditor subsystemEditor;
    
    /**
     * Set through setContext to null, a Scenario or a Subsystem; it decides which scenario and
     * which subsystem receive the import.
     */
    private Element2 context = null; 
    
    @Override
    public void initialize() {
        super.initialize();
        // createSubsystem uses the editor resolved here, so initialize has to run before any
        // subsystem is created.
        final ComponentLookup componentFactory = (ComponentLookup)children
                .get("ComponentFactory");
        subsystemEditor = (SubsystemEditor)componentFactory
                .findComponent("SubsystemEditing");
        
    }
    
    public String validate(String[] selection) {
        
        boolean nameWasContained = false;
        for (int idx = 0; idx < selection.length; idx++) {
            
            // A null entry is rejected up front because importSubsystems later calls equals on
            // every selection entry.
            if (selection[idx] == null) {
                return I18N.get("Model").getString(
                        "IImporter.validation.internalError");
            }
            
            // Duplicate name columns pass here; importSubsystems merges them into one column.
            if (requiredKeys[0].equals(selection[idx])) {
                nameWasContained = true;
            }
        }
        
        if (!nameWasContained) {
            return I18N.get("Model").getString("IImporter.validation.{0}haveToAppear", 
                    I18N.get("Model").getString(requiredKeys[0]));
        }
        
        return null;
    }
    
    public ImportReport importSubsystems(TableModel tableModel, String[] selection) {
        
        ImportReport report = new ImportReport("SubsystemImporter",
            I18N.get("Model").getString("SubsystemImport"));

        // On an invalid selection the report holds only the validation message and nothing is
        // imported.
        if (this.validate(selection) != null) {
            report.addLine(validate(selection));
            return report;
        }
        
        // Collect multiselections
        for (int i = 0; i < selection.length; i++) {
            // Two columns mapped to the same key are merged into the earlier one, row by row,
            // because selectionMapping later takes only the first match. For example, name cells
            // "Pump" and "North" give "Pump - North" in the first column. The table model itself
            // is modified.
            for (int j = i + 1; j < selection.length; j++) {
                if (selection[i].equals(selection[j])) {
                    for (int k = 0; k < tableModel.getRowCount(); k++) {
                        Object value = tableModel.getValueAt(k, i) + " - " + tableModel.getValueAt(k, j);
                        tableModel.setValueAt(value, k, i);
                    }
                }
            }
        }
        
        // selectionMapping[k] is the table column for importTypeKeys[k], or -1 when that key was
        // not selected; after validation the name entry is never -1.
        int[] selectionMapping = new int[SubsystemImporter.importTypeKeys.length];
        
        for (int idx = 0; idx < importTypeKeys.length; idx++) {
            selectionMapping[idx] = -1;
            for (int selIdx = 0; selIdx < selection.length; selIdx++) {
                if (SubsystemImporter.importTypeKeys[idx].equals(selection[selIdx])) {
                    selectionMapping[idx] = selIdx;
                    break;
                }
            }
        }
        
        List records = new ArrayList();
        this.colIndex = 0;
        this.rowIndex = 0;
        this.gridSize = 0;
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            ImportRecord record = new ImportRecord();
            // The name cell is cast to String, so the name column has to hold strings; the
            // external and parent IDs accept any object through toString.
            record.name = (String)tableModel.getValueAt(row, selectionMapping[0]);
            if (selectionMapping[1] != -1) {
                Object extId = tableModel.getValueAt(row, selectionMapping[1]);
                if (extId != null) {
                    record.externalId = extId.toString();
                }
            }
            if (selectionMapping[2] != -1) {
                Object parentExtId = tableModel.getValueAt(row, selectionMapping[2]);
                if (parentExtId != null) {
                    record.parentExternalId = parentExtId.toString();
                }
            }
            // Positions come from the table only when both coordinate columns are selected;
            // otherwise every row is placed on the automatic grid.
            if (selectionMapping[3] != -1 && selectionMapping[4] != -1) {
                try {
                    // Coordinate cells must be strings that parse as numbers; decimals are
                    // truncated, so "212.7" becomes 212.
                    record.xpos = new Double((String)tableModel.getValueAt(row, selectionMapping[3]))
                    .intValue();
                    
                    record.ypos = new Double((String)tableModel.getValueAt(row, selectionMapping[4]))
                    .intValue();
                    // hasCoords is set only after both values have parsed, so a row with an
                    // unreadable cell keeps false: a new subsystem is placed at 100,100, while an
                    // existing one keeps its box position.
                    record.hasCoords = true;
                } catch (Exception e) {
                    // Could not create a coord for this entry,
                    // fall back to a fixed position
                    record.xpos = 100;
                    record.ypos = 100;
                }
            } else {
                assignLayout(tableModel, row, record);
            }
            records.add(record);
        }
        
        // Folds the flat list into trees by moving each record whose parent ID matches another
        // record's external ID into that record's children. The index is not advanced after a
        // move, because the removal shifts the next record into the current slot. Records without
        // a matching parent stay at the top level and are imported directly into the import
        // location.
        int recIndex = 0;
        while(records.size() > recIndex) {
            ImportRecord parent = findParentRecord(records, ((ImportRecord)records.get(recIndex)).parentExternalId);
            if (parent != null) {
                ImportRecord child = (ImportRecord)records.get(recIndex);
                // A record that names its own external ID as its parent stays where it is.
                if (!child.equals(parent)) {
                    records.remove(child);
                    parent.children.add(child);
                } else {
                    recIndex++;
                }
            } else {
                recIndex++;
            }
        }

        ContextManager2 contextManager = (ContextManager2)children
                .get("ContextManager");
        
        // A Scenario context is imported into directly; with no context or a Subsystem context,
        // the context manager's current scenario is used.
        Scenario scenario = null;
        if(context instanceof Scenario){
            scenario = (Scenario)context;
        }else{
            scenario = contextManager.getScenario();
        }
        
        // One edit spans the whole import; createSubsystem opens a further edit per subsystem, and
        // a failure anywhere rolls this outer edit back.
        UndoTransaction ta = scenario.getStorage().createEdit(
                I18N.get("Undo").getString("UndoableEdit.SubsystemImporter.addSubsystem") ,true);

        try {
            
            Subsystem importLocation = scenario.getModel();
            
            // default: import into the outmost system
            // otherwise import into context (if defined)
            if(context instanceof Subsystem){
                importLocation = (Subsystem)context; 
                // A conclusion line naming the target is added only when a context is set; with no
                // context the report leaves it out.
                report.addLine(I18N.get("Model").getString("SubsystemImporter.conclusion.importLocation.intoSubsystem_{0}", context.getName()));
            }else if(context instanceof Scenario){
                // "Current subsystem" in the wizard; another scenario has no current subsystem, so
                // its outermost system is used.
                importLocation = context == contextManager.getScenario()
                        ? contextManager.getSubsystem() : scenario.getModel();
                report.addLine(I18N.get("Model").getString("SubsystemImporter.conclusion.importLocation.intoSubsystem_{0}", importLocation.getName()));
            }
            
            // Only top-level records are passed here; importRecord recurses into their children,
            // using the created or updated subsystem as their parent.
            for (int idx = 0; idx < records.size(); idx++) {
                importRecord((ImportRecord)records.get(idx), importLocation, scenario, report);
            }
            
        } catch (Throwable throwable) {
    
            // Rolls back the outer edit on any throwable, including the RuntimeException that
            // createSubsystem rethrows; lines already added stay in the report.
            ta.rollback(throwable, null);
            report.addLine(I18N.get("Model").getString("IImporter.validation.internalError"));
            return report;
            
        } finally {
            // Runs on success and on failure, before the early return completes, so every run that
            // passed validation ends with the count line; the count covers both created and
            // updated subsystems.
            report.addLine(I18N.get("Model").getString("SubsystemImporter.conclusion.{0}_subsystems_imported", 
                    (new Integer(report.getElements().size())).toString())
                    );
            ta.end();
        }
        
        return report;
       
    }
    
    private void assignLayout(TableModel tableModel, int row, ImportRecord record){
    
        // Row 0 fixes the grid width as the smallest n whose square exceeds the row count, so 10
        // rows give 4 columns because 16 > 10; with a single row the loop does not run and the
        // width equals the row count.
        if (row <= 0) {
            this.gridSize = tableModel.getRowCount();
            for (int idx = 1; idx < tableModel.getRowCount(); idx++) {
                if (idx * idx > tableModel.getRowCount()) {
                    this.gridSize = idx;
                    break;
                }
            }
        } else if (row % this.gridSize == 0 && row > 1) {
            this.colIndex = 0;
            this.rowIndex++;
        }
        
        // Center of the grid cell, shifted by a fixed offset
        int gridWidth = 165;
        record.xpos = this.colIndex * gridWidth + (gridWidth / 2);
        record.xpos += 50;
        
        int gridHeight = 165;
        record.ypos = this.rowIndex * gridHeight + (gridHeight / 2);
        record.ypos += 50;
        this.colIndex++;
        record.hasCoords = true;
    
    }
    
    /**
     * Copies a record onto a subsystem: the external ID and background diagram only when
     * non-empty, params only when no Param with that name exists, and the position only when
     * hasCoords is set.
     */
    private void applyRecord(ImportRecord record, Subsystem subsystem, Scenario scenario){
        
        if(!ModelUtilities.isEmptyString(record.externalId)){
            subsystem.setExternalId(record.externalId);
        }
        
        if(!ModelUtilities.isEmptyString(record.diagramName)){
            // Takes the first Diagram in the scenario that references the subsystem.
            Diagram sysDiagram = (Diagram)scenario.findElementsByRef(subsystem, Diagram.class).get(0);
            sysDiagram.setBgDiagramName(record.diagramName);
        }
        
        List params = new ArrayList(record.params.keySet());
        for (int idx = 0; idx < params.size(); idx++) {
            
            // Fetched again for every key, so a Param added earlier in this loop is seen by the
            // next check; existing params are never overwritten.
            List resultList = subsystem.findElementsByClass(Param.class);
            
            boolean paramExists = false;
            for (int idx2 = 0; idx2 < resultList.size(); idx2++) {
                if (((Param)resultList.get(idx2)).getName().equals(params.get(idx)) ) {
                    paramExists = true;
                }
            }
            if (!paramExists) {
                Param param = new Param();
                subsystem.addElement(param);
                param.setName((String)params.get(idx));
                param.setValue(record.params.get(params.get(idx)).toString());
            }
        }
        
        if (record.hasCoords) {
            Object[] refs = subsystem.getReferences().toArray();
            for (int i = 0; i < refs.length; i++) {
                // The exact class comparison skips subclasses of Box; every plain Box referencing
                // the subsystem is moved to the record's position.
                if (Box.class.equals(refs[i].getClass())) {
                    Box box = (Box)refs[i];
                    Coord coord = box.getCoord();
                    coord.setXpos(record.xpos);
                    coord.setYpos(record.ypos);
                }
            }
        }
        
    }
    
    /**
     * Creates a box in the parent diagram and a new subsystem behind it inside its own undo
     * transaction; on failure the edit is rolled back and the error is passed on to the caller.
     */
    private Subsystem createSubsystem(ImportRecord record, Subsystem parentSystem, Scenario scenario, ImportReport report) {
        
        Subsystem subSystem = null;
        Throwable failure = null;
        
        // The update on the parent diagram opens before the edit and is closed after it on both
        // paths, with rollbackUpdate called first when creation fails.
        Diagram parentDiagram = (Diagram)scenario.findElementsByRef(parentSystem, Diagram.class).get(0);
        parentDiagram.beginUpdate("Subsytem import");
        UndoTransaction ta = parentSystem.getStorage().createEdit(
                I18N.get("Undo").getString("UndoableEdit.SubsystemImporter.addSubsystem{0}", record.name) ,true);
        try {

            // The box goes into the parent diagram first and is linked to the new subsystem once
            // the subdiagram exists.
            Box childSubBox = new Box();
            childSubBox.addElement ( new Coord(record.xpos, record.ypos));
            parentDiagram.addElement(childSubBox);
    
            // Create subdiagram
            subSystem = (Subsystem)subsystemEditor.createDiagram(parentSystem, record.name).getRef();
            // Attach box to subdiagram
            childSubBox.setRef(subSystem);
            
            applyRecord(record, subSystem, scenario);
            report.addLine(I18N.get("Model").getString("SubsystemImporter.conclusion.the_subsytem_{0}_had_been_imported_into_{1}", subSystem, parentSystem));
            report.addElement(subSystem);
            
        } catch (Throwable throwable) {
            
            failure = throwable;
            ta.rollback(throwable, null);
            parentDiagram.rollbackUpdate("Subsytem import", throwable);

        } finally {
            ta.end();
        }
    
        parentDiagram.endUpdate("Subsytem import");

        // Rethrowing lets the catch in importSubsystems roll back the whole import after this
        // subsystem's own edit has already been undone.
        if (failure != null) {
            throw new RuntimeException(failure);
        }

        return subSystem;

    }
    
    /**
     * Updates instead of creating when a direct child of parentSystem has a non-empty external ID
     * equal to the record's; a record without an external ID always creates a new subsystem. The
     * record's children are then imported under whichever subsystem was used, depth first.
     */
    private void importRecord(ImportRecord record, Subsystem parentSystem, Scenario scenario, ImportReport report) {

        boolean childUpdated = false;
        List childSubsystems = parentSystem.getElementsByClass(Subsystem.class);

        if (!childSubsystems.isEmpty()) {
            Subsystem childSubsystem;
            for (int idx = 0; idx < childSubsystems.size(); idx++) {
                childSubsystem = (Subsystem)childSubsystems.get(idx);
                
                if (!ModelUtilities.isEmptyString(childSubsystem.getExternalId())
                        && childSubsystem.getExternalId().equals(record.externalId)) {

                    applyRecord(record, childSubsystem, scenario);
                    report.addLine(I18N.get("Model").getString("SubsystemImporter.conclusion.the_subsytem_{0}_had_been_updated", childSubsystem));
                    
                    for (int i = 0; i < record.children.size(); i++) {
                        importRecord((ImportRecord)record.children.get(i), childSubsystem, scenario, report);
                    }
                    childUpdated = true;
                    report.addElement(childSubsystem);
                    // Only the first matching child is updated, because the search stops here.
                    break;

                }

            }

        }

        if (!childUpdated) {
            Subsystem subsystem = createSubsystem(record, parentSystem, scenario, report);

            for (int i = 0; i < record.children.size(); i++) {
                importRecord((ImportRecord)record.children.get(i), subsystem, scenario, report);
            }
        }

    }

    /**
     * Searches the record trees depth first, skipping records with an empty external ID together
     * with their children; with duplicate IDs the first in list order wins, and a null externalId
     * never matches.
     */
    private ImportRecord findParentRecord(List records, String externalId) {
        for (int idx = 0; idx < records.size(); idx++) {
            ImportRecord record = (ImportRecord)records.get(idx);
            if (!ModelUtilities.isEmptyString(record.externalId)) {
                if (record.externalId.equals(externalId)) {
                    return record;
                }

                ImportRecord parent = findParentRecord(record.children, externalId);
                if (parent != null) {
                    return parent;
                }
            }
        }

        return null;

    }
    
    /**
     * Returns copies, so callers cannot alter the shared static arrays.
     */
    public final String[] getImportKeys() {
        return importTypeKeys.clone();
    }

    public final String[] getRequiredKeys() {
        return requiredKeys.clone();
    }
    
    /**
     * Any other element type is ignored and the previous context is kept; null clears the context.
     */
    public void setContext(Element2 element2){
        if(element2 == null || element2 instanceof Scenario 
                || element2 instanceof Subsystem){
            this.context = element2;
        }
    }
    
    public Element2 getContext(){
        return context;
    }
    
    public String getImporterName() {
        return "SubsystemImporter";
    }

}
