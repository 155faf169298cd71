/*
 * Builds Swing action settings from the "de.fenmedor.actions.actions" resource bundle, using keys
 * formed as the command plus a suffix such as ".TEXT" or ".ICON". configureAction copies the found
 * title, tooltips, icon, enabled and selected flags and raw key-binding strings into an
 * IDecisiveAction's value table. addKeyStrokesToMenuItem later reads those key strings back from
 * the action and turns them into a menu accelerator, with Mac-specific rewriting. getType reads a
 * separate ".TYPE" entry per command.
 */
package de.fenmedor.actions;

import de.fenmedor.MainUtilities;
import de.fenmedor.ResourceLoader;
import de.fenmedor.i18n.ResourceMessageBundle;
import de.fenmedor.i18n.I18N;

import java.awt.event.KeyEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ActionConfig {
	private static Logger log = Logger.getLogger(ActionConfig.class.getPackage().getName());

	/**
	 * Loaded once per class and shared by every lookup below.
	 */
	private final static ResourceBundle bundle = new ResourceMessageBundle("de.fenmedor.actions.actions").getBundle();

	/**
	 * Turns a missing key into null, so callers test for null instead of catching
	 * MissingResourceException.
	 */
	private static String lookupText(String cmd) {
		try { return bundle.getString(cmd); } catch(MissingResourceException e) { return null; }
	}

	public static void configureAction(String actionCmd, IDecisiveAction action) {

		String actionTitle    = lookupText(actionCmd + ".TEXT");
		String iconName       = lookupText(actionCmd + ".ICON");
		String tipText        = lookupText(actionCmd + ".TOOLTIP");
		String tipText2       = lookupText(actionCmd + ".TOOLTIP2");
		String enabledStr     = lookupText(actionCmd + ".ENABLED");
		String selectedStr    = lookupText(actionCmd + ".SELECTED");

		Icon   icon = null;

		if (iconName==null)
			icon=null;
		else 
			icon = ResourceLoader.loadIcon(iconName);


		// The "local" command, used by the no-argument DecisiveAction constructor, skips the
		// fallback. Any other command with no ".TEXT" entry takes its title from the "GUI" bundle,
		// and a value starting with "!" leaves the title null.
		if (actionTitle==null && !"local".equals(actionCmd)) {
			actionTitle=I18N.get("GUI").getString(actionCmd);
			if (actionTitle.startsWith("!"))
				actionTitle=null;
			else {
				log.fine("Actions.configureAction():------------- This command should be in actions.properties file instead of gui.properties file, cmd = "+actionCmd);
				log.fine("Actions.configureAction():------------- Value was: "+actionTitle);
			}
		}

		action.putValue(Action.ACTION_COMMAND_KEY, actionCmd);
		action.putValue(Action.NAME,                actionTitle);
		action.putValue(Action.SHORT_DESCRIPTION, tipText);
		action.putValue("ShortDescription2",      tipText2);
		action.putValue(Action.SMALL_ICON,        icon);
		// "Default" records whether the action is shown by name or by icon: a null title selects
		// "SmallIcon".
		if (actionTitle!=null)
			action.putValue("Default", "Name");
		else
			action.putValue("Default", "SmallIcon");
		// Enabled and selected flags change only when their entries exist; otherwise the action
		// keeps its current state.
		if (enabledStr!=null) action.setEnabled(Boolean.parseBoolean(enabledStr));
		if (selectedStr!=null) action.putValue("state", Boolean.valueOf(selectedStr)); 

		// The key strings are stored raw and are only parsed into a KeyStroke in
		// addKeyStrokesToMenuItem.
		String keyCode = lookupText(actionCmd+".KEY_CODE");
		String keyModifier = lookupText(actionCmd+".KEY_MODIFIERS");
		if (keyCode!=null) {action.putValue("keyCode", keyCode);}
		if (keyModifier!=null) {action.putValue("keyModifiers", keyModifier);}
	}


	public static String getType(String actionCmd) {
		String type = lookupText(actionCmd + ".TYPE");
		if (type == null) { type = "default"; }
		return type;
	}


	public static void addKeyStrokesToMenuItem(JMenuItem menuItem, IDecisiveAction dAction) {
		final String keyCode = (String)dAction.getValue("keyCode");
		String keyModifier=(String)dAction.getValue("keyModifiers");
		// An accelerator needs both strings; if either entry was missing, the menu item is left
		// unchanged.
		if (keyCode==null || keyModifier==null)
			return;
		if (log.isLoggable(Level.FINE)) {
			log.log(Level.FINE, "addKeyStrokesToMenuItem, keyCode={0} keyModifiers={1}", new Object[]{keyCode, keyModifier});
		}
		String keyStrokeText = "";
		boolean ctrl=false;
		// on the Mac the ctrl shortcuts are mapped to the meta (command) key
		if (MainUtilities.isMac() && "ctrl".equals(keyCode)) {
			keyModifier = keyModifier.substring(keyModifier.length()-1, keyModifier.length());
			ctrl=true;
			keyStrokeText = "meta pressed " + keyModifier;
		}
		else
			keyStrokeText = keyCode+" "+keyModifier;
		// Off the Mac, or with any other first string, the text is just both strings joined by a
		// space, e.g. "ctrl pressed S". On the Mac, "ctrl alt" becomes "meta alt pressed S" in the
		// same way.
		if (!ctrl) {
			if (MainUtilities.isMac() && "ctrl alt".equals(keyCode)) {
				keyModifier = keyModifier.substring(keyModifier.length()-1, keyModifier.length());
				keyStrokeText = "meta alt pressed " + keyModifier;
			}
			else
				keyStrokeText=keyCode+" "+keyModifier;
		}
		KeyStroke keyStroke = null;
		// "released DEL" maps to the Delete key with no modifiers instead of being parsed as text.
		if ("released DEL".equals(keyModifier)) {
			keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		}
		else {
			keyStroke = KeyStroke.getKeyStroke(keyStrokeText);
		}
		// An unparsable text gives a null KeyStroke; it is logged and still passed on, so the menu
		// item gets no accelerator.
		if (keyStroke==null && log.isLoggable(Level.WARNING))
			log.log(Level.WARNING, "Invalid key stroke for action {0}", dAction);
		menuItem.setAccelerator(keyStroke);
	}


}
