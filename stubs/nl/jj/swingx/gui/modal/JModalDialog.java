// Stand-in for the swingx modal-window library (nl.jj.swingx.gui.modal): not served from Maven Central; only the members this program calls.
package nl.jj.swingx.gui.modal;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * Dialog that blocks the input to its owner window while it is shown, without blocking the
 * caller of {@link #setVisible(boolean)}: the owner is disabled while the dialog is visible.
 */
public class JModalDialog extends JDialog {

    private final Window owner;

    public JModalDialog(Window owner, String title) {
        super(owner, title, ModalityType.MODELESS);
        this.owner = owner;
    }

    @Override
    public void setVisible(boolean visible) {
        if (owner != null) {
            owner.setEnabled(!visible);
        }
        super.setVisible(visible);
        if (visible) {
            toFront();
        }
    }

    @Override
    public void dispose() {
        if (owner != null) {
            owner.setEnabled(true);
        }
        super.dispose();
    }
}
