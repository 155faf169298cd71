/*
 * Base for components driven through a fixed three-step lifecycle: compose stores a copy of the
 * sibling map, parametrize stores the properties and may rename the role, and initialize marks the
 * component ready. The private state counter moves 0, 1, 2, 3, and each step throws a
 * RuntimeException with a localized message when it is called out of order or twice. Subclasses
 * call checkInitialized before work that needs state 3.
 */
package de.fenmedor;

import de.fenmedor.i18n.I18N;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.ActionMap;

public abstract class AbstractComponent implements Identifiable, ComponentLifecycle {

	/**
	 * Defaults to the runtime class name and is replaced by the "Role" property in parametrize.
	 */
	private String role = this.getClass().getName();

	private int state = 0;

	protected Logger logger = Logger.getLogger(this.getClass().getPackage()
			.getName());

	/**
	 * map of compositing components
	 */
	protected Map components;

	/**
	 * properties for this component
	 */
	protected Properties properties;
	
	/**
	 * the actionMap for this component
	 */
	protected ActionMap actionMap = new ActionMap();
	
	public String getRole() {
		return role;
	}

	public void compose(Map components) {

		if (state >= 1) {
			throw new RuntimeException(I18N.get("GUI").getString(
					"AbstractComponent.already_composed"));
		}

		state = 1;

		// Copied into a new HashMap, so entries the caller adds later are not seen here.
		this.components = new HashMap(components);

	}

	public void parametrize(Properties properties) {

		if (state >= 2) {
			throw new RuntimeException(I18N.get("GUI").getString(
					"AbstractComponent.already_parametrized"));
		}

		if (state < 1) {
			throw new RuntimeException(I18N.get("GUI").getString(
					"AbstractComponent.not_composed_yet"));
		}

		state = 2;

		Object myRole = properties.get("Role");
		if (myRole != null) {
			role = (String) myRole;
		}

		this.properties = properties;

	}

	public void initialize() {

		if (state >= 3) {
			throw new RuntimeException(I18N.get("GUI").getString(
					"AbstractComponent.already_initialized"));
		}

		if (state < 2) {
			throw new RuntimeException(I18N.get("GUI").getString(
					"AbstractComponent.not_parametrized_yet"));
		}

		state = 3;

	}

	protected void checkInitialized() {
		if (state != 3) {
			throw new RuntimeException(I18N.get("Errors").getString(
					"AbstractComponent.component_{0}_not_initialized",
					getRole())
					+ state);
		}
	}

}
