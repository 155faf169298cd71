/*
 * Shows and edits a simulation's run settings in a Swing form: start, end, step size, integration
 * method, display mode, Monte Carlo amount and two preference checkboxes. setAbstraction binds the
 * control to an ISimulation and listens for its property changes, and each change triggers
 * refresh, which rebinds the text controls and syncs the radio buttons. Edits go back to the
 * simulation through the bean-bound controls, the button listeners and BeanUtils. All field
 * controls report into one composite validation model, which the anonymous validatedModel fills by
 * checking the simulation's time range, step size and Monte Carlo amount.
 */
package de.fenmedor.gui.tools.sysdyn;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.AbstractionHolder;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.controls.TextFieldControl;
import de.fenmedor.gui.layout.NumberField;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.i18n.I18N;
import de.fenmedor.LicenceStatus;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.ModelerSettings;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.LogConfigurator;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.apache.commons.beanutils.BeanUtils;

public class SimulationControl extends AbstractControl implements
    PropertyChangeListener {

  /**
   * Limited to two fraction digits in the constructor, so 3.14159 displays as 3.14; shared by the
   * numeric start, end and Monte Carlo fields.
   */
  private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

  final ScreenState screenState;

  private ISimulation simulation;

  private final JComponent presentation;

  private final TextFieldControl
      startControl, endControl;

  private final BeanControl stepSizeControl;

  private final ButtonGroup methodGroup = new ButtonGroup();

  private JRadioButton eulerButton, rungeKutta2Button, rungeKutta4Button;

  private final ButtonGroup displayGroup = new ButtonGroup();

  private JRadioButton beginningButton, endingButton;

  private JCheckBox monteCarloBox;

  private TextFieldControl monteCarloControl;

  private JCheckBox monteCarloExplanationBox;

  JCheckBox olapReloadBox;

  /**
   * Validation source shared by every field control, which holds the simulation separately from
   * the outer field so the checks can run against whatever setAbstraction last passed in.
   */
  private final AbstractionHolder validatedModel = new AbstractionHolder() {

    @Override
    public Object getAbstraction() {
      // Fixed key under which this holder's result is stored in the composite validation model, so
      // each new result replaces the previous one.
      return "Simulation";
    }

    private ISimulation current;
    {
      current = null;
    }

    @Override
    public void setAbstraction(Object abstraction) {
      current = (ISimulation) abstraction;
    }

    @Override
    public ValidationResult validate() {
      ValidationResult result = new ValidationResult();
      // With no simulation bound the result stays empty, so the report list shows nothing.
      if (current == null)
        return result;

      double startTime = current.getMinX();
      double endTime = current.getMaxX();
      double timeSpan;
      double stepSize = current.getStepSize();
      String unit = current.getTimeUnit();
      if (endTime < startTime)
        result.addError(I18N.get("GUI").getString(
            "SimulationControl.end_time_before_start_time"));
      // Needs at least one whole step between start and end: start 0, end 10, step 20 fails
      // because 10 < 20.
      if (Math.abs(endTime - startTime) < stepSize)
        result.addError(I18N.get("GUI").getString(
            "SimulationControl.wrong_step_size"));
      if (stepSize <= 0)
        result.addError(I18N.get("GUI").getString(
            "SimulationControl.step_is_less_or_equal_zero"));
      // Numeric units use the raw difference; a date unit treats start and end as millisecond
      // timestamps and measures their distance in that unit.
      if ("nounit".equals(unit)) {
        timeSpan = endTime - startTime;
      } else {
        timeSpan = DateUtilities.differenceIn(new Date((long) startTime), new Date(
            (long) endTime), unit);
      }
      // Caps the step count at 5E07: a span of 100 with step 1E-6 gives 1E8 steps and reports 100
      // / 5E07 = 2.0E-6 as the smallest usable step.
      if (timeSpan / stepSize > 5E07)
        result.addError(I18N.get("GUI").getString(
            "SimulationControl.too_little_step_size_{0}",
            (timeSpan / 5E07) + ""));
      // An amount of 1 means Monte Carlo is off, so only values below 1 are errors.
      if (current.getMonteCarloAmount() < 1)
        result.addError(I18N.get("GUI").getString(
            "SimulationControl.too_little_monte_carlo_amount"));
      return result;
    }
  };

  public SimulationControl(ScreenState2 screenState) {
    super();
    // The control is typed as ScreenState2 but the field needs ScreenState, so a screen state of
    // any other type fails here with a ClassCastException.
    this.screenState = (ScreenState) screenState;
    numberFormat.setMaximumFractionDigits(2);
    validationModel = new CompositeValidationResultModel();
    // Start and end are created without a property, because whether they bind to times or dates
    // depends on the time unit and is decided in setPropertyNameAndFormat.
    startControl = new TextFieldControl(this, null, validatedModel, screenState);
    startControl.setValidationResultModel(validationModel);
    endControl = new TextFieldControl(this, null, validatedModel, screenState);
    endControl.setValidationResultModel(validationModel);
    stepSizeControl = new BeanControl(this, "abstraction.stepSize",
        new NumberField(screenState), "text", validatedModel);
    stepSizeControl.setValidationResultModel(validationModel);
    monteCarloControl = new TextFieldControl(this, null, validatedModel,
        screenState);
    monteCarloControl.setValidationResultModel(validationModel);
    // Buttons must exist before createForm, which places them in the layout.
    createButtons();
    presentation = createForm();
  }

  public Object getAbstraction() {
    return simulation;
  }

  public void setAbstraction(Object abstraction) {
    // Moves the listener from the old simulation to the new one, so only the bound simulation
    // triggers refresh.
    if (simulation != null)
      simulation.removePropertyChangeListener(this);
    simulation = (ISimulation) abstraction;
    if (simulation != null) {
      simulation.addPropertyChangeListener(this);

      // --- enable or disable the step size according whether
      // time unit is given respectively if the simulation is
      // part of an aggregated model.
      boolean isAggregated = AggregateUtilities
          .hasProducersOrResources((Scenario) ((Group) simulation)
              .getAncestorByClass(Scenario.class));
      // The step size is editable only for unitless time in a scenario without producers or
      // resources; the enclosing Scenario is found through the simulation cast to Group.
      if ("nounit".equals(simulation.getTimeUnit()) && !isAggregated) {
        stepSizeControl.getPresentation().setEnabled(true);
      } else
        stepSizeControl.getPresentation().setEnabled(false);

      JTextComponent c = (JTextComponent) monteCarloControl.getComponent();
      int amount = simulation.getMonteCarloAmount();
      // The Monte Carlo field, checkbox and explanation box all follow the rule that amount 1
      // means off: amount 1 leaves the box unchecked and the field disabled, amount 50 checks it
      // and enables both.
      c.setEnabled(amount != 1);
      c.setText(String.valueOf(amount));
      monteCarloBox.setSelected(amount != 1);
      monteCarloExplanationBox.setEnabled(amount != 1);
    }
    // Done even for null, so validation then returns an empty result.
    validatedModel.setAbstraction(abstraction);
    refresh();
  }

  public JComponent getPresentation() {
    return presentation;
  }

  private void createButtons() {
    // --- create radio buttons
    eulerButton = createRadioButton(
        I18N.get("Glossary").getString("simple_Euler"), "simple_Euler",
        methodGroup);
    rungeKutta2Button = createRadioButton(
        I18N.get("Glossary").getString("Runge_Kutta_2"), "Runge_Kutta_2",
        methodGroup);
    rungeKutta4Button = createRadioButton(
        I18N.get("Glossary").getString("Runge_Kutta_4"), "Runge_Kutta_4",
        methodGroup);
    // The nested property path resolves through getAbstraction to the bound simulation's method,
    // and the radio action commands are the values written.
    SelectionWriter writer = new SelectionWriter(this, "abstraction.method");
    eulerButton.addActionListener(writer);
    eulerButton.addFocusListener(writer);
    rungeKutta2Button.addActionListener(writer);
    rungeKutta2Button.addFocusListener(writer);
    rungeKutta4Button.addActionListener(writer);
    rungeKutta4Button.addFocusListener(writer);

    beginningButton = createRadioButton(I18N.get("GUI").getString(
        "SimulationControl.displayBeginningRadio"), "true", displayGroup);
    endingButton = createRadioButton(I18N.get("GUI").getString(
        "SimulationControl.displayEndingRadio"), "false", displayGroup);
    // Display mode is written on click, and on focus gain of a selected button. The action
    // commands "true" and "false" become a Boolean. This needs a non-null simulation.
    FocusAdapter listener = new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        AbstractButton buttonGroup = (AbstractButton) e.getSource();
        // --- pass a new Boolean instance rather than a cached one
        if (buttonGroup.isSelected()) {
          simulation.setUseBeginning(new Boolean(buttonGroup
              .getActionCommand()));
        }
      }
    };
    beginningButton.addFocusListener(listener);
    endingButton.addFocusListener(listener);
    ActionListener displayWriter = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        simulation.setUseBeginning(new Boolean(e.getActionCommand()));
      }
    };
    beginningButton.addActionListener(displayWriter);
    endingButton.addActionListener(displayWriter);
    // The Monte Carlo listener both enables the dependent widgets and resets the amount when the
    // box is unchecked.
    monteCarloBox = createCheckBox(I18N.get("GUI").getString(
        "SimulationControl.monteCarloCB"));
    MonteCarloToggleListener monteCarloListener = new MonteCarloToggleListener();
    monteCarloBox.addActionListener(monteCarloListener);
    monteCarloBox.addFocusListener(monteCarloListener);
    monteCarloExplanationBox = createCheckBox(I18N.get("GUI").getString(
        "SimulationControl.monteCarloExplanation2"));
    // Reflects and writes a global modeler setting, not a property of the simulation.
    monteCarloExplanationBox.setSelected(ModelerSettings
        .isShowMonteCarloWindow());
    monteCarloExplanationBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        ModelerSettings.setShowMonteCarloWindow(((JCheckBox) e.getSource())
            .isSelected());
      }
    });
    olapReloadBox = createCheckBox(I18N.get("GUI").getString(
        "SimulationControl.olapDataReload"));
    olapReloadBox.addActionListener(new ActionListener() {
      // Per-checkbox flag, so only the first change queues the restore task.
      private boolean restoreQueued = false;

      public void actionPerformed(ActionEvent e) {
        // --- on the first change, queue a task that restores the
        // original setting
        if (!restoreQueued) {
          // Captures the setting from before any change, so the queued runnable restores that
          // value however often the box is toggled.
          final boolean state = ModelerSettings.isOlapDataReload();
          screenState.addPendingRunnable(new Runnable() {
            public void run() {
              ModelerSettings.setOlapDataReload(state);
            }
          });
          restoreQueued = true;
        }
        ModelerSettings.setOlapDataReload(olapReloadBox.isSelected());
      }
    });
    olapReloadBox.setSelected(ModelerSettings.isOlapDataReload());
  }

  private JComponent createForm() {
    // Columns 1, 3 and 5 hold labels, fields and method buttons; columns 2 and 4 are spacers. Row
    // 16 holds the validation report and row 17 the OLAP reload box.
    FormLayout layout = new FormLayout(
        "70dlu, 40dlu, 100dlu, 40dlu, 130dlu",// columns
        "5dlu, 20dlu, 5dlu, 20dlu, 5dlu, 20dlu, 5dlu, 20dlu,"
            + " 5dlu, 11dlu, 5dlu, 11dlu, 5dlu, 11dlu, 20dlu, 12dlu, pref, 36dlu");// rows
    CellConstraints cc = new CellConstraints();
    PanelBuilder builder = new PanelBuilder(layout);
    builder.setDefaultDialogBorder();
    builder.add(new DecisiveLabel(I18N.get("Glossary").getString("start_time")), cc
        .xy(1, 2));
    builder.add(startControl.getPresentation(), cc.xy(3, 2));
    builder.add(new DecisiveLabel(I18N.get("Glossary").getString("end_time")), cc
        .xy(1, 4));
    builder.add(endControl.getPresentation(), cc.xy(3, 4));
    builder.add(
        new DecisiveLabel(I18N.get("Glossary").getString("step_size")), cc.xy(1,
            6));
    builder.add(stepSizeControl.getPresentation(), cc.xy(3, 6));
    builder.add(eulerButton, cc.xy(5, 2));
    builder.add(rungeKutta2Button, cc.xy(5, 4));
    builder.add(rungeKutta4Button, cc.xy(5, 6));
    builder.add(new DecisiveLabel(I18N.get("GUI").getString(
        "SimulationControl.displayModusLabel")), cc.xy(1, 10));
    builder.add(beginningButton, cc.xy(1, 12));
    builder.add(endingButton, cc.xy(1, 14));
    builder.add(monteCarloBox, cc.xywh(3, 10, 2, 1));
    builder.add(new DecisiveLabel(I18N.get("GUI").getString(
        "SimulationControl.monteCarloExplanation1")), cc.xywh(3, 12, 3, 1));
    JPanel monteCarloPanel = new JPanel(new BorderLayout());
    monteCarloPanel.add(new DecisiveLabel(I18N.get("GUI").getString(
        "SimulationControl.mcAmountText") + " "), BorderLayout.WEST);
    monteCarloPanel.add(monteCarloControl.getPresentation(),
        BorderLayout.CENTER);
    builder.add(monteCarloPanel, cc.xywh(3, 14, 1, 1));
    builder.add(monteCarloExplanationBox, cc.xywh(3, 15, 3, 1));

    // The OLAP reload box is placed only when the licence is restricted; otherwise it is created
    // but never shown.
    if (LicenceStatus.isRestricted())
      builder.add(olapReloadBox, cc.xywh(1, 17, 3, 1));
    builder.add(ValidationResultViewFactory
        .createReportList(validationModel), cc.xywh(1, 16, 5, 1));
    return builder.getPanel();
  }

  private JRadioButton createRadioButton(String text, String command,
      ButtonGroup buttonGroup) {
    JRadioButton button = new FontRadioButton(text);
    if (command != null)
      button.setActionCommand(command);
    buttonGroup.add(button);
    return button;
  }

  private JCheckBox createCheckBox(String text, String command) {
    JCheckBox box = new DecisiveCheckBox(text);
    box.setActionCommand(command);
    return box;
  }

  private JCheckBox createCheckBox(String text) {
    return new DecisiveCheckBox(text);
  }

  public void dispose() {
    // Releases every sub-control, then detaches from the simulation so its property changes no
    // longer reach this control.
    startControl.dispose();
    endControl.dispose();
    monteCarloControl.dispose();
    stepSizeControl.dispose();
    if (simulation != null)
      simulation.removePropertyChangeListener(this);
    simulation = null;
  }

  /**
   * Binds start and end either to the numeric time properties or to the date properties. A date
   * unit uses the DateFormat registered for it in DateUtilities.formatsByName.
   */
  private void setPropertyNameAndFormat() {
    if (simulation == null)
      return;
    String unit = simulation.getTimeUnit();
    if ("nounit".equals(unit)) {
      startControl.setFormat(numberFormat);
      endControl.setFormat(numberFormat);
      startControl.setProperty("abstraction.startTime");
      endControl.setProperty("abstraction.endTime");
    } else {
      // The format is taken from DateUtilities.formatsByName by unit name and cast to DateFormat.
      DateFormat format = (DateFormat) DateUtilities.formatsByName.get(unit);
      startControl.setFormat(format);
      endControl.setFormat(format);
      startControl.setProperty("abstraction.startDate");
      endControl.setProperty("abstraction.endDate");
    }
    // The Monte Carlo amount binds to the same property in both branches and uses the two-digit
    // number format.
    monteCarloControl.setProperty("abstraction.monteCarloAmount");
    monteCarloControl.setFormat(numberFormat);
  }

  public void refresh(Object a) {
    // Rebinds before refreshing, so each field reads the property that matches the current time
    // unit.
    setPropertyNameAndFormat();
    startControl.refresh(a);
    endControl.refresh(a);
    monteCarloControl.refresh(a);
    stepSizeControl.refresh(a);
    String method = simulation.getMethod();
    Enumeration buttons = methodGroup.getElements();
    // Selects the method button whose action command equals the simulation's method and deselects
    // the rest; an unknown method leaves none selected.
    while (buttons.hasMoreElements()) {
      AbstractButton button = (AbstractButton) buttons.nextElement();
      button.setSelected(method.equals(button.getActionCommand()));
    }
    // Exactly one display button is selected, following getUseBeginning.
    beginningButton.setSelected(simulation.getUseBeginning());
    endingButton.setSelected(!simulation.getUseBeginning());
  }

  public void propertyChange(PropertyChangeEvent evt) {
    // Any property change of the bound simulation repaints the whole form from the model.
    refresh(null);
  }

  /**
   * Writes the action command of a selected button into a bean property.
   * Listens to the buttons which select the method of simulation.
   */
  private class SelectionWriter extends FocusAdapter implements ActionListener {

    /**
     * Dotted bean path handed to BeanUtils, here resolved against the outer control.
     */
    private String propertyName;

    private Object bean;

    public SelectionWriter(Object bean, String propertyName) {
      this.bean = bean;
      this.propertyName = propertyName;
    }

    public void actionPerformed(ActionEvent e) {
      writeSelection(e.getActionCommand());
    }

    @Override
    public void focusLost(FocusEvent e) {
      AbstractButton button = (AbstractButton) e.getSource();
      if (button.isSelected()) {
        writeSelection(button.getActionCommand());
      }
    }

    private void writeSelection(String value) {
      try {
        // BeanUtils converts the string command to the target property type; reflection failures
        // are logged instead of thrown.
        BeanUtils.setProperty(bean, propertyName, value);
      } catch (IllegalAccessException e) {
        reportError(e);
      } catch (InvocationTargetException e) {
        reportError(e);
      }
    }

    private void reportError(Throwable t) {
      LogConfigurator.getErrorHandler().systemError(
          "could.not.write.selection", (Object) null, t);
    }
  }

  @Override
  public ValidationResultModel getValidationResultModel() {
    return validationModel;
  }

  /**
   * Enables the monte carlo amount field and explanation checkbox according to
   * whether the monte carlo checkbox is checked, and validates again.
   */
  private class MonteCarloToggleListener extends FocusAdapter implements
      ActionListener {

    /**
     * After updating the widgets, the Monte Carlo amount is validated again and the result stored
     * under the holder's key, so the report list updates at once.
     */
    public void actionPerformed(ActionEvent e) {
      updateMonteCarloState((JCheckBox) e.getSource());
      validatedModel.validate();
      validationModel.putResult(validatedModel.getAbstraction(),
          validatedModel.validate());
    }

    @Override
    public void focusLost(FocusEvent e) {
      updateMonteCarloState((JCheckBox) e.getSource());
      validatedModel.validate();
      validationModel.putResult(validatedModel.getAbstraction(),
          validatedModel.validate());
    }

    private void updateMonteCarloState(JCheckBox box) {
      boolean state = box.isSelected();
      monteCarloControl.getComponent().setEnabled(state);
      monteCarloExplanationBox.setEnabled(state);
      // --- reset monte carlo amount to default
      if (!state && simulation != null) {
        UndoStorage undoStorage = simulation.getStorage();
        String description = "cb";
        UndoTransaction transaction = undoStorage.createEdit(description,
            false);
        try {
          simulation.setMonteCarloAmount(1);
        } catch (Exception e1) {
          // A failing setter aborts the undo edit; finally still ends it and shows 1 in the field
          // whether or not the model accepted it.
          transaction.abort(e1, description);
        } finally {
          transaction.end();
          ((JTextComponent) monteCarloControl.getComponent())
              .setText(String.valueOf(1));
        }
      }
    }

  }

}
