package org.jdesktop.swingx;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.Collections;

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
   * Set to a default panel by init, or to a custom panel by setPanel.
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
    // Runs from every constructor, before setPanel can have been called, so a default panel is
    // created here when none is set. setPanel runs it again for the new panel.
    if (panel == null) {
      panel = new JXLoginPanel(null, new ArrayList<ConnectionProfile>(), Collections.singletonList(""),
          null, null, null, null, null, 0);
    }
    JXLoginPanel.initWindow(this, getPanel(), true);
  }

  /**
   * Returns the status of the current panel.
   */
  public JXLoginPanel.Status getStatus() {
    return getPanel().getStatus();
  }

  public JXLoginPanel getPanel() {
    return panel;
  }

  /**
   * Stores the panel and runs init again so that it is added to the window in place of the
   * old panel and its buttons.
   */
  public void setPanel(JXLoginPanel panel) {
    this.panel = panel;
    getContentPane().removeAll();
    init();
  }
}
