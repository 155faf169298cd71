/*
 * Builds the language and regional preferences panel: radio groups for user language,
 * week-numbering logic and table number format, a combo box for the first day of the week, and a
 * check box for the OLAP option. Each control's own listener writes the choice straight to
 * ModelerSettings, and the calendar controls also pass it to DateUtilities so it applies at once.
 * loadProject, called with a non-null project, selects the controls that match the stored
 * settings. Those selections fire the same listeners, so loading can write the current values
 * back. The loadingLanguage flag keeps the language listener quiet while loading.
 */
package de.fenmedor.gui.tools.preferences;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

public class LanguageTab {

	/**
	 * Looked up once from the GUI bundle when the class loads, so a later language change does not
	 * alter it.
	 */
	public static final String title = I18N.get("GUI").getString("Preferences.LanguageTab");

	// Hauptpanel für die Preferences
	private final JComponent panel;

	private Project project;

	// true while loadProject selects the stored language, so that selection is not taken as a user choice
	private boolean loadingLanguage;
	
	// Buttons für die Sprachauswahl
	private final JRadioButton	germanRadio				= createLanguageRadio(I18N.get("GUI").getString("PreferencesControl.language.germanRadio"),
			"de");
	private final JRadioButton	englishRadio			= createLanguageRadio(I18N.get("GUI").getString("PreferencesControl.language.englishRadio"),
			"en");
	private final JRadioButton	spanishRadio			= createLanguageRadio(I18N.get(
			"GUI").getString("PreferencesControl.language.spanishRadio"), "es");

	// Buttons und Combobox für die Kalender-Logik
	private final JRadioButton	germanLogicRadio	= createCalendarRadio(I18N.get("GUI").getString("PreferencesControl.calendar.GermanLogic"), "de");
	/**
	 * Carries a name like the language radios, but onCalendarChanged tells the two calendar radios
	 * apart by identity.
	 */
	private final JRadioButton	usaLogicRadio			= createCalendarRadio(I18N.get("GUI").getString("PreferencesControl.calendar.USALogic"), "en");
	/**
	 * Field initializers run before the constructor body, so this and every radio already exist
	 * when buildPanel places them.
	 */
	private final JComboBox	startDayBox				= createStartDayBox();

	// Buttons für das Tabellenformat
	private final JRadioButton automaticRadio = createFormatRadio(I18N.get("GUI").getString("PreferencesControl.tableFormat.automatic"));
	/**
	 * The format radios have no name; onFormatChanged recognises them by comparing their text with
	 * these same bundle strings.
	 */
	private final JRadioButton zeroPlacesRadio = createFormatRadio(I18N.get("GUI").getString("PreferencesControl.tableFormat.zeroPlaces"));
	private final JRadioButton twoPlacesRadio = createFormatRadio(I18N.get("GUI").getString("PreferencesControl.tableFormat.twoPlaces"));

	public LanguageTab(ScreenState2 screenState) {
		panel = buildPanel();
	}
	
	/** Erzeugt einen RadioButton zur Sprachauswahl
	 * @param subName der Name des RadioButtons 
	 * @param value der Wert des RadioButtons
	 * @return geliefert wird der RadioButton
	 */
	private JRadioButton createLanguageRadio(String subName, String value) {
		JRadioButton b = new FontRadioButton(subName);
		// The component name carries the language code that onLanguageChanged compares with
		// ModelerSettings.getUserLanguage().
		b.setName(value);
		b.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				onLanguageChanged(e);}});
		return b;
	}

	/** Erzeugt einen RadioButton zur Vorgabe der Kalender-Logik
	 * @param subName der Name des RadioButtons
	 * @param value der Wert des RadioButtons
	 * @return geliefert wird der RadioButton
	 */
	private JRadioButton createCalendarRadio(String subName, String value) {
		JRadioButton b = new FontRadioButton(subName);
		b.setName(value);
		b.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				onCalendarChanged(e);}});
		return b;
	}

	/** Erzeugt einen RadioButton zur Vorgabe des Tabellenformats
	 * @param subName der Name des RadioButtons
	 */
	private JRadioButton createFormatRadio(String subName) {
		JRadioButton b = new FontRadioButton(subName);
		b.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				onFormatChanged(e);
			}});
		return b;
	}
	
	/** Erzeugt die ComboBox zur Vorgabe des ersten Wochentages
	 * @return geliefert wird die ComboBox
	 */
	private JComboBox createStartDayBox() {
		// Monday-first is only the display order; the stored value uses Calendar numbering, with
		// Sunday as 1, mapped in saveStartDay.
		String[] daysOfTheWeek = new String[]{
				IPreferencesTool.mondayName,
				IPreferencesTool.tuesdayName,
				IPreferencesTool.wednesdayName,
				IPreferencesTool.thursdayName,
				IPreferencesTool.fridayName,
				IPreferencesTool.saturdayName,
				IPreferencesTool.sundayName
		};
		JComboBox box = new StyledComboBox(daysOfTheWeek);
		// A selection change fires both a deselect and a select event; both calls save the
		// currently selected item, so the stored result is the same.
		box.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				onStartDayChanged(e);
			}});
		return box;
	}
	
	private JComponent buildPanel() {
		final String cw = "7dlu";
		final String c = "3dlu";
		final String r = "14dlu";
		// Nine columns and fourteen rows: a 7dlu margin, seven 14dlu rows, a 3dlu gap at row 9,
		// then five more 14dlu rows; the language and format block uses columns 2–5 and the
		// calendar block columns 6–9.
		FormLayout mgr = new FormLayout(cw+", 50dlu, 4dlu, 60dlu, 49dlu, 120dlu, 10dlu, 74dlu,"+cw, cw + ", "
				+ r + ", " + r + ", " + r + ", " + r + ", " + r + ", " + r + ", " + r + ", " + c + ", " + r + ", " + r
				+ ", " + r + ", " + r + ", " + r);
		CellConstraints	cc				= new CellConstraints();

		// Gesamtpanel
		final PanelBuilder builder = new PanelBuilder(mgr);
		
		// Sprachauswahl
		Locale l = Locale.getDefault();
		String subName = I18N.get("GUI").getString("PreferencesControl.language.title");
		builder.add(new DecisiveLabel(subName), cc.xy(2, 2));
		builder.add(germanRadio, cc.xyw(2, 3, 2));
		builder.add(englishRadio, cc.xyw(2, 4, 2));
		builder.add(spanishRadio, cc.xy(2, 5));
		// The ButtonGroup makes the radios mutually exclusive, so picking one deselects the
		// previous one, and each change fires an ItemEvent.
		ButtonGroup languageGroup = new ButtonGroup();
		languageGroup.add(germanRadio);
		languageGroup.add(englishRadio);
		languageGroup.add(spanishRadio);

		// Rahmen für das Tabellenformat
		subName = I18N.get("GUI").getString("PreferencesControl.tableFormat.title");
		builder.add(new DecisiveLabel(subName), cc.xyw(2, 8, 4));
		ButtonGroup formatGroup = new ButtonGroup();
		formatGroup.add(automaticRadio);
		formatGroup.add(zeroPlacesRadio);
		formatGroup.add(twoPlacesRadio);
		builder.add(automaticRadio, cc.xyw(2, 10, 4));
		builder.add(zeroPlacesRadio, cc.xyw(2, 11, 4));
		builder.add(twoPlacesRadio, cc.xyw(2, 12, 4));

		//olapNoNaN
		final DecisiveCheckBox olapNoNanBox = new DecisiveCheckBox(I18N.get("GUI").getString("PreferencesLanguageTab.olapNoNaN"));
		builder.add(olapNoNanBox, cc.xyw(2, 14, 4));
		// Unlike the other controls, this box is initialised here rather than in loadProject; its
		// action listener reacts only to user clicks and saves each new state immediately.
		olapNoNanBox.setSelected(ModelerSettings.isOlapNoNaN());
		olapNoNanBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ModelerSettings.setOlapNoNaN(olapNoNanBox.isSelected());
			}});
		

		// Rahmen für die Anfang-Wochen-Logik
		subName = I18N.get("GUI").getString("PreferencesControl.calendar.WeekLogic.title");
		builder.add(new DecisiveLabel(subName), cc.xywh(6, 2, 3, 1));

		// Anfang-Wochen-Logik auswählen
		ButtonGroup logicGroup = new ButtonGroup();
		logicGroup.add(germanLogicRadio);
		logicGroup.add(usaLogicRadio);
		builder.add(germanLogicRadio, cc.xywh(6, 3, 4, 1));
		subName = I18N.get("GUI").getString("PreferencesControl.calendar.GermanAddition");
		builder.add(new DecisiveLabel(subName), cc.xywh(6, 4, 3, 1));
		builder.add(usaLogicRadio, cc.xywh(6, 5, 4, 1));
		subName = I18N.get("GUI").getString("PreferencesControl.calendar.USAAddition");
		builder.add(new DecisiveLabel(subName), cc.xywh(6, 6, 3, 1));

		// Anfang-Woche-Tag auswählen
		subName = I18N.get("GUI").getString("PreferencesControl.calendar.StartDay.title");
		builder.add(new DecisiveLabel(subName), cc.xy(6, 8));
		builder.add(startDayBox, cc.xy(6, 10));

		// Liefert das komplette JComponent zurück
		return builder.getPanel();
	}
	
    /**
     * Reagiert auf Änderungen in den RadioButtons, um die Sprache zu setzen.
     * 
     * @param e
     *            Ereignis, um Klick-Events auf den RadioButtons zu erkennen.
     */
    private void onLanguageChanged(ItemEvent e) {
        JRadioButton b = (JRadioButton) (e.getSource());
        // Deselect events and selections made by loadProject are skipped. Example: the user picks
        // Spanish while "de" is stored, so "es" is saved and the restart notice shown; re-picking
        // the stored language does nothing.
        if (b.isSelected() && !loadingLanguage) {
            String prefLang = ModelerSettings.getUserLanguage();
            // ausgewählte Sprache bestimmen
            String lang = b.getName();
            // wenn sich die Sprache geändert hat,
            if (!prefLang.equals(lang)) {
                // Hinweis, dass ein Neustart notwendig ist
                LogConfigurator.getErrorHandler().errorMessage("PreferencesControl.restartToTakeEffect");

                // wähle die neue Sprache
                ModelerSettings.setUserLanguage(lang);
            }
        }
    }

	private void onCalendarChanged(ItemEvent e) {
		JRadioButton b = (JRadioButton)(e.getSource());
		// Also runs on the deselect of the previous radio and on selections made by loadProject.
		// On a switch the ButtonGroup deselects the old radio first, so its value is written and
		// then overwritten by the newly selected one.
		if (b == germanLogicRadio) {
			int logic = DateUtilities.weekRange;
			ModelerSettings.setMinimalDaysInFirstWeek(logic);
			DateUtilities.setMinimalDays(logic);
		}
		else if (b == usaLogicRadio) {
			int logic = DateUtilities.weekStartOffset;
			ModelerSettings.setMinimalDaysInFirstWeek(logic);
			DateUtilities.setMinimalDays(logic);
		}
	}

	private void onFormatChanged(ItemEvent e) {
		JRadioButton b = (JRadioButton)(e.getSource());
		if (b.isSelected()) {
			// -1 means automatic, kept when the text matches neither bundle string. Example: the
			// two-places radio gives 2, which is saved only if the stored format differs.
			int format = -1;
			String text = b.getText();
			if (I18N.get("GUI").getString("PreferencesControl.tableFormat.zeroPlaces").equals(text)) format = 0;
			else if (I18N.get("GUI").getString("PreferencesControl.tableFormat.twoPlaces").equals(text)) format = 2;
			if (format != ModelerSettings.getTableFormat()) ModelerSettings.setTableFormat(format);
		}
	}
	
	private void onStartDayChanged(ItemEvent e) {
		JComboBox box = (JComboBox)(e.getSource());
		String text = (String)(box.getSelectedItem());
		saveStartDay(text);
	}

	public JComponent getPanel() {
		return panel;
	}

	/**
	 * A non-Project argument throws ClassCastException; null is stored but leaves every control
	 * unchanged.
	 */
	public void loadProject(Object p) {
		project = (Project)p;
		// Parameter initialisieren
		if (project != null) {
			// Sprache initialisieren
			String lang = ModelerSettings.getUserLanguage();
			if ("".equals(lang)) {
				// An empty stored language falls back to the JVM's user.language; any code other
				// than "de" or "es" selects English.
				lang = System.getProperty("user.language");
			}
			// Set around the selection so onLanguageChanged neither saves nor shows the notice; it
			// must be reset afterwards, or later user picks would be ignored too.
			loadingLanguage = true;
			if ("de".equals(lang)) germanRadio.setSelected(true);
			else if ("es".equals(lang)) spanishRadio.setSelected(true);
			else englishRadio.setSelected(true);
			loadingLanguage = false;

			// Anfang-Woche-Logik initialisieren
			int logic = ModelerSettings.getMinimalDaysInFirstWeek();
			// -1 means no stored logic, so the locale's default Calendar supplies the value;
			// anything other than DateUtilities.weekRange selects the USA radio.
			if (logic == -1) {
				logic = Calendar.getInstance().getMinimalDaysInFirstWeek();
			}
			if (DateUtilities.weekRange == logic) {
				germanLogicRadio.setSelected(true);
			}
			else {
				usaLogicRadio.setSelected(true);
			}

			// Anfang-Woche-Tag initialisieren
			int startDay = ModelerSettings.getFirstDayOfWeek();
			// -1 falls back to the locale's first day; if the combo selection changes,
			// onStartDayChanged stores the resolved day.
			if (startDay == -1) {
				startDay = Calendar.getInstance().getFirstDayOfWeek();
			}
			selectStartDay(startDay);
			
			// Format initialisieren
			int format = ModelerSettings.getTableFormat();
			// Only -1, 0 and 2 have a radio; any other stored value leaves the format selection
			// untouched.
			switch (format) {
			case -1:
				automaticRadio.setSelected(true);
				break;
			case 0:
				zeroPlacesRadio.setSelected(true);
				break;
			case 2:
				twoPlacesRadio.setSelected(true);				
			}
		}
	}
	

	
	/**
	 * Takes java.util.Calendar day numbers, SUNDAY = 1 through SATURDAY = 7; values outside 1–7
	 * change nothing. Example: 2 selects the Monday name.
	 */
	private void selectStartDay(int start) {
		switch(start) {
		case 1:
			startDayBox.setSelectedItem(IPreferencesTool.sundayName);
			break;
		case 2:
			startDayBox.setSelectedItem(IPreferencesTool.mondayName);
			break;
		case 3:
			startDayBox.setSelectedItem(IPreferencesTool.tuesdayName);
			break;
		case 4:
			startDayBox.setSelectedItem(IPreferencesTool.wednesdayName);
			break;
		case 5:
			startDayBox.setSelectedItem(IPreferencesTool.thursdayName);
			break;
		case 6:
			startDayBox.setSelectedItem(IPreferencesTool.fridayName);
			break;
		case 7:
			startDayBox.setSelectedItem(IPreferencesTool.saturdayName);
			break;
		}
	}
	
	/**
	 * The inverse of selectStartDay: the Sunday name gives 1, Monday 2, and so on. A string
	 * matching no name, such as null, stores -1, which loadProject treats as unset.
	 */
	private void saveStartDay(String s) {
		int start = -1;
		if (IPreferencesTool.mondayName.equals(s)) start = 2;
		else if (IPreferencesTool.tuesdayName.equals(s)) start = 3;
		else if (IPreferencesTool.wednesdayName.equals(s)) start = 4;
		else if (IPreferencesTool.thursdayName.equals(s)) start = 5;
		else if (IPreferencesTool.fridayName.equals(s)) start = 6;
		else if (IPreferencesTool.saturdayName.equals(s)) start = 7;
		else if (IPreferencesTool.sundayName.equals(s)) start = 1;
		ModelerSettings.setFirstDayOfWeek(start);
		DateUtilities.setFirstDay(start);
	}
}
