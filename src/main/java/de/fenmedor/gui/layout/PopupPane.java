package de.fenmedor.gui.layout;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.tools.SheetTool;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * A Popup ( or smallish window ) where the tools can be detached from the main
 * window.
 * 
 */

@SuppressWarnings("serial")
public class PopupPane extends AbstractPane {

	/**
	 * Maps a tool role to its dialog; a role's dialog is made on its first call and kept.
	 */
	private Map dialogs = new HashMap();

	@Override
	public JComponent getPresentation() {
		return new DecisiveLabel("dummy presentation of " + getRole());
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void selectTool(String role) {
		checkInitialized();

		SheetTool newTool = getTool(role);
		if (newTool != null) {
			// If no tool matches the role, the previously active tool is shown again; with no
			// previous tool, or a tool this pane does not host, no dialog is shown.
			activeTool = resolveTool(newTool);
		}
		logger.fine("PopupPane: activate " + role + " tool " + activeTool);
		if (activeTool == null) {
			return;
		}
		JDialog dialog = (JDialog) dialogs.get(role);
		if (dialog == null) {
			dialog = new JDialog();
			dialogs.put(role, dialog);
		}
		dialog.setSize(500, 400);
		dialog.getContentPane().add(activeTool.getPresentation(), BorderLayout.CENTER);
		activeTool.getPresentation().revalidate();
		dialog.setLocationRelativeTo(null);
		dialog.show();
		dialog.toFront();
		dialog.requestFocus();

	}

	@Override
	public void addTool(SheetTool newTool) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "refresh(\"{0}\") of role={1}, currentTool={2}",
					new Object[] { newTool.getRole(), getRole(), activeTool });
		}
		String otherRole = newTool.getRole();

		if (toolRoles.contains(otherRole)) {

		}

	}

	public String getTitle() {
		return "";
	}

}
