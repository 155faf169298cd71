package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.controls.AbstractControl;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Placeholder control for time intelligence settings; it presents an empty label.
 */
public class TimeIntelligenceControl
        extends AbstractControl {

    public void dispose() {
    }

    public Object getAbstraction() {
        return null;
    }

    /**
     * A new empty label is created on every call.
     */
    public JComponent getPresentation() {
        return new JLabel();
    }

    public void refresh( final Object o ) {
    }

    public void setAbstraction( final Object o ) {
    }
}
