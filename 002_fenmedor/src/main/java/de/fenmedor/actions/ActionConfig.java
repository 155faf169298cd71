/*
 * Reads action settings from the actions resource bundle, keyed by a command key plus suffixes
 * such as ".TEXT", ".ICON" and ".TYPE", and stores them on an action as Swing action values.
 * configure() must run before getType() or addKeyStrokes() are useful: addKeyStrokes() reads the
 * "keyCode" and "keyModifiers" values that configure() stored. Text missing from the actions
 * bundle falls back to the "GUI" bundle.
 */
package de.fenmedor.actions;

import de.fenmedor.LicenceCommands;
import de.fenmedor.Resources;
import de.fenmedor.i18n.I18N;
import de.fenmedor.i18n.ResourceBundleLoader;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ActionConfig {

	private static Logger logger = Logger.getLogger(ActionConfig.class.getPackage().getName());

	/**
	 * Loaded once when the class initialises and shared by every lookup.
	 */
	private static final ResourceBundle bundle = new ResourceBundleLoader("de.fenmedor.actions.actions").getBundle();

	/**
	 * Returns null instead of throwing when the key is absent, so each optional setting can be
	 * tested with a null check.
	 */
	private static String lookupText(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public static void configure(String cmdKey, IDecisiveAction action) {

		String nameKey = cmdKey + ".TEXT";
		String imageNameKey = cmdKey + ".ICON";
		String tooltip = cmdKey + ".TOOLTIP";
		String tooltip2 = cmdKey + ".TOOLTIP2";
		// Kept as raw strings, so an absent key (null) can be told apart from an explicit "false".
		String enabled = lookupText(cmdKey + ".ENABLED");
		String selected = lookupText(cmdKey + ".SELECTED");

		String imageName = lookupText(imageNameKey);
		Icon icon;
		if (imageName == null) {
			icon = null;
		} else {
			icon = Resources.getIcon(imageName);
		}

		String text = lookupText(nameKey);
		// The command key "local" never falls back to the GUI bundle. A GUI value that starts with
		// "!" counts as missing and leaves the action without a name.
		if (text == null && !"local".equals(cmdKey)) {
			text = I18N.get("GUI").getString(cmdKey);
			if (text.startsWith("!")) {
				text = null;
			} else {
				logger.fine("Actions.configureAction():------------- "
						+ "This command should be in actions.properties file instead of gui.properties file"
						+ ", cmd = " + cmdKey);
				logger.fine("Actions.configureAction():------------- " + "Value was: " + text);
			}
		}

		action.putValue(Action.ACTION_COMMAND_KEY, cmdKey);
		action.putValue(Action.NAME, text);
		action.putValue(Action.SHORT_DESCRIPTION, lookupText(tooltip));
		action.putValue("ShortDescription2", lookupText(tooltip2)); // only for "toggle" buttons
		action.putValue(Action.SMALL_ICON, icon);
		// "Default" records which property a component should show: the name when text exists,
		// otherwise the icon.
		if (text != null) {
			action.putValue("Default", Action.NAME);
		} else {
			action.putValue("Default", Action.SMALL_ICON);
		}
		if (enabled != null) {
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other
			// string disables the action.
			action.setEnabled(Boolean.parseBoolean(enabled));
		}

		if (selected != null) {
			action.putValue("state", Boolean.valueOf(selected));
		}

		// Falls vorhanden, Virtual-Key und Key-Modifier als Konstanten merken
		String keyCodeStr = lookupText(cmdKey + ".KEY_CODE");
		String keyModifiersStr = lookupText(cmdKey + ".KEY_MODIFIERS");
		if (keyCodeStr != null) {
			action.putValue("keyCode", keyCodeStr);
		}
		if (keyModifiersStr != null) {
			action.putValue("keyModifiers", keyModifiersStr);
		}
	}

	/**
	 * Gives "default" when no ".TYPE" entry exists; otherwise returns the configured string
	 * unchanged, for example "toggle".
	 */
	public static String getType(String cmd) {
		String key = cmd + ".TYPE";
		String line = lookupText(key);
		if (line == null) {
			return "default";
		} else {
			return line;
		}
	}

	/**
	 * Adds the appropriate keystrokes to the given menu item given that the action
	 * contains the properties "keyCode" and "keyModifiers"
	 */
	public static void addKeyStrokes(JMenuItem menuItem, IDecisiveAction action) {
		final String keyCode = (String) action.getValue("keyCode");
		final String keyModifiers = (String) action.getValue("keyModifiers");
		// Both values are required; if either is missing, the menu item keeps its current
		// accelerator.
		if (keyCode != null && keyModifiers != null) {
			if (logger.isLoggable(Level.FINE)) {
				logger
						.log(Level.FINE, "addKeyStrokesToMenuItem, keyCode={0} keyModifiers={1}", new Object[] { keyCode,
								keyModifiers });
			}
			String keyString = "";
			// On a Mac, "ctrl" is replaced by the meta key, and only the last character of
			// keyModifiers is kept. For example, "ctrl" with "pressed O" becomes "meta pressed O";
			// on other systems the result is "ctrl pressed O".
			if (LicenceCommands.isMac() && "ctrl".equals(keyCode)) {
				String charDSC = keyModifiers.substring(keyModifiers.length() - 1, keyModifiers.length());
				keyString = "meta pressed " + charDSC;
			} else {
				keyString = keyCode + " " + keyModifiers;
			}
			// KeyStroke.getKeyStroke returns null for a string it cannot parse, so the accelerator
			// is then set to null.
			KeyStroke key = KeyStroke.getKeyStroke(keyString);
			if (key == null && logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Invalid key stroke for action {0}", new Object[] { action });
			}
			menuItem.setAccelerator(key);
		}
	}
}
