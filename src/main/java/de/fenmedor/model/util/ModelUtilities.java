package de.fenmedor.model.util;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.CockpitListener;
import de.fenmedor.model.ElementComparator;
import de.fenmedor.model.SubsystemChangeListener;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.FactorImpactConfiguration;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.HTMLExport;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.PropertyHolder;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Scenarios;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimCockpitContainer;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.model.visitors.ElementVisitor;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Collection of helper methods related to project-model structure.
 */
public final class ModelUtilities {

	/**
	 * Set while properties or elements are being copied.
	 */
	private static volatile boolean copying = false;

	private static Logger logger = Logger.getLogger(ModelUtilities.class.getPackage().getName());

	/**
	 * Shared empty arrays used for reflective calls without arguments and for
	 * converting collections to arrays.
	 */
	private static final Class[] EMPTY_CLASSES = new Class[0];

	private static final Object[] EMPTY_ARGS = new Object[0];

	private static final IEdge[] EMPTY_EDGES = new IEdge[0];

	private static final Element2[] EMPTY_ELEMENTS = new Element2[0];

	private static Map methodCache = new HashMap();

	/**
	 * Shared element comparator instance.
	 */
	public static final ElementComparator defaults = new ElementComparator();

	private final static Class[] singleParamTypes = new Class[1];
	private final static Object[] singleArg = new Object[1];

	/**
	 * Elements pending destruction, keyed by the thread that is destroying.
	 */
	private final static Map threadSets = new HashMap();

	private final static ElementVisitor2 fixupVisitor = new ElementVisitor2() {

		@Override
		public void leaveElement(Element2 e) {
			skipRootTraces(e);
		}

		@Override
		public void visitCurveGroup(CurveGroup c) {
			skipRootTraces(c);
			// Copied to an array first because removeRefs changes the collection being walked.
			Element2[] elements = (Element2[]) c.getRefs().toArray(EMPTY_ELEMENTS);
			for (int i = 0; i < elements.length; i++) {
				Element2 element = elements[i];
				if (isNullOrRoot(element)) {
					c.removeRefs(element);
				}
			}
		}

		@Override
		public void visitFactorImpactConfiguration(FactorImpactConfiguration c) {
			// Copied to an array first because removeSelection changes the collection being
			// walked.
			Element2[] elements = (Element2[]) c.getSelection().toArray(EMPTY_ELEMENTS);
			for (int i = 0; i < elements.length; i++) {
				Element2 element = elements[i];
				if (isNullOrRoot(element)) {
					c.removeSelection(element);
				}
			}
		}

		@Override
		public void visitScenarios(Scenarios s) {
			skipRootTraces(s);
			if (isNullOrRoot(s.getDefaultScenario())) {
				s.setDefaultScenario(null);
			}
		}

		// True only for a non-null element that has no parent element.
		private boolean isNullOrRoot(Element2 e) {
			return e != null && isRoot(e);
		}

		// Follows the trace chain past every trace that is a non-null element without a parent, so
		// a trace left pointing at a detached element is moved to the first trace further along
		// the chain that still has a parent, or to null.
		private void skipRootTraces(Element2 element) {
			Element2 trace = element.getTrace();
			while (isNullOrRoot(trace)) {
				trace = trace.getTrace();
			}
			// The trace is only written when it actually changed.
			if (trace != element.getTrace()) {
				element.setTrace(trace);
			}
		}

		@Override
		public void visitElement(Element2 e) {
			// Logs each edge that lacks a from or a to end, together with its chain of parents up
			// to the root.
			IEdge child = (IEdge) e;
			if (child.getTo() == null || child.getFrom() == null) {
				StringBuffer text = new StringBuffer("Found a bad edge: ");
				text.append(child.toString()).append("\n");
				Element2 parent = child.getParentElement();

				while (parent != null) {
					text.append("\t of ").append(parent.getClass()).append(" ").append(parent).append("\n");
					parent = parent.getParentElement();
				}
				logger.log(Level.FINE, "ModelUtilities.visitEdge_error_{0}", new Object[] { text.toString() });
			}
		}
	};

	/**
	 * The check visitor hands elements on to the fixup visitor; it is applied to the roots left
	 * after a destruction.
	 */
	private final static ElementVisitor2 checkVisitor = new ElementVisitor(fixupVisitor);
	private final static List pendingList = new ArrayList();

	private ModelUtilities() {
	}

	/**
	 * Indicates if the model is in a copying state.
	 * 
	 * @return whether there is any copying in progress
	 */
	public static boolean isCopying() {
		return copying;
	}

	/**
	 * Whether the factor is not an input whose formula type is an input
	 * series.
	 */
	public static boolean isNotInputSeries(Factor input) {
		// True for every factor that is not an input, and for inputs whose formula type is
		// anything other than "inputSeries".
		return !input.isInput() || !"inputSeries".equals(input.getFormulaType());
	}

	public static void copyProperties(PropertyHolder sourceElem,
			PropertyHolder targetElem) {
		copying = true;
		// Only properties whose type string contains "C" are copied; the values are passed over as
		// they are, without cloning.
		List toCopy = propertyKeysMatching(sourceElem, PROP_C);
		int size = toCopy.size();
		for (int i = 0; i < size; i++) {
			String propKey = (String) toCopy.get(i);
			targetElem.setProperty(propKey, sourceElem.getProperty(propKey));
		}
		copying = false;
	}

	/**
	 * For use in cloning complex model elements.
	 * 
	 * Clones all child elements of the source element, and adds them to the
	 * target element.
	 * 
	 * @param sourceElem
	 *            element whose children are cloned
	 * @param targetElem
	 *            model element into which the cloned child elements are added
	 */
	public static void copyElements(Element2 sourceElem, Element2 targetElem) {
		copying = true;
		int count = sourceElem.getElementCount();
		for (int i = 0; i < count; i++) {
			Element2 child = sourceElem.getElementAt(i);
			targetElem.addElement(child.deepClone());
		}
		copying = false;
	}

	public static boolean hasSameElements(Element2 d1, Element2 d2) {
		Iterator elements1 = d1.getElementIterator();
		Iterator elements2 = d2.getElementIterator();
		while (elements2.hasNext() && elements1.hasNext()) {
			Element2 element1 = (Element2) elements1.next();
			Element2 element2 = (Element2) elements2.next();
			if (!element1.sameContents(element2)) {
				return false;
			}
		}
		boolean ret = true;
		if (elements1.hasNext() || elements2.hasNext()) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Compares the copyable properties of two elements and logs the first
	 * difference found.
	 */
	public static boolean sameProperties(Element2 d1, Element2 d2) {
		String msg = findPropertyDifference(d1, d2);
		if (msg != null) {
			logger.log(Level.FINE, "--------ModelUtilities.sameProperties------");
			logger.log(Level.FINE, d1 + " " + d1.getClass());
			logger.log(Level.FINE, d2 + " " + d2.getClass());
			logger.log(Level.FINE, msg);
		}
		return msg == null;
	}

	private static String findPropertyDifference(Element2 d1, Element2 d2) {
		List exemptions = new ArrayList();
		/**
		 * Exempt the end time from the comparison.
		 */
		exemptions.add("endTime");

		/**
		 * Property sets differ if they have different contents.
		 */
		Set k1 = new HashSet(propertyKeysMatching(d1, PROP_C));
		Set k2 = new HashSet(propertyKeysMatching(d2, PROP_C));
		// Both elements must declare exactly the same set of copyable property names before any
		// value is compared.
		if (!k1.equals(k2)) {
			return "Different property sets of {0} and {1}";
		}
		for (Iterator i1 = k1.iterator(); i1.hasNext();) {
			String key = (String) i1.next();
			if (hasPropertyFlag(d1, key, "L")) {
				List l1 = (List) d1.getProperty(key);
				List l2 = (List) d2.getProperty(key);

				/**
				 * List properties differ if they have differing sizes.
				 */
				if (l1.size() != l2.size()) {
					return "Different list sizes of {0} and {1}, key=" + key;
				}
				for (int i = 0; i < l1.size(); i++) {
					// List elements are compared pairwise by position, after the sizes were found
					// equal.
					if (!sameReference(d1, d2, (Element2) l1.get(i), (Element2) l2.get(i))) {

						/* only allow occlusion for HTMLExport */
						if (d1 instanceof HTMLExport || d2 instanceof HTMLExport) {
							// For HTMLExport a mismatch only stops the check of this list; the
							// remaining keys are still compared.
							break; // OK
						}
						return "Different list elements of {0} and {1}, key=" + key;
					}
				}
			} else {

				Object v1 = d1.getProperty(key);
				Object v2 = d2.getProperty(key);
				if (hasPropertyFlag(d1, key, "I")) {
					if (!sameReference(d1, d2, (Element2) v1, (Element2) v2)) {
						return "Different idrefs for {0} and {1}, key=" + key;
					}
				} else {
					// endTime never counts as a difference, and null equals only null.
					if (!equalsNullSafe(v1, v2) && !exemptions.contains(key)) {
						return "Different values for {0} and {1}, key=" + key;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Whether r1 (referenced from d1) and r2 (referenced from d2) sit at the
	 * same index path below the respective common ancestors; without a common
	 * ancestor the references must be identical.
	 */
	private static boolean sameReference(Element2 d1, Element2 d2, Element2 r1, Element2 r2) {
		// With a common ancestor on both sides, the references match when they sit at the same
		// child index path below those ancestors, so references inside two copies of a structure
		// compare equal; otherwise only the identical element matches.
		boolean ret = true;
		Element2 a1 = findCommonAncestor(d1, r1);
		Element2 a2 = findCommonAncestor(d2, r2);
		if (a1 == null) {
			if (r1 != r2) {
				ret = false;
			}
		} else if (a2 == null) {
			if (r1 != r2) {
				ret = false;
			}
		} else if (!indexPath(a1, r1).equals(indexPath(a2, r2))) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Finds the lowest common ancestor of the elements d1 and d2, i.e. the
	 * deepest element that each of the two elements have in common.
	 * 
	 * @param d1
	 *            one of the elements about which the common ancestor is to be
	 *            established
	 * @param d2
	 *            the other element about which the common ancestor is to be
	 *            established
	 * @return deepest search result found, or <code>null</code> if no common
	 *         ancestor was found (e.g. two different roots)
	 */
	public static Element2 findCommonAncestor(Element2 d1, Element2 d2) {
		// Collects d1 and all of its ancestors; the loop also appends the null after the topmost
		// one. If d2 turns out to be d1 or one of its ancestors, d2 itself is returned.
		ArrayList e = new ArrayList();
		e.add(d1);
		Element2 c1 = d1;
		while (c1 != null) {
			if (c1 == d2) {
				// found it
				return d2;
			}
			c1 = c1.getParentElement();
			e.add(c1);
		}
		// Walks up from d2 and returns the first of its ancestors that is also on d1's chain,
		// which is therefore the deepest common one.
		Element2 c2 = d2;
		while (c2 != null) {
			for (Iterator itr = e.iterator(); itr.hasNext();) {
				Element2 element = (Element2) itr.next();
				if (element == c2) {
					return element;
				}
			}
			c2 = c2.getParentElement();
		}
		return null;
	}

	/**
	 * Returns the child indices leading from {@code from} down to {@code to}.
	 */
	public static List indexPath(Element2 from, Element2 to) {
		// Recurses up from to until it reaches from. Example: if to is child 2 of p and p is child
		// 0 of from, the result is [0, 2].
		if (from == to) {
			return new ArrayList();
		}
		Element2 parent = to.getParentElement();
		// Reaching a root without meeting from means to is not below from.
		if (parent == null) {
			throw new RuntimeException(I18N.get("Errors").getString("{0} is no descendant of {1}", to.toString(),
					from.toString()));
		}
		List path = indexPath(from, parent);
		for (int i = 0; i < parent.getElementCount(); i++) {
			if (parent.getElementAt(i) == to) {
				path.add(new Integer(i));
				return path;
			}
		}
		// Thrown when the parent link and the parent's child list disagree.
		throw new RuntimeException(I18N.get("Errors").getString("{0} knows nothing about child {1}",
				parent.toString(), to.toString()));
	}

	/**
	 * Finds a public method of the given class by name and parameter types,
	 * using a cache of earlier lookups. Private helper method.
	 * 
	 * @param ce
	 *            class to search
	 * @param fn
	 *            method name
	 * @param params
	 *            classes representing argument types
	 * @return reflection method representing the found method, or
	 *         <code>null</code> if no suitable method was found
	 */
	private static Method findMethodTyped(Class ce, String fn, Class[] params) {
		Method method = null;

		// The cache key is the class name followed by the method name, so lookups of one name with
		// different parameter types share one entry and the parameter check below decides whether
		// the cached method can be reused.
		String methodKey = ce.getName() + fn;
		method = (Method) methodCache.get(methodKey);

		// verification - if key exists but object doesn't match, discard it
		if (method != null) {
			if (method.getClass() != ce) {
				// key mismatch
				method = null;
			} else {
				Class[] args = method.getParameterTypes();
				// check argument classes
				for (int pi = 0; pi < args.length; pi++) {
					if (params[pi] != args[pi]) {
						method = null;
						break;
					}
				}
			}

		}
		if (method == null) {
			try {
				// Only public methods, inherited ones included, are found; a missing method yields
				// null.
				method = ce.getMethod(fn, params);
				methodCache.put(methodKey, method);
			} catch (SecurityException e) {
				logger.log(Level.SEVERE,
						I18N.get("Errors")
								.getString("Utilities.hasMethod({0})_insufficient.privilege",
										(Object[]) new String[] { fn }), e);
			} catch (NoSuchMethodException e) {
				// not found, return null
			}
		}
		return method;
	}

	/**
	 * Finds a public method of the given class by name only, using a cache of
	 * earlier lookups; a cached method is only reused if it has the expected
	 * number of parameters. Private helper method.
	 * 
	 * @param ce
	 *            class to search
	 * @param fn
	 *            method name
	 * @param nArgs
	 *            number of parameters expected on the method
	 * @return reflection method representing the found method, or
	 *         <code>null</code> if no suitable method was found
	 */
	private static Method findMethodNamed(Class ce, String fn, int nArgs) {
		Method method = null;

		// The key is built the same way as in findMethodTyped, so both lookups share cache
		// entries.
		String methodKey = ce.getName() + fn;
		method = (Method) methodCache.get(methodKey);

		// verification - if key exists but object doesn't match, discard it
		if (method != null) {
			if (method.getClass() != ce) {
				// key mismatch
				method = null;
			} else {
				Class[] args = method.getParameterTypes();
				if (args.length != nArgs) {
					method = null;
				}
			}
		}
		if (method == null) {
			// A fresh lookup takes the first public method with the name and does not compare its
			// parameter count with nArgs.
			Method[] ma = ce.getMethods();
			for (int i = 0; i < ma.length; i++) {
				if (ma[i].getName().equals(fn)) {
					method = ma[i];
					methodCache.put(methodKey, method);
					break;
				}
			}
		}
		return method;
	}

	/**
	 * Utility to tell us whether a given object has a certain property of a
	 * certain class
	 */
	public static boolean hasPropertyOfType(Element2 o, String key, Class cl) {
		if (!hasProperty(o, key)) {
			return false;
		} else {
			try {
				Class pt = PropertyUtils.getPropertyType(o, key);
				return pt.equals(cl);
			} catch (Exception e) {
				return false;
			}
		}
	}

	private static final String PROP_REFERENCE = "I";

	private static final String PROP_LIST = "L";

	private static final String PROP_C = "C";

	private static final String PROP_CI = "CI";

	/**
	 * Returns the names of all properties whose type string contains every character of flag.
	 */
	public static List propertyKeysMatching(PropertyHolder o, String flag) {
		List ret = new ArrayList();
		Map props = o.getPropertyNames();
		Set names = props.keySet();
		for (Iterator ni = names.iterator(); ni.hasNext();) {
			String key = (String) ni.next();
			String proptype = (String) props.get(key);
			if (containsAllChars(flag, proptype)) {
				ret.add(key);
			}
		}
		return ret;
	}

	public static boolean hasProperty(PropertyHolder o, String key) {
		// The empty flag makes this true for every property name the holder declares, whatever its
		// type.
		return hasPropertyFlag(o, key, "");
	}

	public static boolean hasSingleRef(PropertyHolder o) {
		// A single reference is a "ref" property flagged as a reference but not as a list.
		return hasPropertyFlag(o, "ref", PROP_REFERENCE) && !hasPropertyFlag(o, "ref", PROP_LIST);
	}

	public static boolean hasPropertyFlag(PropertyHolder o, String key, String flag) {
		String proptype = (String) o.getPropertyNames().get(key);
		if (proptype != null) {
			return containsAllChars(flag, proptype);
		} else {
			return false;
		}
	}

	public static boolean containsAllChars(String flag, String proptype) {
		if (proptype == null) {
			return flag == null || flag.length() == 0;
		} else if (flag == null) {
			return true;
		}
		for (int i = 0; i < flag.length(); i++) {
			if (proptype.indexOf(flag.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Helper method to set the bean values of the Element2 properties.
	 */
	public static void setProperty(Object bean, String fieldName, Object value) {
		copying = true;
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Setting property {0} of {1} to {2}", new Object[] { fieldName, bean, value });
		}
		try {
			BeanUtils.setProperty(bean, fieldName, value);
		} catch (IllegalAccessException e) {
			logger.log(Level.SEVERE,
					I18N.get("Errors").getString("Cant.set.property.{0}.of.modelelement.{1}",
							new Object[] { fieldName, bean.getClass().getName() }),
					e);
		} catch (InvocationTargetException e) {
			logger.log(Level.SEVERE,
					I18N.get("Errors").getString("Cant.set.property.{0}.of.modelelement.{1}",
							new Object[] { fieldName, bean.getClass().getName() }),
					e);
		}
		copying = false;
	}

	/**
	 * Invokes the bean's "add" method for the given property.
	 */
	public static void addToProperty(Object bean, String fieldName, Object value) {
		// For fieldName "ref" this calls addRef with value as the only argument.
		String name = "add" + capitalize(fieldName);
		invokeSetter(bean, name, value);
	}

	/**
	 * Invokes the bean's "remove" method for the given property.
	 */
	public static void removeFromProperty(Object bean, String fieldName, Object value) {
		// For fieldName "ref" this calls removeRef with value as the only argument.
		String name = "remove" + capitalize(fieldName);
		invokeSetter(bean, name, value);
	}

	/**
	 * Finds and invokes a setter method that has single parameter - no
	 * necessary checking of parameter types here.
	 */
	private static void invokeSetter(Object bean, String name, Object value) {
		String fieldName = "?";
		try {
			Method method = ModelUtilities.findMethodNamed(bean.getClass(), name, 1);
			if (method == null) {
				throw new NoSuchMethodException("Method " + bean.getClass() + "." + name + "() not found");
			}
			Class[] paramTypes = method.getParameterTypes();
			Object paramValue;
			// Values for a primitive parameter are converted first because the reflective call
			// would not turn, say, a String into an int.
			if (paramTypes[0].isPrimitive()) {
				paramValue = convertToPrimitive(paramTypes[0], value);
			} else {
				paramValue = value;
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "invoking {0} as {1} ({2}->{3})", new Object[] { name, method,
						value == null ? null : value.getClass(), paramValue == null ? null : paramValue.getClass() });
			}
			method.invoke(bean, new Object[] { paramValue });
		} catch (NoSuchMethodException e) {
			logger.log(Level.SEVERE, I18N.get("Errors").getString("Cant.set.wrapper.{0}.of.modelelement.{1}",
					new Object[] { name, bean.getClass().getName() }), e);
		} catch (IllegalAccessException e) {
			logger.log(Level.SEVERE, I18N.get("Errors").getString("Cant.set.wrapper.{0}.of.modelelement.{1}",
					new Object[] { name, bean.getClass().getName() }), e);
		} catch (InvocationTargetException e) {
			logger.log(Level.SEVERE, I18N.get("Errors").getString("Cant.set.wrapper.{0}.of.modelelement.{1}",
					new Object[] { name, bean.getClass().getName() }), e);
		}
	}

	/**
	 * A value already of the matching wrapper class is returned unchanged; any other value is
	 * parsed from its toString, so "12" becomes Integer 12 for an int parameter, a non-numeric
	 * text throws NumberFormatException, and for boolean every text except "true" (ignoring case)
	 * gives false. Non-primitive parameter types return the value as it is.
	 */
	public static Object convertToPrimitive(Class paramType, Object value) {
		if (paramType == Byte.TYPE) {
			if (value.getClass() != Byte.class) {
				return new Byte(value.toString());
			}
		} else if (paramType == Short.TYPE) {
			if (value.getClass() != Short.class) {
				return new Short(value.toString());
			}
		} else if (paramType == Integer.TYPE) {
			if (value.getClass() != Integer.class) {
				return new Integer(value.toString());
			}
		} else if (paramType == Long.TYPE) {
			if (value.getClass() != Long.class) {
				return new Long(value.toString());
			}
		} else if (paramType == Double.TYPE) {
			if (value.getClass() != Double.class) {
				return new Double(value.toString());
			}
		} else if (paramType == Float.TYPE) {
			if (value.getClass() != Float.class) {
				return new Float(value.toString());
			}
		} else if (paramType == Boolean.TYPE) {
			if (value.getClass() != Boolean.class) {
				return new Boolean(value.toString());
			}
		}
		return value;
	}

	/**
	 * Helper method to reflectively obtain the bean values of the Element2
	 * properties.
	 */
	public static Object getProperty(Object bean, String fieldName) {
		// For fieldName "name" this calls getName without arguments.
		String getFieldName = "get" + ModelUtilities.capitalize(fieldName);
		return invokeGetter(bean, getFieldName);
	}

	/**
	 * Finds and invokes a getter method.
	 */
	private static Object invokeGetter(Object bean, String name) {
		Object result = null;
		try {
			Class ce = bean.getClass();
			Method method = ModelUtilities.findMethodTyped(ce, name, EMPTY_CLASSES);
			result = method.invoke(bean, EMPTY_ARGS);
		} catch (IllegalAccessException e) {
			logger.log(Level.SEVERE,
					I18N.get("Errors").getString("Cant.get.property.{0}.of.modelelement.{1}",
							new Object[] { name, bean.getClass().getName() }),
					e);
		} catch (InvocationTargetException e) {
			logger.log(Level.SEVERE,
					I18N.get("Errors").getString("Cant.get.property.{0}.of.modelelement.{1}",
							new Object[] { name, bean.getClass().getName() }),
					e);
		}
		return result;
	}

	/**
	 * For use in cloning top-level elements.
	 * 
	 * @param source
	 *            this, basically
	 * @return copy of this, with proper attributes, no parent/children
	 */
	public static Element2 cloneElement(Element2 source) {
		copying = true;
		Element2 ret = null;
		try {
			// The class needs an accessible no-argument constructor.
			ret = source.getClass().newInstance();
		} catch (InstantiationException e) {
			logger.log(Level.SEVERE,
					I18N.get("Errors").getString("ModelUtilities.deepclone_error_class_{0}_name_{1}",
							new Object[] { source.getClass().getName(), source.toString() }),
					e);
		} catch (IllegalAccessException e) {
			logger.log(Level.SEVERE,
					I18N.get("Errors").getString("ModelUtilities.deepclone_error_class_{0}_name_{1}",
							new Object[] { source.getClass().getName(), source.toString() }),
					e);
		} catch (ClassCastException e) {
			logger.log(Level.SEVERE,
					I18N.get("Errors").getString("ModelUtilities.deepclone_error_class_{0}_name_{1}",
							new Object[] { source.getClass().getName(), source.toString() }),
					e);
		}
		copyProperties(source, ret);
		// The clone's trace points at its source; findCloneOf relies on this link to match clones
		// with their originals.
		ret.setTrace(source);
		copying = false;
		return ret;
	}

	/**
	 * For use in cloning top-level elements.
	 * 
	 * @param source
	 *            this, basically
	 * @return copy of this, with proper attributes and children but
	 *         conservative on "reference" properties
	 */
	public static Element2 deepCloneGraph(Element2 source) {
		copying = true;
		// After the deep clone, references of the clones still point into the source; the loop
		// below redirects those that target an element inside the source graph to the matching
		// clone and keeps references to elements outside it.
		Element2 ret = source.deepClone();
		List target = allElementsOf(ret);
		List source2 = allElementsOf(source);
		for (Iterator ei = target.iterator(); ei.hasNext();) {
			Element2 elem = (Element2) ei.next();
			// redirect references to elements inside the source onto their clones
			for (Iterator pi = propertyKeysMatching(elem, PROP_CI).iterator(); pi.hasNext();) {
				String key = (String) pi.next(); // property name
				if (hasPropertyFlag(elem, key, "L")) {
					List l1 = (List) elem.getProperty(key);
					if (l1 != null) {
						List l2 = new ArrayList();
						for (Iterator li = l1.iterator(); li.hasNext();) {
							Element2 elem2 = (Element2) li.next(); // list element in property "key"
							String type;
							if (source2.contains(elem2)) {
								l2.add(findCloneOf(target, elem2));
								type = "Internal";
							} else {
								l2.add(elem2);
								type = "External";
							}
							if (logger.isLoggable(Level.FINEST)) {
								logger.log(Level.FINEST, "{0} reference: key={1} val={2} of {3}",
										new Object[] { type, key, elem2, elem });
							}
						}
						// The list is replaced by a new one rather than edited in place.
						elem.setProperty(key, l2);
					}
				} else if ("defaultScenario".equals(key) || "trace".equals(key)) {
					// default scenario and trace references are left as they are
					continue;
				} else {
					Element2 target2 = (Element2) elem.getProperty(key);
					if (target2 != null) {
						String type = "";
						if (source2.contains(target2)) {
							elem.setProperty(key, findCloneOf(target, target2));
							type = "Internal";
						} else {
							type = "External";
						}
						if (logger.isLoggable(Level.FINEST)) {
							logger.log(Level.FINEST, "{0} reference: key={1} val={2} of {3}",
									new Object[] { type, key, target2, elem });
						}
					}
				}
			}
		}
		copying = false;
		return ret;
	}

	/**
	 * Only groups have descendants to search; any other element yields an empty list, so all its
	 * references count as external.
	 */
	private static List allElementsOf(Element2 source) {
		List source2;
		if (source instanceof Group) {
			source2 = ((Group) source).findAllElements();
		} else {
			source2 = Collections.EMPTY_LIST;
		}
		return source2;
	}

	/**
	 * Matches through the trace link set on cloning; returns null when no element in target was
	 * cloned from elem2.
	 */
	private static Element2 findCloneOf(List target, Element2 elem2) {
		for (Iterator ei = target.iterator(); ei.hasNext();) {
			Element2 test = (Element2) ei.next();
			if (test.getTrace() == elem2) {
				return test;
			}
		}
		return null;
	}

	/**
	 * Destroys the given elements: detaches their edges and references and
	 * removes them from their parents. Elements collected in the set while
	 * doing so are destroyed in turn; afterwards the former roots are checked
	 * with the fixup visitor.
	 */
	private static void destroyElements(Collection elements, Set rootsToReset) {
		// Roots are collected before anything is detached, because removeElement clears the parent
		// links needed to find them; the fixup visitor runs on these roots once all rounds are
		// done.
		Set roots = rootsOf(elements);
		do {
			for (Iterator ci = elements.iterator(); ci.hasNext();) {
				Element2 element = (Element2) ci.next();
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Destroying {0} \"{1}\"",
							new Object[] { element.getClass().getName(), element });
				}
				if (element instanceof IEdge) {
					IEdge inter = (IEdge) element;
					inter.setTo(null);
					inter.setFrom(null);
				}
				if (hasSingleRef(element)) {
					element.setProperty("ref", null);
				}
				if (hasPropertyFlag(element, "refs", "IL")) {
					element.setProperty("refs", null);
				}
				IEdge[] edges = (IEdge[]) element.getIncoming().toArray(EMPTY_EDGES);
				for (int i = 0; i < edges.length; i++) {
					IEdge e = edges[i];
					e.setTo(null);
					rootsToReset.add(e);
				}
				edges = (IEdge[]) element.getOutgoing().toArray(EMPTY_EDGES);
				for (int i = 0; i < edges.length; i++) {
					IEdge e = edges[i];
					e.setFrom(null);
					rootsToReset.add(e);
				}
				Element2[] references = (Element2[]) element.getReferences().toArray(EMPTY_ELEMENTS);
				for (int i = 0; i < references.length; i++) {
					Element2 ref = references[i];
					if (hasPropertyFlag(ref, "ref", "I")) {
						ref.setProperty("ref", null);
						rootsToReset.add(ref);
					} else if (hasPropertyFlag(ref, "refs", "IL")) {
						ref.removeProperty("refs", element);
					}
				}
				element.removeElement();
			}
			// Edges and referrers whose ends were cleared above, and elements queued by nested
			// destroy calls, form the next round; the loop stops once a round adds nothing.
			elements = new ArrayList(rootsToReset);
			rootsToReset.clear();
		} while (elements.size() > 0);
		acceptVisitor(roots);
	}

	/**
	 * Destroys the element. If a destruction is already running in the
	 * current thread, the element is only queued and destroyed by that run.
	 */
	public static void destroy(Element2 element) {
		Thread currentThread = Thread.currentThread();
		// The set doubles as a per-thread marker: while it exists, a destroy call made during the
		// destruction (for example from removeElement) only queues its element, and the outer run
		// destroys it in a later round.
		Set rootsToReset = (Set) threadSets.get(currentThread);
		if (rootsToReset == null) {
			rootsToReset = new HashSet();
			threadSets.put(currentThread, rootsToReset);
			try {
				destroyElements(Collections.singleton(element), rootsToReset);
			} finally {
				// Removing the entry ends the run; the next destroy call in this thread starts a new
				// one.
				threadSets.remove(currentThread);
			}
		} else {
			rootsToReset.add(element);
		}
	}

	/**
	 * Elements that have no parent contribute no root; for the others the topmost ancestor is
	 * added, once per distinct root.
	 */
	private static Set rootsOf(Collection elements) {
		Set roots = new HashSet();
		for (Iterator ei = elements.iterator(); ei.hasNext();) {
			Element2 parent, element = (Element2) ei.next();
			parent = element.getParentElement();
			if (parent == null) {
				continue;
			}
			while (parent != null) {
				element = parent;
				parent = element.getParentElement();
			}
			roots.add(element);
		}
		return roots;
	}

	private static void acceptVisitor(Collection rootsToReset) {
		Element2[] elements = (Element2[]) rootsToReset.toArray(EMPTY_ELEMENTS);
		for (int i = 0; i < elements.length; i++) {
			elements[i].accept(checkVisitor);
		}
	}

	/**
	 * Utility method used in finding setter and getters.
	 * 
	 * @param v
	 *            ordinary string
	 * @return string with first character capitalized
	 */
	public static String capitalize(String v) {
		if (v.length() == 0) {
			return v;
		} else {
			StringBuffer buf = new StringBuffer(v);
			buf.setCharAt(0, Character.toUpperCase(buf.charAt(0)));
			return buf.toString();
		}
	}

	/**
	 * An element is a root if it is not null and has no parent element.
	 */
	public static boolean isRoot(Element2 child) {
		return child == null ? false : child.getParentElement() == null;
	}

	/**
	 * Allows comparison of objects, nulls not forbidden.
	 * 
	 * @param v1
	 *            an object to be compared
	 * @param v2
	 *            another object to be compared
	 * @return whether both are null, or v1 equals v2
	 */
	public static boolean equalsNullSafe(Object v1, Object v2) {
		if (v1 == null) {
			return v2 == null;
		} else {
			return v1.equals(v2);
		}
	}

	/**
	 * Allows verification for content of a String, nulls not forbidden.
	 * 
	 * @param str
	 *            a string to be verified
	 * @return whether str is null or empty
	 */
	public static final boolean isEmptyString(String str) {
		return str == null || "".equals(str);
	}

	/**
	 * Finds the first element referenced by topLevel that is contained in
	 * source and is exactly of the class ofClass.
	 * 
	 * @param topLevel
	 *            element whose references are inspected
	 * @param source
	 *            element that must contain the result
	 * @param ofClass
	 *            exact class of the result
	 * @return the first matching reference, or <code>null</code>
	 */
	public static Element2 findReferenceOfClass(Element2 topLevel,
			Element2 source, Class ofClass) {
		Collection refs = topLevel.getReferences();
		for (Iterator ri = refs.iterator(); ri.hasNext();) {
			Element2 target = (Element2) ri.next();
			if (source.containsElement(target) && target.getClass() == ofClass) {
				return target;
			}
		}
		return null;
	}

	/**
	 * Finds all elements referenced by topLevel that are contained in source
	 * and are exactly of the class ofClass.
	 * 
	 * @param topLevel
	 *            element whose references are inspected
	 * @param source
	 *            element that must contain the results
	 * @param ofClass
	 *            exact class of the results
	 * @return matching references, in the order of topLevel's references
	 */
	public static List findReferencesOfClass(Element2 topLevel, Element2 source,
			Class ofClass) {
		List ret = new ArrayList();
		Collection refs = topLevel.getReferences();
		for (Iterator ri = refs.iterator(); ri.hasNext();) {
			Element2 target = (Element2) ri.next();
			if (source.containsElement(target) && target.getClass() == ofClass) {
				ret.add(target);
			}
		}
		return ret;
	}

	public static boolean hasProject(Arrow r) {
		return !(r == null || r.getProject() == null);
	}

	/**
	 * Returns the nearest enclosing Scenario, or null when there is none.
	 */
	public static Scenario getScenario(Element2 elem) {
		return (Scenario) elem.getAncestorByClass(Scenario.class);
	}

	/**
	 * Returns null when elem is null or lies outside a project or a scenario; without a target
	 * class the search uses elem's own class.
	 */
	public static List findTraceElements(Element2 elem, Class targetClass) {
		if (elem == null) {
			return null;
		}
		Project project = elem.getProject();
		if (project == null) {
			return null;
		}
		Scenario s = getScenario(elem);
		if (s == null) {
			return null;
		}
		Class classToFind = targetClass == null ? elem.getClass() : targetClass;
		// find all elements of classToFind whose trace is elem
		return project.findElementsByClassAndProperty(classToFind, "trace", elem, 2);
	}

	public static boolean checkDuplicateName(final String newName, Element2 editedElement, Project project,
			boolean showMessage) {
		if (project != null) {
			Class ec = editedElement.getClass();
			// Non-level resources and milestones are looked up as Resource, so their names must be
			// unique among resources.
			if (ec == NonlevelResource.class || ec == Milestone.class) {
				ec = Resource.class;
			}
			List factors = project.findElementsByClassAndProperty(ec, "name", newName, 2);

			int count = factors.size();
			// More than one element with the name is treated as a broken model and throws.
			if (count > 1) {
				throw new RuntimeException("no factors can have same name");
			}
			if (count == 1) {
				Element2 result = (Element2) factors.get(0);
				// Finding only the edited element itself is not a duplicate.
				if (result != editedElement) {
					final String title = I18N.get("Errors").getString("DecisiveGraphModel.duplicate_name_error_title");
					final String message = I18N.get("Errors").getString("DecisiveGraphModel.duplicate_name_error_{0}",
							newName);
					if (showMessage) {
						// The dialog is queued on the Swing event thread so the caller returns at
						// once.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								Toolkit.getDefaultToolkit().beep();
								// Show a warning message
								JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
							}
						});
					}
					return true;
				}
			}
		}
		return false;
	}

	public static boolean checkForbiddenChars(String newName, boolean showMessage) {
		char[] forbiddenChars = new char[] { '[', ']', '{', '}', '#' };
		String fCharSet = new String(forbiddenChars);

		for (int i = 0; i < forbiddenChars.length; i++) {
			char x = forbiddenChars[i];

			for (int j = 0; j < newName.length(); j++) {
				if (newName.charAt(j) == x) {
					// The beep sounds even when showMessage is false; only the dialog depends on
					// it.
					Toolkit.getDefaultToolkit().beep();
					// Show a warning message
					String title = I18N.get("Errors").getString("ModelUtilities_forbiddenFactorNameChar");
					String message = I18N.get("Errors").getString("ModelUtilities_forbiddenFactorNameChars_{0}",
							fCharSet);
					if (showMessage) {
						JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Maps each character rejected by checkForbiddenChars to an allowed one, so "a[1]#" becomes
	 * "a(1)*".
	 */
	public static String replaceForbiddenChars(String newName) {
		String s = newName;

		s = s.replace('[', '(');
		s = s.replace(']', ')');
		s = s.replace('{', '(');
		s = s.replace('}', ')');
		s = s.replace('#', '*');
		return s;
	}

	public static void clearInputManips(Factor f) {
		Element2 parent = f.getParentElement();

		try {
			// A formula that parses as a plain number keeps its input manipulations; any other
			// formula text has them removed.
			Double.parseDouble(f.getFormulaText());
		} catch (Exception ex) {
			/*
			 * if the f has manipulations then remove them.
			 */
			if (parent != null) {
				// The factor must lie within a scenario once it has a parent.
				Scenario scen = (Scenario) f.getAncestorByClass(Scenario.class);
				List allManips = scen.findElementsByRef(f, InputManip.class);

				for (Iterator mi = allManips.iterator(); mi.hasNext();) {
					InputManip m = (InputManip) mi.next();
					Element2 manipParent = m.getParentElement();
					manipParent.removeElement(m);
				}
			}
		}
	}

	public static void resetBoxCoords(Scenario s) {
		List boxes = ProjectQueries.listScenarioElements(s, Box.class);
		for (int i = 0; i < boxes.size(); i++) {
			Box b = (Box) boxes.get(i);
			b.setNavcoords("paramForBeanStructure");
		}
	}

	/**
	 * Builds the label shown for an interaction: "+" for none, the user label
	 * if set, nothing for derived interactions, otherwise the polarity symbol
	 * or, when relative, the signed static impact.
	 * 
	 * @param interaction
	 *            an interaction to get the label for
	 * @param relative
	 *            whether the static impact is shown instead of a symbol
	 * @return string to display as label
	 */
	public static String interactionLabel(Interaction interaction, boolean relative) {
		StringBuffer label = new StringBuffer();
		String string = "";
		// Without an interaction the label is "+".
		if (interaction == null) {
			string = "+";
		} else if (interaction != null) {
			if (interaction.getUserLabel()) {
				string = interaction.getLabel();
			} else if ("derived".equals(interaction.getType())) {
				string = "";
			} else {
				// Without relative mode only the sign of the polarity counts: below zero gives the
				// negative symbol, anything else the positive one.
				if (!relative) {
					string = interaction.getPolarity() < 0 ? Interaction.negativeSymbol : Interaction.positiveSymbol;
				} else {
					string = interaction.getLabel();

					double polarity = interaction.getPolarity();

					// In relative mode the static impact replaces the label when it is a number.
					// Example: impact 0.5 with polarity -1 gives "-0.5", with polarity 1 gives
					// "+0.5".
					if (!Double.isNaN(interaction.getStaticImpact())) {
						string = String.valueOf(interaction.getStaticImpact());

						if (polarity < 0.0) {
							string = "-" + string;
						}
					}

					if (polarity > 0.0) {
						string = "+" + string;
					} else {
						// A negative or zero polarity with a blank label and no impact shows "-".
						if ("".equals(string.trim())) {
							string = "-";
						}
					}
				}
			}
		}
		label.append(string);
		return label.toString();
	}

	public static void assignExternalIds(Project project) {
		int count = 1;
		UndoStorage storage = project.getStorage();
		String executionId = "setExternalIds";
		// All id changes run in one undo transaction; an error is recorded on the transaction and
		// the transaction is always ended. Assigning ids is no step of the user's, so the edit is
		// not significant.
		UndoTransaction t = storage.createEdit(
			I18N.get("Undo").getString("UndoableEdit.assignExternalIds"), false);
		try {
			List subsystems = ProjectQueries.listProjectSubsystems(project);
			for (int i = 0; i < subsystems.size(); i++) {
				Subsystem s = (Subsystem) subsystems.get(i);
				// Only subsystems with a blank external id get one; ids already set are kept.
				if ("".equals(s.getExternalId().trim())) {
					String extId = "e" + count;
					int previous = count;
					// Moves count forward until "e" + count is unused. Example: with e1 and e2
					// taken and count at 1, the checks try e1, e2 and stop at e3.
					while (true) {
						// check if extId exists somewhere
						previous = count;
						List exIds = project.findElementsByClassAndProperty(Subsystem.class, "externalId", extId, 2);
						if (exIds.size() >= 1) { // if so, increase count, set new extId
							count++;
							extId = "e" + count;
						}
						if (previous == count) {
							break;
						}
					}
					s.setExternalId(extId);
					// The next blank subsystem starts searching one past the id just assigned.
					count++;
				}
			}
		} catch (Throwable exc) {
			t.rollback(exc, executionId);
		} finally {
			t.end();
		}
	}

	public static String ensureUniqueExternalId(Subsystem s, Project p, String initial) {
		String externalId = initial;
		List exIds = p.findElementsByClassAndProperty(Subsystem.class, "externalId", externalId, 2);
		if (exIds.size() == 0) {
			return externalId;
		} else {
			// On a clash the subsystem gets a fresh id and the initial value is dropped.
			String nextAutoExtID = nextExternalId(p);
			s.setExternalId(nextAutoExtID);
			return nextAutoExtID;
		}
	}

	/**
	 * Returns one past the largest number found after "e" in any subsystem id. Example: ids e3, e7
	 * and ex give e8; ids that do not parse as a number are ignored, and with none found the
	 * result is e1.
	 */
	private static String nextExternalId(Project p) {
		int count = 0;
		List all = p.findElementsByClass(Subsystem.class);
		for (Iterator i = all.iterator(); i.hasNext();) {

			Subsystem ss = (Subsystem) i.next();
			String currentId = ss.getExternalId();
			if (currentId != null && currentId.startsWith("e")) {
				try {
					int associatedCount = Integer.parseInt(currentId.substring(1, currentId.length()));
					if (associatedCount > count) {
						count = associatedCount;
					}
				} catch (NumberFormatException exc) {

				}
			}
		}
		return "e" + (count + 1);
	}

	/**
	 * A null arrow counts as valid; an arrow missing an end is not, and neither is one leading
	 * from a resource to a producer.
	 */
	public static boolean isValidArrow(Arrow r) {
		if (r != null) {
			Box f = (Box) r.getFrom();
			Box t = (Box) r.getTo();

			if (f == null || t == null) {
				return false;
			}

			Element2 start = f.getRef();
			Element2 end = t.getRef();
			if (start instanceof Resource) {
				if (end instanceof Producer) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * <p>
	 * Whether any factor in the scenario is marked for analysis.
	 * </p>
	 * 
	 * @param p
	 *            scenario.
	 * @return true if at least one factor has "analyseFactor" set.
	 */
	public static boolean hasAnalysedFactors(Scenario p) {
		// True if at least one factor has analyseFactor set to true.
		List test = p.findElementsByClassAndProperty(Factor.class, "analyseFactor", Boolean.TRUE, 2);
		return test.size() > 0;
	}

	/**
	 * Returns name, or name followed by a dash and the first number that makes it unique among the
	 * names of elems.
	 */
	public static String uniqueNameDashed(String name, List elems) {
		StringBuffer buf = new StringBuffer();
		Set taken = new HashSet();
		for (Iterator ei = elems.iterator(); ei.hasNext();) {
			Element2 ntElem = (Element2) ei.next();
			taken.add(ntElem.getName());
		}
		if (taken.contains(name)) {
			int num = 1;
			// ok create new indexed name
			buf.setLength(0);
			buf.append(name).append("-");
			// The buffer is cut back to name plus the dash before each new number. Example: with
			// "A" and "A-1" taken the result is "A-2".
			buf.setLength(name.length() + 1);
			buf.append(num++);
			while (taken.contains(buf.toString())) {
				buf.setLength(name.length() + 1);
				buf.append(num++);
			}
			name = buf.toString();
		}
		return name;
	}

	/**
	 * Returns name, or name followed by a space and the first number that
	 * makes it unique among the names of elems.
	 * 
	 * @param name
	 * @param elems
	 * @return a name not used by any of elems
	 */
	public static String uniqueNameSpaced(String name, List elems) {
		StringBuffer buf = new StringBuffer();
		Set taken = new HashSet();
		for (Iterator ei = elems.iterator(); ei.hasNext();) {
			Element2 ntElem = (Element2) ei.next();
			taken.add(ntElem.getName());
		}
		if (taken.contains(name)) {
			int num = 1;
			// ok create new indexed name
			buf.setLength(0);
			buf.append(name).append(" ");
			// The buffer is cut back to name plus the space before each new number. Example: with
			// "A" and "A 1" taken the result is "A 2".
			buf.setLength(name.length() + 1);
			buf.append(num++);
			while (taken.contains(buf.toString())) {
				buf.setLength(name.length() + 1);
				buf.append(num++);
			}
			name = buf.toString();
		}
		return name;
	}

	/**
	 * <p>
	 * Finds the "other end" of the passed Interaction.
	 * </p>
	 * 
	 * @param end1
	 *            one end of the edge for which to find the other end.
	 * @param edge
	 *            an interaction.
	 * @return to if from is end of interaction, else from of interaction.
	 */
	public static Element2 otherEnd(Element2 end1, Interaction edge) {
		Element2 from = edge.getFrom();
		// Returns from unless end1 is the from end; an end1 that is neither end also yields from.
		return (end1 != from) ? from : edge.getTo();
	}

	/**
	 * <p>
	 * Searches the charts and tables of all simulation cockpits and collects
	 * the factors owning the simulation series shown in their first curve
	 * group.
	 * </p>
	 */

	public static List findCurveSourceFactors(Project project) {
		ArrayList sourceFactors = new ArrayList();
		List cockpits = ProjectQueries.listSimCockpits(project);
		for (int i = 0; i < cockpits.size(); i++) {
			SimCockpit cockpit = (SimCockpit) cockpits.get(i);
			List charts = cockpit.findElementsByClass(Chart.class);
			List tables = cockpit.findElementsByClass(Table.class);
			for (Iterator ci = charts.iterator(); ci.hasNext();) {
				Chart chart = (Chart) ci.next();
				addSeriesFactors(new ArrayList(chart.findElementsByClass(CurveGroup.class)), sourceFactors);
			}
			for (Iterator ti = tables.iterator(); ti.hasNext();) {
				Table table = (Table) ti.next();
				addSeriesFactors(new ArrayList(table.findElementsByClass(CurveGroup.class)), sourceFactors);
			}
		}
		return sourceFactors;
	}

	private static void addSeriesFactors(List curves, List sourceFactors) {
		if (!curves.isEmpty()) {
			// Only the first curve group of each chart or table is read.
			CurveGroup curveGroup = (CurveGroup) curves.get(0);
			for (Iterator ci = curveGroup.getRefs().iterator(); ci.hasNext();) {
				Curve curve = (Curve) ci.next();
				ChartData series = curve.getRefAsIXYSeries();
				// Only simulation series count, and only when their parent is a factor; a factor
				// already collected is not added twice.
				if (series instanceof SimSeries) {
					Element2 sourceFactor = ((Element2) series).getParentElement();
					if (sourceFactor instanceof Factor) {
						if (!sourceFactors.contains(sourceFactor)) {
							sourceFactors.add(sourceFactor);
						}
					}
				}
			}
		}
	}

	/**
	 * Each notification method returns quietly when an argument, the project or its listener list
	 * is null.
	 */
	public static void fireElementChanged(Element2 currentElement) {
		if (currentElement == null) {
			return;
		}
		Project pr = currentElement.getProject();
		if (pr == null) {
			return;
		}
		List listeners = pr.getModelListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			SubsystemChangeListener l = (SubsystemChangeListener) i.next();
			l.elementChanged(currentElement);
		}
	}

	public static void fireElementUpdated(Element2 currentElement, boolean force) {
		if (currentElement == null) {
			return;
		}
		Project pr = currentElement.getProject();
		if (pr == null) {
			return;
		}
		List listeners = pr.getModelListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			SubsystemChangeListener l = (SubsystemChangeListener) i.next();
			Element2 el = currentElement;
			// For a Box the listeners receive the element it refers to instead of the box.
			if (currentElement instanceof Box) {
				currentElement = ((Box) currentElement).getRef();
			}
			l.elementUpdated(currentElement, force);
		}
	}

	public static void fireSubsystemConnected(Subsystem frm, Subsystem to) {
		if (to == null) {
			return;
		}
		if (frm == null) {
			return;
		}
		Project pr = frm.getProject();
		if (pr == null) {
			return;
		}
		List listeners = pr.getModelListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			SubsystemChangeListener l = (SubsystemChangeListener) i.next();
			l.connectSubsystems(frm, to);
		}
	}

	public static void fireAggregateAdded(Subsystem parent, Aggregate g) {
		if (g == null) {
			return;
		}
		if (parent == null) {
			return;
		}
		Project pr = parent.getProject();
		if (pr == null) {
			return;
		}
		List listeners = pr.getModelListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			SubsystemChangeListener l = (SubsystemChangeListener) i.next();
			l.attachAggregate(parent, g);
		}
	}

	public static void fireSubsystemRemoved(Subsystem frm, Subsystem to) {
		if (to == null) {
			return;
		}
		if (frm == null) {
			return;
		}
		Project pr = frm.getProject();
		if (pr == null) {
			return;
		}
		List listeners = pr.getModelListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			SubsystemChangeListener l = (SubsystemChangeListener) i.next();
			l.disconnectSubsystems(frm, to);
		}
	}

	/**
	 * <p>
	 * Notifies the project's model listeners that a factor was removed from a
	 * subsystem.
	 * </p>
	 * 
	 * @param subsystem
	 *            the subsystem that was modified.
	 * @param f
	 *            the factor that was removed.
	 */
	public static void fireFactorUnassigned(Subsystem subsystem, Factor f) {
		if (f == null) {
			return;
		}
		if (subsystem == null) {
			return;
		}
		Project project = subsystem.getProject();
		if (project == null) {
			return;
		}
		List listeners = project.getModelListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator li = listeners.iterator(); li.hasNext();) {
			SubsystemChangeListener l = (SubsystemChangeListener) li.next();
			l.detachFactor(subsystem, f);
		}
	}

	/**
	 * Notify that a new cockpit has been registered in a cockpit container.
	 * Nothing is notified unless the container lies within a scenario.
	 * 
	 * @param container
	 *            container just notified
	 * @param cockpit
	 *            element added to cockpit container
	 */
	public static void notifyCockpitAdded(SimCockpitContainer container, SimCockpit cockpit) {
		if (cockpit == null) {
			return;
		}
		if (container == null) {
			return;
		}
		Scenario scenario = (Scenario) ((Group) container).getAncestorByClass(Scenario.class);
		if (scenario == null) {
			return;
		}
		// The added notification goes to the container's listeners, while removal and update
		// notify the scenario's listeners.
		List listeners = container.getSimCockpitListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator li = listeners.iterator(); li.hasNext();) {
			CockpitListener l = (CockpitListener) li.next();
			l.attachCockpit(container, cockpit);
		}

	}

	/**
	 * Notify that a cockpit has been removed from a cockpit container.
	 * Nothing is notified unless the container lies within a scenario.
	 * 
	 * @param container
	 *            container just notified
	 * @param cockpit
	 *            element removed from cockpit container
	 */
	public static void notifyCockpitRemoved(SimCockpitContainer container, SimCockpit cockpit) {
		if (cockpit == null) {
			return;
		}
		if (container == null) {
			return;
		}
		Scenario scenario = (Scenario) ((Group) container).getAncestorByClass(Scenario.class);
		if (scenario == null) {
			return;
		}
		List listeners = scenario.getSimCockpitListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator li = listeners.iterator(); li.hasNext();) {
			CockpitListener l = (CockpitListener) li.next();
			l.detachCockpit(container, cockpit);
		}
	}

	/**
	 * Notify that a cockpit has been updated in a cockpit container.
	 * Nothing is notified unless the container lies within a scenario.
	 * 
	 * @param container
	 *            container just notified
	 * @param cockpit
	 *            element updated in cockpit container
	 */
	public static void notifyCockpitUpdated(SimCockpitContainer container, SimCockpit cockpit) {
		if (cockpit == null) {
			return;
		}
		if (container == null) {
			return;
		}
		Scenario scenario = (Scenario) ((Group) container).getAncestorByClass(Scenario.class);
		if (scenario == null) {
			return;
		}
		List listeners = scenario.getSimCockpitListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator li = listeners.iterator(); li.hasNext();) {
			CockpitListener l = (CockpitListener) li.next();
			l.attachElement(container, cockpit);
		}

	}

	/**
	 * Notify that an element contained in a scenario (or that is a scenario)
	 * has been changed.
	 * 
	 * @param elem
	 *            scenario element which has been changed
	 */
	public static void notifyScenarioElementChanged(Element2 elem) {
		if (elem == null) {
			return;
		}
		Scenario scenario = (Scenario) elem.getAncestorByClass(Scenario.class);
		if (scenario == null) {
			return;
		}
		List listeners = scenario.getSimCockpitListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator li = listeners.iterator(); li.hasNext();) {
			CockpitListener l = (CockpitListener) li.next();
			l.elementChanged(elem);
		}
	}

	/**
	 * <p>
	 * An aggregate is removed in a subsystem.
	 * </p>
	 * 
	 * @param subsystem
	 *            the subsystem where the aggregate was removed.
	 * @param g
	 *            the aggregate that was removed.
	 */
	public static void fireAggregateRemoved(Subsystem subsystem, Aggregate g) {
		if (g == null) {
			return;
		}
		if (subsystem == null) {
			return;
		}
		Project project = subsystem.getProject();
		if (project == null) {
			return;
		}
		List listeners = project.getModelListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator li = listeners.iterator(); li.hasNext();) {
			SubsystemChangeListener l = (SubsystemChangeListener) li.next();
			l.detachAggregate(subsystem, g);
		}
	}

	/**
	 * <p>
	 * Notifies the project's model listeners that a factor was added to a
	 * subsystem.
	 * </p>
	 * 
	 * @param subsystem
	 *            the subsystem that was modified.
	 * @param f
	 *            the factor that was added.
	 */
	public static void fireFactorAssigned(Subsystem subsystem, Factor f) {
		if (f == null) {
			return;
		}
		if (subsystem == null) {
			return;
		}
		Project project = subsystem.getProject();
		if (project == null) {
			return;
		}
		List listeners = project.getModelListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator li = listeners.iterator(); li.hasNext();) {
			SubsystemChangeListener l = (SubsystemChangeListener) li.next();
			l.attachFactor(subsystem, f);
		}
	}

	public static void fireFactorMoved(Subsystem oldParent, Factor f, Subsystem newParent) {
		if (f == null) {
			return;
		}
		if (newParent == null) {
			return;
		}
		Project project = f.getProject();
		if (project == null) {
			return;
		}
		List listeners = project.getModelListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator li = listeners.iterator(); li.hasNext();) {
			SubsystemChangeListener l = (SubsystemChangeListener) li.next();
			l.attachFactorBetween(oldParent, f, newParent);
		}
	}

	public static void fireAggregateMoved(Subsystem oldParent, Aggregate g, Subsystem newParent) {
		if (g == null) {
			return;
		}
		if (newParent == null) {
			return;
		}
		Project project = g.getProject();
		if (project == null) {
			return;
		}
		List listeners = project.getModelListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator li = listeners.iterator(); li.hasNext();) {
			SubsystemChangeListener l = (SubsystemChangeListener) li.next();
			l.attachAggregateBetween(oldParent, g, newParent);
		}
	}

	/**
	 * Destroys the project on a separate low-priority thread; AppUtils.destroying is true while
	 * project.destroy runs.
	 */
	public static void destroyProjectAsync(final Project project) {
		Runnable task = new Runnable() {
			public void run() {
				de.fenmedor.AppUtils.destroying = true;
				project.destroy();
				de.fenmedor.AppUtils.destroying = false;
			}
		};
		Thread t = new Thread(task);
		t.setPriority(3);
		t.start();
	}

	public static void fireSubsystemMoved(Subsystem ancestor, Subsystem ss, Subsystem old) {
		if (ss == null) {
			return;
		}
		if (old == null) {
			return;
		}
		Project pr = ss.getProject();
		if (pr == null) {
			return;
		}
		List listeners = pr.getModelListeners();
		if (listeners == null) {
			return;
		}
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			SubsystemChangeListener l = (SubsystemChangeListener) i.next();
			l.attachSubsystemBetween(old, ss, ancestor);
		}
	}

	/**
	 * <p>
	 * This method checks whether there is an interaction between the two
	 * factors
	 * </p>
	 * 
	 * @param factor1
	 *            the starting point of an interaction.
	 * @param factor2
	 *            the endpoint of the interaction.
	 * @return whether an interaction exists.
	 */

	public static boolean hasInteractionTo(Factor factor1, Factor factor2) {
		Collection outgoing = factor1.getOutgoing();
		for (Iterator i = outgoing.iterator(); i.hasNext();) {
			Element2 elem = (Element2) i.next();
			if (elem instanceof Interaction) {
				Interaction intr = (Interaction) elem;
				// Compares with equals, so an interaction whose to end is missing would throw
				// here.
				if (intr.getTo().equals(factor2)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes all characters that are not allowed in XML text.
	 * 
	 * @param input
	 * @return the filtered text, or "" for null or empty input
	 */
	public static String stripInvalidChars(String input) {
		StringBuffer output = new StringBuffer();
		// sanity checks
		if (input == null || "".equals(input))
			return "";

		int length = input.length();
		for (int i = 0; i < length; i++) {
			char c = input.charAt(i);
			// Keeps tab, newline, carriage return and the character ranges that XML 1.0 allows;
			// other control characters and lone surrogate halves are dropped.
			if (c == 0x9
					|| c == '\n' // 0xa
					|| c == '\r' // 0xd
					|| (c >= 0x20 && c <= 0xD7FF)
					|| (c >= 0xE000 && c <= 0xFFFD)
					|| (c >= 0x10000 && c <= 0x10FFFF)) {
				output.append(c);
			}
		}
		return output.toString();
	}

	/**
	 * <p>
	 * Whether all given arrows are contained in the diagram, or else are all
	 * referenced by the diagram's arrows.
	 * </p>
	 * 
	 * @param diagram
	 *            the diagram to check
	 * @param arrows
	 *            the arrows to look for
	 * @return true if arrows is a subset of the diagram's elements or of the
	 *         references of its arrows
	 */
	public static boolean containsAllArrowRefs(Diagram diagram, List arrows) {
		// Checks direct containment first and only then the elements referred to by the diagram's
		// arrows.
		if (new HashSet(diagram.findAllElements()).containsAll(arrows)) {
			return true;
		} else {
			Set refs = new HashSet();
			for (Iterator ai = diagram.getElementsByClass(Arrow.class).iterator(); ai.hasNext();) {
				Arrow ar = (Arrow) ai.next();
				refs.add(ar.getRef());
			}
			return refs.containsAll(arrows);
		}
	}

	/**
	 * <p>
	 * Sorts a list of model elements by name, ignoring case. The list must
	 * consist of Element2s, else a cast exception is thrown.
	 * </p>
	 * 
	 * @param list
	 *            a list of model elements, or null which is ignored.
	 */
	public static void sortByName(List list) {
		if (list == null) {
			return;
		}
		Collections.sort(list, new Comparator() {
			private int compareElements(Element2 e1, Element2 e2) {
				return e1.getName().compareToIgnoreCase(e2.getName());
			}

			public int compare(Object o1, Object o2) {
				return compareElements((Element2) o1, (Element2) o2);
			}
		});
	}

	/**
	 * Checks whether subsystem is contextElement itself or one of its
	 * ancestors, not counting the root.
	 * 
	 * @param subsystem
	 *            the parent subsystem to check
	 * @param contextElement
	 *            the element to search for in the descendants of the subsystem
	 * @return true if contextElement can be found as descendant of subsystem
	 */
	public static boolean isInSubsystem(Subsystem subsystem, Element2 contextElement) {
		boolean ret = false;
		// The loop stops before the root, so the root itself never matches.
		while (contextElement.getParentElement() != null) {
			if (contextElement == subsystem) {
				ret = true;
			}
			contextElement = contextElement.getParentElement();
		}
		return ret;
	}

	/**
	 * True when ancestor is descendant itself or one of its parents; null on either side gives
	 * false.
	 */
	public static boolean isAncestor(Element2 descendant, Element2 ancestor) {
		if (descendant == null || ancestor == null) {
			return false;
		} else if (descendant == ancestor) {
			return true;
		} else {
			Element2 parent = descendant.getParentElement();
			// Stops at a root, and also at an element that is its own parent, so such a loop
			// cannot recurse forever.
			if (parent != null && parent != descendant) {
				return isAncestor(parent, ancestor);
			} else {
				return false;
			}
		}
	}
}
