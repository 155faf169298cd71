/*
 * Maps a model property onto a combo box through two parallel arrays: labels are shown, values are
 * stored, matched by index. Selecting an entry writes values[selectedIndex] to the model through
 * PropertyUtils, and refresh selects the entry whose value equals the model's current value.
 * Reflection failures are printed, not thrown. The "timeUnit" property is only reloaded in the
 * "Project_definition" workstep.
 */
package de.fenmedor.gui.controls;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.model.ContextManager2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.apache.commons.beanutils.PropertyUtils;

public class ComboBoxControl extends AbstractGenericControl {

	private ScreenState2 guiContext;

	/**
	 * Also runs when refresh calls setSelectedIndex, so refreshing writes back the value just
	 * read.
	 */
	private final ActionListener selectionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			writeProperty();
		}
	};

	private Object[] values;

	private String[] labels;

	private String propertyName;

	public ComboBoxControl(Object m, ScreenState2 guiContext, String propertyName,
	        Object[] values, String[] labels) {
		this.guiContext = guiContext;
		this.values = values;
		this.labels = labels;
		this.propertyName = propertyName;
		// The combo box has to exist before setAbstraction, since refresh selects into it.
		presentation = createPresentation();
		setAbstraction(m);
	}

	public JComboBox getComboBox() {
		return (JComboBox) presentation;
	}

	private JComponent createPresentation() {
		JComboBox comboBox = new StyledComboBox(labels);
		comboBox.addActionListener(selectionListener);
		comboBox.setFont(GuiUtilities.getDefaultFont());
		return comboBox;
	}

	@Override
	protected void writeProperty() {
		if (model == null) {
			return;
		}
		try {
			// With no selection the index is -1 and the array access throws, which none of the
			// catch clauses handle.
			int index = ((JComboBox) presentation).getSelectedIndex();
			Object value = values[index];
			PropertyUtils.setProperty(model, propertyName, value);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	public void refresh(Object m) {
		if (model == null) {
			return;
		}

		// the time unit is only refreshed in the project definition workspace
		ContextManager2 cm=guiContext.getModel();
		if( "timeUnit".equals(propertyName)&& !"Project_definition".equals(cm.getCurrentWorkstep().getName()) ) {
			return;
		}

		try {
			Object value = PropertyUtils.getProperty(model, propertyName);
			// If no value matches, the selection stays as it was; with duplicate values the last
			// match is selected.
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(value)) {
					((JComboBox) presentation).setSelectedIndex(i);
				}
			}

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
}
