/*
 * Opens a file picked from a recent-files menu. If the dialogue accepts the file, the user is
 * asked whether to open it in a new window, which starts another Main.main run, or in the current
 * one.
 */
package de.fenmedor;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.i18n.I18N;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;

class LoadFileAction extends AbstractDecisiveAction {

	final String fileName;
	final FileDialogueRecentMenu dialogue;
	LoadFileAction(FileDialogueRecentMenu filedialogue, String fileName) {
		this.dialogue = filedialogue;
		this.fileName = fileName;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		try {
			if (this.dialogue.checkInputFile(this.fileName)) {
				ConfirmDialog confirmdialog = this.dialogue.outer.screenState
						.getDialogHandler();
				String title = I18N.get("GUI").getString(
						"FileDialogue.loadAction_newWindow.title");
				if (confirmdialog
						.confirmYesNo(I18N.get("GUI")
								.getString("FileDialogue.loadAction_newWindow.msg"),
								title)) {
					try {
						// The "-no_update" argument goes along with the file name, so the new run
						// gets both.
						Main.main(new String[] { this.fileName,
								"-no_update" });
					} catch (Exception ex) {
						LogConfigurator.getErrorHandler().userError(
								"FileDialogue.loadAction_newWindow.error_{0}",
								new Object[] { ex });
					}

				} else {
					this.dialogue.outer
							.loadAction(this.fileName);
					this.dialogue.outer.reset();
				}
			}
		} catch (Exception e) {
			LogConfigurator.getErrorHandler().systemError("FileDialog.error_in_{0}",
					"FileDialogue.load", e);
		}
	}
}
