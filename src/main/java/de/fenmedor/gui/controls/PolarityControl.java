/*
 * Lets the user switch the polarity of the interaction behind an arrow between positive and
 * negative using two grouped radio buttons. setAbstraction stores the arrow, enables the buttons
 * only when the arrow is valid, resolves its interaction, and calls refresh inside an undo edit to
 * mirror the interaction's "polarity" property. Button item events go to radioStateChanged, which
 * writes 1 or -1 back to the interaction. createPresentation must run before setAbstraction or
 * refresh, because both use the button fields it creates.
 */
package de.fenmedor.gui.controls;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class PolarityControl extends AbstractControl
{
    //
    // member variables
    //

    /** modeled arrow */
    private Arrow arrow;
    /** interaction */
    private Interaction interaction;
    /** Presentation component assembled by this control */
    private final JComponent presentation;

    /** Column specification of the form layout. */
    private final String columnSpec;

    /** Button for positive polarity. */
    private JRadioButton positiveButton;

    /** Button for negative polarity. */
    private JRadioButton negativeButton;

    //
    // methods
    //

    /**
     * Creates a control with the given column specification.
     * @param columnSpec column specification of the form layout
     */
    public PolarityControl(String columnSpec)
    {
        // columnSpec must be assigned first because createPresentation reads it; the caller's spec
        // needs at least five columns, since the labels span columns 3 to 5.
        this.columnSpec = columnSpec;
        presentation = createPresentation();
    }

    /**
     * Creates presentation component for the control.
     * @return presentation component for the control.
     */
    protected JComponent createPresentation()
    {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(columnSpec, "14dlu, 3dlu, 14dlu");
        // Forces columns 1 and 3 to the same width.
        layout.setColumnGroups(new int[][] { { 1, 3 } });
        CellConstraints cc = new CellConstraints();
        PanelBuilder builder = new PanelBuilder(layout);

        positiveButton = new FontRadioButton(I18N.get("Glossary").getString("Polarity.positive"));
        positiveButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                radioStateChanged(e);
            }
        });
        builder.add(positiveButton, cc.xy(1, 1));
        String posText = I18N.get("GUI").getString("PolarityControl.posSubtitel");
        builder.add(new DecisiveLabel(posText), cc.xywh(3, 1, 3, 1));

        negativeButton = new FontRadioButton(I18N.get("Glossary").getString("Polarity.negative"));
        negativeButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                radioStateChanged(e);
            }
        });
        builder.add(negativeButton, cc.xy(1, 3));
        String negText = I18N.get("GUI").getString("PolarityControl.negSubtitel");
        builder.add(new DecisiveLabel(negText), cc.xywh(3, 3, 3, 1));

        // The group keeps at most one of the two buttons selected.
        ButtonGroup group = new ButtonGroup();
        group.add(positiveButton);
        group.add(negativeButton);

        panel.setLayout(new BorderLayout());
        panel.add(builder.getPanel());
        return panel;
    }

    /**
     * Refresh the presentation component.
     */
    public void refresh(Object object)
    {
        if (interaction != null) {
            // The cast unboxes an Integer, so a missing property throws NullPointerException and a
            // non-Integer value throws ClassCastException.
            int polarity = (Integer) interaction.getProperty("polarity");
            
            // Zero counts as positive: a polarity of 0 or 3 maps to "+", and -2 maps to "-".
            String symbol = "-";
            if (polarity >= 0)
            	symbol = "+";
            
            // Calling setSelected can fire the item listeners, so a refresh may also reach
            // radioStateChanged.
            positiveButton.setSelected(Interaction.positiveSymbol.equals(symbol));
            negativeButton.setSelected(Interaction.negativeSymbol.equals(symbol));
        }
    }

    private void radioStateChanged(ItemEvent e) {
        Object source = e.getSource();		
        double polarity = interaction.getPolarity(); 
        if (polarity < 0)
            Math.abs(polarity);
        // The event source decides the value; any source other than the two buttons leaves the
        // polarity unchanged.
        if (source == positiveButton)
            interaction.setPolarity(1);
        else if (source == negativeButton)
            interaction.setPolarity(-1);
    }

    /**
     * Returns the edited interaction.
     */
    public Object getAbstraction()
    {
        // Returns the interaction resolved from the arrow, not the arrow passed to setAbstraction.
        return interaction;
    }

    /**
     * Sets the arrow to be edited.
     * @param abstraction model arrow
     */
    public void setAbstraction(Object abstraction) {
        arrow = (Arrow) abstraction;
        
        // A null arrow returns at once, leaving the buttons' enabled state and the previous
        // interaction as they were.
        if (arrow == null)
            return;
        
        // Buttons are disabled for an invalid arrow and enabled again when a later arrow
        // is valid.
        if (!ModelUtilities.isValidArrow(arrow)) {
            negativeButton.setEnabled(false);
            positiveButton.setEnabled(false);
        } else {
            negativeButton.setEnabled(true);
            positiveButton.setEnabled(true);
        }
        interaction = (Interaction) arrow.getRef();
        // An arrow without an interaction reference stops here, after the buttons have already
        // been enabled or disabled, with interaction now null.
        if (interaction == null)
            return;
        // The refresh runs inside an edit on the interaction's storage because selecting a button
        // can write the polarity back.
        UndoTransaction ut = interaction.getStorage().createEdit(interaction.getName(), false); 
        try {
            refresh(null);
        } catch (Throwable x) {
            ut.abort(x, null);
        } finally {
            // end is called whether refresh succeeded or was aborted.
            ut.end();
        }
    }

    /**
     * Returns the presentation component.
     */
    public JComponent getPresentation()
    {
        // Returns the single panel built in the constructor.
        return presentation;
    }

    /**
     * Dispose control and deregister at model.
     */
    public void dispose()
    {
     }
}
