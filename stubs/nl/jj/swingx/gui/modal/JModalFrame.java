// Stand-in for the swingx modal-window library (nl.jj.swingx.gui.modal): not served from Maven Central; only the members this program calls.
package nl.jj.swingx.gui.modal;

import javax.swing.JFrame;

/**
 * Main frame that other windows can be modal to; a plain {@link JFrame} as far as this program
 * uses it.
 */
public class JModalFrame extends JFrame {

    public JModalFrame() {
        super();
    }
}
