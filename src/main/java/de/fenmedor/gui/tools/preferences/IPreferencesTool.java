/*
 * Shared constants for the preferences tool: localized weekday names and the command key under
 * which the open-preferences action is registered. The day names are looked up from the "Glossary"
 * bundle once, when the interface is first initialized.
 */
package de.fenmedor.gui.tools.preferences;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;

public interface IPreferencesTool extends SheetTool {
    String mondayName = I18N.get("Glossary").getString("Monday");
    String tuesdayName = I18N.get("Glossary").getString("Tuesday");
    String wednesdayName = I18N.get("Glossary").getString("Wednesday");
    String thursdayName = I18N.get("Glossary").getString("Thursday");
    String fridayName = I18N.get("Glossary").getString("Friday");
    String saturdayName = I18N.get("Glossary").getString("Saturday");
    String sundayName = I18N.get("Glossary").getString("Sunday");

    /**
     * The same key is passed to the open action that PreferencesTool registers.
     */
    String OPEN_ACTION_CMD = "PreferencesTool.open";
}
