package org.jdesktop.swingx;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;

import javax.swing.JDialog;

/**
 * A dialog that has a JXLoginPanel as its main panel.
 * 
 * <p>
 * If you want to create a login dialog for normal usage, use one of the static
 * methods available in JXLoginPanel. If you want to customize, you create a new
 * {@link JXLoginPanel} and call {@link #setPanel(JXLoginPanel)}. This approach
 * is to avoid bloating the already large JXLoginDialog's constructor count.
 * </p>
 * 
 * @see org.jdesktop.swingx.JXLoginPanel
 */
public class JXLoginDialog extends JDialog {
  /**
   * Null until setPanel is called.
   */
  private JXLoginPanel panel;

  public JXLoginDialog() throws HeadlessException {
    init();
  }

  public JXLoginDialog(Frame owner) throws HeadlessException {
    super(owner);
    init();
  }

  public JXLoginDialog(Frame owner, boolean modal) throws HeadlessException {
    super(owner, modal);
    init();
  }

  public JXLoginDialog(Frame owner, String title) throws HeadlessException {
    super(owner, title);
    init();
  }

  public JXLoginDialog(Frame owner, String title, boolean modal)
      throws HeadlessException {
    super(owner, title, modal);
    init();
  }

  public JXLoginDialog(Frame owner, String title, boolean modal,
      GraphicsConfiguration gc) {
    super(owner, title, modal, gc);
    init();
  }

  public JXLoginDialog(Dialog owner) throws HeadlessException {
    super(owner);
    init();
  }

  public JXLoginDialog(Dialog owner, boolean modal) throws HeadlessException {
    super(owner, modal);
    init();
  }

  public JXLoginDialog(Dialog owner, String title) throws HeadlessException {
    super(owner, title);
    init();
  }

  public JXLoginDialog(Dialog owner, String title, boolean modal)
      throws HeadlessException {
    super(owner, title, modal);
    init();
  }

  public JXLoginDialog(Dialog owner, String title, boolean modal,
      GraphicsConfiguration gc) throws HeadlessException {
    super(owner, title, modal, gc);
    init();
  }

  protected void init() {
    // Runs from every constructor, before setPanel can have been called, so getPanel returns null
    // here.
    JXLoginPanel.initWindow(this, getPanel(), true);
  }

  /**
   * Throws NullPointerException if no panel has been set.
   */
  public JXLoginPanel.Status getStatus() {
    return getPanel().getStatus();
  }

  public JXLoginPanel getPanel() {
    return panel;
  }

  /**
   * Only stores the panel; it is not added to the window here, since init has already run.
   */
  public void setPanel(JXLoginPanel panel) {
    this.panel = panel;
  }
}
