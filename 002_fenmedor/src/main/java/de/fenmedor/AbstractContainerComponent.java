/*
 * Container that builds its children from configuration during initialize. The child roles come
 * from the property "<role>.CHILDREN_ROLES". Each role is mapped to a class name, instantiated
 * reflectively (or replaced by an EmptyTool placeholder) and registered in the components map
 * under its role. Only then are the children composed, parametrized and initialized in list order.
 * Because registration finishes before configuration starts, every child's composed map holds all
 * its siblings.
 */
package de.fenmedor;

import de.fenmedor.gui.tools.EmptyTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.util.ErrorReporter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractContainerComponent extends AbstractComponent {

	private static Logger containerLogger = Logger.getLogger(AbstractContainerComponent.class.getPackage().getName());

	/**
	 * the components we compose
	 */
	protected List children;

	public void initialize() {

		// Runs first, so the lifecycle check fails before any child is created when properties
		// were never set.
		super.initialize();

		children = new ArrayList();

		String childrenRoles = properties.getProperty(getRole()
				+ ".CHILDREN_ROLES", "");

		if (childrenRoles == "" && logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE,
					"{0}: no children configured for this container",
					new Object[] { getRole() });
		}

		// Spaces, commas and semicolons all separate roles, so "A, B;C" yields A, B and C, and
		// repeated separators produce no empty roles.
		StringTokenizer tokens = new StringTokenizer(childrenRoles, " ,;");

		while (tokens.hasMoreTokens()) {
			children.add(tokens.nextToken());
		}

		Iterator i;

		for (i = children.iterator(); i.hasNext();) {

			String instanceRole = (String) i.next();
			
			String className = resolveClassName(instanceRole);

			Identifiable child = createComponent(instanceRole, className);

			components.put(instanceRole, child);

		}

		// A child that extends AbstractComponent and is itself a container puts its own children
		// into its copied map, not into this one.
		for (i = children.iterator(); i.hasNext();) {

			String instanceRole = (String) i.next();

			ComponentLifecycle child = (ComponentLifecycle) components
					.get(instanceRole);

			configureChild(instanceRole, child);
		}

	}

	protected void configureChild(String role, ComponentLifecycle child) {

		// Writes into the shared properties object so the child's parametrize picks up its role;
		// every child receives this same object, and afterwards the value holds the last
		// configured child's role.
		properties.put("Role", role);

		child.compose(components);
		child.parametrize(properties);
		child.initialize();

	}

	/**
	 * Never returns null: a reflective failure is reported through ErrorReporter, and an EmptyTool
	 * carrying the role and class name stands in.
	 */
	public static Identifiable createComponent(String role, String className) {

		Identifiable child = null;

		containerLogger
				.finer(I18N
						.get("Errors")
						.getString(
								"AbstractContainerComponent.instantiating_component_{0}_as_{1}",
								role, className));

		try {

			// The class must also implement Identifiable; otherwise the cast below throws
			// ClassCastException, which none of these catch blocks handles.
			Class toInstantiate = Class.forName(className);

			Constructor con = null;
			// Uses the declared no-argument constructor and makes it accessible, so a private
			// constructor also works; a class without one ends in NoSuchMethodException.
			con = toInstantiate.getDeclaredConstructor();
			con.setAccessible(true);
			child = (Identifiable) con.newInstance();

		} catch (InstantiationException e) {

			ErrorReporter
					.getInstance()
					.reportError(
							"AbstractContainerComponent.couldnt_instantiate_component_{0}:",
							className, e);

		} catch (IllegalAccessException e) {

			ErrorReporter
					.getInstance()
					.reportError(
							"couldnt_access_component_{0}:", //$NON-NLS-1$
							className, e);

		} catch (ClassNotFoundException e) {

			ErrorReporter.getInstance().reportError(
					"couldnt_find_component_{0}:", //$NON-NLS-1$
					className, e);

		} catch (InvocationTargetException e) {

			ErrorReporter
					.getInstance()
					.reportError(
							"AbstractContainerComponent.couldnt_instantiate_component_{0}:",
							className, e);

		} catch (java.lang.SecurityException e) {

			ErrorReporter.getInstance().reportError(
					"couldnt_access_component_{0}:", //$NON-NLS-1$
					className, e);

		} catch (java.lang.NoSuchMethodException e) {

			ErrorReporter
					.getInstance()
					.reportError(
							"AbstractContainerComponent.couldnt_instantiate_component_{0}:",
							className, e);
		}

		if (child == null) {

			containerLogger.log(Level.FINE,
					"Missing component: " + role + " (" + className + ")");

			child = new EmptyTool(role, className);

		}

		return child;

	}

	/**
	 * Figures out the class name to use for the given instance Role. First it
	 * looks up in the properties for this component, if there is a property
	 * named [Role].CLASSNAME. If not, then the Role is used as the accurate
	 * class name.
	 * 
	 * @param role
	 * @return the class name to instantiate
	 */
	protected String resolveClassName(String role) {

		String className;

		try {

			className = properties.getProperty(role + ".CLASSNAME");
			if (className == null) {
				className = role;
			}

		} catch (MissingResourceException x) {
			
			className = role;
			
		}

		return className;

	}

}
