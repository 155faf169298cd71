// Stand-in for the old SwingX addon of JXLoginPanel (the SwingX on Maven Central only has the one
// of JXLoginPane): registers the panel's UI class and the texts it reads from the UIManager.
package org.jdesktop.swingx.plaf;

import java.util.Enumeration;
import java.util.ResourceBundle;

public class JXLoginPanelAddon extends AbstractComponentAddon {
    private static final String PREFIX = "org.jdesktop.swingx.JXLoginPanel.";

    public JXLoginPanelAddon() {
        super("JXLoginPanel");
    }

    @Override
    protected void addBasicDefaults(LookAndFeelAddons addon, DefaultsList defaults) {
        super.addBasicDefaults(addon, defaults);
        defaults.add("LoginPanelUI", "org.jdesktop.swingx.plaf.basic.BasicLoginPanelUI");
        // the texts the login pane has, under the panel's names
        ResourceBundle res = ResourceBundle.getBundle("org.jdesktop.swingx.plaf.basic.resources.LoginPane");
        for (Enumeration<String> keys = res.getKeys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            defaults.add(PREFIX + key.substring(key.indexOf('.') + 1), res.getString(key));
        }
        // the texts of the connection fields only the panel has
        String[][] more = { { "connectionString", "Connection" }, { "typeString", "Type" },
                { "portString", "Port" }, { "systemNumberString", "System number" },
                { "mandantString", "Client" }, { "langLabel", "Language" },
                { "login2String", "SAP Logon" }, { "deleteString", "Delete" },
                { "errorTitle", "Login error" }, { "sapLogonTitleLabel", "SAP logon details" },
                { "xmlaServerLabel", "XMLA server" }, { "userLabel", "User" },
                { "passLabel", "Password" } };
        for (String[] m : more) {
            defaults.add(PREFIX + m[0], m[1]);
        }
    }
}
