/*
 * Builds the properties dialog tab for editing the factor impact tool's colours and quadrant
 * settings. The constructor stores the GUI context, builds a single form panel and wraps it in a
 * tabbed pane that getComponent returns. The panel has three groups: Impact Times colours, Impact
 * Plus colours and quadrant settings. Each group has a full-width title above pairs of labels and
 * controls. Every control is given the configuration object and a property name string, which is
 * what links the widget to the setting it edits. All captions are read from the "GUI" resource
 * bundle when the class loads.
 */
package de.fenmedor.gui.tools.impact.properties;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.CheckBoxControl;
import de.fenmedor.gui.controls.ColorChooserButtonControl;
import de.fenmedor.gui.layout.ContextTextField;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.i18n.I18N;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/**
 * Contains configuration options for the colors used in factor
 * impact tools.
 */
public class ImpactColorPropertiesTab
{

  private GuiContext controller;
  private static final String backgroundTabTitle = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.backgroundTab.Title");
  private static final String impactTimesTitle = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.ImpactTimes");
  private static final String impactPlusTitle = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.ImpactPlus");
  private static final String quadrantTitle = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.Quadrant");
  private static final String negativeLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.Negative");
  private static final String positiveLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.Positive");
  private static final String topLeftLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.TopLeft");
  private static final String topRightLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.TopRight");
  private static final String bottomLeftLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.BottomLeft");
  private static final String bottomRightLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.BottomRight");
  private static final String cutPointLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.CutPoint");
  private static final String showLabelsLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.ShowLabels");
  private JTabbedPane tabbedPane;

  /* *************************************************************************
   * Constructors
   **************************************************************************/
  public ImpactColorPropertiesTab(FactorImpactConfiguration config, GuiContext context)
  {
    // Must be assigned before buildPanel runs, because the cut point text field is created with
    // this context.
    this.controller = context;
    tabbedPane = new JTabbedPane();
    tabbedPane.addTab(backgroundTabTitle, buildPanel(config));
  }

  /* *************************************************************************
   * Public Methods
   **************************************************************************/
  public JComponent getComponent()
  {
    return tabbedPane;
  }

  /* *************************************************************************
   * Protected and private Methods
   **************************************************************************/
  private JComponent buildPanel(FactorImpactConfiguration config)
  {
    // Seven columns: label, gap, 20dlu control, 10dlu gap, label, gap, 20dlu control. Content goes
    // in the odd rows 1 to 15. The even rows between them are gaps, 5dlu within a group and 10dlu
    // between groups, which is why every component is placed on an odd row.
    FormLayout layout = new FormLayout(
            "pref, 5dlu, 20dlu, 10dlu, pref, 5dlu, 20dlu",
            "pref, 5dlu, pref, 10dlu, pref, 5dlu, pref, 10dlu, pref, 5dlu, " +
            "pref, 5dlu, pref, 5dlu, pref ");

    PanelBuilder builder = new PanelBuilder(layout);
    CellConstraints cc = new CellConstraints();

    // Spans all seven columns so the group title sits above both label and control pairs.
    builder.add(new JLabel(impactTimesTitle), cc.xywh(1, 1, 7, 1));

    //imp times
    builder.add(new JLabel(positiveLabel), cc.xy(1, 3));
    builder.add(createColorButton(config, "impactTimesPositiveColor"), cc.xy(3, 3));

    builder.add(new JLabel(negativeLabel), cc.xy(5, 3));
    builder.add(createColorButton(config, "impactTimesNegativeColor"), cc.xy(7, 3));

    //imp plus
    builder.add(new JLabel(impactPlusTitle), cc.xywh(1, 5, 7, 1));
    builder.add(new JLabel(positiveLabel), cc.xy(1, 7));
    builder.add(createColorButton(config, "impactPlusPositiveColor"), cc.xy(3, 7));
    builder.add(new JLabel(negativeLabel), cc.xy(5, 7));
    builder.add(createColorButton(config, "impactPlusNegativeColor"), cc.xy(7, 7));

    //quadrant
    builder.add(new JLabel(quadrantTitle), cc.xywh(1, 9, 7, 1));
    builder.add(new JLabel(topLeftLabel), cc.xy(1, 11));
    builder.add(createColorButton(config, "quadrantTopLeftColor"), cc.xy(3, 11));
    builder.add(new JLabel(topRightLabel), cc.xy(5, 11));
    builder.add(createColorButton(config, "quadrantTopRightColor"), cc.xy(7, 11));

    builder.add(new JLabel(bottomLeftLabel), cc.xy(1, 13));
    builder.add(createColorButton(config, "quadrantBottomLeftColor"), cc.xy(3, 13));
    builder.add(new JLabel(bottomRightLabel), cc.xy(5, 13));
    builder.add(createColorButton(config, "quadrantBottomRightColor"), cc.xy(7, 13));

    builder.add(new JLabel(cutPointLabel), cc.xy(1, 15));
    // Binds the text field's "text" property to the configuration's "quadrantCutPoint". The field
    // shares the narrow 20dlu column with the colour buttons.
    BeanControl textField = new BeanControl(config, "quadrantCutPoint", new ContextTextField(controller), "text");
    builder.add(textField.getPresentation(), cc.xy(3, 15));

    builder.add(new JLabel(showLabelsLabel), cc.xy(5, 15));
    // Bound to "quadrantShowText", which sits in the right-hand control column of the last row.
    CheckBoxControl checkBox = new CheckBoxControl(config, "quadrantShowText");
    builder.add(checkBox.getPresentation(), cc.xy(7, 15));


    return builder.getPanel();
  }

  private JButton createColorButton(Object bean, String propertyName)
  {
    // The control is refreshed once before its presentation is taken, and the cast requires that
    // presentation to be a JButton.
    ColorChooserButtonControl control = new ColorChooserButtonControl(bean, propertyName);
    control.refresh();
    return (JButton) control.getPresentation();
  }
}
