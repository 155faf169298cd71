/*
 * Binds a simulation to a Swing form with start, end and step-size fields, three
 * integration-method radio buttons, a path-analysis checkbox and a beginning/ending display-mode
 * pair. setAbstraction moves the property-change listener to the new simulation, enables step-size
 * editing only for "nounit" time in an unlocked scenario, and hands the object to the validating
 * inner model. refresh(Object) picks a number or date format and property paths from the time
 * unit, then copies method, path-analysis flag and display mode into the buttons. Edits go back
 * through the field controls and the listeners, whose bean paths begin with "abstraction" and so
 * resolve through getAbstraction. Every property change on the simulation triggers another
 * refresh.
 */
package de.fenmedor.gui.tools.sysdyn;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.ValidationResultModel;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.ControlModel;
import de.fenmedor.gui.controls.TextFieldControl;
import de.fenmedor.gui.controls.ValidationResultHolder;
import de.fenmedor.gui.layout.ContextAdapter;
import de.fenmedor.gui.swing.FontCheckBox;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.gui.swing.SplashLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.util.FactorNames;
import de.fenmedor.model.util.TimeUtil;
import de.fenmedor.util.ErrorReporter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.apache.commons.beanutils.BeanUtils;

/**
 * GUI for a simulation.
 */
public class SimulationControl extends AbstractControl implements PropertyChangeListener {

  /**
   * Used for both time fields when the unit is "nounit"; the constructor limits it to two fraction
   * digits.
   */
  private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

  /**
   * The bound simulation, which this control listens to; null before setAbstraction and after
   * dispose.
   */
  private ISimulation simulation;

  private final JComponent presentation;

  private final TextFieldControl startField;

  private final TextFieldControl endField;

  private final BeanControl stepSizeControl;

  private final ButtonGroup methodGroup = new ButtonGroup();

  private JRadioButton eulerButton;

  private JRadioButton rungeKutta2Button;

  private JRadioButton rungeKutta4Button;

  /**
   * Created disabled; its state comes from refresh and is written back as a Boolean by
   * PathAnalysisListener.
   */
  private JCheckBox pathAnalysisBox;
  
  /**
   * Keeps the beginning and ending buttons exclusive; their action commands "true" and "false"
   * carry the flag that is written.
   */
  private final ButtonGroup modusGroup = new ButtonGroup();
  
  private JRadioButton beginningButton;
  
  private JRadioButton endingButton;

  /**
   * Validation model shared by the three field controls; it keeps its own simulation reference,
   * set through setModel from setAbstraction.
   */
  private final ControlModel  model = new ControlModel() {
    private ISimulation simulation = null;


    public Object getLabel() {
      return "Simulation";
    }

    public void setModel(Object abstraction) {
      simulation = (ISimulation) abstraction;
    }

    // Returns an empty result without a simulation, otherwise collects every failed check, so one
    // input can give several errors.
    public ValidationResult validate() {
      ValidationResult vr = new ValidationResult();
      if (simulation == null) {
        return vr;
      }
      double min = simulation.getMinX();
      double max = simulation.getMaxX();
      double step = simulation.getStepSize();
      String timeUnit = simulation.getTimeUnit();
      
      if (max < min) {
        vr.addError(I18N.get("GUI").getString("SimulationControl.end_time_before_start_time"));
      }
      // Example: start 0, end 10, step 20 gives a span of 10, which is shorter than one step, so
      // this error is added.
      if (Math.abs(max - min) < step) {
        vr.addError(I18N.get("GUI").getString("SimulationControl.wrong_step_size"));
      }
      if (step <= 0) {
        vr.addError(I18N.get("GUI").getString("SimulationControl.step_is_less_or_equal_zero"));
      }
      // With units, min and max are read as millisecond timestamps and the span is counted in the
      // time unit by TimeUtil.
      double diff = 0;
      if ("nounit".equals(timeUnit)) {
        diff = max - min;
      }
      else{
        diff = TimeUtil.unitsBetween(new Date((long)min), new Date((long)max),timeUnit);
      }
      // Caps the run at 50,000,000 steps; the message names the smallest allowed step, e.g. a span
      // of 100,000,000 with step 1 reports 2.0.
      if (diff / step > 50000000) {
        vr.addError(I18N.get("GUI").getString("SimulationControl.too_little_step_size_{0}", ""+(diff/50000000)));  
      }
      return vr;
    }
  };


  /**
   * The result holder must exist before the controls receive it, and the buttons must exist before
   * createForm places them; the time fields get their property paths later, in
   * setPropertyNameAndFormat.
   */
  public SimulationControl(GuiContext gc) {
    numberFormat.setMaximumFractionDigits(2);
    validationResultModel = new ValidationResultHolder();
    startField = new TextFieldControl(this, null, model, gc);
    startField.setValidationResultModel(validationResultModel);
    endField = new TextFieldControl(this, null, model, gc);
    endField.setValidationResultModel(validationResultModel);
    stepSizeControl = new BeanControl(this,
        "abstraction.stepSize",
        new ContextAdapter(gc),
        "text",
        model);
    stepSizeControl.setValidationResultModel(validationResultModel);
    createButtons();
    presentation = createForm();
  }


  public Object getAbstraction() {
    return simulation;
  }


  /**
   * Detaches from the old simulation before attaching to the new one, so at most one simulation
   * drives refreshes.
   */
  public void setAbstraction(Object abstraction) {
    if (simulation != null) {
      simulation.removePropertyChangeListener(this);
    }
    simulation = (ISimulation) abstraction;
    if (simulation != null) {
      simulation.addPropertyChangeListener(this);
      // Treats the simulation as a Group to reach its enclosing Scenario; step size is editable
      // only for "nounit" time when that scenario does not lock the unit.
      boolean lockTimeUnit = FactorNames.isTimeUnitLocked((Scenario) ((Group) simulation)
        .getAncestorByClass(Scenario.class));
      if ("nounit".equals(simulation.getTimeUnit()) && !lockTimeUnit) {
        stepSizeControl.getPresentation().setEnabled(true);
      }
      else {
        stepSizeControl.getPresentation().setEnabled(false);
      }
    }
    // The inner model receives the raw argument, null included, so validate returns no errors once
    // the form is unbound.
    model.setModel(abstraction);
    refresh();
  }


  public JComponent getPresentation() {
    return presentation;
  }


  /**
   * The method buttons' action commands are glossary keys that refresh compares with
   * simulation.getMethod() and MethodListener writes back.
   */
  private void createButtons() {
    eulerButton = createRadioButton(
        I18N.get("Glossary").getString("simple_Euler"),
        "simple_Euler",
        methodGroup);
    rungeKutta2Button = createRadioButton(
        I18N.get("Glossary").getString("Runge_Kutta_2"),
        "Runge_Kutta_2",
        methodGroup);
    rungeKutta4Button = createRadioButton(
        I18N.get("Glossary").getString("Runge_Kutta_4"),
        "Runge_Kutta_4",
        methodGroup);
    // One listener serves all three buttons; the path "abstraction.method" reaches the simulation
    // through getAbstraction.
    MethodListener ml = new MethodListener(this, "abstraction.method");
    eulerButton.addActionListener(ml);
    eulerButton.addFocusListener(ml);
    rungeKutta2Button.addActionListener(ml);
    rungeKutta2Button.addFocusListener(ml);
    rungeKutta4Button.addActionListener(ml);
    rungeKutta4Button.addFocusListener(ml);
    
    // Path Analysis Box
    pathAnalysisBox = createCheckBox(I18N.get("Glossary").getString("path_analysis"), "simple_Euler");
    pathAnalysisBox.setEnabled(false);
    PathAnalysisListener pl = new PathAnalysisListener(this, "abstraction.dominantPathAnalysis");
    pathAnalysisBox.addActionListener(pl);
    pathAnalysisBox.addFocusListener(pl);
    
    // Beginning-Ending-Buttons
    beginningButton = createRadioButton(I18N.get("GUI").getString("SimulationControl.displayBeginningRadio"), "true", modusGroup);
    endingButton = createRadioButton(I18N.get("GUI").getString("SimulationControl.displayEndingRadio"), "false", modusGroup);
    // Display mode is written when a button is clicked, and when a selected button gains focus.
    // The listeners assume a simulation is bound.
    FocusAdapter bea = new FocusAdapter(){
      @Override
      public void focusGained(FocusEvent evt)  {
        AbstractButton ab = (AbstractButton)evt.getSource();
        if (ab.isSelected()) {
          simulation.setUseBeginning(new Boolean(ab.getActionCommand()));
        }
      }
    };
    beginningButton.addFocusListener(bea);
    endingButton.addFocusListener(bea);
    ActionListener bel = new ActionListener(){
      public void actionPerformed(ActionEvent evt) {
        simulation.setUseBeginning(new Boolean(evt.getActionCommand()));
      }
    };
    beginningButton.addActionListener(bel);
    endingButton.addActionListener(bel);
  }


  /**
   * Five columns and sixteen rows: labels in column 1, fields in column 3, method buttons and
   * checkbox in column 5, the display mode in rows 10 to 14 and the validation report across all
   * columns in the last row.
   */
  private JComponent createForm() {
    FormLayout layout = new FormLayout(
      "70dlu, 40dlu, 100dlu, 40dlu, 130dlu",
      "5dlu, 20dlu, 5dlu, 20dlu, 5dlu, 20dlu, 5dlu, 20dlu, 5dlu, 11dlu, 5dlu, 11dlu, 5dlu, 11dlu, 7dlu,"
      + "50dlu");
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(layout);
    pb.setDefaultDialogBorder();
    pb.add(new SplashLabel(I18N.get("Glossary").getString("start_time")), cc.xy(1, 2));
    pb.add(startField.getPresentation(), cc.xy(3, 2));
    pb.add(new SplashLabel(I18N.get("Glossary").getString("end_time")), cc.xy(1, 4));
    pb.add(endField.getPresentation(), cc.xy(3, 4));
    pb.add(new SplashLabel(I18N.get("Glossary").getString("step_size")), cc.xy(1, 6));
    pb.add(stepSizeControl.getPresentation(), cc.xy(3, 6));
    pb.add(eulerButton, cc.xy(5, 2));
    pb.add(rungeKutta2Button, cc.xy(5, 4));
    pb.add(rungeKutta4Button, cc.xy(5, 6));
    pb.add(pathAnalysisBox, cc.xy(5,8));
    pb.add(new SplashLabel(I18N.get("GUI").getString("SimulationControl.displayModusLabel")), cc.xy(1,10));
    pb.add(beginningButton,cc.xy(1,12));
    pb.add(endingButton,cc.xy(1,14));
    // Shows the messages the three field controls place in the shared validation result holder.
    pb.add(ValidationResultViewFactory.createReportList(validationResultModel), 
    cc.xywh(1,16,5,1));
    return pb.getPanel();
  }


  /**
   * Every call here passes a command; with null the button would keep its default command.
   */
  private JRadioButton createRadioButton(String text, String action, ButtonGroup group) {
    JRadioButton button = new FontRadioButton(text);
    if (action != null) {
      button.setActionCommand(action);
    }
    group.add(button);
    return button;
  }
  
  private JCheckBox createCheckBox(String text, String action){
    JCheckBox box = new FontCheckBox(text);
    box.setActionCommand(action);
    return box;
    
  }

  /**
   * Releases the child controls and the listener; the control should not be refreshed afterwards
   * because simulation is null.
   */
  public void dispose() {
    startField.dispose();
    endField.dispose();
    stepSizeControl.dispose();
    if (simulation != null) {
      simulation.removePropertyChangeListener(this);
    }
    simulation = null;
  }


  /**
   * Without units the fields show startTime/endTime as numbers; otherwise they show
   * startDate/endDate in the format TimeUtil.formats holds for the unit. With no simulation the
   * previous settings stay.
   */
  private void setPropertyNameAndFormat() {
    if (simulation == null) {
      return;
    }
    String timeUnit = simulation.getTimeUnit();
    if ("nounit".equals(timeUnit)) {
      startField.setFormat(numberFormat);
      endField.setFormat(numberFormat);
      startField.setProperty("abstraction.startTime");
      endField.setProperty("abstraction.endTime");
    }
    else {
      DateFormat dateFormat = (DateFormat) TimeUtil.formats.get(timeUnit);
      startField.setFormat(dateFormat);
      endField.setFormat(dateFormat);
      startField.setProperty("abstraction.startDate");
      endField.setProperty("abstraction.endDate");
    }
  }


  /**
   * Formats and paths are set before the fields read values; the method, flag and mode lines
   * dereference the simulation, so one must be bound.
   */
  public void refresh(Object bean) {
    setPropertyNameAndFormat();
    startField.refresh(bean);
    endField.refresh(bean);
    stepSizeControl.refresh(bean);
    String method= simulation.getMethod();
    // Selects the button whose action command equals the simulation's method.
    for (Enumeration e = methodGroup.getElements(); e.hasMoreElements();) {
      AbstractButton ab = (AbstractButton) e.nextElement();
      ab.setSelected(method.equals(ab.getActionCommand()));
    }
    pathAnalysisBox.setSelected(simulation.getDominantPathAnalysis());
    // Both buttons are set so the pair mirrors the flag whichever way it points.
    beginningButton.setSelected(simulation.getUseBeginning());
    endingButton.setSelected(!simulation.getUseBeginning());
  }


  /**
   * Any change, whatever its property name, re-reads the whole form.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    refresh(null);
  }
  
  
  /**
   * Writes a button's action command to a bean path on the target, on click and also when a
   * selected button loses focus.
   */
  private class MethodListener extends FocusAdapter implements ActionListener {

    private String property;

    private Object target;


    public MethodListener(Object target, String property) {
      this.target = target;
      this.property = property;
    }


    public void actionPerformed(ActionEvent evt) {
      String action = evt.getActionCommand();
      write(action);
    }


    @Override
    public void focusLost(FocusEvent evt) {
      AbstractButton ab = (AbstractButton) evt.getSource();
      if (ab.isSelected()) {
        write(ab.getActionCommand());
      }
    }


    /**
     * Only the two checked reflection exceptions are caught and reported under a fixed key;
     * runtime exceptions pass through.
     */
    private void write(String action) {
      try {
        BeanUtils.setProperty(target, property, action);
      }
      catch (IllegalAccessException e) {
        handleError(e);
      }
      catch (InvocationTargetException e) {
        handleError(e);
      }
    }


    private void handleError(Throwable e) {
      ErrorReporter err = ErrorReporter.getInstance();
      err.report(
          "could.not.write.selection",
          e);
    }
  }
  
  
  /**
   * Same scheme as MethodListener, but writes the checkbox state as a Boolean on every click and
   * every focus loss.
   */
  private class PathAnalysisListener extends FocusAdapter implements ActionListener{
    
    private String property;
    
    private Object target;
    
    public PathAnalysisListener(Object target, String property){
      this.target = target;
      this.property = property;      
    }
    
    public void actionPerformed(ActionEvent evt){
      JCheckBox box = (JCheckBox)evt.getSource();
      write(new Boolean(box.isSelected()));
    }
    
    @Override
    public void focusLost(FocusEvent evt) {
      JCheckBox box = (JCheckBox) evt.getSource();
      write(new Boolean(box.isSelected()));
    }


    private void write(Boolean bo) {
      try {
        BeanUtils.setProperty(target, property, bo);
      }
      catch (IllegalAccessException e) {
        handleError(e);
      }
      catch (InvocationTargetException e) {
        handleError(e);
      }
    }


    private void handleError(Throwable e) {
      ErrorReporter err = ErrorReporter.getInstance();
      err.report(
          "could.not.write.selection",
          e);
    }
  }

  /**
   * Returns the holder created in the constructor and shared with the field controls.
   */
  @Override
  public ValidationResultModel getValidationResultModel() {
    return validationResultModel;
  }

}
