/*
 * Model element that can be bound to a GUI control view.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.controls.ControlView;

public interface IConfiguration extends ModelElement {

    public void setControl(ControlView control);
}
