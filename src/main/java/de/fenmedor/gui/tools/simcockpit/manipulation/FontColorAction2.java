package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

/**
 * A Action implementation that chooses the foreground color of the graph manipulator.
 */
class FontColorAction2 extends DecisiveAction {
	
    final InputManipGraphControl.ChartPopupMenu owner;
	
	FontColorAction2(InputManipGraphControl.ChartPopupMenu owner2, String key){
		super(key);
        this.owner = owner2;
	}
	
	/**
	 * Opens {@link javax.swing.JColorChooser} to allow user to choose the foreground color of the graph manipulator.
	 */
	public void actionPerformed(ActionEvent evt){
		Color currentColor = owner.control.manipulator.getFontcolor();
		Color colorResult = JColorChooser.showDialog(owner.control.headerPanel, owner.title, currentColor);
		// A cancelled chooser returns null and nothing changes.
		if(colorResult!=null){
			String undoeditName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelForegroundColor");
			// The model color and the title label are updated together inside one undo edit.
			UndoTransaction utx = owner.control.manipulator.getStorage().createEdit(undoeditName, false);
			try {
				owner.control.manipulator.setFontcolor(colorResult);
				owner.control.titleLabel.setForeground(colorResult);
			} catch(Exception e2){
				utx.rollback(e2, undoeditName);
			} finally {
				utx.end();
			}
		}

	}
}
