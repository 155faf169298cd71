/*
 * A swingx LoginService that sends authenticate to a Palo, SSAS or SAP BW login, chosen by
 * profile.type. Each login checks the licence edition and needs a non-blank server and user name.
 * It returns true at once if the connection registry already holds a connection for the profile.
 * Otherwise it opens one through connect and, on success, opens the explorer. Failures are not
 * thrown but stored in exception for getException, while connection and profile keep the last
 * attempt.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.BaseAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.tools.olap.explorer.OlapConnectionHandler;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.util.StringUtil2;

import java.util.logging.Logger;

import javax.naming.NoPermissionException;

import org.jdesktop.swingx.ConnectionProfile;
import org.jdesktop.swingx.LoginService;
import org.palo.api.Connection;

public class OlapLoginService extends LoginService {
	  private Logger log = Logger.getLogger(OlapLoginService.class.getPackage().getName());

	  private Connection connection;

	  private OlapConnectionHandler explorer;

	  private IActionRegistry actionRegistry;

	  private Exception exception;

	private Olap olap;

	private ConnectionProfile profile;

	  
	public OlapLoginService(Olap olap, OlapConnectionHandler explorer, IActionRegistry actionRegistry) {
		super();
		this.explorer = explorer;
		this.actionRegistry = actionRegistry;
		this.olap = olap;
	}

	public boolean authenticate(ConnectionProfile profile) throws Exception {
		this.profile = profile;
		// The language is written into the profile before dispatch, so it is set whichever type is
		// chosen.
		profile.systemLang = ModelerSettings.getUserLanguage();
		if ("SAP BW".equals(profile.type))
			return loginWithSapBw(profile);
		else if ("SSAS".equals(profile.type))
			return loginWithSsas(profile);
		else if ("Palo".equals(profile.type))
			return loginWithPalo(profile);
		// An unknown or null type lands here and returns false without setting exception.
		return false;
	}
	public ConnectionProfile getProfile() {
		return this.profile;
	}
	private boolean loginWithPalo(ConnectionProfile profile) {
		if (!LicenceVersions.isPaloEdition()) {
			this.exception = new NoPermissionException(I18N.get("GUI").getString("OlapLoginService.noPermission", "Palo"));
			return false;
		}
	    log.info("Try to log into Palo database at " + profile.server + ":" + profile.service);
	    log.info("with username: " + profile.userName);
	    
	    if (!StringUtil2.isBlank(profile.server) && !StringUtil2.isBlank(profile.userName)) {
	    	// A blank port defaults to 7777 for Palo, while SSAS instead fails on a blank service.
	    	if (StringUtil2.isBlank(profile.service))
	    		profile.service = "7777";
	    	// Check, if already contained in the profile list:
	    	
	    	if (olap.getConnectionRegistry().getConnection(profile) != null)
	    		return true;
			// The explorer is opened only after connect reports true. Any exception from connect
			// is kept and turned into false.
			try {
				boolean connected = connect(profile);
				if (connected) openExplorer();
				return connected;
			} catch (Exception e) {
				this.exception = e;
				return false;
			}
	    }
	    return false;
	}
	private boolean loginWithSsas(ConnectionProfile profile) {
		if (!LicenceVersions.isSsasEdition()) {
			this.exception = new NoPermissionException(I18N.get("GUI").getString("OlapLoginService.noPermission", "SSAS"));
			return false;
		}
	    log.info("Try to log into XMLA database at " + profile.server + ":" + profile.service);
	    log.info("with username: " + profile.userName);
	    if (!StringUtil2.isBlank(profile.server) && !StringUtil2.isBlank(profile.userName)) {
	    	// Unlike Palo, a blank service has no default here and the login fails.
	    	if (StringUtil2.isBlank(profile.service))
	    		return false;
	    	
	    	// Check, if already contained in the profile list:
	    	
	    	if (olap.getConnectionRegistry().getConnection(profile) != null)
	    		return true;
			try {
				boolean connected = connect(profile);
				if (connected) openExplorer();
				return connected;
			} catch (Exception e) {
				this.exception = e;
				return false;
			}
	    }
	    return false;
	}
	/**
	 * Define the SAP service constant to /sap/bw/xml/soap/xmla
	 */
	
	private boolean loginWithSapBw(ConnectionProfile profile) {
		if (!LicenceVersions.isSapEdition()) {
			this.exception = new NoPermissionException(I18N.get("GUI").getString("OlapLoginService.noPermission", "SAP BW"));
			return false;
		}    
		log.info("Try to log into SAP database at " + profile.server);
	    log.info("System Number = " + profile.systemNumber);
	    log.info("Mandant = " + profile.mandant);
	    log.info("with username: " + profile.userName);
	    if (!StringUtil2.isBlank(profile.server) && !StringUtil2.isBlank(profile.userName)) {
	    	// The service path is fixed and overwrites any value in the profile before the
	    	// registry lookup, so the lookup sees the same path as the connect.
	    	profile.service = "/sap/bw/xml/soap/xmla";

	    	// Check, if already contained in the profile list:
	    	if (olap.getConnectionRegistry().getConnection(profile) != null)
	    		return true;
	    	
	    	try {		    
				boolean connected = connect(profile);
				if (connected) openExplorer();
				return connected;
			} catch (Exception e) {
				this.exception = e;
				return false;
			}
	    }
	    return false;
	}
	private void openExplorer() {
		// If explorer.connect throws, the exception is kept and the settings flag, menu selection
		// and enabling are skipped. The login itself still reports success.
		try {
			this.explorer.connect(getConnection());
		} catch (Exception e) {
			this.exception = e;
			return;
		}
		ModelerSettings.setShowPaloDatabaseExplorer(true);
		((BaseAction)actionRegistry.getAction("OlapExplorerTool.showPaloExplorer")).setSelected(true);
		this.explorer.enableExplorer();
	}
	
	private boolean connect(ConnectionProfile profile) throws Exception {
		// Each attempt replaces the field, even with null, so getConnection reflects the latest
		// open.
		connection = olap.getConnectionRegistry().openConnection(profile);
	
		// Success needs a non-null connection that also reports itself connected.
		return connection != null && connection.isConnected();
	}
	public Connection getConnection() {
		// A connection that has since dropped is reported as null rather than returned.
		if (this.connection != null && !this.connection.isConnected())
			return null;
		return connection;
	}

	/**
	 * Only the most recent failure is held, and no later successful attempt clears it.
	 */
	public Exception getException() {
		return exception;
	}
}
