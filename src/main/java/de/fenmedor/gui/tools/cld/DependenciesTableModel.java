/*
 * Swing table model listing the incoming Interaction objects of a Factor, with columns for source
 * name, polarity and source unit. The constructor registers a listener on the project that either
 * repaints the rows or re-fetches the dependency list and rebuilds the columns. detach must be
 * called to unregister that listener. Edits made in the table write straight back to the
 * Interaction's polarity or the source Factor's unit.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.unit.UnitException;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.util.LogConfigurator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DependenciesTableModel extends AbstractTableModel {

    private Element2 element;
    /**
     * Raw list whose entries are Interaction objects; elements that are not Factors get an empty
     * list, so the table shows no rows.
     */
    private List dependencies;
    private PropertyChangeListener changeListener;
    private String analysisType;
    private ContextManager2 model;

    public DependenciesTableModel(Element2 element,String analysisType,ContextManager2 g) {
        this.model = g;
        this.analysisType = analysisType;
        this.element = element;
        if (element instanceof Factor) {
            dependencies = ((Factor) element).getDependencies();
        } else {
            dependencies = new ArrayList();
        }

        // Every property change on the project arrives here, not only changes to this element.
        this.changeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getSource() instanceof Interaction) {
                    Interaction interaction = (Interaction) evt.getSource();
                    // An interaction ending at this element changes only cell contents, so a
                    // data-change event is enough.
                    if (interaction.getTo() == DependenciesTableModel.this.element) {
                        DependenciesTableModel.this.fireTableDataChanged();
                        return;
                    }
                }

                if (DependenciesTableModel.this.element == null ||
                    !(DependenciesTableModel.this.element instanceof Factor)) {
                    return;
                }
                Factor actFactor = (Factor) DependenciesTableModel.this.element;
                // Any other event re-reads the list and fires a structure change, which also makes
                // the table re-query the column count and names.
                DependenciesTableModel.this.dependencies = actFactor.getDependencies();
                DependenciesTableModel.this.fireTableStructureChanged();

            }
        };
        model.getProject().addPropertyChangeListener(changeListener);
    }

    public void detach() {
        // A second call returns early because element was cleared, so detach can be called
        // repeatedly.
        if (element ==null || changeListener == null) {
            return;
        }
        model.getProject().removePropertyChangeListener(changeListener);
        element = null;
        changeListener = null;
        dependencies = null;
    }

    public int getRowCount() {
        int rc = 0;
        if (dependencies != null) {
            rc = dependencies.size();
        }
        return rc;
    }

    public int getColumnCount() {
        // "Causal_analysis" drops the unit column; any other value, including null, shows all
        // three.
        if("Quantification".equals(analysisType))
            return 3;
        else if("Causal_analysis".equals(analysisType))
            return 2;
        else
            return 3;
    }

    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
        case 0:
            return I18N.get("GUI").getString("DependenciesTableModel.name.label");
        case 1:
            return I18N.get("GUI").getString("DependenciesTableModel.polarity.label");
        case 2:
            return I18N.get("GUI").getString("DependenciesTableModel.unit.label");
        default:
            return "???";
        }
    }

    public Class getColumnClass(int columnIndex) {
        return String.class;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The name column is read-only; polarity and unit accept edits.
        return columnIndex != 0;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Assumes each entry is an Interaction whose getFrom() is a Factor, otherwise the casts
        // throw ClassCastException.
        final Interaction actDepend = (Interaction) dependencies.get(
                rowIndex);
        switch (columnIndex) {
        case 0:
            return ((Factor) actDepend.getFrom()).getName();
        case 1:
            // Zero polarity displays as "+"; the leading spaces are only padding and are trimmed
            // again in setValueAt.
            return actDepend.getPolarity() < 0 ? "  -" : "  +";
        case 2:
            return "  " + ((Factor) actDepend.getFrom()).getUnit();
        default:
            return "???";
        }
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        final Interaction actDepend = (Interaction) dependencies.get(
                rowIndex);
        String actValue = aValue.toString().trim();
        switch (columnIndex) {
        case 1:
            // Only the sign changes and the magnitude is kept: polarity -2 set to "+" becomes 2.
            // Any other text leaves the polarity unchanged.
            if ("+".equals(actValue)) {
                actDepend.setPolarity(Math.abs(actDepend.getPolarity()));
                break;
            }
            if ("-".equals(actValue)) {
                actDepend.setPolarity(-Math.abs(actDepend.getPolarity()));
                break;
            }
            break;
        case 2:
            Factor actFactor = (Factor) actDepend.getFrom();
            UnitCollection unitCollection = UnitCollection.getInstance();
            // If normalization throws, the error is reported and newUnit keeps this initial value,
            // which is still written to the factor.
            String newUnit = "";
            try {
                newUnit = unitCollection.normalizeUnit(
                        actValue);

            } catch (UnitException ex) {
            	LogConfigurator.getErrorHandler().printMessage("DependenciesTableModel.Couldnt_create_unit_{0}",
                        (Object) actValue);
            }
            actFactor.setUnit(newUnit);
        }
        // Fired for every column, including the unchanged-polarity and column-0 cases.
        super.fireTableCellUpdated(rowIndex, columnIndex);
    }
}
