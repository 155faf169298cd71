package de.fenmedor.gui.controls;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Interaction;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Control for editing the delay of the interaction referenced by an arrow.
 */
public class ArrowDelayControl extends AbstractControl
{
	/** The interaction referenced by the displayed arrow. */
	private Interaction						interaction;

	/** The screen state */
	private ScreenState2							guiContext;

	/** The presentation: the delay radio buttons and the delay text field. */
	private final JComponent				presentation;

	/** The column specification of the form layout. */
	private final String					columnSpec;

	/** The row specification of the form layout. */
	private final String					rowSpec;

	/** A RadioButton for Longterm-Delay. */
	private JRadioButton					longTermButton;

	/** A RadioButton for Mediumterm-Delay. */
	private JRadioButton					mediumTermButton;

	/** A RadioButton for Shortterm-Delay. */
	private JRadioButton					shortTermButton;

	/** The delay control. */
	private BeanControl						delayControl;

	/** The delay textfield. */
	private JTextField						delayField;

	/**
	 * Constructor for an Arrowdelaycontrol
	 * 
	 * @param columnSpec The column specifications
	 * @param rowSpec The row specifications
	 * @param guiContext The screen state
	 */
	public ArrowDelayControl(String columnSpec, String rowSpec, ScreenState2 guiContext)
	{
		// Construct and populate the owner object with fields.
		super();
		this.columnSpec = columnSpec;
		this.rowSpec = rowSpec;
		this.guiContext = guiContext;

		// Binds the text field to the interaction's delay through the "abstraction.delay" bean
		// path.
		delayControl = new BeanControl(this, "abstraction.delay", new PlaceholderTextField(guiContext), "text");

		// Construct and populate the presentation object with fields.
		presentation = createPresentation();
	}
	/**
	 * Checks, if the current workspace is the Quantification workspace.
	 * 
	 * @return if the current workspace is the Quantification workspace.
	 */
	private boolean isQuantificationWS()
	{
		return "Quantification".equals(guiContext.getModel().getCurrentWorkstep().getName());
	}

	/**
	 * Constructs the presentation of this control.
	 * 
	 * @return The presentation of this control.
	 */
	protected JComponent createPresentation()
	{
		JPanel presentation = new JPanel();
		FormLayout layout = new FormLayout(this.columnSpec, this.rowSpec);
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);
		this.longTermButton = new FontRadioButton(I18N.get("GUI").getString("ArrowDelayControl.long.radioLabel"));
		this.longTermButton.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				radioStateChanged(event);
			}
		});
		builder.add(this.longTermButton, cc.xy(1, 1));

		this.mediumTermButton = new FontRadioButton(I18N.get("GUI").getString("ArrowDelayControl.medium.radioLabel"));
		this.mediumTermButton.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				radioStateChanged(event);
			}
		});
		builder.add(this.mediumTermButton, cc.xy(3, 1));

		this.shortTermButton = new FontRadioButton(I18N.get("GUI").getString("ArrowDelayControl.short.radioLabel"));
		this.shortTermButton.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				radioStateChanged(event);
			}
		});
		builder.add(this.shortTermButton, cc.xy(5, 1));

		String user = I18N.get("GUI").getString("ArrowDelayControl.user.radioLabel");
		// The label spans columns 1..3 and the field 4..5 on row 3, under the three radios in
		// columns 1, 3 and 5.
		builder.add(new DecisiveLabel(user), cc.xywh(1, 3, 3, 1));

		this.delayField = (JTextField) delayControl.getPresentation();
		builder.add(this.delayField, cc.xywh(4, 3, 2, 1));

		// Construct and populate a button group and add all buttons.
		ButtonGroup bg = new ButtonGroup();
		bg.add(this.longTermButton);
		bg.add(this.mediumTermButton);
		bg.add(this.shortTermButton);

		presentation.setLayout(new BorderLayout());
		presentation.add(builder.getPanel());
		return presentation;
	}

	/**
	 * Updates the radio buttons and the delay field from the interaction.
	 * The <code>property</code> is ignored.
	 * 
	 * @param property The name of the property of the abstraction to display the value of.
	 */
	public void refresh(Object property)
	{
		// / Refresh the abstraction.
		if (interaction != null)
		{
			String type = interaction.getDelaytype();
			if("longterm".equals(type))
			{
				longTermButton.setSelected(true);
			}
			else if("mediumterm".equals(type))
			{
				mediumTermButton.setSelected(true);
			}
			else if("shortterm".equals(type))
			{
				shortTermButton.setSelected(true);
			}
			// Delay is shown as a double string, e.g. 2.0 for a delay of 2.
			delayField.setText((new Double(interaction.getDelay()).toString()));
		}
		// In the Quantification workspace the numeric delay is edited and the delay type radios
		// are locked; elsewhere it is the reverse.
		longTermButton.setEnabled(!isQuantificationWS());
		mediumTermButton.setEnabled(!isQuantificationWS());
		shortTermButton.setEnabled(!isQuantificationWS());
		delayField.setEnabled(isQuantificationWS());
	}

	private void radioStateChanged(ItemEvent event)
	{
		// Any radio change disables the delay field; only an unknown event source re-enables it.
		delayField.setEnabled(false);
		Object s = event.getSource();
		if (s == longTermButton)
		{
			// Fires for both selection and deselection events; it requires a non-null interaction.
			interaction.setDelaytype("longterm");
		}
		else if (s == mediumTermButton)
		{
			interaction.setDelaytype("mediumterm");
		}
		else if (s == shortTermButton)
		{
			interaction.setDelaytype("shortterm");
		}
		else
		{
			delayField.setEnabled(true);
		}
	}

	/**
	 * Returns the abstraction which this control displays.
	 * 
	 * @return The abstraction which this control displays.
	 */
	public Object getAbstraction()
	{
		// Answer the selected model.
		return interaction;
	}

	/**
	 * Sets the abstraction which this control displays.
	 * 
	 * @param abstraction The abstraction which this control displays.
	 */
	public void setAbstraction(Object abstraction)
	{
		// Remember the interaction referenced by the arrow.
		Arrow arrow = (Arrow) abstraction;
		// With a null arrow the previous interaction is kept, not cleared.
		if (arrow != null)
		{
			this.interaction = (Interaction) arrow.getRef();
		}
		refresh();
	}

	/**
	 * Returns the presentation of this control that is displayed by the view.
	 * 
	 * @return The presentation of this control.
	 */
	public JComponent getPresentation()
	{
		return presentation;
	}

	/**
	 * Releases any resources used by the control, removes any registered listeners.
	 * 
	 */
	public void dispose()
	{
		// Set the abstraction to null which is the equivalent to "empty".
		setAbstraction(null);
		// dispose keeps the last interaction, since setAbstraction(null) leaves it unchanged.
		delayControl.dispose();
	}
}
