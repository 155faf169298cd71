/*
 * Modal dialog that collects server, client (mandant), user, password and language for an SAP
 * logon and reports whether the user confirmed. The constructor builds the form and the button
 * row. Callers may prefill the public text fields, then call open, which blocks until the dialog
 * is disposed and returns the result held in it. A document listener on four of the fields
 * recomputes whether OK is enabled, and only OK changes the result.
 */
package org.jdesktop.swingx;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.util.WindowUtils;

public class SapLogonDetailsDialog extends JDialog {

  /**
   * Prefix for the UIManager resource keys, shared with JXLoginPanel, so the title, labels and
   * button texts come from that panel's strings.
   */
  private static String CLASS_NAME = JXLoginPanel.class.getCanonicalName();
  public JTextField xmlaServerText;
  public JTextField mandantText;
  public JTextField userText;
  public JTextField passText;
  public JTextField langText;
  /**
   * Result returned by open. It stays 2 unless doOK sets it to JOptionPane.OK_OPTION, so closing
   * the window, Cancel and Escape all yield 2.
   */
  private int it = 2;
  private JButton okButton;

  public SapLogonDetailsDialog(Component parentComponent) {
    // Modal, so setVisible in open does not return until dispose is called.
    super(JOptionPane.getFrameForComponent(parentComponent), true);
    initialize();
  }

  private void initialize() {
    //set title

    setTitle(UIManager.getString(CLASS_NAME+".login2String"));
    setResizable(false);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    setLayout(new BorderLayout());

    JPanel mainPanel = createSapLogonDetailsPanel();
    add(mainPanel, BorderLayout.CENTER);
    JPanel buttonPanel = createButtonPanel();
    add(buttonPanel, BorderLayout.SOUTH);

    // add a listener to the escape key so the cancel button is triggered
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    
    // Escape behaves like Cancel and leaves the result at 2.
    ActionListener closeAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doCancel();
        }
      };
    getRootPane().registerKeyboardAction(closeAction, ks,  JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  private JPanel createSapLogonDetailsPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new MigLayout());

    JLabel titleLabel = new JLabel(UIManager.getString(CLASS_NAME+".sapLogonTitleLabel"));
    JLabel xmlaServerLabel = new JLabel(UIManager.getString(CLASS_NAME+".xmlaServerLabel"));
    JLabel mandantLabel = new JLabel(UIManager.getString(CLASS_NAME+".mandantString"));
    JLabel userLabel = new JLabel(UIManager.getString(CLASS_NAME+".userLabel"));
    JLabel passLabel = new JLabel(UIManager.getString(CLASS_NAME+".passLabel"));
    JLabel langLabel = new JLabel(UIManager.getString(CLASS_NAME+".langLabel"));

    xmlaServerText = new JTextField();
    mandantText = new JTextField();
    userText = new JTextField();
    passText = new JPasswordField();
    langText = new JTextField();
    
    xmlaServerText.setColumns(18);
    mandantText.setColumns(18);
    userText.setColumns(18);
    passText.setColumns(18);
    langText.setColumns(18);

    // Only these four fields are watched, so the language field may stay blank. textChangeListener
    // is already set here because field initializers run before the constructor body calls
    // initialize.
    xmlaServerText.getDocument().addDocumentListener(textChangeListener);
    mandantText.getDocument().addDocumentListener(textChangeListener);
    userText.getDocument().addDocumentListener(textChangeListener);
    passText.getDocument().addDocumentListener(textChangeListener);

    // The title spans both columns. Each later row has a right-aligned label and a growing field,
    // and wrap starts the next row.
    panel.add(titleLabel, "align center, wrap, gapbottom 5, span 2");
    
    panel.add(xmlaServerLabel, "gapright 10, align right");
    panel.add(xmlaServerText, "grow, wrap");
    
    panel.add(mandantLabel, "gapright 10, align right");
    panel.add(mandantText, "grow, wrap");

    panel.add(userLabel, "gapright 10, align right");
    panel.add(userText, "grow, wrap");

    panel.add(passLabel, "gapright 10, align right");
    panel.add(passText, "grow, wrap");

    panel.add(langLabel, "gapright 10, align right");
    panel.add(langText, "grow, wrap");
    
    return panel;


  }

  private JPanel createButtonPanel() {
    okButton = new JButton(UIManager.getString(CLASS_NAME+".okString"));
    JButton cancelButton = new JButton(UIManager.getString(CLASS_NAME+".cancelString"));
    
    // Pressing Enter activates OK through the root pane.
    getRootPane().setDefaultButton(okButton);

    okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doOK();
        }
      });

    cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doCancel();
        }
      });

    // Starts disabled because all fields begin empty. updateEnable turns it on once the four
    // required fields hold non-blank text.
    okButton.setEnabled(false);

    // keep the buttons consistent
    okButton.setPreferredSize(cancelButton.getPreferredSize());

    JPanel buttonPanel = new JPanel();
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    return buttonPanel;
  }

  private void doCancel() {
    dispose();
  }

  private void doOK() {
    it = JOptionPane.OK_OPTION;
    dispose();
  }

  /**
   * Centers the dialog and opens it.
   * 
   * @return {@link JOptionPane#OK_OPTION} if confirmed, 2 otherwise
   */
  public int open() {

    //center on screen.
    pack();
    
    // pack has already run, so the size used for centering is final.
    setLocation(WindowUtils.getPointForCentering(this));

    // set initial focus
    if (xmlaServerText.getText().trim().equals(""))
      xmlaServerText.requestFocus();
    else if(mandantText.getText().trim().equals(""))
      mandantText.requestFocus();
    else if(userText.getText().trim().equals(""))
      userText.requestFocus();
    else
      passText.requestFocus();
    
    // Focus goes to the first blank among server, client and user, or to the password once those
    // three are filled. The call blocks until dispose, then it holds 0 for OK or 2 otherwise.
    setVisible(true);
    return it;
  }

  private DocumentListener textChangeListener = new DocumentListener() {
    public void removeUpdate(DocumentEvent e) {
      updateEnable();
    }
    
    public void insertUpdate(DocumentEvent e) {
      updateEnable();
    }

    public void changedUpdate(DocumentEvent e) {
      updateEnable();
    }
  };

  /**
   * Text is trimmed, so whitespace counts as empty. For example, a user of "  " keeps OK disabled.
   */
  private void updateEnable() {
    boolean disable = xmlaServerText.getText().trim().equals("") || mandantText.getText().trim().equals("") ||
                   userText.getText().trim().equals("") || passText.getText().trim().equals("");

    okButton.setEnabled(!disable);
  }
}
