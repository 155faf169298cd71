/*
 * Hands only mouse presses and releases on to the wrapped listener; every other mouse event
 * reaches MouseAdapter's empty handlers and is dropped.
 */
package de.fenmedor.gui.tools.workflow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class MouseForwarder extends MouseAdapter {
  private final MouseListener delegate;

  MouseForwarder( MouseListener delegate ){
    this.delegate = delegate;
  }

  @Override
  public void mousePressed( MouseEvent e ){
    this.delegate.mousePressed( e );
  }

  @Override
  public void mouseReleased( MouseEvent e ){
      this.delegate.mouseReleased( e );
  }

}
