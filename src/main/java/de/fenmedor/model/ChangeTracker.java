/*
 * Records, as a flag, whether any property change event has arrived since the flag was last
 * cleared through setChanged(false).
 */
package de.fenmedor.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ChangeTracker implements PropertyChangeListener {
    private boolean changed = false;

    public ChangeTracker() {
    }

    public void propertyChange(PropertyChangeEvent evt) {
        changed = true;
    }

    public boolean getChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
