/*
 * Configuration elements tied to a GUI control: property changes go through the usual element
 * handling and then, unless the property is "selection", refresh the control under that property
 * name. With no control attached, only the usual handling runs.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.controls.Control;
import de.fenmedor.model.visitors.ElementVisitor2;

public abstract class DefaultConfiguration extends AbstractModelElement
implements IConfiguration
{
  protected Control control;

  public DefaultConfiguration(Control control)
  {
    this.control = control;
  }

  public void setControl(Control control)
  {
    this.control = control;
  }
  
  @Override
  public void handlePropertyChange(String property, Object oldVal, Object newVal)
  {
    super.handlePropertyChange(property, oldVal, newVal);
    if (control != null) {
      // selection changes do not refresh the control
      if (!"selection".equals(property)) {
        control.refresh(property);
      }
    }
  }
  
  @Override
  public void accept(ElementVisitor2 visitor)
  {
    visitor.visitConfiguration(this);
  }
}
