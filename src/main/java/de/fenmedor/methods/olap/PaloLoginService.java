package de.fenmedor.methods.olap;

import com.tensegrity.palojava.PaloException;

import de.fenmedor.AppSettings;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.ToggleAction;
import de.fenmedor.gui.tools.olap.explorer.ExplorerParent;
import de.fenmedor.model.elems.OlapServer;
import de.fenmedor.util.StringUtil;

import java.util.List;
import java.util.logging.Logger;

import org.jdesktop.swingx.auth.LoginService;
import org.palo.api.Connection;

/**
 * Diese Klasse realisiert die Validierung der Benutzerdaten bei der Anmeldung
 * am Palo Server
 * 
 */
public class PaloLoginService extends LoginService {
	private Logger log = Logger.getLogger(PaloLoginService.class.getPackage().getName());
	private Connection connection;
	private ExplorerParent explorer;
	private IActionRegistry actions;
	private Exception lastError;
	private List serverTypes;
	private Olap olap;
	
	/**
	 * Konstruktor
	 * @param serverTypes 
	 * @param olap 
	 * @param explorer 
	 * @param actions 
	 */
	public PaloLoginService(List serverTypes, Olap olap, ExplorerParent explorer, IActionRegistry actions) {
		this.explorer = explorer;
		this.actions = actions;
		this.serverTypes = serverTypes;
		this.olap=olap;
	}
	
	public boolean authenticate(String name, char[] password, String server
	    , String port, int selectedTypeIndex) throws Exception {
		// Only server, port and user name are logged, never the password.
		log.info("Try to log into palo database at "+server+":"+port);
		log.info("with username: "+name);
		// check the Strings, server and name must not be empty
		if ( StringUtil.isEmpty(server)
				|| StringUtil.isEmpty(name) ) {
			return false;
		}
		// password may be empty or any String
		// the type index must lie within the list of server types
		if ( selectedTypeIndex < 0 || selectedTypeIndex >= serverTypes.size() ) {
			return false;
		}
		// if port is empty, we will use the default one
		if ( StringUtil.isEmpty(port) ) {
			port = "7777";
		}
		// An existing connection for this server and port counts as success, without checking user
		// or password and without calling onLoginSuccess.
		if ( olap.getConnectionManager().getConnection(server, port)!=null ) {
			// Wenn eine Connection bereits besteht, interpretieren wir dies als
			//   Erfolg
			return true;
		}
		
		try {
			// make sure we tell the right type to the connection
			int type = OlapServer.getType((String)serverTypes.get(selectedTypeIndex));
			// start trying to connect
			final boolean success = this.connect(server,port,name,new String(password), type);
			if ( success ) {
				onLoginSuccess();
			}
			return success;
		} catch (Exception e) {
			// Failures are kept in lastError and reported as a false result instead of being
			// rethrown.
			lastError = e;
		}
		return false;
	}

	
	private void onLoginSuccess() {
		try {
			// If adding the connection to the explorer fails, the error is kept and the explorer
			// is neither shown nor refreshed.
			explorer.addConnection(getConnection());
		} catch (PaloException e) {
			lastError = e;
			return;
		}
		AppSettings.setShowPaloDatabaseExplorer(true);
		ToggleAction action = (ToggleAction)actions.getAction("OlapExplorerTool.showPaloExplorer");
		action.setSelected(true);
		explorer.refresh();
	}

	/**
	 * Versucht, eine Verbindung zum Server herzustellen
	 * 
	 * @return true, wenn die Verbindung besteht
	 */
	private boolean connect(String server, String port, String user, String password, int type) {
		connection = olap.getConnectionManager().connect(server, port, user, password, type);
		return connection != null && connection.isConnected();
	}

	
	/**
	 * Get the current connection, or null if it is no longer connected.
	 * 
	 * @return
	 */
	public Connection getConnection() {
		// A connection that has dropped is reported as null.
		if ( connection != null && !connection.isConnected() ) {
			return null;
		}
		return connection;
	}
}
