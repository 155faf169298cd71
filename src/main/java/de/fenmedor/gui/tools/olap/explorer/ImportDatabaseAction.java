/*
 * Runs the OLAP login dialog and keeps the stored connection profiles up to date. actionPerformed
 * preselects a profile or fills in fields from an optional OlapServer argument. When SAP is
 * licensed it also builds a SAP logon tree from the saplogon.ini entries. After the dialog it
 * saves the chosen tab and the profile list, and it also saves the SAP item mapping when the
 * profile is linked to a SAP entry. Last, it removes pooled connections that the explorer no
 * longer has open.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveButton;
import de.fenmedor.gui.swing.AppLabel;
import de.fenmedor.gui.swing.BoxTree;
import de.fenmedor.i18n.I18N;
import de.fenmedor.ResourceLoader;
import de.fenmedor.methods.licence.LicenceConstants;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapLoginService;
import de.fenmedor.methods.olap.sap.SapLogonReader;
import de.fenmedor.methods.olap.sap.SapLogonTreeNode;
import de.fenmedor.model.elems.OlapServer;
import de.fenmedor.ModelerSettings;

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

/**
 * Action which shows the OLAP login dialog and connects to a database. Its first
 * argument may contain an {@link OlapServer} which is preselected in the dialog.
 */
public class ImportDatabaseAction extends DecisiveAction {

	/**
	 * Static, so the localized title is looked up once, when the class loads.
	 */
	private static String errorTitle = I18N.get("GUI").getString("DefaultErrorHandler.userError");
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    private OlapExplorerTool explorerTool;
    private IActionRegistry actionRegistry;
    private Olap olap;

    private BoxTree sapLogonTree;

    /**
     * Kept as a field so buildSapLogonTree can tell whether a dialog panel already exists to
     * receive a rebuilt tree.
     */
    private JXLoginPanel loginPanel;

    /**
     * Constructor
     *
     * @param explorerTool
     * @param actionRegistry
     * @param olap
     */
    public ImportDatabaseAction(OlapExplorerTool explorerTool, IActionRegistry actionRegistry, Olap olap) {
        super("OlapExplorerTool.importDatabase");

        this.explorerTool = explorerTool;
        this.actionRegistry = actionRegistry;
        this.olap = olap;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    	logger.fine("Import olap database action selected!");

    	JXLoginPanel.Status loginStatus;
    	// Reset so the tree build started by createSapPanel below does not push into the panel of
    	// an earlier dialog.
    	loginPanel = null;
    	// Argument 0 is optional; null means no server to preselect.
    	OlapServer server = (OlapServer) getArg(0);

        // Eingetragene Treiber
        List registeredProfiles = Olap.getRegisteredProfiles();

        // Daten, die in jedem Fall zu setzen sind: Verbindung, Panels, Ergebnis
        OlapLoginService svc = new OlapLoginService(olap, explorerTool, actionRegistry);

        List connectionProfiles = ModelerSettings.getOlapConnectionProfiles();
        Icon bannerIcon = ResourceLoader.loadIcon("palo/server.gif");
        JPanel sapLogonPanel = null;
        Icon sapLogonIcon = null;
        Map<SapLogonItem, ConnectionProfile> sapLogonMap = null;
        int logonTabIndex = 0;

        boolean sapEnabled = LicenceConstants.isSapEnabled() ;

        if (sapEnabled) {
            // The SAP panel must be built before the login panel, because building it sets
            // sapLogonTree, which the login panel constructor takes.
            sapLogonPanel = createSapPanel();
            sapLogonIcon = ResourceLoader.loadIcon("sap/saplogon.gif");
            logonTabIndex = ModelerSettings.getLoginTabIndex();
            // Loads the stored profile for each SAP logon entry read from the ini file.
            sapLogonMap = ModelerSettings.getSapConnectionProfiles(SapLogonReader.items);
        }

        // LoginPanel anlegen
        loginPanel = new JXLoginPanel(svc,
                connectionProfiles,
                registeredProfiles,
                bannerIcon,
                sapLogonPanel, sapLogonTree, sapLogonMap,
                sapLogonIcon,
                logonTabIndex);

        // Logischer Server: Ein Verbindungsprofil
        // Kein logischer Server: Manuelle Parameter
        if (server == null) {
            // Without a server, the first stored profile is selected.
            loginPanel.setSelection(0);
        } else {
            // The first profile whose server and service both match is selected; otherwise the
            // fields are filled in by hand below.
            int profileIndex = findProfileIndex(connectionProfiles, server.getServer(), server.getService());

            if (profileIndex >= 0) {
                loginPanel.setSelection(profileIndex);
            } else {
                // Without a matching profile, type, server, port and user name come from the
                // server object, and the connection name is cleared.
                loginPanel.setTypeCombo(OlapServer.getTypeName(server.getType()));
                loginPanel.setServerField(server.getServer());
                loginPanel.setPortField(server.getService());
                loginPanel.setUsername(server.getUsername());
                loginPanel.setConnectionCombo("");
            }
        }

        // eingegebenes Profil
        ConnectionProfile resultProfile = null;

        // Anmeldedialog anzeigen
        loginStatus = JXLoginPanel.showLoginDialog(null, loginPanel, logonTabIndex != 1);

        // Nach der Anmeldung
        if (loginStatus == JXLoginPanel.Status.SUCCEEDED) {
            // A dialog that reports success but leaves no connection is shown as a login error,
            // and no profile is stored.
            if (svc.getConnection() == null) {
                // Fehler bei der Anmeldung anzeigen
                JOptionPane.showMessageDialog(null, I18N.get("GUI").getString("OlapDatabaseLoginAction.TEXT"), errorTitle, JOptionPane.ERROR_MESSAGE);
            } else {
                // Anmeldedaten retten
                resultProfile = svc.getProfile();
                // On success the profile entered in the dialog is the one storeProfile may add to
                // the list.
                logger.fine("Connected to the olap database");

                // Nach der Anmeldung die Favoritenansicht verlassen
                if (ModelerSettings.isOlapFavoriteCubes()) {
                    // The setting is cleared first, then the toggle is updated and the tree is
                    // rebuilt from the new setting.
                    ModelerSettings.setOlapFavoriteCubes(false);
                    explorerTool.updateTreeSwitch();
                    explorerTool.rebuildTree();
                }
            }
        }

        // Gewählten Reiter merken
        if (sapEnabled) {
            // Only with SAP enabled is the tab the user ended on saved for the next dialog.
            ModelerSettings.setLoginTabIndex(logonTabIndex = loginPanel.getTabIndex());
        }

        // Verbindungsliste speichern. Wenn eine (erfolgreiche) Verbindung
        // vorliegt, ist diese in resultProfile
        storeProfile(resultProfile, connectionProfiles, sapLogonMap);

        // This runs after every dialog, whether or not the login succeeded.
        closeStaleConnections();
    }

    private void closeStaleConnections() {
        List<Connection> open = explorerTool.getOpenConnections();

        // The pool's connections are cast to Connection; any that the explorer does not list as
        // open are removed.
        for (Connection con : (Collection<Connection>) olap.getConnectionPool().getConnections()) {
            if (!open.contains(con)) {
                try {
                    // Errors are swallowed so that one failed removal does not stop the loop.
                    olap.getConnectionPool().removeConnection(con);
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
    }

    private JPanel createSapPanel() {
        JPanel pnlSaplogon = new JPanel();

        // When the default ini file loads, the tree is shown at once; otherwise a hint and a
        // button let the user pick the file.
        if (SapLogonReader.loadDefaultFile()) {
            buildSapLogonTree(pnlSaplogon);
        } else {
            pnlSaplogon.setLayout(new MigLayout());

            // Keine saplogon.ini-Datei gefunden, Benutzer fragen!
            AppLabel lblNoIni = new
                    AppLabel(I18N.get("GUI").getString("OlapDatabaseLoginAction.sapLogonIniNotFound"));

            lblNoIni.setForeground(Color.RED);


            DecisiveButton btnChooseIni = new DecisiveButton();
            btnChooseIni.setText(I18N.get("GUI").getString("OlapDatabaseLoginAction.selectSapLogonIni"));
            btnChooseIni.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The chosen file replaces the hint and button on this same panel.
					chooseSapLogonIni(pnlSaplogon);
				}
            });

            pnlSaplogon.add(lblNoIni, "gaptop 60");
            pnlSaplogon.add(btnChooseIni, "gapleft 20");
        }

        return pnlSaplogon;
    }

    private void chooseSapLogonIni(final JPanel pnlRoot) {
        JFileChooser dlgChooseIni = new JFileChooser();
        dlgChooseIni.setSelectedFile(new File("saplogon.ini"));
        dlgChooseIni.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return I18N.get("GUI").getString("OlapDatabaseLoginAction.iniFile");
			}

			@Override
			public boolean accept(File f) {
				// Directories pass so the user can navigate; files pass only with an ini
				// extension, in any letter case.
				if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".ini"))
					return false;

				return true;
			}
        });

        if (dlgChooseIni.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            File iniFile = dlgChooseIni.getSelectedFile();

            // A file that does not load shows an error, and neither the setting nor the panel
            // changes.
            if (!SapLogonReader.loadFile(iniFile)) {
                JOptionPane.showMessageDialog(
                        null,
                        I18N.get("GUI").getString("OlapDatabaseLoginAction.iniFileError"));

            } else {
                // Datei in den Einstellungen merken und Gui neu bauen
                ModelerSettings.setSapIniFilename(iniFile.getAbsolutePath());

                // The hint and button are replaced by the tree; revalidate and repaint make the
                // change visible while the dialog is open.
                pnlRoot.removeAll();
                buildSapLogonTree(pnlRoot);
                pnlRoot.revalidate();
                pnlRoot.repaint();
            }
        }
    }

    private void buildSapLogonTree(JPanel pnlSaplogon) {
    	//
    	// Saplogon panel erzeugen, basierend auf den saplogon items
    	// des SapLogonReader
    	//
        pnlSaplogon.setLayout(new BorderLayout());
        // Only the height of 200 pixels matters; the BorderLayout of the parent decides the width.
        pnlSaplogon.setPreferredSize(new Dimension(1,200));

        // Wurzelknoten
        DefaultMutableTreeNode rt = new DefaultMutableTreeNode();

        // Knoten für alle Einträge anlegen
        for (int i = 0; i < SapLogonReader.items.size(); ++i) {
            // One node per logon item, in the reader's order.
            rt.add(new SapLogonTreeNode((SapLogonItem)SapLogonReader.items.get(i)));
        }

        // Liste anlegen
        DefaultTreeModel mdlDataCubes = new DefaultTreeModel(rt);

        this.sapLogonTree = new BoxTree(mdlDataCubes);
        sapLogonTree.setFont(GuiUtilities.getDefaultFont());
        sapLogonTree.setShowsRootHandles(true);
        sapLogonTree.putClientProperty("JTree.lineStyle","None");
        sapLogonTree.setRootVisible(false);
        // Single selection, so the dialog works with at most one SAP entry at a time.
        sapLogonTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // During the first build from actionPerformed the login panel does not exist yet and gets
        // the tree through its constructor; later builds from the file chooser push the new tree
        // and mapping into the open panel.
        if (loginPanel != null) {
        	loginPanel.setSapLogonList(sapLogonTree);
        	Map<SapLogonItem, ConnectionProfile> sapProfileList = ModelerSettings.getSapConnectionProfiles(SapLogonReader.items);
        	loginPanel.setLogonItems(sapProfileList);
        }
        // wähle ersten  node
        if (rt.getChildCount() > 0) {
            // The first entry is preselected when there is at least one.
            sapLogonTree.setSelectionRow(0);
        }

        pnlSaplogon.add(new JScrollPane(this.sapLogonTree));
    }

    private void storeProfile(ConnectionProfile resultProfile,
            List connectionProfiles,
            Map<SapLogonItem, ConnectionProfile> sapLogonMap) {

        // Prüfen, ob die Verbindung eine neue ist
        if ((resultProfile != null) && (resultProfile.itemIndex < 0)) {
            // Es liegt ein neues, logisches Profil vor
            ConnectionProfile replacedConnection = null;
            // Only a profile not linked to a SAP item (itemIndex below 0) is merged into the list,
            // matched by connection name.
            for (ConnectionProfile p : (List<ConnectionProfile>) connectionProfiles) {
                if (p.connectionName.equals(resultProfile.connectionName)) {
                    replacedConnection = p;
                    break;
                }
            }

            // Es wurde kein identisches Profil gefunden, also neues an den Anfang der
            // Liste stellen
            if (replacedConnection == null) {
                // Example: with [A, B, C], a new profile named B gives [B', A, C], and a new
                // profile named D gives [D, A, B, C].
                connectionProfiles.add(0, resultProfile);
            } else {
                // Es wurde ein Profil gefunden. Das alte löschen und das neue
                // an den Anfang stellen!
                connectionProfiles.remove(replacedConnection);
                connectionProfiles.add(0, resultProfile);
            }
        }

        // The list is saved even when the login failed and nothing was merged.
        ModelerSettings.saveOlapConnectionProfiles(connectionProfiles);
        // Zuordnung SAP-Logon-Eintrag zu Profil speichern
        if (sapLogonMap!=null && SapLogonReader.items != null
        		&& resultProfile != null &&
        		resultProfile.itemIndex >= 0 &&
        		resultProfile.itemIndex < SapLogonReader.items.size()
        		) {

	        	// The item index is checked against the list bounds, so only a profile linked to
	        	// an existing SAP entry is stored in the mapping.
	        	SapLogonItem sapItem = (SapLogonItem) SapLogonReader.items.get(resultProfile.itemIndex);
	        	sapLogonMap.put(sapItem, resultProfile);
	        	ModelerSettings.saveSapLogonMap(sapLogonMap);
	        }


    }

    /**
     * Findet ein Verbindungsprofil in der Liste
     *
     * @param data
     * @param server
     * @param service
     * @return Index des Profils oder -1
     */
    private int findProfileIndex(List data, String server, String service) {
        // -1 means that no profile has both the same server and the same service.
        int rc = -1;

        for (int i = 0; i < data.size(); ++i) {
            ConnectionProfile prof = (ConnectionProfile) data.get(i);

            if ((server.equals(prof.server)) && (service.equals(prof.service))) {
                rc = i;

                break;
            }
        }

        return rc;
    }
}
