/*
 * Registers two actions that show a TableChooserControl in an OK/Cancel dialog. openAddTable edits
 * an existing curve group. On OK, a non-empty selection goes to "TableTool.addCurve", while an
 * empty one removes the enclosing table. openShowTable passes the selection and its arguments to
 * "TableTool.addTable". buildTree indexes every scenario curve by the hash of its reference, walks
 * the model's subsystems and factors, and adds one selectable node per matching curve. A node is
 * ticked when the group already references its curve.
 */
package de.fenmedor.gui.tools.table.choosing;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.tools.AbstractChooserTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.XYSeries;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class TableChooserTool extends AbstractChooserTool {
    
    private IActionRegistry actionRegistry;
    
    private ContextManager2 contextManager;

    private List refs;

    private Scenario scenario;
    
    @Override
    public void initialize() {
        super.initialize();
        // Collaborators come from the children map filled by the base class, so super.initialize
        // runs first.
        contextManager = (ContextManager2)children.get("ContextManager");
        registerActions();
    }

    private void registerActions() {
        actionRegistry = (IActionRegistry)children.get("ActionRegistry");
        // The context menu's add-curve item and other callers find these actions through the
        // registry by key.
        actionRegistry.registerAction(openAddTableAction);
        actionRegistry.registerAction(openShowTableAction);
    }

    
    private final IDecisiveAction openAddTableAction = new AbstractDecisiveAction("TableChooserTool.openAddTable") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The curve group both seeds the ticked nodes and is the target of the add or
                // remove.
                CurveGroup table = (CurveGroup) getArgument(0);
                OkCancelDialog diag = new OkCancelDialog(true,false,true);
                diag.setWide(true);
                // Instantiating the sheet already builds the tree, because it calls setAbstraction
                // on the control.
                SheetAdapter sheetAdapter = (SheetAdapter) instantiateSheet(table);
                TableChooserControl control = (TableChooserControl) sheetAdapter.getControl();
                int result = diag.showDialog(control.getPresentation(), I18N.get("GUI").getString("ChartChooserControl.title"), control.getValidationResultModel());
                if (result == OkCancelDialog.RESULT_OK){
                    List selectedCurves = (List) control.getSelection();                
                    // OK with every curve unticked is treated as removing the table. The table is
                    // passed under "selectedTable", the key the remove action reads.
                    if(selectedCurves.size() > 0){
                        IDecisiveAction addTable = TableChooserTool.this.actionRegistry.getAction("TableTool.addCurve");
                        addTable.withArguments(new Object[] {selectedCurves, table}).actionPerformed(e);
                    }else{
                        IDecisiveAction removeTable = TableChooserTool.this.actionRegistry.getAction("TablePopup.RemoveTable");
                        removeTable.putValue("selectedTable", table.getAncestorByClass(Table.class));
                        removeTable.actionPerformed(e);
                    }
                }
            }
            
        };
    
    private final IDecisiveAction openShowTableAction = new AbstractDecisiveAction("TableChooserTool.openShowTable") {

            @Override
            public void actionPerformed(ActionEvent e) {
                Integer stepCount = (Integer) getArgument(0);
                Integer steps = (Integer) getArgument(1);
                SimCockpit cockpit = (SimCockpit) getArgument(2);
                
                OkCancelDialog diag = new OkCancelDialog(true,false,true);
                diag.setWide(true);
                // With no curve group, the reference list is empty, so nothing starts ticked.
                SheetAdapter sheetAdapter = (SheetAdapter)TableChooserTool.this.instantiateSheet(null);
                TableChooserControl control = (TableChooserControl) sheetAdapter.getControl();
                int result = diag.showDialog(control.getPresentation(), I18N.get("GUI").getString("ChartChooserControl.title"), control.getValidationResultModel());
                if (result == OkCancelDialog.RESULT_OK){
                    List selectedCurves = (List) control.getSelection();
                    IDecisiveAction addTable = TableChooserTool.this.actionRegistry.getAction("TableTool.addTable");
                    // The fourth argument is passed through unchanged to the add-table action.
                    addTable.withArguments(new Object[] {selectedCurves, stepCount, steps, cockpit,getArgument(3)}).actionPerformed(e);
                }
            }
            
        };
    
    @Override
    protected ISheet instantiateSheet(Object object) {
        // The control receives this tool so that its setAbstraction can call buildTree.
        TableChooserControl control = new TableChooserControl(this); 
        ISheet sheet = new SheetAdapter(this, control);
        sheet.setAbstraction(object);
        return sheet;
    }
    
    /**
     * Der Hashcode der Referenz identifiziert eine Liste mit Kurven
     */
    private HashMap curvesByRef;
    
    /**
     * Erstellen des Baumes für alle Kurven welche hinzugefügt werden können
     */
    protected DefaultMutableTreeNode buildTree(CurveGroup table) {
        
        // Erstellung eines Baumes für alle Kurven
        scenario = contextManager.getScenario();
        
        // Hashtabelle aufbauen
        curvesByRef = new HashMap();
        // Every curve in the scenario is indexed once, so each series lookup in addFactorNode is a
        // map access. The index is dropped after the build.
        List allCurves = scenario.findElementsByClass(Curve.class);
        
        for (int index = 0; index < allCurves.size(); index++) {
            Curve curve = (Curve)allCurves.get(index);
            
            // Curves sharing one reference land in one list. For example, two curves of the same
            // series give a list of two under that hash.
            int hash = curve.getRef().hashCode();
            
            List curves = (List)curvesByRef.get(hash);
            if (curves == null) {
                curves = new ArrayList();
                curvesByRef.put(hash, curves);
            }
            curves.add(curve);
        }
        
        // Liste der Elemente einer TableGroup
        if (table != null) {
        	// Read by addFactorNode to decide which curve nodes start ticked.
        	refs = table.getRefs();
        } else {
        	refs = Collections.EMPTY_LIST;
        }
        
        ChooserTreeNode rootNode = new ChooserTreeNode(scenario);
        
        // addSubsystemNode returns its parent argument, so node is the root itself, with the
        // model's node as its first child.
        DefaultMutableTreeNode node = addSubsystemNode(scenario.getModel(), rootNode);
        
        // Kurven des dominanten Pfades: die SimSeries der ersten Simulation
        // des Szenarios ermitteln, falls die Analyse aktiviert ist
        
        List allSims = scenario.getElementsByClass(Simulation.class);
        // A scenario without any simulation has no current simulation.
        Simulation currentSim = allSims.isEmpty() ? null : (Simulation)allSims.get(0);
        // Dominant-path curves are added only when the scenario has a simulation and its first
        // simulation has the analysis switched on.
        if (currentSim != null && currentSim.getDominantPathAnalysis()) {
            List elements = currentSim.getElementsByClass(SimSeries.class);
            for (Iterator iter = elements.iterator(); iter.hasNext();) {
                SimSeries element = (SimSeries)iter.next();
                // Only the first curve found for each SimSeries is added. It goes directly under
                // the root and is not checked against the references.
                List curves = scenario.findElementsByRef(element, Curve.class);
                if (curves != null && curves.size() > 0) {
                    Curve curve = (Curve)curves.get(0);
                    ChooserTreeNode curveNode = new ChooserTreeNode(curve);
                    // Kurvenknoten als auswählbar markieren
                    curveNode.setSelectable(true);
                    node.add(curveNode);
                }
            }
        }
        
        // The index is needed only while nodes are built and is cleared afterwards.
        curvesByRef = null;
        // the folders show whether their curves are ticked
        rootNode.updateRecursive();
        
        // Returns the root, which the control also uses for validation.
        return node;
    }

    private DefaultMutableTreeNode addSubsystemNode(Group subsystem, ChooserTreeNode parent) {
        // Factors are added before child subsystems, and aggregates come last, so they appear in
        // that order under this node.
        ChooserTreeNode node = new ChooserTreeNode(subsystem);

        parent.add(node);
        
        List factors = subsystem.getElementsByClass(Factor.class);
        for (Iterator iter = factors.iterator(); iter.hasNext();) {
            Factor factor = (Factor)iter.next();
            addFactorNode(node, factor);
        }

        List subsystems = subsystem.getElementsByClass(Subsystem.class);
        for (Iterator iter = subsystems.iterator(); iter.hasNext();) {
            Subsystem ss = (Subsystem)iter.next();
            // The call returns node unchanged, so all child subsystems and aggregates nest side by
            // side under this subsystem's node.
            node = (ChooserTreeNode)this.addSubsystemNode(ss, node);
        }               
        
        /*
         aggregates werden nicht anders angezeigt als
        * eine normale subsystem
        */
        List aggregates = subsystem
                .getElementsByClass(Aggregate.class);
        for (Iterator iter = aggregates.iterator(); iter
                .hasNext();) {
            Aggregate ss = (Aggregate) iter.next();
            node = (ChooserTreeNode)this.addSubsystemNode(ss, node);
        }

        return parent;
    }


    private DefaultMutableTreeNode addGroupNode(Group group, ChooserTreeNode parent) {
        ChooserTreeNode node = new ChooserTreeNode(group);

        parent.add(node);
        
        List factors = group.getElementsByClass(Factor.class);
        factors = filterFactors(factors);
        for (Iterator iter = factors.iterator(); iter.hasNext();) {
            Factor factor = (Factor)iter.next();
            addFactorNode(node, factor);
        }
        
        return parent;
    }

    private void addFactorNode(SelectableTreeNode parent, Factor factor) {
        ChooserTreeNode node = new ChooserTreeNode(factor);

        parent.add(node);
        
        int size = 0;
        Iterator iter = factor.getElementIterator();
        // For input factors, only the first element that is not skipped is examined. Skipped
        // dependent or input series do not raise size, because continue bypasses the increment.
        // For elements [dependent, A, B], A is processed and B is never visited. Non-input factors
        // walk every element.
        while (iter.hasNext() && (!factor.isInput() || (size <= 0))) {
            Object element = iter.next();
            // Only time, XY and simulation series can lead to curves. Other elements only count
            // toward size.
            if (element instanceof TimeSeries || element instanceof XYSeries || element instanceof SimSeries) {
            	// Abhängige Series werden nicht in der Auswahlliste angezeigt
                if (this.isDependent((ChartData)element) || this.isInput((ChartData)element))
                    continue;
                // Referenz auf die entsprechende Series
                int hash = element.hashCode();
                // A series with no matching curve gives null here and is treated as having no curves.
                List curves = (List)curvesByRef.get(hash);
                // A series with no curve adds no node.
                if (curves == null)
                    curves = Collections.EMPTY_LIST;
                for (Iterator curveIter = curves.iterator(); curveIter.hasNext(); ) {
                    Curve curve = (Curve)curveIter.next();
                    // Prüft ob eine entsprechende Kurve für die Series vorhanden ist
                    if (curve == null)
                        continue;
                    
                    // Aktuelle Kurve erstellen
                    ChooserTreeNode curveNode = new ChooserTreeNode(curve);
                    // Kurvenknoten als auswählbar markieren
                    curveNode.setSelectable(true);
                    // Selektion, falls sich die Kurve in der Liste befindet
                    if (this.refs.contains(curve)) {
                        // The node starts ticked when the curve group already references the
                        // curve.
                        curveNode.setChecked(true);
                    }
                    
                    // Curve nodes hang under the factor's node, one per curve that shares the
                    // series' reference hash.
                    node.add(curveNode);
                    
                }
            }
            size++;
        }
    }
    
}
