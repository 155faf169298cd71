// Stand-in for the old SwingX look-and-feel class of JXLoginPanel (the SwingX on Maven Central
// names it LoginPaneUI and binds it to JXLoginPane): only the members this program calls.
package org.jdesktop.swingx.plaf;

import java.awt.Image;

import javax.swing.plaf.PanelUI;

public abstract class LoginPanelUI extends PanelUI {
    public abstract Image getBanner();
}
