package de.fenmedor.gui.tools.preferences;

import de.fenmedor.gui.tools.GuiTool;
import de.fenmedor.i18n.I18N;

/**
 * A tool for editing the application preferences.
 * Also provides the localized weekday names used for the first day of the week.
 */
public interface IPreferencesTool extends GuiTool {

    /**
     * The localized names are resolved once, when the interface is initialized; the combo box and
     * the weekday mapping compare against these exact strings, so a later language change only
     * shows after restart.
     */
    public final static String Monday = I18N.get("Glossary")
	.getString("Monday");
    public final static String Tuesday = I18N.get("Glossary").getString(
    "Tuesday");
    public final static String Wednesday = I18N.get("Glossary").getString("Wednesday");
    public final static String Thursday = I18N.get("Glossary").getString("Thursday");
    public final static String Friday = I18N.get("Glossary").getString("Friday");
    public final static String Saturday = I18N.get("Glossary").getString("Saturday");
    public final static String Sunday = I18N.get("Glossary").getString("Sunday");

    /**
     * UI Action command (menu and toolbar)
     */
    public final static String OPEN_ACTION_CMD = "PreferencesTool.open";

}
