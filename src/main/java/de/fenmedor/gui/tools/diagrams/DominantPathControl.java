/*
 * A sheet with a time slider that shows the simulation's dominant path for the selected box's
 * factor at the chosen time. setAbstraction binds it to a diagram and reads the simulation from
 * the screen state's current scenario. setSelection and each slider move look up the path and fire
 * the 'DiagramEditing.showPath' action with it as an arrow path on the diagram. The slider's range
 * and its start, current and end labels come from the simulation. activate and deactivate switch
 * the slider on and off.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.util.LogConfigurator;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DominantPathControl extends AbstractSheet {

    private Box selectedBox;

    private Diagram diagram;

    private JComponent panel;

    private JSlider slider;

    private JLabel infoLabel;

    private ScreenState2 screenState;

    private ISimulation simulation;

    public DominantPathControl(SheetTool sheetTool, ScreenState2 screenState) {
        super(sheetTool);
        this.screenState = screenState;
        initComponents();
    }

    private void initComponents() {
        panel = new JPanel();
        panel.setLayout(new BorderLayout());

        slider = new JSlider();
        slider.setMinimum(0);
        // The range stays empty until setSliderLabels runs with a diagram set and takes the
        // maximum from the simulation length.
        slider.setMaximum(0);
        slider.setValue(0);
        slider.setPaintLabels(true);

        // Each move first shows the path for the new value, then rebuilds the labels so the middle
        // label follows the thumb.
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                showDominantLoop();
                setSliderLabels();
            }
        });
        panel.add(slider);

        infoLabel = new JLabel(I18N.get("GUI").getString("choose_factor"));
        panel.add(infoLabel, BorderLayout.WEST);
    }

    public Object getAbstraction() {
        return diagram;
    }

    public void setAbstraction(Object abstraction) {
        this.diagram = (Diagram) abstraction;
        // The simulation is read from the current scenario at binding time. Labels and paths both
        // use it, so this must run before either is computed.
        simulation = screenState.getModel().getScenario().getModel().getSimulation();
        refresh();
    }

    public void setSelection(Object selection) {
        this.selectedBox = (Box) selection;
        // The path is shown before refresh updates the label text.
        showDominantLoop();
        refresh();
    }

    public Object getSelection() {
        return selectedBox;
    }

    public JComponent getPresentation() {
        return panel;
    }

    public void dispose() {
        diagram = null;
    }

    public void refresh(Object context) {
        setSliderLabels();
        if (selectedBox == null) {
            infoLabel.setText(I18N.get("GUI").getString("choose_factor"));
        } else {
            infoLabel.setText(selectedBox.getName() + ":");
        }
    }

    private void setSliderLabels() {

        // Without a diagram the simulation may still be unset, so nothing is relabeled.
        if (diagram == null) {
            return;
        }
        // Slider values are step indices from 0 to length - 1, so a length of 50 gives a maximum
        // of 49.
        slider.setMaximum(simulation.getSimulationLength() - 1);

        Hashtable labels = new Hashtable();
        int min = slider.getMinimum();
        String minlabel;

        String timeUnit = simulation.getTimeUnit();
        int max = slider.getMaximum();
        String maxlabel;
        int val = slider.getValue();
        String valuelabel;
        double start = simulation.getMinX();
        double stop = simulation.getMaxX();
        double step = simulation.getStepSize();

        // With no time unit the labels are the raw x values: for example, start 0, step 0.5 and
        // slider value 4 give the current label 2.0.
        if ("nounit".equals(timeUnit)) {
            Double d = new Double(start);
            minlabel = d.toString();
            valuelabel = new Double(start + (val * step)).toString();
            d = new Double(stop);
            maxlabel = d.toString();
        } else {
            // Otherwise each x value is truncated to a long, turned into a date by DateUtilities
            // and formatted in its medium date format.
            DateFormat df = DateUtilities.mediumDateFormat;
            minlabel = df.format(DateUtilities.copyDate((long) start));
            valuelabel = df.format(DateUtilities.copyDate((long) (start + (val * step))));
            maxlabel = df.format(DateUtilities.copyDate((long) stop));
        }

        // Keys are slider values. When the current value equals the minimum or the maximum, its
        // label replaces that end's label in the table.
        labels.put(new Integer(min), new DecisiveLabel(minlabel));
        labels.put(new Integer(val), new DecisiveLabel(valuelabel));
        labels.put(new Integer(max), new DecisiveLabel(maxlabel));

        slider.setLabelTable(labels);
        slider.validate();
    }

    @Override
    public void activate() {
        slider.setEnabled(true);
        setSliderLabels();
    }

    @Override
    public void deactivate() {
        slider.setEnabled(false);

    }

    /**
     * Nothing happens without a selection. The selected box must reference a Factor, and its
     * parent element must be a Diagram.
     */
    private void showDominantLoop() {

        if (selectedBox != null) {

            Diagram diagram = (Diagram) selectedBox.getParentElement();
            // The slider value is passed directly as the time argument of getDominantPath.
            int time = slider.getValue();
            Factor f = (Factor) selectedBox.getRef();

            IPath path = simulation.getDominantPath(f, time);
            // A missing path is reported to the user as an error and nothing is drawn.
            if (path == null) {
                LogConfigurator.getErrorHandler().userError("DominantPathControl.showDominantLoop_pathIsNull", (Object) null);
                return;
            }
            IPath arrowPath = DiagramUtilities.toArrowPath(path, diagram);

            // The path is passed to the 'DiagramEditing.showPath' action from the registry, which
            // is fired at once with this sheet as the event source.
            screenState.getActionRegistry()
                    .createAction("DiagramEditing.showPath", arrowPath)
                    .actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "showDominantPath"));
        }

    }

}
