/*
 * Edits the "unit" property of an Element2 through an editable combo box listing the unit labels
 * of the shared UnitCollection, optionally with a button beside it bound to a registry action.
 * Selecting or typing a unit and leaving the box calls writeProperty, which normalises the text
 * and stores it. A property change on the element calls refresh, which selects the stored unit in
 * the box. setAbstraction must supply an element before any write, because writeProperty reads the
 * property without a null check.
 */
package de.fenmedor.gui.controls;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.methods.unit.UnitException;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.util.LogConfigurator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;
import javax.swing.text.JTextComponent;

public class UnitControl extends AbstractControl {

	private Logger logger = Logger.getLogger(this.getClass().getPackage()
			.getName());

	private final JComponent presentation;

	private final JComboBox unitBox;

	private final MutableComboBoxModel unitModel;

	private JButton actionButton;

	private final IActionRegistry registry;

	private final UnitCollection units = UnitCollection.getInstance();

	private final boolean hasButton;

	private Element2 property;

	/**
	 * Set after a unit fails to normalise, so the next call to writeProperty only resets the flag
	 * and writes nothing.
	 */
	private boolean suppressed = false;

	private final PropertyChangeListener listener = new PropertyChangeListener() {
		public void propertyChange(final PropertyChangeEvent evt) {
			UnitControl.this.refresh();
		}
	};

	public UnitControl(final IActionRegistry reg, final boolean buttonVisible,
			final boolean compact) {
		this.registry = reg;
		this.hasButton = buttonVisible;
		if (buttonVisible) {
			this.actionButton = new StyledButton();
		}
		// createUnitBox registers writeAction, which is already assigned because field
		// initialisers run before the constructor body.
		this.unitBox = createUnitBox();
		this.unitModel = (MutableComboBoxModel) this.unitBox.getModel();
		this.presentation = createPresentation(compact);
	}

	public UnitControl(final IActionRegistry registry, final boolean buttonVisible) {
		this(registry, buttonVisible, false);
	}

	private JPanel createPresentation(final boolean compact) {
		final StringBuilder colSpec = new StringBuilder();
		if (compact) {
			colSpec.append("150dlu,");
		} else {
			// the box takes what the button beside it leaves of the cell
			colSpec.append("fill:0:grow,");
		}
		colSpec.append("7dlu");
		// The third column is sized to the button when there is one; otherwise a 24dlu spacer is
		// kept and the box spans all three columns.
		colSpec.append(this.hasButton ? ",pref" : ",24dlu");
		final FormLayout rLayout = new FormLayout(colSpec.toString(), "14dlu");
		final PanelBuilder rPanelBuilder = new PanelBuilder(rLayout);
		final CellConstraints cc = new CellConstraints();
		if (this.hasButton) {
			rPanelBuilder.add(this.unitBox, cc.xy(1, 1));
			rPanelBuilder.add(this.actionButton, cc.xy(3, 1));
		} else {
			rPanelBuilder.add(this.unitBox, cc.xywh(1, 1, 3, 1));
		}
		return rPanelBuilder.getPanel();
	}

	private JComboBox createUnitBox() {
		final JComboBox jcb = new StyledComboBox(this.units.getUnitsByLabel()
				.keySet().toArray());
		jcb.addActionListener(this.writeAction);
		jcb.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent fe) {
				Component c = fe.getComponent();
				if (c instanceof JTextComponent) {
					if (((JTextComponent) c).isEditable()) {
						UnitControl.this.writeProperty();
					}
				} else {
					if (c.isEnabled()) {
						UnitControl.this.writeProperty();
					}
				}
			}
		});
		jcb.setEditable(true);
		jcb.setEnabled(true);
		return jcb;
	}

	protected final IDecisiveAction writeAction = new AbstractDecisiveAction() {

		@Override
		public void actionPerformed(final ActionEvent e) {
			writeProperty();
		}
	};

	/**
	 * Writes the property from the internal unit box.
	 * 
	 */
	public void writeProperty() {
		String unitLabel = (String) this.unitBox.getSelectedItem();
		String currentUnit = (String) this.property.getProperty("unit");

		if (this.suppressed) {
			this.suppressed = false;
		} else {
			// Nothing is written when the box already shows the stored unit; an empty entry
			// becomes the dimensionless label, so clearing the box stores dimensionless.
			if (!ModelUtilities.equalsNullSafe(unitLabel, currentUnit)) {
				if (ModelUtilities.isEmptyString(unitLabel)) {
					unitLabel = UnitCollection.dimensionlessLabel;
				}
				if (UnitCollection.dimensionlessLabel.equals(unitLabel)) {
					this.property.setProperty("unit",
							UnitCollection.dimensionlessLabel);
				} else {
					String newUnit = null;

					try {
						// A label that cannot be normalised is reported as a user error and
						// nothing is stored.
						newUnit = this.units.normalizeUnit(unitLabel);
					} catch (final UnitException ue) {
						LogConfigurator.getErrorHandler().userError(
								"UnitControl.Couldnt_create_unit_{0}",
								unitLabel);
						this.suppressed = true;
						return;
					}

					// A normalised unit not yet in the list is added so later selections can pick
					// it; the property is written only when the unit differs from the stored one
					// and is non-empty.
					if (!containsUnit(this.unitModel, newUnit)) {
						this.unitModel.addElement(newUnit);
					}
					if (!newUnit.equals(this.property.getProperty("unit"))
							&& !newUnit.equals("")) {
						this.logger.info(I18N.get("Errors").getString(
								"UnitControl.setProperty_{0}_{1}", "unit",
								newUnit));
						this.property.setProperty("unit", newUnit);
					}
				}
			}
		}
	}

	public void refresh(final Object event) {
		if (this.property != null) {
			// setSelectedItem also fires the box's action event, so writeProperty runs again; with
			// the box now matching the stored unit, it writes nothing.
			this.unitBox
					.setSelectedItem(this.property.getProperty("unit"));
		}
		this.presentation.revalidate();
		this.presentation.repaint();
	}

	private boolean containsUnit(final ComboBoxModel model, final String unit) {
		// Linear scan with a null-safe comparison of each entry.
		for (int i = 0; i < model.getSize(); i++) {
			final String o = (String) model.getElementAt(i);
			if (o != null && o.equals(unit)) {
				return true;
			}
		}
		return false;
	}

	public Object getAbstraction() {
		return this.property;
	}

	/**
	 * The listener is detached, but the property reference is kept.
	 */
	public void dispose() {
		this.presentation.removeAll();
		if (this.property != null) {
			this.property.removePropertyChangeListener(this.listener);
		}
	}

	public void setAbstraction(final Object orientedProperty) {
		// Arguments that are not an Element2, including null, are ignored and keep the current
		// property.
		if (orientedProperty instanceof Element2) {
			final Element2 np = (Element2) orientedProperty;
			if (this.property != null) {
				this.property.removePropertyChangeListener(this.listener);
			}
			this.property = np;
			if (this.property != null) {
				this.property.addPropertyChangeListener(this.listener);
				// Show the new property's unit before any write can read the box.
				refresh(null);
				// Each new property gets a freshly created UnitEditor.open action on the button.
				if (this.hasButton) {
					final IDecisiveAction da = this.registry.createAction(
							"UnitEditor.open", this.property);
					this.actionButton.setAction(da);
				}
			}
		}
	}

	public final JComponent getPresentation() {
		return this.presentation;
	}

}
