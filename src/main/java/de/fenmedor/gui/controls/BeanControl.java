/*
 * Binds one model property to one property of a Swing component through commons-beanutils
 * reflection. setAbstraction and refresh read the model property named propertyName and write it
 * into the component at propertyPath; write reads the component and sets the model property,
 * inside an undo transaction when the model is an Element2 with storage, then stores the
 * validator's result. Writes are triggered by focus loss and, for text fields, by Enter. Access
 * and invocation failures throw a RuntimeException with a localized message, while a missing or
 * unreachable model property is only logged.
 */
package de.fenmedor.gui.controls;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

public class BeanControl extends AbstractGenericControl {
	protected Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
	/**
	 * Property of the model, possibly nested, e.g. "abstraction.staticImpact" in
	 * ArrowImpactControl.
	 */
	protected String propertyName;

	/**
	 * Property of the component holding the value, e.g. "text" or "foreground".
	 */
	protected String propertyPath;

	protected JComponent component;

	public BeanControl(Object m, String propertyName, JComponent presentation,
	        String propertyPath) {
		this(m, propertyName, presentation, propertyPath, true);
	}

	public BeanControl(Object m, String propertyName, JComponent presentation,
	        String propertyPath, boolean hasFocusListener) {
		this.propertyName = propertyName;
		this.presentation = presentation;
		this.propertyPath = propertyPath;
		this.component = presentation;

		if (hasFocusListener) {
			registerFocusListener();
		}
		// Enter writes independently of the focus listener, so the value is committed without
		// leaving the field.
		if (presentation instanceof JTextField) {
			presentation.addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
					if (e.getKeyChar() == '\n') {
						write();
					}
				}
			});
		}
		// Runs last so the listeners are in place before the first value is loaded into the
		// component.
		setAbstraction(m);
	}

	public BeanControl(Object m, String propertyName, JComponent presentation,
	        String propertyPath, ScreenState2 guiContext) {
		this(m, propertyName, presentation, propertyPath, true);
		presentation.addKeyListener(GuiUtilities.createUndoKeyListener(guiContext));
	}

	public BeanControl(Object m, String propertyName, JComponent presentation,
	        String propertyPath, AbstractionHolder validator) {
		this(m, propertyName, presentation, propertyPath);
		this.validator = validator;
	}

	/**
	 * Writes the current value when the component loses the focus.
	 * */

	private final FocusListener focusListener = new FocusAdapter() {

		@Override
		public void focusLost(FocusEvent e) {
			write();
		}
	};

	private AbstractionHolder validator;

	private void registerFocusListener() {
		// For a path with a dot after its first character, such as "a.text", the listener goes on
		// the component returned by the part before the last dot, which must be a JComponent;
		// otherwise it goes on the presentation.
		int lastIndex = this.propertyPath.lastIndexOf(".");
		JComponent target = presentation;
		if (lastIndex > 0) {
			try {
				target = (JComponent) PropertyUtils.getProperty(presentation,
				        this.propertyPath.substring(0, lastIndex));
			} catch (IllegalAccessException e) {
				guierror(e);
			} catch (InvocationTargetException e) {
				guierror(e);
			} catch (NoSuchMethodException e) {
				guierror(e);
			}
		}
		target.addFocusListener(focusListener);
	}

	@Override
	public void setAbstraction(Object m) {
		// The old model's listener is removed before the model is replaced, and a new one is added
		// only when getPCListenerRemover returns one.
		removePCListener();
		model = m;
		if (model == null) {
			pcListenerRemover = null;
		} else {
			pcListenerRemover = getPCListenerRemover();
			if (pcListenerRemover != null) {
				addPCListener();
			}
			setValue(read());
		}
	}

	private void error(Throwable e) {
		throw new RuntimeException(I18N.get("Errors").getString(
		        "property.{0}.not.accessible.in.class.{1}", propertyName, model.getClass()
		                .getName()), e);
	}

	private void warning(Throwable t) {
		logger.log(Level.FINE, "BeanControl, property {0} temporarily not accessible: {1}",
		        new Object[]{propertyName,t.getLocalizedMessage()} );
	}

	@Override
	public void dispose() {
		setAbstraction(null);
		super.dispose();
	}

	public void refresh(Object m) {
		setValue(read());
	}

	/**
	 * IllegalArgumentException, which beanutils also throws for a null intermediate bean in a
	 * nested name, and a missing getter are treated as temporary and give null; access and
	 * invocation failures are thrown.
	 */
	private Object read() {
		if (model != null) {
			try {
				return PropertyUtils.getProperty(model, propertyName);
			} catch (IllegalArgumentException iae) {
				warning(iae);
			} catch (IllegalAccessException iae) {
				error(iae);
			} catch (InvocationTargetException ite) {
				error(ite);
			} catch (NoSuchMethodException nsme) {
				warning(nsme);
			}
		}
		return null;
	}

	private void performWriting(Object value) {
		if (model != null) {
			try {
				// Values flagged by checkInvalidCharacters are not set on the model.
				if (!GuiUtilities.checkInvalidCharacters(value, true)) {
					BeanUtils.setProperty(model, propertyName, value);
				}
			} catch (IllegalAccessException iae) {
				error(iae);
			} catch (InvocationTargetException ite) {
				error(ite);
			} finally {
				// Runs even after a failed or skipped write: if the model's value differs from the
				// component's, refresh reloads the model value so the component shows what was
				// actually stored.
				Object oldValue = getValue();
				Object newValue = read();
				if (!oldValue.equals(newValue)) {
					refresh();
				}
			}
		}
	}

	private void guierror(Throwable t) {
		throw new RuntimeException(I18N.get("Errors").getString(
		        "inputfield.{0}{1}.not.accessible", presentation.getClass().getName(),
		        propertyPath), t);
	}

	protected Object getValue() {
		Object value = null;
		try {
			value = PropertyUtils.getProperty(presentation, propertyPath);
		} catch (IllegalAccessException iae) {
			guierror(iae);
		} catch (InvocationTargetException ite) {
			guierror(ite);
		} catch (NoSuchMethodException nsme) {
			guierror(nsme);
		}
		return value;
	}

	protected void setValue(Object value) {
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,
				        "Setting property={0} value={2} of {1}",
						new Object[]{propertyPath, presentation, (value == null ? value
						        : value.getClass())});
			}
			BeanUtils.setProperty(presentation, propertyPath, value);
		} catch (IllegalAccessException iae) {
			guierror(iae);
		} catch (InvocationTargetException ite) {
			guierror(ite);
		}
	}

	protected void write() {
		Object value = getValue();
		write(value);

		if (validationModel != null && validator != null) {
			// When the validator gives no key, the result is filed under propertyName.
			Object abstraction = validator.getAbstraction();
			if (abstraction == null) {
				abstraction = propertyName;
			}
			validationModel.putResult(abstraction, validator.validate());
		}

	}

	private void write(final Object value) {
		if (model instanceof Element2) {
			UndoStorage storage = ((Element2) model).getStorage();
			// Elements without undo storage are written without an undo transaction.
			if (storage != null) {
				// A failure while writing is passed to abort, and end runs in every case.
				UndoTransaction transaction = storage.createEdit(I18N.get("Undo").getString(
				        "UndoableEdit.fieldProperty_{0}_{1}_{2}", model.toString(),
				        propertyName, value.toString()), false);
				try {
					performWriting(value);
				} catch (Throwable t) {
					transaction.abort(t, null);
				} finally {
					transaction.end();
				}
			} else {
				performWriting(value);
			}
		} else {
			performWriting(value);
		}
	}

	// values are written by write()
	@Override
	protected void writeProperty() {
	}

	/**
	 * Only the control whose component holds the focus writes, which commits an edit still pending
	 * in that field; the list must hold only BeanControls.
	 */
	public static void writeAll(List controls) {
		for (Iterator iter = controls.iterator(); iter.hasNext();) {
			BeanControl control = (BeanControl) iter.next();
			if (control.presentation.isFocusOwner()) {
				control.write();
			}
		}
	}

	public JComponent getComponent() {
		return component;
	}
}
