/*
 * Builds a two-tab Swing editor for a factor impact chart's configuration. The background tab
 * binds color buttons and a check box directly to named configuration properties through control
 * objects. The preferences tab shows four quadrant text fields; this class does not write their
 * edits into the configuration but collects them in a map. Pressing Enter and losing focus both
 * lead to storeQuadrantText, which finds the source field by identity and records its text under
 * the matching property name. Callers construct the object, embed getComponent, and read getValues
 * afterwards to apply the collected texts.
 */
package de.fenmedor.gui.tools.impact.properties;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.controls.CheckBoxControl;
import de.fenmedor.gui.controls.ColorChooserButtonControl;
import de.fenmedor.gui.ScreenState2;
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

/**
 * Klasse zum Editieren der "Einstellungen" eines Faktordiagramms.
 */
public class FactorImpactProperties
{

    /**
     * Used only as the constructor argument of each PlaceholderTextField on the preferences tab.
     */
    private ScreenState2 owner;

    /**
     * Supplies the initial quadrant texts and is the target object of every color button and of
     * the check box control.
     */
    private FactorImpactConfiguration configuration;

    /**
     * All static labels are looked up once, when the class is initialized, so a locale change
     * afterwards does not affect them.
     */
    private static final String backgroundTabTitle = I18N.get("GUI").getString(
            "FactorImpactTool.PropertiesDialog.backgroundTab.Title");

    private static final String preferencesTabTitle = I18N.get("GUI").getString(
            "FactorImpactTool.PropertiesDialog.preferencesTab.Title");

    private static final String impactTimesLabel = I18N.get("GUI").getString(
            "FactorImpactTool.PropertiesDialog.ImpactTimes");

    private static final String impactPlusLabel = I18N.get("GUI").getString(
            "FactorImpactTool.PropertiesDialog.ImpactPlus");

    private static final String quadrantLabel = I18N.get("GUI").getString(
            "FactorImpactTool.PropertiesDialog.Quadrant");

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
     * Created and filled in the constructor, and the only component handed out to callers.
     */
    private JTabbedPane tabbedPane;

    /**
     * The four fields are assigned in createPreferencesTab and are the identities
     * storeQuadrantText compares against, so they must exist before any event arrives; the
     * constructor ensures this.
     */
    private JTextField topLeftField;

    private JTextField topRightField;

    private JTextField bottomLeftField;

    private JTextField bottomRightField;

    /**
     * Losing focus stores the text as well as pressing Enter, so edits are kept without confirming
     * each field.
     */
    private final FocusAdapter focusListener = new FocusAdapter() {
        // Runs on every focus loss, so a field that only received and lost focus is also recorded,
        // with its possibly unchanged text.
        public void focusLost(FocusEvent e)
        {
            // The type check guards the cast; this listener is attached only to the four quadrant
            // fields.
            if (e.getSource() instanceof JTextField)
            {
                storeQuadrantText((JTextField) e.getSource());
            }
        }
    };

    /**
     * For a JTextField the action event fires when Enter is pressed, giving a second path to the
     * same store step.
     */
    private final ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() instanceof JTextField)
            {
                storeQuadrantText((JTextField) e.getSource());
            }
        }
    };

    /**
     * Collects only the quadrant texts the user edited, keyed by property name; fields never
     * edited do not appear.
     */
    private final Map values = new HashMap();

    /**
     * Konstruktor
     * @param c
     *            {@link FactorImpactConfiguration}
     * @param owner
     *            Eigentümer
     */
    public FactorImpactProperties(FactorImpactConfiguration c, ScreenState2 owner)
    {
        // Both fields must be set before the tabs are built, because both tab builders read the
        // configuration and the preferences tab passes owner to its fields.
        this.configuration = c;
        this.owner = owner;
        tabbedPane = new JTabbedPane();
        // Tab order follows the addTab calls, so the background tab has index 0 and the
        // preferences tab index 1.
        tabbedPane.addTab(backgroundTabTitle, createBackgroundTab());
        tabbedPane.addTab(preferencesTabTitle, createPreferencesTab());
    }

    /**
     * @return die Komponente mit den Reitern
     */
    public JComponent getComponent()
    {
        return tabbedPane;
    }

    private JComponent createPreferencesTab()
    {
        // Heights are in dialog units, which scale with the font so the gaps keep their
        // proportions.
        final String gap_small = "7dlu";
        final String gap_middle = "9dlu";
        final String gap_big = "14dlu";
        final String vgap = "3dlu";
        // One column of 120 dlu between 5 dlu margins; four blocks of four rows each, with labels
        // in rows 2, 6, 10, 14 and fields in rows 4, 8, 12, 16.
        FormLayout layout = new FormLayout("5dlu, 120dlu, 5dlu",gap_small + "," + gap_middle + "," + vgap + "," + gap_big  //1
                + "," + gap_small + "," + gap_middle + "," + vgap + "," + gap_big //2
                + "," + gap_small + "," + gap_middle + "," + vgap + "," + gap_big //3
                + "," + gap_small + "," + gap_middle + "," + vgap + "," + gap_big);
        // The builder places each component by the cell given in CellConstraints, with column 2 as
        // the only content column.
        PanelBuilder panelBuilder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        // These label texts are looked up on each construction, unlike the static labels above.
        String keyTopLeftLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.topLeftLabel");
        JLabel topLeftFieldLabel = new JLabel(keyTopLeftLabel);
        panelBuilder.add(topLeftFieldLabel, cc.xy(2, 2));
        // Each field is prefilled from the configuration; that text only reaches the values map
        // once the field fires focus loss or Enter.
        topLeftField = new PlaceholderTextField(owner);
        topLeftField.setText(configuration.getQuadrantTopLeftText());
        topLeftField.addActionListener(actionListener);
        topLeftField.addFocusListener(focusListener);
        panelBuilder.add(topLeftField, cc.xy(2, 4));
        String keyTopRightLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.topRightLabel");
        JLabel topRightFieldLabel = new JLabel(keyTopRightLabel);
        panelBuilder.add(topRightFieldLabel, cc.xy(2, 6));
        topRightField = new PlaceholderTextField(owner);
        topRightField.setText(configuration.getQuadrantTopRightText());
        topRightField.addActionListener(actionListener);
        topRightField.addFocusListener(focusListener);
        panelBuilder.add(topRightField, cc.xy(2, 8));
        String keyBottomLeftLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.bottomLeftLabel");
        JLabel bottomLeftFieldLabel = new JLabel(keyBottomLeftLabel);
        panelBuilder.add(bottomLeftFieldLabel, cc.xy(2, 10));
        bottomLeftField = new PlaceholderTextField(owner);
        bottomLeftField.setText(configuration.getQuadrantBottomLeftText());
        bottomLeftField.addActionListener(actionListener);
        bottomLeftField.addFocusListener(focusListener);
        panelBuilder.add(bottomLeftField, cc.xy(2, 12));
        String keyBottomRightLabel = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.bottomRightLabel");
        JLabel bottomRightFieldLabel = new JLabel(keyBottomRightLabel);
        panelBuilder.add(bottomRightFieldLabel, cc.xy(2, 14));
        bottomRightField = new PlaceholderTextField(owner);
        bottomRightField.setText(configuration.getQuadrantBottomRightText());
        bottomRightField.addActionListener(actionListener);
        bottomRightField.addFocusListener(focusListener);
        panelBuilder.add(bottomRightField, cc.xy(2, 16));
        return panelBuilder.getPanel();
    }
    
    /**
     * Merkt sich den Text des geänderten Quadrantenfeldes.
     * @param textField
     */
    private void storeQuadrantText(JTextField textField)
    {
        // Compared by identity because the same listeners are shared by all four fields.
        if(textField == topLeftField){ 
            // For example, typing "Risk" into the top left field and pressing Enter puts
            // quadrantTopLeftText mapped to "Risk". A later edit overwrites the same key, so the
            // map holds at most four entries.
            values.put("quadrantTopLeftText",topLeftField.getText());
        }else if(textField == topRightField){
            values.put("quadrantTopRightText",topRightField.getText());
        }else if(textField == bottomLeftField){
            values.put("quadrantBottomLeftText",bottomLeftField.getText());
        }else if(textField == bottomRightField){
            values.put("quadrantBottomRightText",bottomRightField.getText());
        }

    }
    
    /**
     * Returns the live map, so callers see later edits and may change its contents.
     */
    public Map getValues(){
        // Keys and values are Strings, though the raw Map type does not enforce this.
        return values;
    }

    /**
     * Rows 1, 5 and 9 hold the section headings, rows 3, 7, 11 and 13 the color pairs, and row 15
     * the label text option; even rows are the gaps between them.
     */
    private JComponent createBackgroundTab()
    {
        // Labels sit in columns 1 and 5 and color buttons in columns 3 and 7; section headings
        // span all seven columns.
        FormLayout layout = new FormLayout("pref, 5dlu, 20dlu, 10dlu, pref, 5dlu, 20dlu", "pref, 5dlu, pref, 10dlu, pref, 5dlu, pref, 10dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref ");
        PanelBuilder panelBuilder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        // xywh with width 7 lets the heading span every column, so it does not widen the label
        // column.
        panelBuilder.add(new JLabel(impactTimesLabel), cc.xywh(1, 1, 7, 1));
        panelBuilder.add(new JLabel(positiveLabel), cc.xy(1, 3));
        panelBuilder.add(createColorButton(configuration, "impactTimesPositiveColor"), cc.xy(3, 3));
        panelBuilder.add(new JLabel(negativeLabel), cc.xy(5, 3));
        panelBuilder.add(createColorButton(configuration, "impactTimesNegativeColor"), cc.xy(7, 3));
        panelBuilder.add(new JLabel(impactPlusLabel), cc.xywh(1, 5, 7, 1));
        panelBuilder.add(new JLabel(positiveLabel), cc.xy(1, 7));
        panelBuilder.add(createColorButton(configuration, "impactPlusPositiveColor"), cc.xy(3, 7));
        panelBuilder.add(new JLabel(negativeLabel), cc.xy(5, 7));
        panelBuilder.add(createColorButton(configuration, "impactPlusNegativeColor"), cc.xy(7, 7));
        panelBuilder.add(new JLabel(quadrantLabel), cc.xywh(1, 9, 7, 1));
        panelBuilder.add(new JLabel(topLeftLabel), cc.xy(1, 11));
        panelBuilder.add(createColorButton(configuration, "quadrantTopLeftColor"), cc.xy(3, 11));
        panelBuilder.add(new JLabel(topRightLabel), cc.xy(5, 11));
        panelBuilder.add(createColorButton(configuration, "quadrantTopRightColor"), cc.xy(7, 11));
        panelBuilder.add(new JLabel(bottomLeftLabel), cc.xy(1, 13));
        panelBuilder.add(createColorButton(configuration, "quadrantBottomLeftColor"), cc.xy(3, 13));
        panelBuilder.add(new JLabel(bottomRightLabel), cc.xy(5, 13));
        panelBuilder.add(createColorButton(configuration, "quadrantBottomRightColor"), cc.xy(7, 13));
        panelBuilder.add(new JLabel(showLabelsLabel), cc.xy(1, 15));
        // Unlike the quadrant texts, the color buttons and this check box are bound directly to
        // the configuration property.
        panelBuilder.add((new CheckBoxControl(configuration, "quadrantShowText")).getPresentation(), cc.xy(3, 15));
        return panelBuilder.getPanel();
    }

    /**
     * The configuration is passed as Object and the property is named by a string, so the control
     * reads and writes it by that name.
     */
    private JButton createColorButton(Object config, String propname)
    {
        ColorChooserButtonControl c = new ColorChooserButtonControl(config, propname);
        // Refresh before use so the button shows the current color of the property.
        c.refresh();
        // The cast relies on the presentation of this control being a JButton; the returned button
        // is the control's own view.
        return (JButton) c.getPresentation();
    }
}
