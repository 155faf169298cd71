/*
 * Shows a two-field editor for a manipulator's minimum and maximum and checks the entered range
 * whenever Enter is pressed or a field loses focus. setAbstraction loads the manipulator's bounds
 * into the fields and sets referenceValue, which the inner validator then checks the range
 * against. Each validation stores its result in a composite model under one fixed key and calls
 * refresh, which adds the report list below the fields the first time. getMinValue and getMaxValue
 * read the fields back so the caller can apply them.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.controls.AbstractionHolder;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Element2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ManipSliderRangeControl extends AbstractSheet {
  private final JComponent layoutPanel;
  /**
   * Manipulator being edited; it stays null until setAbstraction receives an InputManip.
   */
  private InputManip manip;

  private final JTextField minField;
  private final JTextField maxField;

  /**
   * Created by refresh on the first validation, so until then it is null and not part of the
   * panel.
   */
  private JComponent reportList;

  // Value the range has to contain; set in setAbstraction and setMinMaxText, checked by the validator
  private double referenceValue;

  public ManipSliderRangeControl(SheetTool tool, ScreenState2 state) {
    super(tool);
    // The composite model is handed to the base class, so anyone asking for the validation result
    // model, such as a dialog, sees the same results the listeners store.
    validationModel = new CompositeValidationResultModel();
    setValidationResultModel(validationModel);
    minField = createValueField(state);
    maxField = createValueField(state);
    // focusHandler and validator are instance field initializers, and these run before this
    // constructor body, so both are already set when the listeners are attached.
    minField.addFocusListener(focusHandler);
    maxField.addFocusListener(focusHandler);
    layoutPanel = createLayout();

    // Enter revalidates under the key validator.getAbstraction(), which is the anonymous holder's
    // class name, so each run replaces the previous result rather than adding another.
    minField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        if (validationModel == null || validator == null) {
          return;
        }
        Object id = validator.getAbstraction();
        validationModel.putResult(id, validator.validate());
      }
    });

    maxField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        if (validationModel == null || validator == null) {
          return;
        }
        Object id = validator.getAbstraction();
        validationModel.putResult(id, validator.validate());
      }
    });
  }

  private JComponent createLayout() {
    String edgeColumn = "7dlu";
    String fieldColumn = "86dlu";
    String gapColumn = "4dlu";

    String edgeTopRow = "7dlu";
    String vGap = "3dlu";
    String rowHeightOne = "9dlu";
    String rowHeightTwo = "14dlu";
    String rowGroup = rowHeightOne + ", " + vGap + ", " + rowHeightTwo;

    String rowHeightLayoutContainer = "120dlu";

    // Columns are a margin, two 86dlu field columns split by a 4dlu gap, and a margin. The labels
    // sit in row 3 (9dlu) and the fields in row 5 (14dlu), below a 7dlu margin and a 4dlu gap.
    FormLayout openlayout = new FormLayout(
            edgeColumn + ", " + fieldColumn + ", " + gapColumn + ", " + fieldColumn + "," + edgeColumn, //column specs
            edgeTopRow + ", 4dlu, " + rowGroup + "," + edgeTopRow + "," + vGap + "," + rowHeightLayoutContainer + "," + vGap + "," + vGap); //row specs

    CellConstraints cc = new CellConstraints();
    PanelBuilder b = new PanelBuilder(openlayout);
    DecisiveLabel minValueLabel = new DecisiveLabel(I18N.get("GUI").getString("ManipSliderRangeControl.minValueLabel"));
    DecisiveLabel maxValueLabel = new DecisiveLabel(I18N.get("GUI").getString("ManipSliderRangeControl.maxValueLabel"));

    b.add(minValueLabel, cc.xy(2, 3));
    b.add(minField, cc.xy(2, 5));

    b.add(maxValueLabel, cc.xy(4, 3));
    b.add(maxField, cc.xy(4, 5));

    if (manip != null) {
      // Setting the min max values takes place in the setAbstraction-method
      setMinMaxText();
    }

    // Wrapping in a BorderLayout panel keeps SOUTH free for the report list that refresh adds
    // later.
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(b.getPanel(), BorderLayout.CENTER);

    return panel;
  }

  // For min and max fields
  private JTextField createValueField(ScreenState2 state) {
    return new PlaceholderTextField(state);
  }

  /**
   * Text that is not a number, including an empty field, yields 0.0 instead of throwing, so
   * callers always get a value; the validator reports such text on its own.
   */
  public Double getMinValue() {
    String valueTxtFieldText = minField.getText();
    Double minValue;
    try {
      minValue = new Double(valueTxtFieldText);
    } catch (NumberFormatException e) {
      minValue = new Double("0.0");
    }
    return minValue;
  }

  /**
   * Same fallback as getMinValue: unparseable max text yields 0.0.
   */
  public Double getMaxValue() {
    String valueTxtFieldText = maxField.getText();
    Double maxValue;
    try {
      maxValue = new Double(valueTxtFieldText);
    } catch (NumberFormatException e) {
      maxValue = new Double("0.0");
    }
    return maxValue;
  }

  public void setSelection(Object abstraction) {
  }

  public Object getSelection() {
    return null;
  }

  public Object getAbstraction() {
    return manip;
  }

  /**
   * Arguments that are not an InputManip are ignored. setMinMaxText first sets referenceValue to
   * the midpoint, and the Factor or Interaction branch below then overwrites it. The midpoint is
   * kept only for other refs or for a Factor whose formula text is empty or not a number.
   */
  public void setAbstraction(Object abstraction) {
    if (abstraction instanceof InputManip) {
      manip = (InputManip) abstraction;
      setMinMaxText();

      validator.setAbstraction(manip);

      Element2 m = ((InputManip) abstraction).getRef();

      // Used in Validator !
      if (m instanceof Factor) {
        String ft = ((Factor) m).getFormulaText();
        if (ft.length() > 0) {
          // Formula text that is not a number, such as a level's "[Inflow]", keeps the midpoint.
          try {
            referenceValue = Double.parseDouble(ft);
          } catch (NumberFormatException e) {
          }
        }
      } else if (m instanceof Interaction) {
        referenceValue = ((Interaction) m).getDelay();
      }
    }
  }

  private void setMinMaxText() {
    manip.getRef();

    Double min = new Double(manip.getMin());
    Double max = new Double(manip.getMax());

    // Midpoint of the stored bounds; for example, min 2 and max 10 give 2 + 8 / 2 = 6.
    referenceValue = min + (max - min) / 2;

    minField.setText(min.toString());
    maxField.setText(max.toString());
  }

  public JComponent getPresentation() {
    return layoutPanel;
  }

  public void dispose() {
  }

  public void refresh(Object id) {
    // Called on every validation run. The report list is added at SOUTH once and then follows the
    // validation model by itself.
    if (reportList == null) {
      reportList = ValidationResultViewFactory.createReportList(validationModel);
      layoutPanel.add(reportList, BorderLayout.SOUTH);
    }
    // A newly added child only gets space after revalidate, and repaint then redraws the panel
    // with it.
    layoutPanel.revalidate();
    layoutPanel.repaint();
  }

  /**
   * Losing focus runs the same validation and store step as pressing Enter in either field.
   */
  private final FocusListener focusHandler = new FocusAdapter() {
    @Override
    public void focusLost(FocusEvent e) {
      if (validationModel == null || validator == null) {
        return;
      }
      Object id = validator.getAbstraction();
      validationModel.putResult(id, validator.validate());
    }
  };

  /**
   * Serves as the key source and validator for the composite model: getAbstraction returns a
   * constant class-name string, and setAbstraction ignores its argument.
   */
  private final AbstractionHolder validator = new AbstractionHolder() {
    public Object getAbstraction() {
      return getClass().getName();
    }

    public void setAbstraction(Object value) {
    }

    // Parses both fields, then applies checks in this order and stops at the first that fails:
    // non-numeric text, min above max, min at or below -2.1474836E7, max at or above 2.1474836E7,
    // min above referenceValue, max below referenceValue, and a negative min for an Interaction
    // ref. For example, min 4, max 10 and referenceValue 3 give the minTooHigh message citing 3.0.
    // At most one error is added.
    public ValidationResult validate() {
      ValidationResult result = new ValidationResult();
      String msg = null;
      String minVal = minField.getText();
      boolean catchedException = false;
      double min;
      double max;
      try {
        min = new Double(minVal).doubleValue();
      } catch (NumberFormatException e) {
        min = 0;
        catchedException = true;
      }
      String maxVal = maxField.getText();
      try {
        max = new Double(maxVal).doubleValue();
      } catch (NumberFormatException e) {
        max = 0;
        catchedException = true;
      }

      // A parse failure takes precedence, so the zero fallbacks never reach the range comparisons.
      if (catchedException) {
        msg = I18N.get("GUI").getString("ManipSliderRangeControl.classCast");
      } else if (min > max) {
        msg = I18N.get("GUI").getString("AxisRangeControl.desiredRangeOfCurve");
      } else if (min <= -2.1474836E7) {
        String min_ = new Integer(-21474835).toString();
        msg = I18N.get("GUI").getString("ManipSliderRangeControl.minimum{0}", min_);
      } else if (max >= 2.1474836E7) {
        String max_ = new Integer(21474835).toString();
        msg = I18N.get("GUI").getString("ManipSliderRangeControl.maximum{0}", max_);
      } else if (min > referenceValue) {
        msg = I18N.get("GUI").getString("ManipSliderRangeControl.minTooHigh{0}", Double.toString(referenceValue));
      } else if (max < referenceValue) {
        msg = I18N.get("GUI").getString("ManipSliderRangeControl.maxTooLow{0}", Double.toString(referenceValue));
      } else if (manip.getRef() instanceof Interaction && min < 0) {
        msg = I18N.get("GUI").getString("ManipSliderRangeControl.minLessZero");
      }

      if (msg != null) {
        result.addError(msg);
      }

      // refresh runs on every validation, valid or not, so the report list is installed on the
      // first run and the panel is laid out again each time.
      refresh(null);

      return result;
    }
  };
}
