/*
 * Provides a sheet where the user enters integer minimum and maximum bounds and an auto-range flag
 * for one curve, or for all curves of its group. setAbstraction loads a curve. It copies the
 * curve's auto-range flag into the checkbox, and setMinMaxText fills both fields from the computed
 * range. For stacked-area renderers that range is the whole chart's y-axis range, and the
 * select-all box is locked. Validation runs when either field loses focus or Enter is pressed. It
 * parses both fields, stores the result in a composite validation model and adds a report list to
 * the panel. The owning tool reads the entries back through getMinValue, getMaxValue, getAutoRange
 * and getAllCurvesSelected.
 */
package de.fenmedor.gui.tools.chart.axis;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractionHolder;
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.Element2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jfree.data.Range;

/**
 * UI Control for setting axis ranges of one or all axes within a group.
 */
public class AxisRangeControl extends AbstractSheet {

	/**
	 * Passed to every PlaceholderTextField, so it must be assigned before createValueField runs in
	 * the constructor.
	 */
	private ScreenState2 context;

	private final JComponent presentation;

	/**
	 * Set only by setSelection and returned by getSelection.
	 */
	private Curve selectedCurve;

	/**
	 * Null until setAbstraction assigns a Curve, which is why the auto-range listener and
	 * createLayout check it.
	 */
	private Curve curve;

	/**
	 * Set by setMinMaxText when the chart uses a stacked-area renderer, and ORed with the
	 * select-all box in getAllCurvesSelected.
	 */
	private boolean allCurvesSelected;

	/** Input field for min value */
	private final JTextField minField;

	/** Input field for max value */
	private final JTextField maxField;

	/** Checkbox for auto range */
	private final JCheckBox autoRangeBox;
	
	/**
	 * Disabled by setMinMaxText when the chart is stacked-area, because then all curves are
	 * already treated as selected.
	 */
	private final JCheckBox selectAllBox;

	/** Listener for autoRangeBox checkbox */
	private ItemListener autoRangeListener = new ItemListener() {
		// The manual bound fields are disabled while auto range is on. The flag is also written to
		// the assigned curve at once, so the model changes as soon as the box toggles, before the
		// dialog is confirmed.
		public void itemStateChanged(ItemEvent e) {
		  if (autoRangeBox.isSelected()) {
		    minField.setEnabled(false);
		    maxField.setEnabled(false);
		  } else {
		    minField.setEnabled(true);
		    maxField.setEnabled(true);
		  }
		  if (curve != null) {
		  	curve.setAutoRange(autoRangeBox.isSelected());
		  }
		}
	};
	
	/**
	 * Checking select-all unchecks and disables auto range, and unchecking it re-checks and
	 * re-enables it. Through autoRangeListener this also toggles the bound fields and writes the
	 * flag to the curve.
	 */
	private final ItemListener selectAllListener = new ItemListener() {
	  public void itemStateChanged(ItemEvent e) {
	    boolean selected = selectAllBox.isSelected();
	    if (autoRangeBox != null) {
	      autoRangeBox.setEnabled(!selected);
	      autoRangeBox.setSelected(!selected);
	    }
	  }
	};

	/** Abstraction: Curve */
	private final AbstractionHolder validator = new AbstractionHolder() {
    // Returns the name of this anonymous class, so every validation of this control is filed in
    // the validation model under the same key.
    public Object getAbstraction() {
      return getClass().getName();
    }

    // Ignored because validate reads the text fields directly rather than a stored abstraction.
    public void setAbstraction(Object abstraction) {
	  }

		// Adds at most one error. For example, "abc" or an empty field gives the parse message,
		// "10" and "5" gives the range message, and "5" and "5" also fails because min must be
		// strictly below max.
		public ValidationResult validate() {
			ValidationResult result = new ValidationResult();
			String message = null;
			boolean exc = false;
			int minI = 0;
			int maxI = 0;
			String minEntry = minField.getText();
			try {
				// Integer parsing rejects decimals such as "1.5", so only whole numbers pass.
				minI = new Integer(minEntry).intValue();
			} catch (NumberFormatException nfe) {
				exc = true;
			}
			String maxEntry = maxField.getText();
			try {
				maxI = new Integer(maxEntry).intValue();
			} catch (NumberFormatException nfe) {
				exc = true;
			}
			if (exc) {
				message = I18N.get("GUI").getString("AxisRangeControl.classCast");
			} else {
				if (minI >= maxI) {
					message = I18N.get("GUI").getString("AxisRangeControl.desiredRangeOfCurve");
				}
			}
			if (message != null) {
				result.addError(message);
			}
			// A report list is added to the panel on every validation, and on every getSelection
			// call as well.
			refresh(null);
			return result;
		}
	};

  /**
   * Validates on leaving either field, so errors show without pressing Enter.
   */
  private final FocusListener focusListener = new FocusAdapter() {
    public void focusLost(FocusEvent e) {
      if (validationModel != null && validator != null) {
        Object abstraction = validator.getAbstraction();
        validationModel.putResult(abstraction, validator.validate());
      }
    }
  };

	/**
	 * Class constructor.
	 * 
	 */
	public AxisRangeControl(SheetTool tool, ScreenState2 context) {
		super(tool);
		this.context = context;
		// The model must exist before the field listeners that write into it are attached.
		validationModel = new CompositeValidationResultModel();
		setValidationResultModel(validationModel);
		// The fields and checkboxes are created before createLayout, which places them on the
		// panel.
		minField = createValueField();
		maxField = createValueField();
		minField.addFocusListener(focusListener);
		maxField.addFocusListener(focusListener);
		autoRangeBox = createCheckBox("AxisRangeControl.autoRangeCheckboxLabel");
		autoRangeBox.addItemListener(autoRangeListener);
		selectAllBox = createCheckBox("AxisRangeControl.selectAllCurvesCheckboxLabel");
		selectAllBox.addItemListener(selectAllListener);
		presentation = createLayout();
		
		// Pressing Enter in a field runs the same validation as losing focus.
		minField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) { 
              if (validationModel != null && validator != null) {
                Object abstraction = validator.getAbstraction();
                validationModel.putResult(abstraction, validator.validate());
              } 
            }
        });
		maxField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) { 
              if (validationModel != null && validator != null) {
                Object abstraction = validator.getAbstraction();
                validationModel.putResult(abstraction, validator.validate());
              } 
            }
        });		
	}

	/**Creates the corresponding panel*/
	private JComponent createLayout() {
    String leftRightSide = "7dlu";
    String col = "86dlu";
    String inBetween = "4dlu";
    String rowGap = "3dlu";
    String singleUnit_9 = "9dlu";
    String singleUnit_14 = "14dlu";
    String linErsteRowNachQuerA2 = "9dlu, " + rowGap + ", " + singleUnit_14;
    String above = "7dlu";
    String via = "30dlu";
    String d1 = "14dlu," + rowGap;
    // The five columns are a 7dlu margin, the min column, a 4dlu gap, the max column and a 7dlu
    // margin, so components go in columns 2 and 4.
    String layoutColumns = leftRightSide + ", " + col + ", " + inBetween + ", " + col + "," + leftRightSide;
    String layoutRows = "" +
        leftRightSide + ", " + inBetween + ", " + singleUnit_9 + ", " + rowGap + ", " + singleUnit_14 + "," +
        above + "," + rowGap + "," + singleUnit_14 + "," + rowGap + "," + rowGap + "," +
        singleUnit_14 + "," + rowGap + "," + rowGap + "," + singleUnit_14 + "," + rowGap + "," + rowGap + "," +
        singleUnit_14 + "," + rowGap + "," + rowGap + "," + singleUnit_14 + "," + rowGap + "," + rowGap + "," +
        singleUnit_14 + "," + rowGap + "," + rowGap + "," +
        rowGap + "," +
        via;

    FormLayout layout = new FormLayout(layoutColumns, layoutRows);
    CellConstraints cc = new CellConstraints();
    PanelBuilder builder = new PanelBuilder(layout);

		DecisiveLabel minLabel = new DecisiveLabel(I18N.get("GUI").getString("AxisRangeControl.minValueLabel"));
		DecisiveLabel maxLabel = new DecisiveLabel(I18N.get("GUI").getString("AxisRangeControl.maxValueLabel"));
		// Labels sit in row 3 and the fields in row 5, with a 3dlu gap row between them.
		builder.add(minLabel, cc.xy(2, 3));
		builder.add(minField, cc.xy(2, 5));
		builder.add(maxLabel, cc.xy(4, 3));
		builder.add(maxField, cc.xy(4, 5));
    // The width of 3 spans columns 2 to 4, so the checkbox stretches across both value columns and
    // the gap.
    builder.add(autoRangeBox, cc.xyw(2, 8,3));
    builder.add(selectAllBox, cc.xyw(2, 11,3));

    // createLayout is called only from the constructor, before setAbstraction, so curve is still
    // null and the fields stay empty until setAbstraction fills them.
    if (curve != null) {
      setMinMaxText();        
    }
		// The BorderLayout wrapper gives refresh a SOUTH slot for the validation report list.
		JPanel jp = new JPanel(new BorderLayout());
		jp.add(builder.getPanel(), BorderLayout.CENTER);
		return jp;
	}

  /**Creates a field used for setting the axis range.*/
  private JTextField createValueField() {
    return new PlaceholderTextField(context);
  }

	/**
	 * Creates a GUI-i18n-checkbox.
	 * 
   * @param labelResourceKey
   *          The name of the used java i18n resource of the field label.
   */
  private JCheckBox createCheckBox(String labelResourceKey) {
    // RIGHT text position places the label to the right of the box.
    final int align = SwingConstants.RIGHT;

    JCheckBox result = new DecisiveCheckBox(I18N.get("GUI").getString(labelResourceKey));

    /*
     * Set text in label behind checkbox.
     */
    result.setHorizontalTextPosition(align);
    return result;
  }

	/**Returns the min value of the current range.*/
	public Integer getMinValue() {
		// Unparsable text such as "" or "x" falls back to 0. No min-below-max check happens here,
		// so callers rely on validation or on curve.validRange.
		String stringVal = minField.getText();
		Integer minVal;
		try {
			minVal = new Integer(stringVal);
		} catch (NumberFormatException nfe) {
			minVal = new Integer("0");
		}
		return minVal;
	}
	
	/** Returns the max value of the current range. */
	public Integer getMaxValue() {
		String stringVal = maxField.getText();
		Integer maxVal;
		try {
			maxVal = new Integer(stringVal);
		} catch (NumberFormatException nfe) {
			maxVal = new Integer("0");
		}
		return maxVal;
	}

	/**Returns the boolean state of the auto range check.*/
	public Boolean getAutoRange() {
		return new Boolean(autoRangeBox.isSelected());
	}

  protected boolean getAllCurvesSelected() {
  	// True either because the renderer forces combined ranges or because the user checked the box.
  	return allCurvesSelected || selectAllBox.isSelected();
  }
  
	/**Sets the Curve of interest so that the textfields in this panel show the current range.*/
	public void setSelection(Object selection) {
		// Non-Curve arguments are ignored, leaving the previous selection in place.
		if (selection instanceof Curve) {
			selectedCurve = (Curve) selection;
		}
	}

	/**Returns the Curve that is currently selected.*/
	public Object getSelection() {
		// Runs validation as a side effect, setting the model's result directly and, through
		// validate, adding a report list.
		validationModel.setValidationResult(validator.validate());
		return selectedCurve;
	}

	/**Returns the Curve whose range is to be set.*/
	public Object getAbstraction() {
		return curve;
	}

	/**Sets the Curve whose range is to be set.*/
	public void setAbstraction(Object abstraction) {
		if (abstraction instanceof Curve) {
			// The curve is assigned before setSelected, so the item event that setSelected fires
			// on a state change writes to this curve. setMinMaxText also needs it.
			curve = (Curve) abstraction;
			
			autoRangeBox.setSelected(curve.getAutoRange());
			setMinMaxText();
			validator.setAbstraction(curve);
			
		}
	}

	/**
	 * Sets the range of the currently assigned Curve in the fields.
	 */
	private void setMinMaxText() {
	  Chart chart = null;
		// If the curve's parent is not a Chart, the chart is taken from the owning tool's curve
		// group. The tool must therefore implement CurveGroupProvider and have its group set
		// before this runs.
		Element2 e2 = curve.getParentElement();
    if (e2 instanceof Chart) {
      chart = (Chart) e2;
    } else {
      e2 = ((CurveGroupProvider) tool).getCurveGroup().getParentElement();
      chart = (Chart) e2;
    }
		
		allCurvesSelected = ChartUtilities.isStackedAreaRenderer(chart.getRendererType());

		Range curveRange = null;
    if (allCurvesSelected) {
      curveRange = ChartUtilities.calculateYAxisRange(chart);
      selectAllBox.setEnabled(false);
    } else {
      curveRange = ChartUtilities.calculateCurveRange(curve);
	  }
		// Casting to int truncates toward zero. For example, a range of -2.7 to 99.6 shows -2 and
		// 99.
		Integer minI = new Integer((int) curveRange.getLowerBound());
		Integer maxI = new Integer((int) curveRange.getUpperBound());

		minField.setText(minI.toString());
		maxField.setText(maxI.toString());				
	}

	/** Returns the GUI */
	public JComponent getPresentation() {
		return presentation;
	}

	/**Removes the auto range listener*/
	public void dispose() {
		// Only the auto-range listener is detached here.
		autoRangeBox.removeItemListener(autoRangeListener);
	}

  /**Adds the validation report list to the GUI*/
  public void refresh(Object arg) {
  	// Each call adds another report list at SOUTH. BorderLayout lays out the one added last, and
  	// revalidate and repaint are needed because the panel may already be visible.
  	presentation.add(ValidationResultViewFactory.createReportList(validationModel), BorderLayout.SOUTH);
  	presentation.revalidate();
  	presentation.repaint();
  }	
}
