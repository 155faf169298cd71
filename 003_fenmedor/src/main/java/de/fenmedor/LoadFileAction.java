package de.fenmedor;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.i18n.I18N;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;

class LoadFileAction extends AbstractDecisiveAction {

	final String fileName;
	final FileDialogue$4 dialogue;
	LoadFileAction(FileDialogue$4 filedialogue, String fileName) {
		this.dialogue = filedialogue;
		this.fileName = fileName;
		super();
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		try {
			if (FileDialogue$4.access$3400(this.dialogue,
					this.fileName)) {
				ConfirmDialog confirmdialog = this.dialogue.outer.dialogProvider
						.getConfirmDialog();
				String title = I18N.get("GUI").getString(
						"FileDialogue.loadAction_newWindow.title");
				// Confirming opens the file through Main.main in a new window with "-no_update".
				// Declining loads it into this dialogue's window and refreshes it.
				if (confirmdialog
						.confirm(I18N.get("GUI")
								.getString("FileDialogue.newAction_newWindow.msg"),
								title)) {
					// A failure while starting the new window is only logged. Any other failure in
					// this action is shown to the user.
					try {
						Main.main(new String[] { this.fileName,
								"-no_update" });
					} catch (Exception ex) {
						LogConfigurator.getErrorHandler().logError(
								"FileDialogue.loadAction_newWindow.error_{0}",
								new Object[] { ex });
					}

				} else {
					this.dialogue.outer
							.loadAction(this.fileName);
					this.dialogue.outer.updateAfterLoad();
				}
			}
		} catch (Exception e) {
			LogConfigurator.getErrorHandler().showException("FileDialog.error_in_{0}",
					"FileDialogue.load", e);
		}
	}
}
