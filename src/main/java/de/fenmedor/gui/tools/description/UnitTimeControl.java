/*
 * Edits the simulation period of one model with two text field controls for start and end and a
 * combo box of time units. setAbstraction moves the property listener to the new model and
 * refreshes. refresh picks the number or date format and the bound property names from the current
 * unit, then selects that unit in the box. The updating flag keeps that selection from being
 * stored back. A user's choice in the box runs storeUnit, which writes the unit in one undo
 * transaction.
 */
package de.fenmedor.gui.tools.description;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.TextFieldControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The simulation period of a model in the project description: start time, end time and time
 * unit. As in the simulation settings, start and end are the model's "startTime" and "endTime"
 * numbers without a unit, and its "startDate" and "endDate" in the unit's date format otherwise; a
 * unit chosen in the box is stored as the model's time unit in one undo step.
 */
public class UnitTimeControl extends AbstractControl implements PropertyChangeListener {

    private final TextFieldControl startControl;
    private final TextFieldControl endControl;
    private final JComboBox unitBox;
    private final JComponent presentation;
    private Model model;
    /**
     * Set only while refresh selects the unit in the box, so the action event this fires is not
     * taken as a user's choice.
     */
    private boolean updating = false;

    public UnitTimeControl(ScreenState2 context) {
        startControl = new TextFieldControl(null, "startTime", context);
        endControl = new TextFieldControl(null, "endTime", context);
        startControl.getPresentation().addKeyListener(GuiUtilities.createUndoKeyListener(context));
        endControl.getPresentation().addKeyListener(GuiUtilities.createUndoKeyListener(context));
        // Box entry i is the translated label of timeUnitNames[i]; storeUnit and refresh rely on
        // this shared index to map between the box and the model.
        String[] labels = new String[ISimulation.timeUnitNames.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = I18N.get("GUI").getString(ISimulation.timeUnitNames[i]);
        }
        unitBox = new JComboBox(labels);
        unitBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                storeUnit();
            }
        });
        presentation = createPresentation();
    }

    private JComponent createPresentation() {
        FormLayout layout = new FormLayout("pref,3dlu,60dlu,7dlu,pref,3dlu,60dlu,7dlu,pref", "pref");
        CellConstraints cc = new CellConstraints();
        PanelBuilder builder = new PanelBuilder(layout);
        builder.add(new JLabel(I18N.get("GUI").getString("DescriptionControl.Starttime.label")), cc.xy(1, 1));
        builder.add(startControl.getPresentation(), cc.xy(3, 1));
        builder.add(new JLabel(I18N.get("GUI").getString("DescriptionControl.Endtime.label")), cc.xy(5, 1));
        builder.add(endControl.getPresentation(), cc.xy(7, 1));
        builder.add(unitBox, cc.xy(9, 1));
        JComponent panel = builder.getPanel();
        panel.setBackground(GuiUtilities.getLightBackground());
        return panel;
    }

    private void storeUnit() {
        int index = unitBox.getSelectedIndex();
        // Nothing is stored during refresh, without a model, or with no selection (index -1, which
        // refresh sets when the model's unit is not in the list).
        if (updating || model == null || index < 0) {
            return;
        }
        String unit = ISimulation.timeUnitNames[index];
        // Choosing the unit already stored opens no undo step.
        if (unit.equals(model.getTimeUnit())) {
            return;
        }
        String undoString = I18N.get("Undo").getString("UndoableEdit.changeTimeUnit");
        // One undo transaction per change; end runs in finally, so it also follows an abort after
        // an exception.
        UndoTransaction tx = model.getStorage().createEdit(undoString, true);
        try {
            model.setTimeUnit(unit);
        } catch (Exception ex) {
            tx.abort(ex, undoString);
        } finally {
            tx.end();
        }
    }

    public Object getAbstraction() {
        return model;
    }

    /** Anything but a Model detaches the control. */
    public void setAbstraction(Object abstraction) {
        // The listener moves from the old model to the new one, so only the current model's
        // changes reach propertyChange.
        if (model != null) {
            model.removePropertyChangeListener(this);
        }
        model = abstraction instanceof Model ? (Model) abstraction : null;
        startControl.setAbstraction(model);
        endControl.setAbstraction(model);
        if (model != null) {
            model.addPropertyChangeListener(this);
        }
        refresh(null);
    }

    public void refresh(Object parameter) {
        // Example: with no model or with unit "nounit", the fields edit startTime and endTime as
        // numbers. With any other unit they edit startDate and endDate, in the format
        // DateUtilities keys by that unit's name.
        boolean dates = model != null && !"nounit".equals(model.getTimeUnit());
        Format format = dates ? (Format) DateUtilities.formatsByName.get(model.getTimeUnit()) : NumberFormat.getInstance();
        startControl.setFormat(format);
        endControl.setFormat(format);
        // Format and property are set before the field refresh so the value is read and shown with
        // the new binding.
        startControl.setProperty(dates ? "startDate" : "startTime");
        endControl.setProperty(dates ? "endDate" : "endTime");
        startControl.refresh(parameter);
        endControl.refresh(parameter);
        updating = true;
        try {
            int index = -1;
            // The loop keeps the last matching index; with no model or no match the index stays -1
            // and the box shows no selection.
            for (int i = 0; model != null && i < ISimulation.timeUnitNames.length; i++) {
                if (ISimulation.timeUnitNames[i].equals(model.getTimeUnit())) {
                    index = i;
                }
            }
            unitBox.setSelectedIndex(index);
        } finally {
            updating = false;
        }
    }

    public JComponent getPresentation() {
        return presentation;
    }

    public void dispose() {
        // Detaching first removes the property listener from the model before the field controls
        // are disposed.
        setAbstraction(null);
        startControl.dispose();
        endControl.dispose();
    }

    /** The bean controls of start and end time, written together with the description's. */
    public List getBeanControls() {
        // A new list on each call, holding the start control and then the end control.
        List result = new ArrayList();
        result.add(startControl);
        result.add(endControl);
        return result;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // the validator thread changes the model too: the fields follow on the event thread
        if (SwingUtilities.isEventDispatchThread()) {
            refresh(null);
        } else {
            SwingUtilities.invokeLater(() -> refresh(null));
        }
    }
}
