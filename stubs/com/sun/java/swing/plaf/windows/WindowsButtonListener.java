// Stand-in for the Windows look-and-feel button listener of the JDK (not available on this platform/Java 17); only the members this program uses.
package com.sun.java.swing.plaf.windows;

import javax.swing.AbstractButton;
import javax.swing.plaf.basic.BasicButtonListener;

/**
 * The button listener the Windows look and feel installs on its buttons.
 */
public class WindowsButtonListener extends BasicButtonListener {

    public WindowsButtonListener(AbstractButton button) {
        super(button);
    }
}
