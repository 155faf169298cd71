/*
 * Reads action settings from the actions resource bundle, keyed by action command plus a suffix
 * such as .TEXT, .ICON or .KEY_CODE, and stores them as values on an IDecisiveAction.
 * configureAction runs while an action is built. addKeyStrokes later reads back the keyCode and
 * keyModifiers values it stored to build a menu accelerator. getActionType tells callers which
 * kind of widget to create. Missing keys count as absent settings, not as errors.
 */
package de.fenmedor.actions;

import de.fenmedor.i18n.ResourceMessageBundle;
import de.fenmedor.i18n.I18N;
import de.fenmedor.MainUtilities;

import java.awt.event.KeyEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class Actions
{
    private static Logger logger = Logger.getLogger(Actions.class.getPackage().getName());
    /**
     * Loaded once when the class initializes; every lookup below reads from it.
     */
    private static final ResourceBundle bundle = new ResourceMessageBundle("de.fenmedor.actions.actions").getBundle();

    /**
     * Returns null for a missing key, so every caller can treat each setting as optional.
     */
    private static String getResourceString(String command)
    {
        try {
            return bundle.getString(command);
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    public static void configureAction(String actionCommand, IDecisiveAction action)
    {
        String name = getResourceString(actionCommand + ".TEXT");
        String iconFile = getResourceString(actionCommand + ".ICON");
        String tooltip = getResourceString(actionCommand + ".TOOLTIP");
        String tooltip2 = getResourceString(actionCommand + ".TOOLTIP2");
        String enabled = getResourceString(actionCommand + ".ENABLED");
        String selected = getResourceString(actionCommand + ".SELECTED");
        Icon icon;
        if (iconFile == null) {
            icon = null;
        } else
        {
            icon = de.fenmedor.ResourceLoader.loadIcon(iconFile);
        }
        // Without a .TEXT entry the name comes from the GUI bundle, except for the "local" command
        // used by parameterless constructors. A value beginning with "!" leaves the action without
        // a name.
        if (name == null && !"local".equals(actionCommand))
        {
            name = I18N.get("GUI").getString(actionCommand);
            if (name.startsWith("!"))
            {
                name = null;
            } else
            {
                logger.fine("Actions.configureAction():------------- This command should be in actions.properties file instead of gui.properties file, cmd = " + actionCommand);
                logger.fine("Actions.configureAction():------------- Value was: " + name);
            }
        }
        // Values are written even when null, so a missing setting is stored as null under its key.
        action.putValue(Action.ACTION_COMMAND_KEY, actionCommand);
        action.putValue(Action.NAME, name);
        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        action.putValue("ShortDescription2", tooltip2);
        action.putValue(Action.SMALL_ICON, icon);
        // Action.DEFAULT records which value is the main display: the name when one exists,
        // otherwise the icon.
        if (name != null)
        {
            action.putValue(Action.DEFAULT, Action.NAME);
        } else
        {
            action.putValue(Action.DEFAULT, Action.SMALL_ICON);
        }
        if (enabled != null)
        {
            // Boolean.parseBoolean turns anything other than a case-insensitive "true" into false.
            action.setEnabled(Boolean.parseBoolean(enabled));
        }
        if (selected != null)
        {
            // The selected flag is stored as a Boolean under the "state" key.
            action.putValue("state", Boolean.valueOf(selected));
        }
        String keyValue = getResourceString(actionCommand + ".KEY_CODE");
        String keyLocation = getResourceString(actionCommand + ".KEY_MODIFIERS");
        if (keyValue != null)
        {
            action.putValue("keyCode", keyValue);
        }
        if (keyLocation != null)
        {
            action.putValue("keyModifiers", keyLocation);
        }
    }

    /**
     * Returns the type set as command_key.TYPE in actions.properties, or
     * "default" if none is set.
     */
    public static String getActionType(String command)
    {
        String ret = getResourceString(command + ".TYPE");
        if (ret == null)
        {
            ret = "default";
        }
        return ret;
    }

    public static void addKeyStrokes(JMenuItem mi, IDecisiveAction action)
    {
        String keyCode = (String)action.getValue("keyCode");
        String keyLocation = (String)action.getValue("keyModifiers");
        KeyStroke ks;
        // An accelerator is set only when both keyCode and keyModifiers are configured; otherwise
        // the menu item is left untouched.
        if (keyCode != null && keyLocation != null)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE, "addKeyStrokesToMenuItem, keyCode={0} keyModifiers={1}", new Object[]{keyCode, keyLocation});
            }
            String keyStrokeDefinition = "";
            boolean executed = false;
            // When MainUtilities.isMac() is true, a plain "ctrl" becomes the meta key and only the
            // last character of the key text is kept. For example, "ctrl" with "pressed S" gives
            // "meta pressed S".
            if (MainUtilities.isMac())
            {
                if ("ctrl".equals(keyCode))
                {
                    keyLocation = keyLocation.substring(keyLocation.length() - 1, keyLocation.length());
                    keyStrokeDefinition = "meta pressed " + keyLocation;
                    executed = true;
                }
            }

            // Otherwise, on that platform "ctrl alt" becomes "meta alt pressed" plus the last
            // character. Every other combination is joined with a space; for example, "shift" and
            // "released F5" give "shift released F5".
            if (!executed)
            {
                if (MainUtilities.isMac())
                {
                    if ("ctrl alt".equals(keyCode))
                    {
                        keyLocation = keyLocation.substring(keyLocation.length() - 1, keyLocation.length());
                        keyStrokeDefinition = "meta alt pressed " + keyLocation;
                    } else
                    {
                        keyStrokeDefinition = keyCode + " " + keyLocation;
                    }
                } else
                {
                    keyStrokeDefinition = keyCode + " " + keyLocation;
                }
            }
            // The key text "released DEL" is built directly from VK_DELETE with no modifiers,
            // ignoring the parsed definition.
            if ("released DEL".equals(keyLocation))
            {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
            } else
            {
                ks = KeyStroke.getKeyStroke(keyStrokeDefinition);
            }
            // KeyStroke.getKeyStroke returns null for text it cannot parse. A warning is logged,
            // and the null accelerator is still passed to the menu item.
            if (ks == null && logger.isLoggable(Level.WARNING))
            {
                logger.log(Level.WARNING, "Invalid key stroke for action {0}", action);
            }
            mi.setAccelerator(ks);
        }

    }
}
