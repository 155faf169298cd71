/*
 * Builds a two-tab Swing editor for the settings of a factor-impact chart. The first tab holds
 * colour buttons and a checkbox, each handed the configuration together with a property name. The
 * second tab holds four text fields for the quadrant captions, prefilled from the configuration.
 * Caption edits are not written back to the configuration: they collect in a map that callers read
 * through getTextValues. The constructor must assign the configuration and context before building
 * the tabs, because both tab builders read them.
 */
package de.fenmedor.gui.tools.impact.properties;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.CheckBoxControl;
import de.fenmedor.gui.controls.ColorChooserButtonControl;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.FactorImpactConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class FactorImpactPropertiesPanel {
	private ScreenState2 context;

	private FactorImpactConfiguration configuration;

	/**
	 * These labels and tab titles are looked up once, when the class is initialised, from the
	 * "GUI" bundle, so a later language change does not reach them.
	 */
	private static final String backgroundTabTitle = I18N
			.get("GUI")
			.getString("FactorImpactTool.PropertiesDialog.backgroundTab.Title");

	private static final String preferencesTabTitle = I18N
			.get("GUI")
			.getString("FactorImpactTool.PropertiesDialog.preferencesTab.Title");

	private static final String impactTimesLabel = I18N.get("GUI")
			.getString("FactorImpactTool.PropertiesDialog.ImpactTimes");

	private static final String impactPlusLabel = I18N.get("GUI")
			.getString("FactorImpactTool.PropertiesDialog.ImpactPlus");

	private static final String quadrantLabel = I18N.get("GUI")
			.getString("FactorImpactTool.PropertiesDialog.Quadrant");

	private static final String negativeLabel = I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.Negative");

	private static final String positiveLabel = I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.Positive");

	private static final String topLeftLabel = I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.TopLeft");

	private static final String topRightLabel = I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.TopRight");

	private static final String bottomLeftLabel = I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.BottomLeft");

	private static final String bottomRightLabel = I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.BottomRight");

	private static final String showLabelsLabel = I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.ShowLabels");

	/**
	 * The tabbed pane is the only component handed out; the two tabs sit at index 0 (colours) and
	 * index 1 (quadrant captions), in the order the constructor adds them.
	 */
	private JTabbedPane tabs;

	private JTextField topLeftField;

	private JTextField topRightField;

	private JTextField bottomLeftField;

	private JTextField bottomRightField;

	/**
	 * All four caption fields share this handler, so tabbing or clicking away from a field records
	 * its current text; the instanceof check guards the cast before storeQuadrantText picks the
	 * key.
	 */
	private final FocusAdapter focusHandler = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			if (e.getSource() instanceof JTextField) {
				storeQuadrantText((JTextField) e.getSource());
			}
		}
	};

	/**
	 * Pressing Enter in a JTextField fires an action event, so this handler records a caption even
	 * when focus never leaves the field; both handlers end in the same store method.
	 */
	private final ActionListener actionHandler = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof JTextField) {
				storeQuadrantText((JTextField) e.getSource());
			}
		}
	};

	/**
	 * A key is present only for fields that fired a focus or action event, so an absent key means
	 * that caption was never committed; a repeated edit overwrites the earlier value.
	 */
	private final Map textValues = new HashMap();

	public FactorImpactPropertiesPanel(FactorImpactConfiguration configuration,
			ScreenState2 context) {
		super();
		this.configuration = configuration;
		this.context = context;
		// The colour tab is built first and becomes tab index 0.
		tabs = new JTabbedPane();
		tabs.addTab(backgroundTabTitle, createColorTab());
		tabs.addTab(preferencesTabTitle, createQuadrantTab());
	}

	public JComponent getComponent() {
		return tabs;
	}

	/**
	 * Builds the caption tab as four groups of four rows each, holding a label row and a field
	 * row; each field is filled from its configuration getter and wired to both shared handlers.
	 */
	private JComponent createQuadrantTab() {
		final String bigSep = "7dlu";
		final String midSep = "9dlu";
		final String miniSep = "3dlu";
		final String lineHeight = "14dlu";
		// The content column is column 2, 120dlu wide, between 5dlu margins; the 16 rows repeat
		// the pattern 7dlu, 9dlu, 3dlu, 14dlu, so group n (0..3) puts its label in row 4n+2 and
		// its field in row 4n+4, e.g. rows 6 and 8 for the second group. Adding a caption needs
		// four more row specs.
		FormLayout layout = new FormLayout("5dlu, 120dlu, 5dlu", bigSep + ","
				+ midSep + "," + miniSep + "," + lineHeight + "," + bigSep
				+ "," + midSep + "," + miniSep + "," + lineHeight + ","
				+ bigSep + "," + midSep + "," + miniSep + "," + lineHeight
				+ "," + bigSep + "," + midSep + "," + miniSep + "," + lineHeight);
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints constraints = new CellConstraints();

		String topLeftText = I18N
				.get("GUI")
				.getString(
						"FactorImpactTool.PropertiesDialog.topLeftLabel");
		builder.add(new JLabel(topLeftText), constraints.xy(2, 2));
		topLeftField = new PlaceholderTextField(context);
		topLeftField.setText(configuration.getQuadrantTopLeftText());
		topLeftField.addActionListener(actionHandler);
		topLeftField.addFocusListener(focusHandler);
		builder.add(topLeftField, constraints.xy(2, 4));

		String topRightText = I18N
				.get("GUI")
				.getString(
						"FactorImpactTool.PropertiesDialog.topRightLabel");
		builder.add(new JLabel(topRightText), constraints.xy(2, 6));
		topRightField = new PlaceholderTextField(context);
		topRightField.setText(configuration.getQuadrantTopRightText());
		topRightField.addActionListener(actionHandler);
		topRightField.addFocusListener(focusHandler);
		builder.add(topRightField, constraints.xy(2, 8));

		String bottomLeftText = I18N
				.get("GUI")
				.getString(
						"FactorImpactTool.PropertiesDialog.bottomLeftLabel");
		builder.add(new JLabel(bottomLeftText), constraints.xy(2, 10));
		bottomLeftField = new PlaceholderTextField(context);
		bottomLeftField.setText(configuration.getQuadrantBottomLeftText());
		bottomLeftField.addActionListener(actionHandler);
		bottomLeftField.addFocusListener(focusHandler);
		builder.add(bottomLeftField, constraints.xy(2, 12));

		String bottomRightText = I18N
				.get("GUI")
				.getString(
						"FactorImpactTool.PropertiesDialog.bottomRightLabel");
		builder.add(new JLabel(bottomRightText), constraints.xy(2, 14));
		bottomRightField = new PlaceholderTextField(context);
		bottomRightField.setText(configuration.getQuadrantBottomRightText());
		bottomRightField.addActionListener(actionHandler);
		bottomRightField.addFocusListener(focusHandler);
		builder.add(bottomRightField, constraints.xy(2, 16));

		return builder.getPanel();
	}

	/**
	 * Matches the source by reference against the four field instances, so any other text field is
	 * ignored; the fixed keys are the strings callers must look up in getTextValues.
	 */
	private void storeQuadrantText(JTextField source) {
		if (source == topLeftField) {
			textValues.put("quadrantTopLeftText", topLeftField.getText());
		} else if (source == topRightField) {
			textValues.put("quadrantTopRightText", topRightField.getText());
		} else if (source == bottomLeftField) {
			textValues.put("quadrantBottomLeftText", bottomLeftField.getText());
		} else if (source == bottomRightField) {
			textValues.put("quadrantBottomRightText", bottomRightField
					.getText());
		}
	}

	/**
	 * Returns the live map rather than a copy, so the caller sees edits made after the call and
	 * any changes it makes land in this panel's map.
	 */
	public Map getTextValues() {
		return textValues;
	}

	private JComponent createColorTab() {
		// The seven columns are label, 5dlu gap, 20dlu button, 10dlu gap, label, 5dlu gap, 20dlu
		// button. Content sits in the odd rows 1 to 15 and the even rows are spacers; section
		// headings span all seven columns through xywh(1, row, 7, 1).
		FormLayout layout = new FormLayout(
				"pref, 5dlu, 20dlu, 10dlu, pref, 5dlu, 20dlu",
				"pref, 5dlu, pref, 10dlu, pref, 5dlu, pref, 10dlu, pref, 5dlu, "
				+
				"pref, 5dlu, pref, 5dlu, pref ");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints constraints = new CellConstraints();

		builder.add(new JLabel(impactTimesLabel), constraints.xywh(1, 1, 7, 1));
		builder.add(new JLabel(positiveLabel), constraints.xy(1, 3));
		builder.add(createColorButton(configuration,
				"impactTimesPositiveColor"), constraints.xy(3, 3));
		builder.add(new JLabel(negativeLabel), constraints.xy(5, 3));
		builder.add(createColorButton(configuration,
				"impactTimesNegativeColor"), constraints.xy(7, 3));

		builder.add(new JLabel(impactPlusLabel), constraints.xywh(1, 5, 7, 1));
		builder.add(new JLabel(positiveLabel), constraints.xy(1, 7));
		builder.add(createColorButton(configuration, "impactPlusPositiveColor"),
				constraints.xy(3, 7));
		builder.add(new JLabel(negativeLabel), constraints.xy(5, 7));
		builder.add(createColorButton(configuration, "impactPlusNegativeColor"),
				constraints.xy(7, 7));

		// The quadrant colours fill two rows of two, top-left and top-right in row 11 and
		// bottom-left and bottom-right in row 13, mirroring the chart's quadrant positions.
		builder.add(new JLabel(quadrantLabel), constraints.xywh(1, 9, 7, 1));
		builder.add(new JLabel(topLeftLabel), constraints.xy(1, 11));
		builder.add(
				createColorButton(configuration, "quadrantTopLeftColor"),
				constraints.xy(3, 11));
		builder.add(new JLabel(topRightLabel), constraints.xy(5, 11));
		builder.add(
				createColorButton(configuration, "quadrantTopRightColor"),
				constraints.xy(7, 11));

		builder.add(new JLabel(bottomLeftLabel), constraints.xy(1, 13));
		builder.add(createColorButton(configuration,
				"quadrantBottomLeftColor"), constraints.xy(3, 13));
		builder.add(new JLabel(bottomRightLabel), constraints.xy(5, 13));
		builder.add(createColorButton(configuration,
				"quadrantBottomRightColor"), constraints.xy(7, 13));

		builder.add(new JLabel(showLabelsLabel), constraints.xy(1, 15));
		// The show-labels checkbox is bound to the "quadrantShowText" property and placed in the
		// button column beside its label.
		builder.add(new CheckBoxControl(configuration, "quadrantShowText")
				.getPresentation(), constraints.xy(3, 15));

		return builder.getPanel();
	}

	/**
	 * The parameter shadows the field of the same name; refresh is called before the presentation
	 * is handed out, and the cast assumes the control presents a JButton, throwing
	 * ClassCastException otherwise.
	 */
	private JButton createColorButton(Object configuration, String property) {
		ColorChooserButtonControl control = new ColorChooserButtonControl(
				configuration, property);
		control.refresh();
		return (JButton) control.getPresentation();
	}
}
