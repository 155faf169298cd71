/*
 * Builds a one-tab Swing panel for editing the impact colors, quadrant colors, cut point and label
 * flag of a FactorImpactConfiguration. The constructor stores the ScreenState2 before it calls
 * createPanel, because the cut-point text field is built with it. Callers take the finished
 * JTabbedPane from getComponent. createPanel lays out a seven-column form of label and control
 * pairs. Each control is bound by name to a property of the configuration object, and color
 * buttons are made through createColorButton.
 */
package de.fenmedor.gui.tools.impact.properties;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.CheckBoxControl;
import de.fenmedor.gui.controls.ColorChooserButtonControl;
import de.fenmedor.gui.layout.BaseTextField;
import de.fenmedor.model.elems.FactorImpactConfiguration;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.i18n.I18N;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class ImpactPropertiesTab
{
	private ScreenState2 controller;
	/**
	 * All tab and label texts are static finals read from the "GUI" I18N bundle during class
	 * initialisation, so they stay fixed for the life of the class.
	 */
	private static final String backgroundTabTitle =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.backgroundTab.Title");
	private static final String impactTimesLabel =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.ImpactTimes");
	private static final String impactPlusLabel =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.ImpactPlus");
	private static final String quadrantLabel =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.Quadrant");

	private static final String negativeLabel =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.Negative");
	private static final String positiveLabel =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.Positive");
	private static final String topLeftLabel =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.TopLeft");
	private static final String topRightLabel =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.TopRight");
	private static final String bottomLeftLabel =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.BottomLeft");
	private static final String bottomRightLabel =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.BottomRight");

	private static final String cutPointLabel =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.CutPoint");

	private static final String showLabelsLabel =
		I18N.get("GUI").getString(
			"FactorImpactTool.PropertiesDialog.ShowLabels");
	/**
	 * The actual tabbed pane with all tabs
	 */
	private JTabbedPane tabbedPane;

	public ImpactPropertiesTab(FactorImpactConfiguration config,
		ScreenState2 c)
	{
		// This must be set before createPanel runs, since the cut-point field is constructed with
		// controller.
		this.controller = c;
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab(backgroundTabTitle, createPanel(config));
	}

	public JComponent getComponent()
	{
		return tabbedPane;
	}

	private JComponent createPanel(FactorImpactConfiguration config)
	{
		// Labels go in columns 1 and 5 and controls in the 20dlu columns 3 and 7. Rows alternate
		// content and gap specs, so every content row has an odd index from 1 to 15. The 10dlu
		// gaps before rows 5 and 9 separate the three groups.
		FormLayout layout =
			new FormLayout(
				"pref, 5dlu, 20dlu, 10dlu, pref, 5dlu, 20dlu",
				"pref, 5dlu, pref, 10dlu, pref, 5dlu, pref, 10dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref ");

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		// Each group heading spans all seven columns, from column 1 with width 7, so it sits above
		// both label and button pairs.
		builder.add(new JLabel(impactTimesLabel), cc.xywh(1, 1, 7, 1));

		builder.add(new JLabel(positiveLabel), cc.xy(1, 3));
		// Each button is bound to the configuration property named by the string, so the name must
		// match a property of the configuration.
		builder.add(createColorButton(config, "impactTimesPositiveColor"), cc.xy(3, 3));
		builder.add(new JLabel(negativeLabel), cc.xy(5, 3));
		builder.add(createColorButton(config, "impactTimesNegativeColor"), cc.xy(7, 3));

		builder.add(new JLabel(impactPlusLabel), cc.xywh(1, 5, 7, 1));

		builder.add(new JLabel(positiveLabel), cc.xy(1, 7));
		builder.add(createColorButton(config, "impactPlusPositiveColor"), cc.xy(3, 7));
		builder.add(new JLabel(negativeLabel), cc.xy(5, 7));
		builder.add(createColorButton(config, "impactPlusNegativeColor"), cc.xy(7, 7));

		builder.add(new JLabel(quadrantLabel), cc.xywh(1, 9, 7, 1));

		builder.add(new JLabel(topLeftLabel), cc.xy(1, 11));
		// The four quadrant corners use two rows, 11 and 13, placed as they appear on the chart:
		// left corners in column 3 and right corners in column 7.
		builder.add(createColorButton(config, "quadrantTopLeftColor"), cc.xy(3, 11));
		builder.add(new JLabel(topRightLabel), cc.xy(5, 11));
		builder.add(createColorButton(config, "quadrantTopRightColor"), cc.xy(7, 11));

		builder.add(new JLabel(bottomLeftLabel), cc.xy(1, 13));
		builder.add(createColorButton(config, "quadrantBottomLeftColor"), cc.xy(3, 13));
		builder.add(new JLabel(bottomRightLabel), cc.xy(5, 13));
		builder.add(createColorButton(config, "quadrantBottomRightColor"), cc.xy(7, 13));

		builder.add(new JLabel(cutPointLabel), cc.xy(1, 15));
		BaseTextField field = new BaseTextField(controller);
		// The cut point is edited as text: the BeanControl links config's "quadrantCutPoint"
		// property to the field's "text" property, and its presentation is what goes in the form.
		BeanControl control = new BeanControl(config, "quadrantCutPoint", field, "text");
		builder.add(control.getPresentation(), cc.xy(3, 15));

		builder.add(new JLabel(showLabelsLabel), cc.xy(5, 15));
		// Row 15 is shared by the cut point and the show-labels checkbox, so this checkbox goes in
		// the second control column.
		builder.add(new CheckBoxControl(config, "quadrantShowText").getPresentation(), cc.xy(7, 15));
		return builder.getPanel();
	}

	/**
	 * config is typed as Object, so any bean with the named color property can be passed.
	 */
	private JButton createColorButton(Object config, String property)
	{
		// refresh is called once right after construction, before the presentation is cast to
		// JButton and returned.
		ColorChooserButtonControl control = new ColorChooserButtonControl(config, property);
		control.refresh();
		return (JButton) control.getPresentation();
	}
}
