package de.fenmedor.actions;

import de.fenmedor.MainUtilities;
import de.fenmedor.Resources;
import de.fenmedor.i18n.I18N;
import de.fenmedor.i18n.ResourceMessageBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/** Helper functionalities for dealing with {@link IDecisiveAction}s. */
public class ActionUtils {

    private static Logger logger = Logger.getLogger(ActionUtils.class.getPackage().getName());

    private static final ResourceBundle bundle = new ResourceMessageBundle(
        "de.fenmedor.actions.actions").getBundle();

    /**
     * A missing key yields null rather than an exception, so each optional property can simply be
     * absent.
     */
    private static String lookup(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Konfiguriert die übergebene action anhand des übergebenen Keys, der auch im actions-File konfiguriert ist
     * @param key Der Key aus de.fenmedor.actions.actions
     * @param action Die zu konfigurierende Action
     */
    public static void configure(final String key, final IDecisiveAction action) {
        final String text = lookup(key + ".TEXT");
        final String icon = lookup(key + ".ICON");
        final String tooltip = lookup(key + ".TOOLTIP");
        final String tooltip2 = lookup(key + ".TOOLTIP2");
        final String enabled = lookup(key + ".ENABLED");
        final String selected = lookup(key + ".SELECTED");

        final Icon smallIcon;
        if (icon == null) {
            smallIcon = null;
        } else {
            smallIcon = Resources.getIcon(icon);
        }
        String effectiveText;
        // Only for keys other than "local" without a .TEXT entry is the GUI bundle tried; a value
        // starting with "!" marks a missing key and leaves the action without text.
        if (text == null && !"local".equals(key)) {
            effectiveText = I18N.get("GUI").getString(key);
            if (effectiveText.startsWith("!")) {
                // kein i18n-Key, d.h. der String war nicht vorhanden
                effectiveText = null;
            } else {
                logger
                    .fine("Actions.configureAction():------------- This command should be in actions.properties file instead of gui.properties file, cmd = "
                            + key);
                logger.fine("Actions.configureAction():------------- Value was: " + effectiveText);
            }
        } else {
            effectiveText = text;
        }
        action.putValue(Action.ACTION_COMMAND_KEY, key);
        action.putValue(Action.NAME, effectiveText);
        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        action.putValue("ShortDescription2", tooltip2);
        action.putValue(Action.SMALL_ICON, smallIcon);
        // "Default" tells which of text or icon represents the action; without text the icon is
        // used.
        if (effectiveText != null) {
            action.putValue("Default", Action.NAME);
        } else {
            // ohne Text ist das Icon der Default
            action.putValue("Default", Action.SMALL_ICON);
        }

        if (enabled != null) {
            // parseBoolean treats any value other than "true", ignoring case, as false.
            action.setEnabled(Boolean.parseBoolean(enabled));
        }

        if (selected != null) {
            action.putValue("state", Boolean.valueOf(selected));
        }

        // Setze KeyCodes aus actions.properties
        final String keyCode = lookup(key + ".KEY_CODE");
        final String keyModifiers = lookup(key + ".KEY_MODIFIERS");
        if (keyCode != null) {
            action.putValue("keyCode", keyCode);
        }
        if (keyModifiers != null) {
            action.putValue("keyModifiers", keyModifiers);
        }
    }

    /**
     * Liefert den Typ für den Aktions-Key. Der Typ bestimmt, wie die Komponente erstellt wird.
     * Wenn kein Typ gefunden wurde, wird "default" geliefert.
     * Bekannte Typen: "default", "toggle"
     */
    public static String getType(final String key) {
        String type = lookup(key + ".TYPE");
        if (type == null) {
            type = "default";
        }
        return type;
    }

    /**
     * Ergänzt die übergebene MenuItem um den KeyCode und die KeyModifiers aus der übergebenen Action.
     */
    public static void addKeyStrokes(final JMenuItem menuItem, final IDecisiveAction action) {
        final String keyCode = (String)action.getValue("keyCode");
        final String keyModifiers = (String)action.getValue("keyModifiers");
        // An accelerator is set only when both keyCode and keyModifiers were configured.
        if (keyCode != null && keyModifiers != null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "addKeyStrokesToMenuItem, keyCode={0} keyModifiers={1}",
                    new Object[] { keyCode, keyModifiers });
            }

            String keys;
            // On a Mac a ctrl binding is replaced by meta with only the last character of
            // keyModifiers, e.g. "pressed S" becomes "meta pressed S".
            if (MainUtilities.isMac() && "ctrl".equals(keyCode)) {
                // nutze die command taste des macs für ctrl
                String lastLetter = keyModifiers.substring(keyModifiers.length() - 1, keyModifiers
                    .length());
                keys = "meta pressed " + lastLetter;
            } else {
                keys = keyCode + " " + keyModifiers;
            }
            // getKeyStroke returns null for an unparseable string; the null is still set, which
            // clears the accelerator.
            KeyStroke keyStroke = KeyStroke.getKeyStroke(keys);
            if (keyStroke == null && logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Invalid key stroke for action {0}", new Object[] { action });
            }
            menuItem.setAccelerator(keyStroke);
        }
    }

}
