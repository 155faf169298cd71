/*
 * Handles a pick from a unit menu. It looks up the item's text in its category's map to get a unit
 * string, and stores that string as "unit" on the save action. In known-unit mode it shows the
 * string and saves at once; in new-unit mode it appends the string to the equation.
 */
package de.fenmedor.gui.tools.units;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JMenuItem;

class UnitMenuListener implements ActionListener {
	 private String  groupName;
	 final UnitEditorControl control;

	 public UnitMenuListener(UnitEditorControl control, String groupName) {
	    this.control = control;
		this.groupName = groupName;
	  }
      public void actionPerformed(ActionEvent actionEvent) {
		String menuItemString = ((JMenuItem)actionEvent.getSource()).getText();
		// The menu item's text is the key within the category named when the listener was made.
		String unitValue = (String)control.unitManager.getCategoryUnits(groupName).get(menuItemString);
		control.logger.fine("unitValue = " + unitValue);
		if(control.newUnitMode) {
           control.nameField.setText("");
			// Starting an equation without a symbol discards the earlier equation text.
			if("".equals(control.symbolField.getText().trim())) {
			   control.equationField.setText("");
			}
		} else {
          control.nameField.setText(unitValue);
		}
		Action action = control.screenState.getActionRegistry().getAction("UnitEditor.save");
		// Stored on every pick, so the save action's no-symbol branch sees the latest choice.
		action.putValue("unit",unitValue);
		if(unitValue != null && unitValue.length() > 0 && !control.newUnitMode) {
		  action.actionPerformed(new ActionEvent(this, -1, "nameTextField"));
		}
		if(control.equationField != null && control.newUnitMode) {
		   control.equationField.setText(control.equationField.getText() + unitValue);
		}
	  }
	}
