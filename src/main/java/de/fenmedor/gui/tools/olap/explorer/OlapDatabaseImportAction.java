/*
 * Opens the OLAP login dialog and records the outcome. The dialog is prefilled from the server
 * passed as argument 0 or from the saved connection profiles. On a successful login, the explorer
 * leaves favorites mode if it was in it. In the SAP edition the dialog also gets a tab with a tree
 * of SAP logon entries from SapLogonReader. If the default logon ini cannot be loaded, the tab
 * offers a file chooser instead. After the dialog closes, the action stores the tab index and the
 * profiles. It then closes every registry connection the explorer tool does not list.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveTree;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapLoginService;
import de.fenmedor.methods.olap.sap.SapLogonNode;
import de.fenmedor.methods.olap.sap.SapLogonReader;
import de.fenmedor.model.elems.OlapServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.ConnectionProfile;
import org.jdesktop.swingx.JXLoginPanel;
import org.jdesktop.swingx.SapLogonItem;
import org.palo.api.Connection;

public class OlapDatabaseImportAction extends AbstractDecisiveAction {

  /**
   * Static, so it is looked up once when the class loads. It is used as the title of the error
   * dialog.
   */
  private static String defaultErrorMessage = I18N.get("GUI").getString("DefaultErrorHandler.userError");

  private Logger log = Logger.getLogger(this.getClass().getPackage().getName());
  private OlapExplorerTool explorerTool;
  private IActionRegistry registry;
  private Olap olap;
  /**
   * Set by fillSapTree. It stays null when fillSapTree has not run, for example outside the SAP
   * edition or when the default ini could not be loaded.
   */
  private DecisiveTree sapLogonTree;
  private JXLoginPanel loginPanel;

  public OlapDatabaseImportAction(OlapExplorerTool explorerTool, IActionRegistry registry, Olap olap) {
    super("OlapExplorerTool.importDatabase");
    this.explorerTool = explorerTool;
    this.registry = registry;
    this.olap = olap;
  }

  public void actionPerformed(ActionEvent arg0) {
    log.fine("Import olap database action selected!");
    // Cleared before createSapPanel runs. If fillSapTree runs while the dialog is being set up, it
    // must not push its tree into the panel from an earlier run. The constructor receives the tree
    // instead.
    loginPanel = null;
    // Argument 0 may be null, in which case the first saved profile is preselected.
    OlapServer server = (OlapServer) this.getArgument(0);

    final List systems = de.fenmedor.methods.olap.Olap.getSupportedSystems();
    final OlapLoginService loginService = new OlapLoginService(olap, explorerTool, registry);

    List profiles = ModelerSettings.getOlapConnectionProfiles();
    final Icon componentCaptionIcon = ResourceLoader.loadIcon("palo/server.gif");
    JPanel sapLogonCustomComponent = null;
    Icon sapLogonCaptionIcon = null;
    int selectedTab = 0;
    Map sapProfileMap = null;

    boolean sapEdition = LicenceVersions.isSapEdition();
    if (sapEdition) {
      // Must run before the JXLoginPanel constructor, because it sets sapLogonTree, which is
      // passed in below.
      sapLogonCustomComponent = createSapPanel();
      sapLogonCaptionIcon = ResourceLoader.loadIcon("sap/saplogon.gif");
      selectedTab = ModelerSettings.getLoginTabIndex();
      sapProfileMap = ModelerSettings.getSapConnectionProfiles(SapLogonReader.items);
    }

    loginPanel = new JXLoginPanel(loginService,
        profiles,
        systems,
        componentCaptionIcon,
        sapLogonCustomComponent,
        sapLogonTree,
        sapProfileMap,
        sapLogonCaptionIcon,
        selectedTab);

    if (server == null) {
      loginPanel.setSelection(0);
    } else {
      // A saved profile is reused only when both server and service are equal. Otherwise the
      // fields are filled from the server, with an empty connection name.
      int index = findProfileIndex(profiles, server.getServer(), server.getService());
      if (index >= 0) {
        loginPanel.setSelection(index);
      } else {
        loginPanel.setTypeCombo(de.fenmedor.model.elems.OlapServer.getTypeName(server.getType()));
        loginPanel.setServerField(server.getServer());
        loginPanel.setPortField(server.getService());
        loginPanel.setUsername(server.getUsername());
        loginPanel.setConnectionCombo("");
      }
    }

    ConnectionProfile profile = null;
    // The third argument is true unless the remembered tab index is 1.
    JXLoginPanel.Status status = JXLoginPanel.showLoginDialog(null, loginPanel, selectedTab != 1);
    if (status == JXLoginPanel.Status.SUCCEEDED) {
      // The dialog can report success without a connection. In that case an error is shown and
      // profile stays null, so saveProfile only rewrites the existing list.
      if (loginService.getConnection() == null) {
        JOptionPane.showMessageDialog(null, I18N.get("GUI").getString("OlapDatabaseLoginAction.TEXT"),
            defaultErrorMessage, JOptionPane.ERROR_MESSAGE);
      } else {
        profile = loginService.getProfile();
        log.fine("Connected to the olap database");
        if (ModelerSettings.isOlapFavoriteCubes()) {
          ModelerSettings.setOlapFavoriteCubes(false);
          // The expanded state is saved before switchTreeModel swaps the model.
          explorerTool.saveExpandedState();
          explorerTool.switchTreeModel();
        }
      }
    }

    if (sapEdition) {
      // The tab index is stored whatever the dialog's status was.
      selectedTab = this.loginPanel.getTabIndex();
      ModelerSettings.setLoginTabIndex(selectedTab);
    }

    // Runs on cancel and failure too. With a null profile it only saves the unchanged list.
    saveProfile(profile, profiles, sapProfileMap);
    refreshConnections();
  }

  /**
   * Compares each connection in the registry with the explorer's list using List.contains, so
   * equals decides, and closes those not listed. Any Throwable from a close is swallowed so the
   * remaining connections are still checked.
   */
  private void refreshConnections() {
    List elements = explorerTool.getConnections();
    Collection connections = olap.getConnectionRegistry().getConnections();
    for (Object o : connections) {
      Connection connection = (Connection) o;
      if (!elements.contains(connection)) {
        try {
          olap.getConnectionRegistry().closeConnection(connection);
        } catch (Throwable ignored) {
        }
      }
    }
  }

  /**
   * If the default logon ini loads, the panel gets the logon tree. Otherwise it gets a red notice
   * and a button that opens chooseSapLogonIni for this same panel.
   */
  private JPanel createSapPanel() {
    final JPanel panel = new JPanel();
    if (SapLogonReader.loadDefaultSapLogon()) {
      fillSapTree(panel);
    } else {
      panel.setLayout(new MigLayout());
      DecisiveLabel lable = new DecisiveLabel(I18N.get("GUI").getString("OlapDatabaseLoginAction.sapLogonIniNotFound"));
      lable.setForeground(Color.RED);
      StyledButton button = new StyledButton();
      button.setText(I18N.get("GUI").getString("OlapDatabaseLoginAction.selectSapLogonIni"));
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          chooseSapLogonIni(panel);
        }
      });
      panel.add(lable, "gaptop 60");
      panel.add(button, "gapleft 20");
    }
    return panel;
  }

  private void chooseSapLogonIni(final JPanel panel) {
    JFileChooser chooser = new JFileChooser();
    chooser.setSelectedFile(new File("saplogon.ini"));
    chooser.setFileFilter(new FileFilter() {
      public String getDescription() {
        return I18N.get("GUI").getString("OlapDatabaseLoginAction.iniFile");
      }

      public boolean accept(File f) {
        // Directories are always accepted so the user can navigate. Files are matched on a
        // case-insensitive ".ini" suffix.
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".ini");
      }
    });

    // 0 is JFileChooser.APPROVE_OPTION. A cancelled chooser does nothing.
    if (0 == chooser.showOpenDialog(null)) {
      File file = chooser.getSelectedFile();
      if (!SapLogonReader.loadSapLogon(file)) {
        JOptionPane.showMessageDialog(null, I18N.get("GUI").getString("OlapDatabaseLoginAction.iniFileError"));
      } else {
        // The path is stored only after the file loaded. The panel is then cleared and refilled in
        // place, so the dialog shows the new tree without being rebuilt.
        ModelerSettings.setSapIniFilename(file.getAbsolutePath());
        panel.removeAll();
        fillSapTree(panel);
        panel.invalidate();
        panel.repaint();
      }
    }
  }

  private void fillSapTree(final JPanel panel) {
    panel.setLayout(new BorderLayout());
    // Fixes the preferred height at 200 pixels with a width of 1.
    panel.setPreferredSize(new Dimension(1, 200));
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

    // Adds one SapLogonNode per loaded logon item, in the reader's order.
    for (int i = 0; i < SapLogonReader.items.size(); i++) {
      SapLogonItem item = (SapLogonItem) SapLogonReader.items.get(i);
      rootNode.add(new SapLogonNode(item));
    }

    DefaultTreeModel model = new DefaultTreeModel(rootNode);
    sapLogonTree = new DecisiveTree(model);
    sapLogonTree.setFont(GuiUtilities.getDefaultFont());
    sapLogonTree.setShowsRootHandles(true);
    sapLogonTree.putClientProperty("JTree.lineStyle", "None");
    sapLogonTree.setRootVisible(false);
    sapLogonTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // loginPanel is non-null only when this runs from the file chooser while the dialog is open.
    // Then the new tree and a freshly read profile map must be handed to the existing panel.
    if (loginPanel != null) {
      loginPanel.setSapLogonList(sapLogonTree);
      loginPanel.setLogonItems(ModelerSettings.getSapConnectionProfiles(SapLogonReader.items));
    }
    // Preselects the first entry, but only if any were loaded.
    if (rootNode.getChildCount() > 0) {
      sapLogonTree.setSelectionRow(0);
    }
    panel.add(new JScrollPane(sapLogonTree));
  }

  /**
   * A profile with itemIndex below 0 is not tied to a SAP logon item. It moves to the front of the
   * list and replaces a saved profile with the same connectionName. For example, [A,B,C] plus a
   * new B gives [B',A,C]. The list is saved in every case. When itemIndex is a valid index into
   * the logon items, that item's map entry is set to the profile and the map is saved.
   */
  private void saveProfile(ConnectionProfile profile, List profiles, Map sapProfiles) {
    if (profile != null && profile.itemIndex < 0) {
      ConnectionProfile old = null;
      for (final Object profile1 : profiles) {
        ConnectionProfile p = (ConnectionProfile) profile1;
        if (p.connectionName.equals(profile.connectionName)) {
          old = p;
          break;
        }
      }
      if (old == null) {
        profiles.add(0, profile);
      } else {
        profiles.remove(old);
        profiles.add(0, profile);
      }
    }
    ModelerSettings.saveOlapConnectionProfiles(profiles);
    if (sapProfiles != null
        && SapLogonReader.items != null
        && profile != null
        && 0 <= profile.itemIndex
        && profile.itemIndex < SapLogonReader.items.size()) {

      sapProfiles.put(SapLogonReader.items.get(profile.itemIndex), profile);
      ModelerSettings.saveSapLogonMap(sapProfiles);
    }
  }

  /**
   * Returns the first index whose profile equals both server and service, or -1. server and
   * service must be non-null because equals is called on them.
   */
  private int findProfileIndex(List profiles, String server, String service) {
    for (int i = 0; i < profiles.size(); i++) {
      ConnectionProfile p = (ConnectionProfile) profiles.get(i);
      if (server.equals(p.server) && service.equals(p.service)) {
        return i;
      }
    }
    return -1;
  }

}
