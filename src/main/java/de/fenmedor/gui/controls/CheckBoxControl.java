package de.fenmedor.gui.controls;

import de.fenmedor.gui.swing.DecisiveCheckBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * 
 * A {@link Control} for a checkbox with a checked and an unchecked state. <br>
 * The field will be set to <code>true</code> if the box is checked, <code>false</code> otherwise.
 * 
 */
public class CheckBoxControl extends BeanControl {

    public CheckBoxControl(Object abstraction, String translatedProperty) {
        this(abstraction, translatedProperty, ""); //$NON-NLS-1$
    }

    public CheckBoxControl(Object abstraction, String translatedProperty,
            String label) {
        // The focus-lost write is disabled, so checkbox values reach the model only through the
        // action listener.
        super(abstraction, translatedProperty, new DecisiveCheckBox(), "selected", false);
        ((JCheckBox) presentation).setText(label);
        ((JCheckBox) presentation).addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                write();
            }
        });
    }

}
