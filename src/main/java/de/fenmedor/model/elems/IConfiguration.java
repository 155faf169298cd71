/*
 * Model element that can be bound to a GUI control.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.controls.Control;

public interface IConfiguration extends Element2 {
  public void setControl(Control control);

}
