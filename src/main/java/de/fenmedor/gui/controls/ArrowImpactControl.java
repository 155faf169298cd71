/*
 * Edits the static impact of an Interaction through four radio buttons and a numeric text field,
 * with a validation report list beneath them. The three preset buttons write fixed magnitudes (25,
 * 17, 10) straight to the interaction, and the user button enables the field instead. The field is
 * bound by an anonymous BeanControl subclass to the nested property "abstraction.staticImpact" of
 * this control, and its errors go into the shared CompositeValidationResultModel shown in the
 * report list. refresh maps the stored magnitude back onto a button. setAbstraction must receive a
 * non-null Interaction before refresh or any button event, since both dereference it.
 */
package de.fenmedor.gui.controls;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.NumberField;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Interaction;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ArrowImpactControl extends AbstractControl {
	private ScreenState2 guiContext;

	private Interaction interaction;

	private final JComponent presentation;

	private final String rowSpecs;

	private final String columnSpecs;

	/**
	 * Magnitude behind the middle button and the value refresh matches for it; unlike the other
	 * presets it is written without the polarity sign.
	 */
	private final int defaultImpact = 17;

	private JRadioButton strongButton, middleButton, weakButton, userButton;

	private BeanControl impactControl;

	private JTextField impactField;

	public ArrowImpactControl(String columnSpecs, String rowSpecs,
	        ScreenState2 guiContext) {
		this.columnSpecs = columnSpecs;
		this.rowSpecs = rowSpecs;
		this.guiContext = guiContext;
		validationModel = new CompositeValidationResultModel();
		// The model is this control, so BeanControl reads and writes
		// getAbstraction().getStaticImpact(); the overrides below turn the stored signed number
		// into a magnitude for display and back into a signed integer string.
		impactControl = new BeanControl(this, "abstraction.staticImpact", new NumberField(
		        guiContext), "text", validator) {
			// Last impact seen, kept with its sign, so a magnitude typed into the field takes the
			// interaction's current sign and bad input can fall back to it.
			private double lastImpact = 0;

			@Override
			protected Object getValue() {
				Interaction iaction = (Interaction) ((ArrowImpactControl) model)
				        .getAbstraction();
				if (iaction == null) {
					return "";
				}
				// Records the stored impact before converting, so displayStringToValue signs the
				// parsed magnitude from the interaction's current sign; super.getValue only
				// decides null versus non-null there, the number itself is read from impactField.
				final double staticImpact = iaction.getStaticImpact();
				lastImpact = new Double(staticImpact);
				return displayStringToValue((String) super.getValue() );
			}

			@Override
			protected void setValue(Object o) {
				if (o == null) {
					return;
				}
				super.setValue(valueToDisplayString(o.toString()));
			}

			// Stores the signed value in lastImpact and shows its rounded magnitude as a Double
			// string, e.g. "-12.6" gives lastImpact -12.6 and the text "13.0".
			private String valueToDisplayString(String s) {
				String result = null;
				if (s != null) {
					lastImpact = new Double(s);
					int val = (int) Math.round(Math.abs(lastImpact));
					result = new Double(val).toString();
				}
				return result;
			}

			private String displayStringToValue(String text) {
				String result = null;
				if (text != null) {
					// Parses the field text directly; a non-numeric or empty entry falls back to
					// the magnitude of the last stored impact.
					int val;
					try {
						val = (int) Math.round(Math.abs(new Double(impactField.getText())
						        .doubleValue()));
					} catch (NumberFormatException e) {
						val = (int) Math.abs(lastImpact);
					}
					// Entries above 100 fall back to the magnitude of the last stored impact,
					// truncated to int; the val < 0 test cannot hold after Math.abs.
					if (val < 0 || val > 100) {
						val = (int) Math.abs(lastImpact);
					}
					// Worked example with lastImpact -25: text "30" gives val 30 and returns
					// "-30"; text "150" falls back to 25 and returns "-25"; text "abc" also
					// returns "-25".
					if (lastImpact < 0) {
						val = -1 * val;
					}
					result = new Integer(val).toString();
				}
				return result;
			}
		};

		impactControl.setValidationResultModel(validationModel);
		presentation = createPresentation();
	}

	/**
	 * Places the presets in columns 1, 3 and 5 of row 1, the user button over columns 1 to 3 and
	 * the field over columns 4 and 5 of row 3, and the report list across row 5, so columnSpecs
	 * and rowSpecs need at least five columns and five rows.
	 */
	protected JComponent createPresentation() {
		JPanel presentation = new JPanel();
		FormLayout layout = new FormLayout(columnSpecs, rowSpecs);
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);

		strongButton = new FontRadioButton(I18N.get("GUI").getString(
		        "ArrowImpactControl.strong.radioLabel"));
		strongButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				radioStateChanged(e);
			}
		});
		builder.add(strongButton, cc.xy(1, 1));

		middleButton = new FontRadioButton(I18N.get("GUI").getString(
		        "ArrowImpactControl.middle.radioLabel"));
		middleButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				radioStateChanged(e);
			}
		});
		builder.add(middleButton, cc.xy(3, 1));

		weakButton = new FontRadioButton(I18N.get("GUI").getString(
		        "ArrowImpactControl.weak.radioLabel"));
		weakButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				radioStateChanged(e);
			}
		});
		builder.add(weakButton, cc.xy(5, 1));

		userButton = new FontRadioButton(I18N.get("GUI").getString(
		        "ArrowImpactControl.user.radioLabel"));
		userButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				radioStateChanged(e);
			}
		});
		builder.add(userButton, cc.xywh(1, 3, 3, 1));

		// The field is the BeanControl's own presentation, so enabling it here and in refresh
		// governs the same component that write() reads.
		impactField = (JTextField) impactControl.getPresentation();
		builder.add(impactField, cc.xywh(4, 3, 2, 1));
		builder.add(ValidationResultViewFactory.createReportList(validationModel), cc
		        .xywh(1, 5, 5, 1));

		// Grouping makes the buttons mutually exclusive; radioStateChanged does not test the state
		// change, so it is also called when a button is deselected.
		ButtonGroup group = new ButtonGroup();
		group.add(strongButton);
		group.add(middleButton);
		group.add(weakButton);
		group.add(userButton);
		presentation.setLayout(new BorderLayout());
		presentation.add(builder.getPanel());
		return presentation;
	}

	/**
	 * Selecting a button here fires radioStateChanged, which rewrites that preset and disables the
	 * field; the final setEnabled re-enables the field only for the user button. Example: a stored
	 * impact of -10 selects the weak button and writes "-10" again when the polarity is negative.
	 */
	public void refresh(Object m) {
		impactControl.refresh(m);

		// Needs a non-null interaction; impactControl.refresh above has already reloaded the field
		// text.
		double impact = interaction.getStaticImpact();
		// In the Quantification workspace all inputs are disabled; elsewhere they are enabled
		// again.
		if (isQuantificationWS()) {
			strongButton.setEnabled(!isQuantificationWS());
			weakButton.setEnabled(!isQuantificationWS());
			middleButton.setEnabled(!isQuantificationWS());
			userButton.setEnabled(!isQuantificationWS());
			impactField.setEnabled(!isQuantificationWS());
		}
		else {
			if (Math.abs(impact) == 25) {
				strongButton.setSelected(true);
			} else if (Math.abs(impact) == 10) {
				weakButton.setSelected(true);
			} else if (Math.abs(impact) == defaultImpact) {
				middleButton.setSelected(true);
			} else {
				userButton.setSelected(true);
			}
			strongButton.setEnabled(true);
			weakButton.setEnabled(true);
			middleButton.setEnabled(true);
			userButton.setEnabled(true);
			impactField.setEnabled(userButton.isSelected());
		}
	}

	/**
	 * Each preset is written at once and the field is disabled; only the user button leaves the
	 * field open for typing.
	 */
	private void radioStateChanged(ItemEvent e) {
		impactField.setEnabled(false);
		Object source = e.getSource();
		// A negative polarity prefixes "-", e.g. polarity -1 and the strong button give -25.0.
		String negation = (interaction.getPolarity() < 0) ? "-" : "";
		if (source == strongButton) {
			interaction.setStaticImpact(new Double(negation + "25"));
		} else if (source == middleButton) {
			interaction.setStaticImpact(new Double(defaultImpact));
		} else if (source == weakButton) {
			interaction.setStaticImpact(new Double(negation + "10"));
		} else {
			// User
			impactField.setEnabled(true);
		}

		// Reloads the field from the interaction so it shows the magnitude of the preset just
		// written.
		impactControl.refresh(null);
	}

	public Object getAbstraction() {
		return interaction;
	}

	/**
	 * A null interaction is stored but nothing is refreshed; otherwise the validator is given it
	 * and the display is refreshed.
	 */
	public void setAbstraction(Object interaction) {
		this.interaction = (Interaction) interaction;
		if (this.interaction != null) {
			validator.setAbstraction(interaction);
			refresh();
		}
	}

	public JComponent getPresentation() {
		return presentation;
	}
	/**
	 * Validator handed to impactControl; it reports wrongValue when the impact's magnitude exceeds
	 * 100 or when reading it throws, for example with no interaction set.
	 */
	private final AbstractionHolder validator = new AbstractionHolder() {
		public Object getAbstraction() {
			// Returns this anonymous class's name, so BeanControl.write files every result from
			// this control under one fixed key.
			return getClass().getName();
		}

		public ValidationResult validate() {
			ValidationResult result = new ValidationResult();
			try {
				double value = Math.abs(interaction.getStaticImpact());
				if (value < 0 || value > 100) {
					result.addError(I18N.get("GUI").getString(
					        "ArrowImpactControl.wrongValue"));
				}
			} catch (Exception e) {
				result.addError(I18N.get("GUI").getString(
				        "ArrowImpactControl.wrongValue"));
			}
			return result;
		}

		@Override
		public void setAbstraction(Object abstraction) {
		}
	};

	public void dispose() {
	}

	@Override
	public ValidationResultModel getValidationResultModel() {
		return validationModel;
	}

	/**
	 * Requires the screen state's model to have a current workstep, whose name is compared with
	 * "Quantification".
	 */
	private boolean isQuantificationWS () {
		ContextManager2 cm = guiContext.getModel();
		return "Quantification".equals(cm.getCurrentWorkstep().getName());
	}
}
