/*
 * Builds a login panel where a user picks or types a connection profile and starts authentication
 * through a LoginService, optionally from a second tab that holds a SAP logon tree. A profile
 * holds a name, type, server, system number, mandant, port, user, password and language. The panel
 * listens to the service through LoginListenerImpl. A started login swaps the form for a progress
 * panel, while success, failure or cancel swap it back, update the error row and call setStatus,
 * which fires a "status" property change. The static initWindow wraps a panel in a JXLoginDialog
 * or JXLoginFrame with delete, login and cancel buttons and closes the window on success. The
 * delete button and the main form component are static fields, so all panels share the ones from
 * the latest creation, and UI texts are UIManager keys that setLocale refreshes from a resource
 * bundle.
 */
package org.jdesktop.swingx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.action.AbstractActionExt;
import org.jdesktop.swingx.auth.DefaultUserNameStore;
import org.jdesktop.swingx.auth.LoginAdapter;
import org.jdesktop.swingx.auth.LoginEvent;
import org.jdesktop.swingx.auth.LoginListener;
import org.jdesktop.swingx.auth.PasswordStore;
import org.jdesktop.swingx.auth.UserNameStore;
import org.jdesktop.swingx.plaf.JXLoginPanelAddon;
import org.jdesktop.swingx.plaf.LoginPanelUI;
import org.jdesktop.swingx.plaf.LookAndFeelAddons;
import org.jdesktop.swingx.util.WindowUtils;

/**
 * <p>A GUI component that prompts a user for their username and password.
 * This panel is designed to be used with a {@link LoginService} which is
 * responsible for authenticating the username/password combination.
 * The password may also optionally be stored, using a {@link PasswordStore}. </p>
 * <p>Use the {@link #showLoginDialog(Frame, JXLoginPanel, boolean)} or {@link #showLoginFrame(JXLoginPanel)}
 * methods to easily display the login interface within its own Window.
 * </p>
 */
public class JXLoginPanel extends JXImagePanel {
    /**
     * Used only by startLogin, to record exceptions thrown while authentication is being started.
     */
    private static final Logger LOG = Logger.getLogger(JXLoginPanel.class.getName());
    
    /**
     * A version number for this release serialization compatibility.
     */
    private static final long serialVersionUID = 3544949969896288564L;

    /**
     * The Swing UI Manager class ID for this component
     */
    public final static String uiClassID = "LoginPanelUI";
    
    /**
     * Keys under which the constructor stores the login and cancel actions in the ActionMap. The
     * progress panel's cancel button, the window's OK button and the listener all look the actions
     * up by these keys.
     */
    public static final String LOGIN_ACTION_COMMAND = "login";
    public static final String CANCEL_LOGIN_ACTION_COMMAND = "cancel-login";

	/**
	 * Prefix for every UIManager key read here, as in CLASS_NAME + ".loginString". reinitLocales
	 * writes bundle entries under the same prefix.
	 */
	private static String CLASS_NAME = JXLoginPanel.class.getCanonicalName();

	/**
	 * Static, so it holds the delete button of the most recently built login window and is shared
	 * by all panels. setDeleteButtonEnable does nothing while it is null.
	 */
	private static JButton deleteButton;
    /**
     * State of the login process.
     */
    public static enum Status {
        /**
         * NOT_STARTED is the initial value. IN_PROGRESS lasts from loginStarted until the service
         * reports success, failure or cancel.
         */
        NOT_STARTED, IN_PROGRESS, FAILED, CANCELLED, SUCCEEDED
    };
    
    /**
     * Changed through setStatus, which fires a "status" property change. The exception is the
     * cancel button built in initWindow, which assigns this field directly and so fires no event.
     */
    private Status status = Status.NOT_STARTED;


    /**
     * The JComponent with the banner.
     */
    private JXImagePanel banner;
    /**
     * The text in the title bar.
     */
    private String bannerText;
    /**
     * Shows messages from th e server, such as locked account or password reset. 
     */
    private JLabel messageLabel;
    /**
     * Shows login error message
     */
    private JLabel errorMessageLabel;
    /**
     * Contains the components that allows the user to authenticate
     */
    private static JComponent mainTabbedPanel;
    
    /**
     * Vertical stack of the message label, the form and the error row. loginStarted swaps it out
     * of the center for progressPanel, and loginFailed or loginCanceled put it back.
     */
    private JXPanel contentPanel;
    
    /**
     * Prompts user for name
     */
    private NameComponent namePanel;
    /**
     * Prompts user for password
     */
    private JPasswordField passwordField;
    
    /**
     * Editable, so a name that matches no profile can be typed. Its action listener loads a
     * matching profile through setProfile.
     */
    private JComboBox connectionCombo;
    /**
     * Non-editable list of the types passed to the constructor. Choosing one calls setTypeCombo,
     * which shows or hides the type-specific rows.
     */
    private JComboBox typeCombo;
    private JTextField serverField;
    private JTextField serviceField;
    /**
     * Visible only in SaveMode PASSWORD or BOTH. savePassword stores the password only when this
     * box is ticked.
     */
    private JCheckBox saveCB;
    /**
     * Shows status of authentication process
     */
    private JXPanel progressPanel;
    /**
     * Its text switches between the please-wait and cancel-wait strings in startLogin and
     * cancelLogin.
     */
    private JLabel progressMessageLabel;
    /**
     * Performs authentication
     */
    private LoginService loginService;
    /**
     * Starts as a NullPasswordStore, because the constructor passes this still-null field to
     * setPasswordStore, which replaces null.
     */
    private PasswordStore passwordStore;
    /**
     * Stays null until setUserNameStore is called. loginSucceeded installs a DefaultUserNameStore
     * the first time it needs one.
     */
    private UserNameStore userNameStore;
    /**
     * A list of servers 
     */
    private List<String> servers;
    /**
     * The mode of remembering user names 
     */
    private SaveMode saveMode;
    /**
     * Cursor to return to after cancelling
     */
    private Cursor oldCursor;    

	/**
	 * Connection types offered in typeCombo. setTypeCombo turns rows on or off when the selected
	 * type is "SAP BW" or "Palo".
	 */
	private List<String> types;
    /**
     * Listener on login service. Update UI accordingly
     */
    private LoginListener defaultLoginListener;
	/**
	 * Backs connectionCombo item by item: combo index i matches profiles.get(i). The delete button
	 * relies on this when it removes both at the same index.
	 */
	private List<ConnectionProfile> profiles;
	/**
	 * Icon for the first tab, used only when the form is built as a tabbed pane.
	 */
	private Icon loginIcon;
	/**
	 * Content of the optional second tab. When it is null, initComponents builds a plain form with
	 * no tabs.
	 */
	private JPanel secondPanel;
	private Icon secondIcon;
	/**
	 * Tab that createTabbedPanel selects when it builds the pane.
	 */
	private int tabIndex;
	/**
	 * Tree whose nodes carry SapLogonItem user objects. A double click with exactly one node
	 * selected starts a login, and startSapLogon reads the selection.
	 */
	private JTree sapLogonList;
	private JLabel connectionLabel;
	private JLabel typeLabel;
	private JLabel serverLabel;
	private JLabel systemNumberLabel;
	private JTextField systemNumberField;
	private JLabel mandantLabel;
	private JTextField mandantField;
	private JLabel langLabel;
	private JTextField langField;
	private JLabel serviceLabel;
	private JLabel nameLabel;
	private JLabel passwordLabel;
	/**
	 * Saved profile for each SAP logon item. startSapLogon uses it to prefill the details dialog.
	 */
	private Map<SapLogonItem, ConnectionProfile> logonItems;
	/**
	 * Opens the full error text. It is shown only when a failure message was cut to 57 characters
	 * plus an ellipsis.
	 */
	private JButton moreBtn;
	/**
	 * Keeps a second mouse listener off sapLogonList when the tabbed pane is rebuilt or the tree
	 * is set later.
	 */
	private boolean sapLogonListened;
    /**
     * How to persist user names
     */
    public static enum SaveMode {NONE, USER_NAME, PASSWORD, BOTH};

    /**
     * Modifies this component's GUI to use the locale
     * @param l The locale to use
     */
    private void reinitLocales(Locale l) {
        // Every key in the bundle is copied into UIManager under CLASS_NAME plus a dot, so every
        // later UIManager.getString lookup in this class sees the new language.
        ResourceBundle res = ResourceBundle.getBundle("org.jdesktop.swingx.auth.resources.resources", l);
        Enumeration<String> keys = res.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            UIManager.put(CLASS_NAME + "." + key, res.getString(key));
        }
        // setBannerText rebuilds the image only when the text changed, so the banner is rebuilt
        // again here regardless.
        setBannerText(UIManager.getString(CLASS_NAME + ".bannerString"));
        banner.setImage(createLoginBanner());

        errorMessageLabel.setText(UIManager.getString(CLASS_NAME + ".errorMessage"));
        progressMessageLabel.setText(UIManager.getString(CLASS_NAME + ".pleaseWait"));

        // HACK
        recreateLoginPanel();

        // HACK: If in a frame, also need to update the frame's elements
        Window w = SwingUtilities.getWindowAncestor(this);
        // Frame title and button texts were set when the frame was built and do not follow
        // UIManager. They are therefore set again here, after recreateLoginPanel has rebuilt the
        // form with the new strings.
        if (w instanceof JXLoginFrame) {
            JXLoginFrame f = (JXLoginFrame)w;

            f.setTitle(UIManager.getString(CLASS_NAME + ".titleString"));

            for (Component c : f.getContentPane().getComponents()) {
                if (c instanceof JXBtnPanel) {
                    // HACK
                    JXBtnPanel p = (JXBtnPanel)c;
                    p.getOk().setText(UIManager.getString(CLASS_NAME + ".loginString"));
                    p.getCancel().setText(UIManager.getString(CLASS_NAME + ".cancelString"));
                    
                    // Keeps the current height and clears both preferred sizes so the new texts
                    // are measured, then gives both buttons the wider width. For example, widths
                    // of 60 and 80 pixels become 80 each.
                    int h = p.getOk().getPreferredSize().height;
                    p.getOk().setPreferredSize(null);
                    p.getCancel().setPreferredSize(null);
                    
                    int prefWidth = Math.max(p.getCancel().getPreferredSize().width, p.getOk().getPreferredSize().width);
                    p.getCancel().setPreferredSize(new Dimension(prefWidth, h));
                    p.getOk().setPreferredSize(new Dimension(prefWidth, p.getOk().getPreferredSize().height));
                    // Marks the button panel for a fresh layout with the new sizes.
                    p.invalidate();
                }
            }
        }

        // HACK: need the labels too
        JLabel lbl;
        // Labels are reached through the "labeledBy" client property that JLabel.setLabelFor puts
        // on its target, so the current label of each field is found.
        lbl = (JLabel)passwordField.getClientProperty("labeledBy");
        if (lbl != null) {
            lbl.setText(UIManager.getString(CLASS_NAME + ".passwordString"));
        }
        lbl = (JLabel)namePanel.getComponent().getClientProperty("labeledBy");
        if (lbl != null) {
            lbl.setText(UIManager.getString(CLASS_NAME + ".nameString"));
        }
        if (serverField != null) {
            lbl = (JLabel)serverField.getClientProperty("labeledBy");
            if (lbl != null) {
                lbl.setText(UIManager.getString(CLASS_NAME + ".serverString"));
            }
        }
        saveCB.setText(UIManager.getString(CLASS_NAME + ".rememberPasswordString"));
    }

    static {
        LookAndFeelAddons.contribute(new JXLoginPanelAddon());
    }

    /**
     * Stores the profiles, types, icons, second tab and SAP logon data, then builds the UI. At
     * least one of profiles and types must be non-empty, since the last step selects index 0 in
     * one of the combos.
     */
    public JXLoginPanel(LoginService service, List<ConnectionProfile> profiles, List<String> types, Icon loginIcon, 
    		JPanel secondPanel, JTree sapLogonList, Map<SapLogonItem, ConnectionProfile> logonItems, Icon secondIcon, int tabIndex) {
        setLoginService(service);
        // The field is still null here, so setPasswordStore installs a NullPasswordStore.
        setPasswordStore(passwordStore);
        this.profiles = profiles;
        this.types = types;
        this.loginIcon = loginIcon;
        this.secondPanel = secondPanel;
        this.sapLogonList = sapLogonList;
        this.logonItems = logonItems;
        this.secondIcon  = secondIcon;
        this.tabIndex = tabIndex;
        // The actions go into the ActionMap before initComponents, because the progress panel's
        // cancel button is built from the action stored under CANCEL_LOGIN_ACTION_COMMAND.
        getActionMap().put(LOGIN_ACTION_COMMAND, createLoginAction());
        getActionMap().put(CANCEL_LOGIN_ACTION_COMMAND, createCancelAction());
        saveMode = SaveMode.NONE;
        
        // Runs before initComponents, whose banner comes from createLoginBanner. That method
        // returns null while getUI is null.
        updateUI();
        
        this.initComponents();
        
        // Selecting index 0 fires the connection combo's action listener, so the first profile is
        // loaded through setProfile. With no profiles, the first type is selected instead so the
        // type-specific rows are shown or hidden.
        if(profiles.size() > 0)
        	this.connectionCombo.setSelectedIndex(0);
        else
        	this.typeCombo.setSelectedIndex(0);

    }

    /**
     * Returns the current {@link LoginPanelUI}.
     * @return The current <code>ui</code> attached to this component.
     */
    @Override
    public LoginPanelUI getUI() {
        // The cast holds because uiClassID maps to a LoginPanelUI delegate.
        return (LoginPanelUI)super.getUI();
    }

    /**
     * Gets the name of a UI class that will act as this component's "look and
     * feel." This is overridden to return {@link #uiClassID}. 
     *
     * @return the {@link #uiClassID} string
     * @see JComponent#getUIClassID()
     */
    @Override
    public String getUIClassID() {
        return uiClassID;
    }
    
    /**
     * Regenerates the contents of the login panel
     */
    protected void recreateLoginPanel() {
        // Snapshots the field values before the old form is discarded, because the fields of the
        // new form start empty.
        ConnectionProfile current = getProfile();
        contentPanel.remove(mainTabbedPanel);

        // Always builds a tabbed pane and inserts it at index 1, between messageLabel and the
        // error row added in initComponents.
        mainTabbedPanel = createTabbedPanel();
        mainTabbedPanel.setBorder(BorderFactory.createEmptyBorder(0, 18, 7, 11));
        contentPanel.add(mainTabbedPanel, 1);
        setProfile(current);
        // setProfile clears the password field, so the password from the snapshot is put back
        // afterwards.
        setPassword(current.password.toCharArray());
    }
    
    /**
     * Creates a panel that prompts a user for the connection data and a
     * username/password.
     * @return the new panel
     */
    private JXPanel createLoginPanel() {
        // create interface for username/password
		JXPanel loginPanel = new JXPanel();
        // Builds new label and field objects and assigns them to the fields, so after a rebuild
        // the fields point at the new form.
        loginPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
       
        // create UI components
        connectionLabel = new JLabel(UIManager.getString(CLASS_NAME + ".connectionString"));
        connectionCombo = new JComboBox();
        connectionCombo.setEditable(true);
        connectionLabel.setLabelFor(connectionCombo);
        for(ConnectionProfile profile : profiles)
        	connectionCombo.addItem(profile.connectionName);
        // Compares the typed or selected name with each profile's connectionName and loads the
        // first match. A name with no match leaves the other fields as they are.
        connectionCombo.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		String profileName = (String)connectionCombo.getSelectedItem();
        		if(profileName == null)
        			return;
        		for(ConnectionProfile profile : profiles)
        			if(profileName.equals(profile.connectionName)) {
        				setProfile(profile);
                		return;
        			}
        	}
        });
        
        typeLabel = new JLabel(UIManager.getString(CLASS_NAME + ".typeString"));
        typeCombo = new JComboBox();
        typeCombo.setEditable(false);
        typeLabel.setLabelFor(typeCombo);
        for(String type : types)
        	typeCombo.addItem(type);
        // Each selection goes through setTypeCombo, which also packs the window so it fits the
        // rows that remain visible.
        typeCombo.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		String type = (String)typeCombo.getSelectedItem();
        		setTypeCombo(type);
        	}
        });

        serverLabel = new JLabel(UIManager.getString(CLASS_NAME + ".serverString"));
        serverField = new JTextField();
        serverLabel.setLabelFor(serverField);
        
        systemNumberLabel = new JLabel(UIManager.getString(CLASS_NAME + ".systemNumberString"));
        systemNumberField = new JTextField();
        systemNumberLabel.setLabelFor(systemNumberField);

        mandantLabel = new JLabel(UIManager.getString(CLASS_NAME + ".mandantString"));
        mandantField = new JTextField();
        mandantLabel.setLabelFor(mandantField);
        
        langLabel = new JLabel(UIManager.getString(CLASS_NAME + ".langLabel"));
        langField = new JTextField();
        langLabel.setLabelFor(langField);

        // The name prompt built here is always a SimpleNamePanel text field.
        namePanel = new SimpleNamePanel();
        nameLabel = new JLabel(UIManager.getString(CLASS_NAME + ".nameString"));
        nameLabel.setLabelFor(namePanel.getComponent());

        // password field
        passwordField = new JPasswordField("", 15);
        passwordLabel = new JLabel(UIManager.getString(CLASS_NAME + ".passwordString"));
        passwordLabel.setLabelFor(passwordField);

        // port field
        serviceField = new JTextField();
        serviceLabel = new JLabel(UIManager.getString(CLASS_NAME + ".portString"));
        serviceLabel.setLabelFor(serviceField);

        // save password check box
        saveCB = new JCheckBox(UIManager.getString(CLASS_NAME + ".rememberPasswordString"));
        saveCB.setSelected(false);
        // Visibility is fixed when the form is built, which is why setSaveMode rebuilds the form.
        saveCB.setVisible(saveMode == SaveMode.PASSWORD || saveMode == SaveMode.BOTH);

        // Rows appear top to bottom in this order. setTypeCombo later hides some rows without
        // removing them.
        EditPanel editPanel = new EditPanel();
        editPanel.addRowWithLabel(connectionLabel, connectionCombo);
        editPanel.addRowWithLabel(typeLabel, typeCombo);
        editPanel.addRowWithLabel(serverLabel, serverField);
        editPanel.addRowWithLabel(systemNumberLabel, systemNumberField);
        editPanel.addRowWithLabel(mandantLabel, mandantField);
        editPanel.addRowWithLabel(serviceLabel, serviceField);
        editPanel.addRowWithLabel(nameLabel, namePanel.getComponent());
        editPanel.addRowWithLabel(passwordLabel, passwordField);
        editPanel.addRowWithLabel(langLabel, langField);

        // create panel for login interfaces
        loginPanel.setLayout(new BorderLayout());
        loginPanel.add(editPanel);
        
        return loginPanel;
    }

    /**
     * Overriden to associate a new LAF and image with the component.
     * 
     * @see java.awt.Component#setComponentOrientation(java.awt.ComponentOrientation)
     */
    @Override
    public void setComponentOrientation(ComponentOrientation orient)
    {
      // Acts only on a real change. The banner is rebuilt because the UI delegate produces it.
      // progressPanel is outside the hierarchy while the form shows, so it gets the orientation
      // explicitly.
      if (orient != super.getComponentOrientation())
      {
        super.setComponentOrientation(orient);
        banner.setImage(createLoginBanner());
        progressPanel.applyComponentOrientation(orient);
      }
    }

    
    /**
     * Tab 0 holds a newly built form and tab 1, when secondPanel is set, the caller's panel.
     * startLogin and setDeleteButtonEnable treat tab 1 as the SAP logon tab.
     */
    private JTabbedPane createTabbedPanel() {
        // create panel for login interfaces
    	JTabbedPane tabbedPane = new JTabbedPane();
    	JComponent loginPanel = createLoginPanel();
    	tabbedPane.addTab(UIManager.getString(CLASS_NAME + ".loginString"), loginIcon, loginPanel, UIManager.getString(CLASS_NAME + ".loginString"));
    	tabbedPane.setMnemonicAt(0, KeyEvent.VK_L);
    	if(secondPanel != null) {
        	tabbedPane.addTab(UIManager.getString(CLASS_NAME + ".login2String"), secondIcon, secondPanel, UIManager.getString(CLASS_NAME + ".login2String"));
        	tabbedPane.setMnemonicAt(1, KeyEvent.VK_S);
    	}
    	
    	// The guard flag is set before the listener is added, so rebuilding the pane never
    	// attaches a second listener.
    	if(sapLogonList != null && !sapLogonListened) {
    		sapLogonListened = true;
    		sapLogonList.addMouseListener(new MouseAdapter() {
	    		@Override
	    		public void mousePressed(MouseEvent e) { 
	    			if(e.getClickCount() >= 2 && sapLogonList.getSelectionCount() == 1)
	    				startLogin();
	    		}
	    	});
    	}
    	
        // tabIndex must name an existing tab: only 0 without secondPanel, or 0 or 1 with it.
        tabbedPane.setSelectedIndex(tabIndex);
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        // Switching tabs re-evaluates the delete button, which is disabled while tab 1 is
        // selected.
        tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
           		setDeleteButtonEnable(status);
			}
        });
        setDeleteButtonEnable(status);
        return tabbedPane;
    }
    
    /**
     * Builds the banner, message label, form, error row and progress panel. Only the banner,
     * contentPanel and a separator are added to this panel; progressPanel waits until loginStarted
     * swaps it in.
     */
    private void initComponents() {
        banner = new JXImagePanel();
        setBannerText(UIManager.getString(CLASS_NAME + ".bannerString"));
        banner.setImage(createLoginBanner());
        

        // message label -- shows server message (i.e. permission denied, etc.)
        messageLabel = new JLabel(" ");
        // Opaque and initially a single space, so the row keeps its height before any message
        // arrives.
        messageLabel.setOpaque(true);
        messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD));

        // tabbed login panel -- the main UI for logins 
        if(secondPanel != null)
        	mainTabbedPanel = createTabbedPanel();
        else
        	mainTabbedPanel = createLoginPanel();

        // error message label -- shows a message when a user cannot authenticate
        errorMessageLabel = new JLabel(UIManager.getString(CLASS_NAME + ".errorMessage"));
        errorMessageLabel.setIcon(UIManager.getIcon("JXLoginDialog.error.icon"));
        errorMessageLabel.setVerticalTextPosition(SwingConstants.TOP);
        errorMessageLabel.setOpaque(true);
        // Light red background; its darker shade draws the line border below.
        errorMessageLabel.setBackground(new Color(0xFF, 0xD7, 0xD7));
        errorMessageLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(errorMessageLabel.getBackground().darker()),
            BorderFactory.createEmptyBorder(5, 7, 5, 5)));
        // Hidden until loginFailed shows it, and hidden again by loginCanceled.
        errorMessageLabel.setVisible(false);
        
        JPanel errorMessagePanel = new JPanel(new BorderLayout());
        moreBtn = new JButton();
        moreBtn.setText(">>");
        // Starts disabled and hidden; loginFailed enables it only for long messages.
        moreBtn.setEnabled(false);
        moreBtn.setVisible(false);
        errorMessagePanel.add(errorMessageLabel);
        errorMessagePanel.add(moreBtn, BorderLayout.EAST);
        moreBtn.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		showMoreErrorMessage();
        	}
        });


        contentPanel = new JXPanel(new VerticalLayout());
        messageLabel.setBorder(BorderFactory.createEmptyBorder(0, 12, 7, 11));
        contentPanel.add(messageLabel);

        // Narrower border than the 18 and 11 pixel sides used when recreateLoginPanel inserts a
        // replacement.
        mainTabbedPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        contentPanel.add(mainTabbedPanel);

        // Wraps the existing border in a matte border painted in the content background. This
        // indents the red box by 18 pixels on the left and 11 on the right.
        errorMessageLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 18, 0, 11, contentPanel.getBackground()),
            (errorMessageLabel).getBorder()));
        contentPanel.add(errorMessagePanel);

        // progress panel
        // it is shown while authentication is occuring
        progressPanel = new JXPanel(new GridBagLayout());
        progressMessageLabel = new JLabel(UIManager.getString(CLASS_NAME + ".pleaseWait"));
        progressMessageLabel.setFont(progressMessageLabel.getFont().deriveFont(Font.BOLD));

        // Indeterminate, since the panel has no amount of progress to show.
        JProgressBar pb = new JProgressBar();
        pb.setIndeterminate(true);

        // Built from the shared cancel action, so it is enabled and disabled together with
        // CANCEL_LOGIN_ACTION_COMMAND.
        JButton cancelButton = new JButton(getActionMap().get(CANCEL_LOGIN_ACTION_COMMAND));
        // The message spans both columns of row 0. The bar fills column 0 of row 1, and the cancel
        // button keeps its natural size in column 1.
        progressPanel.add(this.progressMessageLabel, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 11, 11), 0, 0));
        progressPanel.add(pb, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 24, 11, 7), 0, 0));
        progressPanel.add(cancelButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 11, 11), 0, 0));

        // lay it out
        this.setLayout(new BorderLayout());
        // The banner goes north and the content in the center. Login swaps only the center child.
        this.add(banner, BorderLayout.NORTH);
        this.add(contentPanel, BorderLayout.CENTER);
        this.add(new JSeparator(), BorderLayout.SOUTH);
    }
    
    /**
     * Shows the full message of the service's last exception in a wrapped, scrolling text area
     * inside an error dialog. Nothing happens when there is no service or no exception.
     */
    private void showMoreErrorMessage() {
    	if(loginService == null)
    		return;
    	Exception ex = loginService.getException();
    	if(ex == null)
    		return;
    	String errorMessage = ex.getMessage();
    	JTextArea area = new JTextArea(errorMessage);
    	area.setLineWrap(true);
    	area.setRows(10);
    	// The area takes the panel background so the text reads as a message rather than an input
    	// field.
    	area.setBackground(getBackground());
    	JScrollPane scroll = new JScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    	JOptionPane.showMessageDialog(getWindowForComponent(this), scroll, 
    			UIManager.getString(CLASS_NAME + ".errorTitle"), JOptionPane.ERROR_MESSAGE, null);
    	
    	
	}
    
       // Action Factories
    /**
     * Creates the image
     * @return an image to be shown on the top of this panel. 
     */
    protected Image createLoginBanner() {
        // Returns null when no UI delegate is installed yet.
        return getUI() == null ? null : getUI().getBanner();
    }
    /**
     * Creates the action that actually causes the login to occur.
     * @return The action that calls {@link #startLogin()}.
     */
    protected Action createLoginAction() {
        // Each panel gets its own action holding a reference back to it.
        return new LoginAction(this);
    }
    /**
     * Creates the action that actually causes the login to cancel. 
     * @return The action that calls {@link #cancelLogin()} when cancelled.
     */
    protected Action createCancelAction() {
        return new CancelAction(this);
    }
    

    
    // property accessors

    
    /**
     * Gets how saving user names works. 
     * @return <code>NONE</code> if user names and passwords should not be saved,
     * <code>USER_NAME</code> if only user names should be saved, or
     * <code>BOTH</code> if user names and passwords should be saved
     * The default value is <code>NONE</code>. 
     */
    public SaveMode getSaveMode() {
        return saveMode;
    }
    /**
     * Sets how saving user names works.
     * @param saveMode
     * <code>NONE</code> if user names and passwords should not be saved,
     * <code>USER_NAME</code> if only user names should be saved, or
     * <code>BOTH</code> if user names and passwords should be saved
     * The default value is <code>NONE</code>. 
     */
    public void setSaveMode(SaveMode saveMode) {
        // Rebuilds the form only on a real change so saveCB picks up its new visibility, then
        // fires "saveMode".
        if (this.saveMode != saveMode) {
            SaveMode oldMode = getSaveMode();
            this.saveMode = saveMode;

            // rebuild UI
            recreateLoginPanel();
            firePropertyChange("saveMode", oldMode, getSaveMode());
        }
    }

    
    /**
     * Gets the list of servers.
     * 
     * @return a list of servers.
     */
    public List<String> getServers() {
        // Returns a read-only view that still reflects later changes to the stored list.
        return Collections.unmodifiableList(servers);
    }


    /**
     * Gets the list of types.
     * 
     * @return a list of types.
     */
    public List<String> getTypes() {
        return Collections.unmodifiableList(types);
    }


    /**
     * Sets the list of servers.
     * 
     * @param servers A list of servers that the user can select from during login.
     * If servers is null, an empty list is used.
     */
    public void setServers(List<String> servers) {
        // The first call only stores the list, with no rebuild and no event. Later calls with a
        // different list object rebuild the form and fire "servers". Null becomes an empty list in
        // both cases.
        if (this.servers == null) {
            this.servers = servers == null ? new ArrayList<String>() : servers;
        } else {
            if(servers != this.servers) {
                List<String> old = getServers();
                this.servers = servers == null ? new ArrayList<String>() : servers;

                // rebuild the GUI
                recreateLoginPanel();
                firePropertyChange("servers", old, getServers());
            }
        }
    }

    private LoginListener getDefaultLoginListener() {
        // Created once and reused, so setLoginService can remove this same instance from the old
        // service.
        if (defaultLoginListener == null) {
            defaultLoginListener = new LoginListenerImpl();
        }
        return defaultLoginListener;
    }
    
    /**
     * Sets the login service used to authenticate the username/password.
     * @param service The service
     */
    public void setLoginService(LoginService service) {
        LoginService oldService = getLoginService();
        // Null becomes a NullLoginService, which equals any other NullLoginService, so passing
        // null twice fires no second event.
        service = (service == null) ? new NullLoginService() : service;
        if (!service.equals(oldService)) {
            // The default listener moves from the old service to the new one, so LoginListenerImpl
            // hears only the active service.
            if (oldService != null) {
                oldService.removeLoginListener(getDefaultLoginListener());
            }
            this.loginService = service;
            loginService.addLoginListener(getDefaultLoginListener());

            firePropertyChange("loginService", oldService, getLoginService());
        }
    }

    /**
     * Returns the current LoginService used to authenticate the username/password
     * @return the LoginService
     */
    public LoginService getLoginService() {
        return loginService;
    }

    /**
     * Sets the password store used to restore and save passwords
     * @param store The PasswordStore to use
     */
    public void setPasswordStore(PasswordStore store) {
        PasswordStore oldStore = getPasswordStore();
        // Null becomes a NullPasswordStore; equality is by type, so repeated nulls fire no event.
        store = (store == null) ? new NullPasswordStore() : store;
        if (!store.equals(oldStore)) {
            this.passwordStore = store;
            firePropertyChange("passwordStore", oldStore, getPasswordStore());
        }
    }

    /**
     * Returns the current UserNameStore
     * @return the UserNameStore
     */
    public UserNameStore getUserNameStore() {
        return userNameStore;
    }

    /**
     * Sets the user name store. If the store is null,
     * {@link DefaultUserNameStore} is used.
     * @param store The store to set to
     * @see #getUserNameStore()
     */
    public void setUserNameStore(UserNameStore store) {
        UserNameStore oldStore = getUserNameStore();
        // Null becomes a new DefaultUserNameStore; the event fires only when the new store is not
        // equal to the old one.
        store = (store == null) ? new DefaultUserNameStore() : store;
        if (!store.equals(oldStore)) {
            this.userNameStore = store;
            firePropertyChange("userNameStore", oldStore, getUserNameStore());
        }
    }

    public PasswordStore getPasswordStore() {
        return passwordStore;
    }

    public void setUserName(String username) {
        // Ignored while namePanel does not exist yet; getUserName likewise returns null then.
        if (namePanel != null) {
            namePanel.setUserName(username);
        }
    }
    public String getUserName() {
        return namePanel == null ? null : namePanel.getUserName();
    }

    public void setPassword(char[] password) {
        // The chars are turned into a String for setText.
        passwordField.setText(new String(password));
    }

    public char[] getPassword() {
        return passwordField.getPassword();
    }

    /**
     * Returns the image shown on the top of the panel.
     * @return the image shown on the top of the panel.
     */
    public Image getBanner() {
        return banner.getImage();
    }

    public void setBanner(Image img) {
        Image oldImage = getBanner();
        // Compares by reference, so passing the same image again fires no event.
        if (oldImage != img) {
            banner.setImage(img);

            firePropertyChange("banner", oldImage, getBanner());
        }
    }
    /**
     * Sets the banner text for the panel. A null text is stored as an empty string.
     */
    public void setBannerText(String text) {
        // Null becomes "" so equals can compare it. Each change rebuilds the banner image through
        // the UI delegate before "bannerText" fires.
        text = text == null ? "" : text;
        if (!text.equals(bannerText)) {
            String oldText = bannerText;
            bannerText = text;
            banner.setImage(createLoginBanner());
            firePropertyChange("bannerText", oldText, text);
        }
    }
    public String getBannerText() {
        return bannerText;
    }

    public String getMessage() {
        return messageLabel.getText();
    }
    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    public String getErrorMessage() {
        return errorMessageLabel.getText();
    }
    public void setErrorMessage(String errorMessage) {
        errorMessageLabel.setText(errorMessage);
    }

    /**
     * Gets the status of the JXLoginPanel. The status can be one of the following:
     * <ul>
     *     <li>NOT_STARTED - a login has not occurred</li>
     *     <li>IN_PROGRESS - a login is in progress</li>
     *     <li>SUCCEEDED - the login successfully completed without being cancelled</li>
     *     <li>FAILED - the login failed</li>
     *     <li>CANCELLED - the login was cancelled </li>
     * </ul>
     * @return the Status value
     */
    public Status getStatus() {
        return status;
    }

    protected void setStatus(Status newStatus) {
        // Fires "status" only on a change. initWindow's listener reacts to these events by
        // enabling buttons or closing the window.
        if (status != newStatus) {
            Status oldStatus = status;
            status = newStatus;
            firePropertyChange("status", oldStatus, newStatus);
        }
    }

    @Override
    public void setLocale(Locale l) {
        // Sets the locale first, then copies the bundle for it into UIManager and relabels the
        // components.
        super.setLocale(l);
        this.reinitLocales(l);
    }

    // Workers

    /**
     * Starts the login action. This method simply calls into the login
     * service's startAuthentication method (unless the SAP logon dialog
     * is not confirmed). 
     */
    protected void startLogin() {
    	// The profile to authenticate comes either from the SAP logon dialog or from the form
    	// fields.
    	ConnectionProfile connectionProfile = null;
    	// On the tabbed form with tab 1 selected, the profile comes from the SAP logon dialog. A
    	// null result means no usable selection or an unconfirmed dialog, and the login is
    	// dropped.
    	if(mainTabbedPanel instanceof JTabbedPane) {
    		JTabbedPane tabbedPane = (JTabbedPane)mainTabbedPanel;
    		if(tabbedPane.getSelectedIndex() == 1) { // SAP Logon
    			connectionProfile = startSapLogon();
    			if(connectionProfile == null)
    				return;
    		}
    	}
    	if(connectionProfile == null)
    		connectionProfile = getProfile();
		
        // Saved in a field so that cancelLogin can also restore it.
        oldCursor = getCursor();
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            this.progressMessageLabel.setText(UIManager.getString(CLASS_NAME + ".pleaseWait"));
            
            // The wait cursor lasts only while startAuthentication runs; finally restores the
            // saved cursor whether the call returns or throws.
            loginService.startAuthentication(connectionProfile);
        } catch(Exception ex) {
            // Exceptions are logged and not rethrown, so whoever fired the action sees no error.
            LOG.log(Level.WARNING, "Authentication exception while logging in", ex);
        } finally {
            setCursor(oldCursor);
        }
    }


	/**
	 * Builds a one-off profile for the selected tree node from its SapLogonItem and a details
	 * dialog. Returns null when nothing suitable is selected or the dialog is not confirmed.
	 */
	private ConnectionProfile startSapLogon() {
    	TreePath path = sapLogonList.getSelectionPath();
    	if(path == null)
    		return null;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		SapLogonItem item = (SapLogonItem)node.getUserObject();
		// Nodes without a SapLogonItem, or whose item has no Server value, cannot be logged on.
		if(item == null || item.Server == null)
			return null;
		ConnectionProfile profile = logonItems.get(item);
		SapLogonDetailsDialog dlg = new SapLogonDetailsDialog(this);
		dlg.setTitle(UIManager.getString(CLASS_NAME + ".login2String") + " " + item.Description);
		// A saved profile fills the server, mandant, user and language fields; the password field
		// is not prefilled.
		if(profile != null) {
			dlg.xmlaServerText.setText(profile.server);
			dlg.mandantText.setText(profile.mandant);
			dlg.userText.setText(profile.userName);
			dlg.langText.setText(profile.lang);
		}
		else {
			// Without a saved profile, the server defaults to the item's host with port 8000:
			// "host:3200" becomes "host:8000", and "host" becomes "host:8000".
			int i = item.Server.indexOf(':');
			if(i < 0)
				dlg.xmlaServerText.setText(item.Server + ":8000");
			else
				dlg.xmlaServerText.setText(item.Server.substring(0, i) + ":8000");
		}
		// any result other than 0 means the dialog was not confirmed
		if(dlg.open() != 0)
			return null;
		ConnectionProfile connectionProfile = new ConnectionProfile();
		connectionProfile.connectionName = item.Description;
		// The type is fixed to "SAP BW". Typed values are trimmed except the password, which is
		// taken as entered.
		connectionProfile.type = "SAP BW";
		connectionProfile.server = dlg.xmlaServerText.getText().trim();
		connectionProfile.jcoServer = item.Server;
		connectionProfile.systemNumber = item.Database;
		connectionProfile.mandant = dlg.mandantText.getText().trim();
		connectionProfile.userName = dlg.userText.getText().trim();
		connectionProfile.password = dlg.passText.getText();
		connectionProfile.lang = dlg.langText.getText().trim();
		// Index of the first selected row in the tree's display order.
		connectionProfile.itemIndex = sapLogonList.getSelectionRows()[0];
		connectionProfile.mssrvName = item.MSSrvName;
		connectionProfile.router = item.Router;
		connectionProfile.codepage = item.Codepage;
		
		return connectionProfile;
	}




	/**
     * Cancels the login action. This method simply calls into the login
     * service's. cancelAuthentication method.
     */
    protected void cancelLogin() {
        // Tells the service to cancel; the UI is swapped back only when loginCanceled is received.
        this.progressMessageLabel.setText(UIManager.getString(CLASS_NAME + ".cancelWait"));
        
        // Disabled at once so a cancel can't be repeated; loginStarted enables it again for the
        // next attempt.
        getActionMap().get(CANCEL_LOGIN_ACTION_COMMAND).setEnabled(false);
        loginService.cancelAuthentication();
        // Restores the cursor saved by startLogin; before any login, oldCursor is still null.
        setCursor(oldCursor);
    }

    /**
     * Persists the password if required.
     */
    protected void savePassword() {
        // All three conditions must hold: box ticked, mode PASSWORD or BOTH, and a store present.
        // The password is stored under the user name and the service's server.
        if (this.saveCB.isSelected()
            && (saveMode == SaveMode.BOTH || saveMode == SaveMode.PASSWORD) 
            && passwordStore != null) {
            passwordStore.set(getUserName(), getLoginService().getServer(), getPassword());
        }
    }


    /**
     * DefaultLoginListener update UI when login succeeds, fails or is cancelled.
     */
    protected class LoginListenerImpl extends LoginAdapter {
        /**
         * Saves the password if wanted and adds a non-blank user name to the store for USER_NAME
         * or BOTH. It then sets SUCCEEDED, which closes the window through initWindow's listener.
         */
        @Override
        public void loginSucceeded(LoginEvent source) {
            String userName = namePanel.getUserName();
            savePassword();
            // add the name to the store
            if ((getSaveMode() == SaveMode.USER_NAME || getSaveMode() == SaveMode.BOTH)
             && userName != null && !userName.trim().equals("")) {
	            // setUserNameStore(null) installs a DefaultUserNameStore, so the field is non-null
	            // on the next line.
	            if (userNameStore == null)
	                setUserNameStore(null);
	            userNameStore.addUserName(userName);
	            userNameStore.saveUserNames();
            }
            setStatus(Status.SUCCEEDED);
        }

        /**
         * Disables login, enables cancel, then swaps the form for the progress panel. revalidate
         * and repaint are needed because the children changed after layout.
         */
        @Override
        public void loginStarted(LoginEvent source) {
            getActionMap().get(LOGIN_ACTION_COMMAND).setEnabled(false);
            getActionMap().get(CANCEL_LOGIN_ACTION_COMMAND).setEnabled(true);
            JXLoginPanel.this.remove(JXLoginPanel.this.contentPanel);
            JXLoginPanel.this.add(JXLoginPanel.this.progressPanel, BorderLayout.CENTER);
            JXLoginPanel.this.revalidate();
            JXLoginPanel.this.repaint();
            setStatus(Status.IN_PROGRESS);
            setDeleteButtonEnable(Status.IN_PROGRESS);
        }

        /**
         * Puts the form back, re-enables login, shows the error row, and sets FAILED, which
         * re-enables the window's cancel button and repacks it.
         */
        @Override
        public void loginFailed(LoginEvent source) {
            JXLoginPanel.this.remove(JXLoginPanel.this.progressPanel);
            JXLoginPanel.this.add(JXLoginPanel.this.contentPanel, BorderLayout.CENTER);
            getActionMap().get(LOGIN_ACTION_COMMAND).setEnabled(true);

            JXLoginPanel.this.errorMessageLabel.setVisible(true);
            // When the service has no exception or its message is null, the error label keeps its
            // previous text.
            Exception ex = JXLoginPanel.this.loginService.getException();
            if(ex != null) {
            	String msg = ex.getMessage();
            	if(msg != null) {
            		// Messages under 60 characters are shown whole. Longer ones are cut to 57
            		// characters plus "...", 60 in all, and >> opens the full text; an
            		// 80-character message shows its first 57.
            		if(msg.length() < 60) {
            			setErrorMessage(msg);
            			moreBtn.setEnabled(false);
            			moreBtn.setVisible(false);
            		}
            		else {
            			setErrorMessage(msg.substring(0, 57) + "...");
            			moreBtn.setEnabled(true);
            			moreBtn.setVisible(true);
            		}
                }
            }
            JXLoginPanel.this.revalidate();
            JXLoginPanel.this.repaint();
            setStatus(Status.FAILED);
            setDeleteButtonEnable(Status.FAILED);
        }

        /**
         * Same swap back as a failure, but the error row and the >> button are hidden.
         */
        @Override
        public void loginCanceled(LoginEvent source) {
            JXLoginPanel.this.remove(JXLoginPanel.this.progressPanel);
            JXLoginPanel.this.add(JXLoginPanel.this.contentPanel, BorderLayout.CENTER);
            getActionMap().get(LOGIN_ACTION_COMMAND).setEnabled(true);
            JXLoginPanel.this.errorMessageLabel.setVisible(false);
            moreBtn.setEnabled(false);
            moreBtn.setVisible(false);
            JXLoginPanel.this.revalidate();
            JXLoginPanel.this.repaint();
            setStatus(Status.CANCELLED);
            setDeleteButtonEnable(Status.CANCELLED);
        }
    }

    /**
     * Disabled during a login; otherwise enabled, except while tab 1 of a tabbed form is selected.
     * Static because deleteButton and mainTabbedPanel are static.
     */
    private static void setDeleteButtonEnable(Status status) {
    	if(deleteButton == null)
    		return;
    	if(status == Status.IN_PROGRESS)
    		deleteButton.setEnabled(false);
    	else if(mainTabbedPanel instanceof JTabbedPane) {
            JTabbedPane tabbedPane = (JTabbedPane) mainTabbedPanel;
            deleteButton.setEnabled(tabbedPane.getSelectedIndex() != 1);
    	}
    	else
    		deleteButton.setEnabled(true);
    }
    
    /**
     * Log in Action
     */
    private static final class LoginAction extends AbstractActionExt {
        /**
         * Holds the panel so the shared action can call startLogin on it.
         */
        private JXLoginPanel panel;
        public LoginAction(JXLoginPanel p) {
            super(UIManager.getString(CLASS_NAME + 
                ".loginString"), LOGIN_ACTION_COMMAND);
            this.panel = p;
        }
        public void actionPerformed(ActionEvent e) {
            panel.startLogin();
        }
		/**
		 * No toggle behavior; item events are ignored.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
		}
    }

    /**
     * Cancel Action
     */
    private static final class CancelAction extends AbstractActionExt {
        private JXLoginPanel panel;
        public CancelAction(JXLoginPanel p) {
            super(UIManager.getString(CLASS_NAME + 
                ".cancelLogin"), CANCEL_LOGIN_ACTION_COMMAND);
            this.panel = p;
            
            // Starts disabled; loginStarted enables it while a login is running.
            setEnabled(false);
        }
        public void actionPerformed(ActionEvent e) {
            panel.cancelLogin();
        }
		/**
		 * No toggle behavior; item events are ignored.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
		}
    }

    ///////////////////////////////////////////////////////////////////////////
    // Null classes
    ///////////////////////////////////////////////////////////////////////////

    /**
     * An implementation of LoginService that always returns true for
     * all authentication queries
     */
    private static final class NullLoginService extends LoginService {
        /**
         * Equal to any other NullLoginService, and hashCode is a constant to match. authenticate
         * accepts every profile.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof NullLoginService;
        }
        @Override
        public int hashCode() {
            return 7;
        }
        @Override
        public boolean authenticate(ConnectionProfile profile) throws Exception {
			return true;
		}
    }

    /**
     * Stores nothing: set always reports false, and get returns the shared empty array for any
     * user and server.
     */
    private static final class NullPasswordStore extends PasswordStore {
        private static final char[] EMPTY = new char[0];
        @Override
        public boolean set(String username, String server, char[] password) {
            return false;
        }
        @Override
        public char[] get(String username, String server) {
            return EMPTY;
        }
        @Override
        public void removeUserPassword(String username) {
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof NullPasswordStore;
        }
        @Override
        public int hashCode() {
            return 7;
        }
    }

    /**
     * Chooses the component to use for prompting for a user name
     */
    public interface NameComponent {
        /**
         * Lets the form use either a text field or a combo for the name. getComponent returns the
         * Swing component placed in the layout and labelled.
         */
        String getUserName();
        void setUserName(String userName);
        JComponent getComponent();
    }

    public static final class SimpleNamePanel extends JTextField implements NameComponent {
        public SimpleNamePanel() {
            // Empty text, 15 columns wide.
            super("", 15);
        }
        public String getUserName() {
            return getText();
        }
        public void setUserName(String userName) {
            setText(userName);
        }
        public JComponent getComponent() {
            return this;
        }
    }
    public static final class ComboNamePanel extends JComboBox implements NameComponent {
        private UserNameStore userNameStore;
        public ComboNamePanel(UserNameStore userNameStore) {
            this.userNameStore = userNameStore;
            setModel(new NameComboBoxModel());
            setEditable(true);
            // Selects the first stored name, if any, so the combo does not start empty.
            if (userNameStore.getUserNames().length > 0) {
                setSelectedIndex(0);
            }
        }
        public String getUserName() {
            Object item = getModel().getSelectedItem();
            // The selection may be a typed name not in the store, so it is turned into a String
            // with toString.
            return item == null ? null : item.toString();
        }
        public void setUserName(String userName) {
            getModel().setSelectedItem(userName);
        }
        public void setUserNames(String[] names) {
            // Replaces the store-backed model with a fixed list, so later store changes no longer
            // appear.
            setModel(new DefaultComboBoxModel(names));
        }
        public JComponent getComponent() {
            return this;
        }

        /**
         * Reads names from userNameStore on every call, so size and elements follow the store. The
         * selection is kept separately and may be a typed name.
         */
        private final class NameComboBoxModel extends AbstractListModel implements ComboBoxModel {
            private Object selectedItem;

            public void setSelectedItem(Object anItem) {
                selectedItem = anItem;
                // -1 for both bounds tells the combo that only the selection changed.
                fireContentsChanged(this, -1, -1);
            }

            public Object getSelectedItem() {
                return selectedItem;
            }

            public Object getElementAt(int index) {
                return userNameStore.getUserNames()[index];
            }

            public int getSize() {
                return userNameStore.getUserNames().length;
            }
        }
    }

    // support methods

    /**
     * Shows a login dialog using the specified JXLoginPanel. This method returns the status
     * of the login panel:
     * <ul>
     *     <li>SUCCEEDED - the login was successful and the dialog was closed</li>
     *     <li>CANCELLED - the login was cancelled and the dialog was closed</li>
     * </ul>
     *
     * @param panel
     * @return <code>SUCCEEDED</code> if successful, or <code>CANCELLED</code>
     * if the login is cancelled
     */
    public static Status showLoginDialog(Frame parent, JXLoginPanel panel, boolean deletEnable) {
    	// Builds a modal dialog around the panel. setVisible blocks until the dialog is hidden, so
    	// the status returned is the panel's status at that moment.
    	JXLoginDialog dlg = new JXLoginDialog(parent, panel, deletEnable);
    	// Focus is chosen before showing, so the dialog opens on the password field when a
    	// connection is preselected.
    	panel.setFocus();
        dlg.setVisible(true);
        return dlg.getStatus();
    }
    
    private void setFocus() {
    	// A selected connection moves focus to the password; otherwise focus goes to the
    	// connection combo to pick or type one.
    	if(connectionCombo.getSelectedIndex() >= 0)
    		passwordField.requestFocus();
    	else
    		connectionCombo.requestFocus();
	}

    /**
     * Shows a login frame using the specified JXLoginPanel
     * @param panel
     * @return the frame containing the login panel
     */
    public static JXLoginFrame showLoginFrame(JXLoginPanel panel) {
    	// The frame is built and packed but not made visible; the caller shows it.
    	return new JXLoginFrame(panel);
    }

    /**
     * A concrete JDialog that holds a JXLoginPanel.
     */
    @SuppressWarnings("serial")
	public static final class JXLoginDialog extends JDialog {
        private JXLoginPanel panel;
        public JXLoginDialog(Frame parent, JXLoginPanel p, boolean deletEnable) {
            // Modal, so showing it blocks the caller until it is hidden.
            super(parent, true);
            init(p, deletEnable);
        }
        /**
         * This Dialog-parented variant always enables the delete button.
         */
        public JXLoginDialog(Dialog parent, JXLoginPanel p) {
            super(parent, true);
            init(p, true);
        }
        protected void init(JXLoginPanel p, boolean deletEnable) {
            setTitle(UIManager.getString(CLASS_NAME + ".titleString"));
            this.panel = p;
            initWindow(JXLoginDialog.this, panel, deletEnable);
        }
        public Status getStatus() {
            // Delegates to the panel, so it reflects the panel's latest status.
            return panel.getStatus();
        }
    }

    /**
     * A concrete JFrame that holds a JXLoginPanel.
     */
    @SuppressWarnings("serial")
	public static final class JXLoginFrame extends JFrame {
        private JXLoginPanel panel;
        public JXLoginFrame(JXLoginPanel p) {
            super(UIManager.getString(CLASS_NAME + ".titleString"));

            this.panel = p;
            initWindow(JXLoginFrame.this, panel, true);
        }
        public Status getStatus() {
            return panel.getStatus();
        }
        public JXLoginPanel getPanel() {
            return this.panel;
        }
    }

    /**
     * Lays the panel out with a row of delete, login and cancel buttons. It wires status changes
     * to the buttons and to closing, and handles Escape and window closing.
     */
    static void initWindow(final Window w, final JXLoginPanel panel, boolean deletEnable) {
        w.setLayout(new BorderLayout());
        w.add(panel, BorderLayout.CENTER);
        JButton okButton = new JButton(panel.getActionMap().get(LOGIN_ACTION_COMMAND));
        final JButton cancelButton = new JButton(UIManager.getString(CLASS_NAME + ".cancelString"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Sets the field directly, so no "status" event fires for this cancel; the window
                // is hidden and disposed right away.
                panel.status = Status.CANCELLED;
                w.setVisible(false);
                w.dispose();
            }
        });
        // Replaces the static button, so setDeleteButtonEnable from now on acts on this window's
        // button.
        deleteButton = new JButton();
        
        panel.addPropertyChangeListener("status", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
                Status status = (Status)evt.getNewValue();
                switch (status) {
				// While a login runs, cancel and delete are disabled; the progress panel's own
				// cancel button stays usable.
				case IN_PROGRESS:
					cancelButton.setEnabled(false);
					deleteButton.setEnabled(false);
					break;
				case FAILED:
	                cancelButton.setEnabled(true);
	           		setDeleteButtonEnable(Status.FAILED);
	                w.pack();
	                break;
				case CANCELLED:
	                cancelButton.setEnabled(true);
	           		setDeleteButtonEnable(Status.CANCELLED);
	                w.pack();
	                break;
				// Success hides and disposes the window; for a modal dialog this lets
				// showLoginDialog return.
				case SUCCEEDED:
	                w.setVisible(false);
	                w.dispose();
	                break;
                default:
                	break;
				}
                // forward the status change to the window's own "status" listeners
                PropertyChangeListener[] propertyChangeListeners = w.getPropertyChangeListeners("status");
                for(PropertyChangeListener l : propertyChangeListeners) {
                	// The copy keeps the old and new values but names the window as source.
                	PropertyChangeEvent pce = new PropertyChangeEvent(w, "status", evt.getOldValue(), evt.getNewValue());
                	l.propertyChange(pce);
                }
			}
        });

        cancelButton.setText(UIManager.getString(CLASS_NAME + ".cancelString"));
        okButton.setText(UIManager.getString(CLASS_NAME + ".loginString"));
        
        // Both buttons get the wider of the two widths and the OK button's height; widths of 70
        // and 90 pixels give 90 each.
        int prefWidth = Math.max(cancelButton.getPreferredSize().width, okButton.getPreferredSize().width);
        
        cancelButton.setPreferredSize(new Dimension(prefWidth, okButton.getPreferredSize().height));
        okButton.setPreferredSize(new Dimension(prefWidth, okButton.getPreferredSize().height));

        JXPanel buttonPanel = new JXBtnPanel(new GridBagLayout(), okButton, cancelButton);
        // Removes the selected profile from the combo and from profiles at the same index and
        // clears the fields, then loads the neighbor. Deleting index 2 of 3 leaves 2 profiles, so
        // the index is clamped to 1.
        deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = panel.connectionCombo.getSelectedIndex();
				if(index < 0)
					return;
				panel.connectionCombo.removeItemAt(index);
				panel.serverField.setText("");
				panel.serviceField.setText("");
	            panel.namePanel.setUserName("");
	            panel.passwordField.setText("");
				panel.profiles.remove(index);
				if(panel.profiles.size() > 0) {
					if(index >= panel.profiles.size())
						index = panel.profiles.size() - 1;
					panel.setProfile(panel.profiles.get(index));
				}
			}
		});
        deleteButton.setText(UIManager.getString(CLASS_NAME + ".deleteString"));
        buttonPanel.add(deleteButton, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(17, 12, 11, 5), 0, 0));
        buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(17, 12, 11, 5), 0, 0));
        buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(17, 0, 11, 11), 0, 0));
        
        // Initial state from the caller; status events and tab changes update it afterwards.
        deleteButton.setEnabled(deletEnable);
        w.add(buttonPanel, BorderLayout.SOUTH);
        // Closing the window through its title bar cancels a login in progress.
        w.addWindowListener(new WindowAdapter() {
           @Override
               public void windowClosing(WindowEvent e) {
               panel.cancelLogin();
           }
        });

        // boilerplate
        if (w instanceof JFrame) {
            // Frame: Enter triggers login, Escape hides and disposes, and closing disposes.
            final JFrame f = (JFrame)w;
            (f).getRootPane().setDefaultButton(okButton);
            (f).setResizable(false);
            (f).setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            // esc support
            KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            ActionListener closeAction = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    (f).setVisible(false);
                    (f).dispose();
                }
            };
            (f).getRootPane().registerKeyboardAction(closeAction, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        } else if (w instanceof JDialog) {
            // Dialog: Enter triggers login and Escape only hides, which for a modal dialog returns
            // control to showLoginDialog.
            final JDialog d = (JDialog)w;
            (d).getRootPane().setDefaultButton(okButton);
            (d).setResizable(false);

            // esc support
            KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            ActionListener closeAction = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    (d).setVisible(false);
                }
            };
            (d).getRootPane().registerKeyboardAction(closeAction, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        // Packs to the preferred size, then centers the window with WindowUtils.
        w.pack();
        w.setLocation(WindowUtils.getPointForCentering(w));
    }

    
    @SuppressWarnings("serial")
	private static class JXBtnPanel extends JXPanel {
	    private JButton cancel;
	    private JButton ok;

	    public JXBtnPanel(GridBagLayout layout, JButton okButton, JButton cancelButton) {
	        super(layout);
	        this.ok = okButton;
	        this.cancel = cancelButton;
	    }

	    public JButton getCancel() {
	        return cancel;
	    }

	    public JButton getOk() {
	        return ok;
	    }
	}

	/**
	 * An out-of-range index is ignored without error.
	 */
	public void setSelection(int index) {
        // Make sure the index is within bounds
        if (index >= 0 && index < profiles.size()) {
          setProfile(profiles.get(index));
        }
      }

	/**
	 * Null and "" count as unset; whitespace-only text counts as set.
	 */
	private boolean isSet(String s) {
		if(s == null || s.length() == 0)
			return false;
		return true;
	}
	
	/**
	 * Fills the form and focuses the first empty field in the order connection, server, system
	 * number, mandant, port, user name, falling back to the password. Hidden rows are skipped for
	 * system number, mandant and port.
	 */
	private void setProfile(ConnectionProfile profile) {
		boolean focusSet = false;
        connectionCombo.setSelectedItem(profile.connectionName);
        if(!isSet(profile.connectionName)) {
			connectionCombo.requestFocus();
			focusSet = true;
        }
        // Runs before the visibility checks below, so isVisible reflects the new type; an "SAP BW"
        // profile with no system number focuses that field.
        setTypeCombo(profile.type);
        serverField.setText(profile.server);
        if(!focusSet && !isSet(profile.server)) {
			serverField.requestFocus();
			focusSet = true;
        }
        systemNumberField.setText(profile.systemNumber);
        if(!focusSet && systemNumberField.isVisible() && !isSet(profile.systemNumber)) {
			systemNumberField.requestFocus();
			focusSet = true;
        }
        mandantField.setText(profile.mandant);
        if(!focusSet && mandantField.isVisible() && !isSet(profile.mandant)) {
			mandantField.requestFocus();
			focusSet = true;
        }
        serviceField.setText(profile.service);
        if(!focusSet && serviceField.isVisible() && !isSet(profile.service)) {
			serviceField.requestFocus();
			focusSet = true;
        }
        namePanel.setUserName(profile.userName);
        if(!focusSet && !isSet(profile.userName)) {
			namePanel.getComponent().requestFocus();
			focusSet = true;
        }
        // The password is always cleared; recreateLoginPanel puts a saved one back afterwards.
        passwordField.setText("");
        if(!focusSet)
			passwordField.requestFocus();
        langField.setText(profile.lang);
	}

	/**
	 * Returns a new snapshot on each call. Text fields are trimmed, the password is copied
	 * unchanged, and the connection name may be typed text.
	 */
	public ConnectionProfile getProfile() {
        ConnectionProfile profile = new ConnectionProfile();
        profile.connectionName = (String)connectionCombo.getSelectedItem();
        profile.type = (String)typeCombo.getSelectedItem();
        profile.server = serverField.getText().trim();
        profile.systemNumber = systemNumberField.getText().trim();
        profile.mandant = mandantField.getText().trim();
        profile.service = serviceField.getText().trim();
        profile.userName = getUserName();
        profile.password = new String(getPassword());
        profile.lang = langField.getText().trim();
		return profile;
	}
	
	

	public void setConnectionCombo(String string) {
		connectionCombo.setSelectedItem(string);
	}

	/**
	 * "SAP BW" shows system number and mandant and hides port; "Palo" hides language; other types
	 * show port and language and hide the SAP rows.
	 */
	public void setTypeCombo(String type) {
		typeCombo.setSelectedItem(type);
		
		boolean isSAP = "SAP BW".equals(type);
		boolean isPalo = "Palo".equals(type);
		
		updateSapUI(isSAP);
		
		serviceLabel.setVisible(!isSAP);
		serviceField.setEnabled(!isSAP);
		serviceField.setVisible(!isSAP);
		langLabel.setVisible(!isPalo);
		langField.setEnabled(!isPalo);
		langField.setVisible(!isPalo);
		
		// Packs the containing window so it fits the rows now visible; nothing happens before the
		// panel is in a window.
		Window window = getWindowForComponent(typeCombo);
		if(window != null)
			window.pack();
	}

	

	/**
	 * Walks up the parents to the first Frame or Dialog and returns null when there is none.
	 */
	static Window getWindowForComponent(Component comp) throws HeadlessException {
        while (comp != null) {
            if (comp instanceof Frame || comp instanceof Dialog) {
                return (Window) comp;
            }
            comp = comp.getParent();
        }
        return null;
    }
	
	private void updateSapUI(boolean active) {
		systemNumberLabel.setVisible(active);
		systemNumberField.setEnabled(active);
		systemNumberField.setVisible(active);
		mandantLabel.setVisible(active);
		mandantField.setEnabled(active);
		mandantField.setVisible(active);
	}

	public void setServerField(String string) {
		serverField.setText(string);
	}

	public void setPortField(String string) {
		serviceField.setText(string);
	}

	public void setUsername(String string) {
		namePanel.setUserName(string);
	}


	public int getTabIndex() {
		// Returns 0 when the form has no tabs.
		if(mainTabbedPanel instanceof JTabbedPane)
			return ((JTabbedPane)mainTabbedPanel).getSelectedIndex();
		return  0;
	}

	public void setSapLogonList(final JTree sapLogonList) {
		// Takes effect only if no tree was set. It sets the guard flag so createTabbedPanel adds
		// no second listener.
		if(this.sapLogonList == null) {
			this.sapLogonList = sapLogonList;
			sapLogonListened = true;
    		sapLogonList.addMouseListener(new MouseAdapter() {
	    		@Override
	    		public void mousePressed(MouseEvent e) { 
	    			if(e.getClickCount() >= 2  && sapLogonList.getSelectionCount() == 1)
	    				startLogin();
	    		}
	    	});
		}
	}

	public void setLogonItems(Map<SapLogonItem, ConnectionProfile> sapLogonMap) {
		// Replaces the map that startSapLogon uses to prefill the details dialog.
		this.logonItems = sapLogonMap;
	}
}
