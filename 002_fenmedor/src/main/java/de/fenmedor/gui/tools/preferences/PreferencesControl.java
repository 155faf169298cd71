/*
 * Builds a Swing preferences sheet whose widgets write each change straight through to the stored
 * settings. The constructor creates every widget and its listener first, and only then builds the
 * panel, because createLayout places the widgets held in the fields. setAbstraction fills the
 * widgets from the project, LicenceFeatures and Calendar defaults. Selecting radio buttons or a
 * combo item there fires the same item listeners a user would, so the values shown are written
 * back at once. Language, calendar and option changes go to LicenceFeatures and, for the calendar,
 * to TimeUtil; font sizes are stored as properties on the bound project.
 */
package de.fenmedor.gui.tools.preferences;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.swing.ContextTextField;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.gui.swing.OptionCheckBox;
import de.fenmedor.gui.swing.SplashLabel;
import de.fenmedor.gui.swing.StringComboBox;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.GuiTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceManager;
import de.fenmedor.methods.licence.LicenceUpdater;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.TimeUtil;
import de.fenmedor.LicenceFeatures;
import de.fenmedor.Licensed;
import de.fenmedor.util.ErrorReporter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Displays the application preferences: language, font sizes of the project,
 * calendar logic and optional features.
 */
class PreferencesControl extends AbstractSheet {

    /**
     * The bound project, set by setAbstraction; font size edits are read from and written to it,
     * and getAbstraction returns it.
     */
    private Project project;
    private GuiContext owner;

    /**
     * The finished form panel built once in the constructor and returned by getPresentation.
     */
    private final JComponent layoutPanel;

    /**
     * Grouped with englishRadio in one ButtonGroup; each button's component name ("de" or "en") is
     * the language code stored on selection.
     */
    private final JRadioButton germanRadio;
    private final JRadioButton englishRadio;
    private final JTextField boxFontsizeField;
    private final JTextField labelFontsizeField;
    private final JTextField arrowFontsizeField;
    /**
     * Grouped with usaLogicRadio; each selects the TimeUtil constant for the minimal days in the
     * first week.
     */
    private final JRadioButton germanLogicRadio;
    private final JRadioButton usaLogicRadio;
    /**
     * Lists the seven localized weekday names from IPreferencesTool, in the order Monday to
     * Sunday.
     */
    private final JComboBox weekdayComboBox;
    private JCheckBox relativePathsCheckBox;
    private JCheckBox updateCheckCheckBox;

    /**
     * listens for changes in font sizes. On action performed the new value is written to xml, if it is in the range.
     */
    private final ActionListener textFieldActionListener = new ActionListener() {
        // Fires when Enter is pressed in a font size field; the field's name tells
        // writeValuesIntoXml which project property to update.
        public void actionPerformed(ActionEvent e) {
            JTextField source = (JTextField) e.getSource();
            writeValuesIntoXml(source);       
        }
    };
    
    /**
     * listens for changes in font sizes. On focus goes away the new value is written to xml, if it is in the range.
     */
    private final FocusAdapter textFieldFocusListener = new FocusAdapter() {
        // Together with the action listener, this stores an edit even when the user leaves the
        // field without pressing Enter.
        @Override
        public void focusLost(FocusEvent e) {
            JTextField source = (JTextField) e.getSource();
            writeValuesIntoXml(source);
        }
    };
    /**
     * Both feature check boxes are enabled or disabled by licence type, and each shows a restart
     * notice when clicked.
     */
    private JCheckBox olapFeatureCheckBox;
    private JCheckBox processModelerCheckBox;
    
    /**
     * Constructor
     *
     * @param Tool The tool owning this sheet.
     * @param guiContext The GUI context to refer to.
     */
    public PreferencesControl(GuiTool Tool, GuiContext guiContext) {
    	// The GUI context must be stored before createTextField runs, because each
    	// ContextTextField is built with this.owner.
    	super(Tool);
        this.owner = guiContext;
        this.germanRadio = createLanguageRadioButton(I18N.get("GUI").getString("PreferencesControl.language.germanRadio") , "de");
        this.englishRadio = createLanguageRadioButton(I18N.get("GUI").getString("PreferencesControl.language.englishRadio"), "en");
        this.boxFontsizeField = createTextField("boxFontsize");
        this.labelFontsizeField = createTextField("labelFontsize");
        this.arrowFontsizeField = createTextField("arrowFontsize");
        this.germanLogicRadio = createMinimalDaysRadioButton(I18N.get("GUI").getString("PreferencesControl.calendar.GermanLogic"), "de");
        this.usaLogicRadio = createMinimalDaysRadioButton(I18N.get("GUI").getString("PreferencesControl.calendar.USALogic"), "en");
        // All widgets are created before the layout, since createLayout adds these fields to the
        // panel.
        this.weekdayComboBox = createWeekdayComboBox();
        createUpdateCheckCheckBox();
        createRelativePathsCheckBox();
        createShowOlapFeatureCheckBox();
        createShowProcessModelerFeatureCheckBox();
        // Built last; the panel is final and holds references to every widget created above.
        this.layoutPanel = createLayout();
   }

    /**
     * Creates the check box for storing paths relative to the project.
     */
    private void createRelativePathsCheckBox() {
        String title = I18N.get("GUI").getString("PreferencesControl.RelativeDir.title");
		// The box starts checked according to the stored relative-paths flag.
		relativePathsCheckBox = new OptionCheckBox(
                title, LicenceFeatures
                .isRelativePaths());
        relativePathsCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                JCheckBox checkBox = (JCheckBox) e.getSource();
                // Toggling writes the new state to LicenceFeatures at once; there is no separate
                // apply step.
                if (checkBox.isSelected())
                    LicenceFeatures.setRelativePaths(true);
                else
                    LicenceFeatures.setRelativePaths(false);
            }
        });
    }
 
    /**
     * Creates the check box for the update check; it is disabled for a full licence.
     */
    private void createUpdateCheckCheckBox() {
        String title = I18N.get("GUI").getString("PreferencesControl.UpdateCheck.title");
		// The initial check state comes from the stored update-check flag.
		updateCheckCheckBox = new OptionCheckBox(title,
                LicenceFeatures.isUpdateCheck());
        // Compares with ==, so the box is disabled only when getLicence returns the FULL_LICENCE
        // constant itself.
        if (LicenceManager.FULL_LICENCE == LicenceManager.getLicence()) {
            updateCheckCheckBox.setEnabled(false);
        }
        updateCheckCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                JCheckBox checkBox = (JCheckBox) e.getSource();
                // Checking the box both stores the flag and starts an update check immediately;
                // unchecking only stores the flag.
                if (checkBox.isSelected()) {
                    LicenceFeatures.setUpdateCheck(true);
                    LicenceUpdater.checkForUpdates();
                } else
                    LicenceFeatures.setUpdateCheck(false);
            }
        });
    }

    /**
     * Creates the check box for the OLAP feature; only enabled for a full licence.
     */
    private void createShowOlapFeatureCheckBox() {
        String text = I18N.get("GUI").getString("PreferencesControl.showOlapFeature");
        this.olapFeatureCheckBox = new JCheckBox(text, LicenceFeatures
                .isOlapFeature());
        // Any licence other than the full licence leaves the OLAP option visible but not editable.
        boolean isFullLicence = LicenceManager.getLicence().equals(LicenceManager.FULL_LICENCE);
        if (isFullLicence) {
            this.olapFeatureCheckBox.setEnabled(true);
        } else {
            this.olapFeatureCheckBox.setEnabled(false);
        }
        // An ActionListener fires on user clicks, so the restart notice is reported before the new
        // flag is stored.
        this.olapFeatureCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ErrorReporter.getInstance().report(
                        "PreferencesControl.restartToTakeEffect");
                LicenceFeatures.setOlapFeature(olapFeatureCheckBox.isSelected());
            }
        });
    }

    /**
     * Creates the check box for the process modeler feature;
     * enabled for a full, modeler or advanced licence.
     */
    private void createShowProcessModelerFeatureCheckBox() {
        String text = I18N.get("GUI").getString(
                "PreferencesControl.showProcessModelerFeature");
        this.processModelerCheckBox = new JCheckBox(text, LicenceFeatures
                .isProcessModeler());
        boolean isFullLicence = LicenceManager.getLicence().equals(LicenceManager.FULL_LICENCE);
        // A modeler or advanced licence also unlocks this option, unlike the OLAP option, which
        // needs the full licence.
        boolean isModelerLicence = LicenceManager.getLicence().equals(LicenceManager.MODELER_LICENCE) || 
        						LicenceManager.getLicence().equals(LicenceManager.ADVANCED_LICENCE);
        if (isFullLicence || isModelerLicence) {
            this.processModelerCheckBox.setEnabled(true);

        } else {
            this.processModelerCheckBox.setEnabled(false);
        }
        // As with the OLAP box, the restart notice comes first and the stored flag follows the
        // box's new selection state.
        this.processModelerCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ErrorReporter.getInstance().report(
                        "PreferencesControl.restartToTakeEffect");
                LicenceFeatures.setProcessModeler(processModelerCheckBox
                        .isSelected());
            }
        });
    }
    
    
    /**
     * Creates a language radio button together with a matching action listener.
     * @param text The text for the button
     * @param countryCode The country code, e.g. "en". This code will be saved
     * to the registry.
     * @return The created radio button.
     */
    private JRadioButton createLanguageRadioButton(String text, String countryCode) {
        JRadioButton button = new FontRadioButton(text);
        // The component name carries the language code; languageRadioStateChanged reads it back
        // with getName.
        button.setName(countryCode);
        
        button.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                languageRadioStateChanged(e);
            }
            
        });
        return button;
    }

    /**
     * Creates a minimalDaysOfFirstWeek radio button together with a matching action listener.
     * @param text The text for the button
     * @param countryCode The country code, e.g. "en".
     * @return The created radio button.
     */
    private JRadioButton createMinimalDaysRadioButton(String text, String countryCode) {
        JRadioButton button = new FontRadioButton(text);
        // The name is set for symmetry with the language buttons, but
        // minimalDaysOfFirstWeekStateChanged tells the buttons apart by reference, not by name.
        button.setName(countryCode);
        
        button.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                minimalDaysOfFirstWeekStateChanged(e);
            }
            
        });
        return button;
    }

    /**
     * Creates the combo-box for the firstDayOfWeek
     * @return The combo-box
     */
    private JComboBox createWeekdayComboBox() {
        // The order of this array is the combo's item order; selection is matched by string
        // equality against the same constants, not by index.
        String weekdays[] = {
            IPreferencesTool.Monday, 
            IPreferencesTool.Tuesday, 
            IPreferencesTool.Wednesday,
            IPreferencesTool.Thursday, 
            IPreferencesTool.Friday,
            IPreferencesTool.Saturday, 
            IPreferencesTool.Sunday};
        JComboBox combo = new StringComboBox(weekdays);

        // JComboBox fires an item event for both the deselected and the newly selected item; the
        // handler reads getSelectedItem, so both events store the current choice.
        combo.addItemListener(new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
              firstDayOfWeekChanged(e);
          }
          
      });

        return combo;
    }

    /**
     * Creates the layout of this panel.
     * @return The layout
     */
    private JComponent createLayout() {
    	String gap = "7dlu";
    	String smallGap = "3dlu";
    	String row = "14dlu";

        // Columns: 2 holds labels, 4 holds the font fields, and 6 to 8 are spanned by the
        // right-hand widgets. Rows: gap in row 1, seven 14dlu rows in 2 to 8, a small gap in 9,
        // then content rows 10, 12, 14, 16 and 18 separated by gap rows, and a 10dlu bottom margin
        // in row 19.
        FormLayout layout = new FormLayout(gap + ", 86dlu, 4dlu, 70dlu, 49dlu, 125dlu, 10dlu, 74dlu," +
        								   gap,
                                           gap + ", " + row + ", " + row + ", " + row + ", " + row + ", " + row + ", " + row + ", " + row + ", "
                                           + smallGap + ", " + row + ", " + gap + ", " + row + ", " + gap + ", " + row + ", "
                                           + gap + ", " + row + ", " + gap + ", " + row + ",10dlu"
                );

        CellConstraints c = new CellConstraints();
        String msg;
        PanelBuilder builder = new PanelBuilder(layout);

        Locale.getDefault();

        // LANGUAGE context
        msg = I18N.get("GUI").getString("PreferencesControl.language.title");
        builder.add(new SplashLabel(msg), c.xy(2, 2));
        msg = I18N.get("GUI").getString("PreferencesControl.language.info");
        // The info text spans columns 2 to 4 so it can run across the label, spacer and field
        // columns.
        builder.add(new SplashLabel(msg), c.xywh(2, 3, 3, 1));
        builder.add(this.germanRadio, c.xy(2, 5));
        builder.add(this.englishRadio, c.xy(2, 6));       
        // The button group makes the two language buttons mutually exclusive; the group is added
        // after the buttons are placed, which does not affect layout.
        ButtonGroup group = new ButtonGroup();
        group.add(this.germanRadio);
        group.add(this.englishRadio);
        
        // FONTSIZE context
        msg = I18N.get("GUI").getString("PreferencesControl.font.title");
        builder.add(new SplashLabel(msg), c.xy(2, 8));
        msg = I18N.get("GUI").getString("PreferencesControl.font.boxFontSize");
        builder.add(new SplashLabel(msg), c.xy(2, 10));
        builder.add(this.boxFontsizeField, c.xy(4, 10));        
        msg = I18N.get("GUI").getString("PreferencesControl.font.labelFontSize");
        builder.add(new SplashLabel(msg), c.xy(2, 12));
        builder.add(this.labelFontsizeField, c.xy(4, 12));
        msg = I18N.get("GUI").getString("PreferencesControl.font.arrowFontSize");
       builder.add(new SplashLabel(msg), c.xy(2, 14));
        builder.add(this.arrowFontsizeField, c.xy(4, 14));
        
        // CALENDAR context: week logic
        msg = I18N.get("GUI").getString("PreferencesControl.calendar.WeekLogic.title");
        // Spanning three columns (6 to 8) gives the calendar labels the full right-hand width.
        builder.add(new SplashLabel(msg), c.xywh(6, 2, 3, 1));
        ButtonGroup group2 = new ButtonGroup();
        group2.add(this.germanLogicRadio);
        group2.add(this.usaLogicRadio);
        builder.add(this.germanLogicRadio, c.xywh(6, 3, 3, 1));
        msg = I18N.get("GUI").getString("PreferencesControl.calendar.GermanAddition");
        builder.add(new SplashLabel(msg), c.xywh(6, 4,3,1));
        builder.add(this.usaLogicRadio, c.xywh(6, 5,3,1));
        msg = I18N.get("GUI").getString("PreferencesControl.calendar.USAAddition");
        builder.add(new SplashLabel(msg), c.xywh(6, 6, 3 ,1));

        // CALENDAR context: first day of week
        msg = I18N.get("GUI").getString("PreferencesControl.calendar.StartDay.title");
        builder.add(new SplashLabel(msg), c.xy(6, 8));
        builder.add(this.weekdayComboBox, c.xy(6, 10));
        
        // OPTIONS context
        if (Licensed.hideOlapFeature) {
        	builder.add(this.relativePathsCheckBox, c.xywh(6, 12, 3, 1));
        	builder.add(this.updateCheckCheckBox, c.xywh(6, 14, 3, 1));
        } else {
        	builder.add(this.relativePathsCheckBox, c.xywh(6, 12, 3, 1));
        	builder.add(this.updateCheckCheckBox, c.xywh(6, 14, 3, 1));
        	builder.add(this.olapFeatureCheckBox, c.xywh(6, 16, 3, 1));
        }
        // Row 18 stays empty when the process modeler feature is hidden.
        if (! Licensed.hideProcessModelerFeature)
        	builder.add(this.processModelerCheckBox, c.xywh(6, 18, 3, 1));
        
        return builder.getPanel();
    }
    
    /**
     * Create a textField for changing fontSizes
     * @param name The name of the project property edited by the field.
     * @return The textField.
     */
    private JTextField createTextField(String name) {
		// Built with the owner context, so the constructor must have set owner before this call.
		JTextField textField = new ContextTextField(this.owner);
        // Listeners
        textField.addActionListener(textFieldActionListener);
        textField.addFocusListener(textFieldFocusListener);
        // The name is the project property key, e.g. "boxFontsize", that writeValuesIntoXml reads
        // and writes.
        textField.setName(name);
        return textField;
    }
    
    /**
     * Called when a language radio button changes it state.
     * Only reacts if it changes to "selected".
     * Stores the new language setting.
     * @param e
     */
    private void languageRadioStateChanged(ItemEvent e) {
        JRadioButton source = (JRadioButton) e.getSource();
        // Deselection events are ignored, so only the newly chosen button's code is stored.
        if (source.isSelected()) {
        	LicenceFeatures.setLanguage(source.getName());
        }
    }

    /**
     * Called when a minimalDaysOfFirstWeek radio button changes it state.
     * Stores the new minimalDaysOfFirstWeek setting and applies it.
     * @param e
     */
    private void minimalDaysOfFirstWeekStateChanged(ItemEvent e) {
        // This handler does not test isSelected, so an item event from either button, selected or
        // deselected, writes that button's value.
        JRadioButton source = (JRadioButton) e.getSource();

        if (source == germanLogicRadio) {
        	int germanMinDays = TimeUtil.germanMinimalDays;
			LicenceFeatures.setMinimalDaysInFirstWeek(
				germanMinDays);
			// The value is both stored in LicenceFeatures and applied to TimeUtil so it takes
			// effect in the running session.
			TimeUtil.setMinimalDaysInFirstWeek(germanMinDays);
            
        } else if (source == usaLogicRadio) {
        	int usaMinimalDays = TimeUtil.usaMinimalDays;
			LicenceFeatures.setMinimalDaysInFirstWeek(usaMinimalDays);
			TimeUtil.setMinimalDaysInFirstWeek(usaMinimalDays);
        }
    }     
    
    /**
     * Called when the selection of the firstDayOfWeek combo-box changes.
     * @param e
     */
    private void firstDayOfWeekChanged(ItemEvent e) {
        JComboBox source = (JComboBox) e.getSource();
        // The item is a localized weekday name, converted back to a Calendar constant by
        // firstDayOfWeekSelectionChanged.
        String selection = (String) source.getSelectedItem();
        firstDayOfWeekSelectionChanged(selection);        
    }     

    /**
     * Always null; setSelection and dispose below do nothing for this sheet.
     */
    public Object getSelection() {
        // PreferencesControl is no Selectable Sheet
        return null;
    }

    public void setSelection(Object selection) {
    }

    public void dispose() {
    }
    
    public Object getAbstraction() {
        return project;
    }
    
    public JComponent getPresentation() {
        return this.layoutPanel;
    }
    
    /**
     * The hint is ignored; the panel is only revalidated and repainted, and widget values are not
     * reloaded.
     */
    public void refresh(Object hint) {
        this.layoutPanel.revalidate();
        this.layoutPanel.repaint();
    }

    public void setAbstraction(Object abstraction) {
        this.project = (Project) abstraction;
        // With a null project the fields keep their current values and no listener is triggered.
        if (this.project != null) {
            String cntCode = LicenceFeatures.getLanguage();
           
            // An empty stored language falls back to the JVM's user.language; any code but "de",
            // e.g. "fr", selects English.
            if ("".equals(cntCode)) {
                cntCode = System.getProperty("user.language");
            }

            if ("de".equals(cntCode)) {
                // Selecting a radio fires languageRadioStateChanged, so the chosen code is written
                // to LicenceFeatures right away; with "fr" that stores "en".
                this.germanRadio.setSelected(true);
            } else {
                this.englishRadio.setSelected(true);
            }
            this.boxFontsizeField.setText(String.valueOf(project.getBoxFontsize()));
            this.labelFontsizeField.setText(String.valueOf(project.getLabelFontsize()));
            this.arrowFontsizeField.setText(String.valueOf(project.getArrowFontsize()));

            int minDays = LicenceFeatures.getMinimalDaysInFirstWeek();
            // -1 means no stored value; the default Calendar for the current locale supplies the
            // minimal days instead.
            if (minDays == -1) {
            	minDays = Calendar.getInstance().getMinimalDaysInFirstWeek();
            }
			// Only an exact match with the German constant selects German logic; any other count
			// selects the USA button.
			if (TimeUtil.germanMinimalDays == minDays) {
                this.germanLogicRadio.setSelected(true);
            } else {
                this.usaLogicRadio.setSelected(true);
            }
			int dayOfWeek = LicenceFeatures.getFirstDayOfWeek();
            // -1 again means unset and is replaced by the default Calendar's first day of the
            // week.
            if (dayOfWeek == -1) {
            	dayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
            }
			// A changed combo selection fires firstDayOfWeekChanged, which stores and applies the
			// day shown.
			setFirstDayOfWeekSelection(dayOfWeek);
        }
    }
    
    /**
     * Select the proper weekday in the combo-box
     * @param selection The value to be set
     */
     private void setFirstDayOfWeekSelection(int selection){
    	// Maps a Calendar day constant to its localized name; a value outside SUNDAY..SATURDAY
    	// matches no case and leaves the combo unchanged.
    	switch(selection){
    		case Calendar.MONDAY : 
    			this.weekdayComboBox.setSelectedItem(IPreferencesTool.Monday); break;
    		case Calendar.TUESDAY : 
    			this.weekdayComboBox.setSelectedItem(IPreferencesTool.Tuesday); break;
    		case Calendar.WEDNESDAY : 
    			this.weekdayComboBox.setSelectedItem(IPreferencesTool.Wednesday); break;
    		case Calendar.THURSDAY : 
    			this.weekdayComboBox.setSelectedItem(IPreferencesTool.Thursday); break;
    		case Calendar.FRIDAY : 
    			this.weekdayComboBox.setSelectedItem(IPreferencesTool.Friday); break;
    		case Calendar.SATURDAY : 
    			this.weekdayComboBox.setSelectedItem(IPreferencesTool.Saturday); break;
    		case Calendar.SUNDAY : 
    			this.weekdayComboBox.setSelectedItem(IPreferencesTool.Sunday); break;
    	}	
    }

    private void firstDayOfWeekSelectionChanged(String value){
    	// Stays -1 when the value matches none of the seven names, and that -1 is then passed on
    	// unchanged.
    	int firstDayOfWeek = -1;

    	// Compares against the same localized strings that fill the combo, so a Monday selection
    	// gives Calendar.MONDAY (2).
    	if(IPreferencesTool.Monday.equals(value)) firstDayOfWeek = Calendar.MONDAY;
    	else if(IPreferencesTool.Tuesday.equals(value)) firstDayOfWeek = Calendar.TUESDAY;
    	else if(IPreferencesTool.Wednesday.equals(value)) firstDayOfWeek = Calendar.WEDNESDAY;
    	else if(IPreferencesTool.Thursday.equals(value)) firstDayOfWeek = Calendar.THURSDAY;
    	else if(IPreferencesTool.Friday.equals(value)) firstDayOfWeek = Calendar.FRIDAY;
    	else if(IPreferencesTool.Saturday.equals(value)) firstDayOfWeek = Calendar.SATURDAY;
    	else if(IPreferencesTool.Sunday.equals(value)) firstDayOfWeek = Calendar.SUNDAY;
    	
    	// Stored for later sessions and applied to TimeUtil for the current one.
    	LicenceFeatures.setFirstDayOfWeek(firstDayOfWeek);
    	TimeUtil.setFirstDayOfWeek(firstDayOfWeek);     
    }

    /**
     * Writes the font size of the given field into the project if it lies between 1 and 99,
     * otherwise restores the field from the project.
     * @param textField The edited font size field.
     */
    private void writeValuesIntoXml(JTextField textField) {
        int boxSize = -1;
        try {
            // A non-numeric text such as "abc" throws NumberFormatException and is handled below
            // by restoring the stored value.
            boxSize = Integer.parseInt(textField.getText());
            // Accepts 1 to 99 only: "12" is stored under the field's name, while "0" or "100"
            // falls to the else branch.
            if (boxSize > 0 && boxSize < 100) {
                project.setProperty(textField.getName(), boxSize);
            } else {
                // Out-of-range input is replaced by the value currently stored on the project; the
                // property is expected to hold an Integer.
                textField.setText(String.valueOf(((Integer) project
                        .getProperty(textField.getName())).intValue()));
            }
        } catch (NumberFormatException ex) {
            // Same restore as for an out-of-range number, so the field always ends up showing a
            // valid stored size.
            textField.setText(String.valueOf(((Integer) project.getProperty(textField.getName())).intValue()));
        }
    }

}
