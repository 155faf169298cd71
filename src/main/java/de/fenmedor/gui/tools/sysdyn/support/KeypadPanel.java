/*
 * Builds a grid of buttons from the FormulaEditorKeys.keys table and sends each click to the
 * FormulaTextArea passed to the constructor. Each key string is also the button's action command.
 * The left and right keys show icons, the delete key shows text looked up in the GUI resource
 * bundle, and every other key shows its own string. actionPerformed turns the three special
 * commands into a backspace or a caret move by -1 or 1, and types any other command into the text
 * area unchanged.
 */
package de.fenmedor.gui.tools.sysdyn.support;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.swing.DecisiveButton;
import de.fenmedor.gui.swing.AppLabel;
import de.fenmedor.gui.tools.sysdyn.FormulaEditorKeys;
import de.fenmedor.i18n.I18N;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A keypad for the formula editor
 * 
 */
public class KeypadPanel extends JPanel implements ActionListener{
	/**
	 * Receives every keypad action; it is assigned once, in the constructor.
	 */
	private FormulaTextArea control;
	
	public KeypadPanel(FormulaTextArea control) {
		super();
		this.control = control;
		// Six rows of five hold the 31 keys, with a label filling any null entry.
		this.setLayout(new GridLayout(6,5));
		// GridLayout fills cells row by row, so each key's cell follows its array index, and null
		// entries keep their place as empty labels.
		for(int i = 0; i < FormulaEditorKeys.keys.length; i++) {
			if(FormulaEditorKeys.keys[i] != null) {
				JButton button;
				if(FormulaEditorKeys.keys[i].equals("IFormulaEditorTool.leftKey")) {
					ImageIcon leftKeyIcon = new ImageIcon(ResourceLoader.getResourceUrl("de/fenmedor/resources/icons/backward_nav.gif"));
					button = new DecisiveButton(leftKeyIcon);
				} else if(FormulaEditorKeys.keys[i].equals("IFormulaEditorTool.rightKey")) {
					ImageIcon rightKeyIcon = new ImageIcon(ResourceLoader.getResourceUrl("de/fenmedor/resources/icons/forward_nav.gif"));
					button = new DecisiveButton(rightKeyIcon);
				} else if(FormulaEditorKeys.keys[i].equals("IFormulaEditorTool.deleteKey")) {
					button = new DecisiveButton(I18N.get("GUI").getString(FormulaEditorKeys.keys[i]));
				} else {
					button = new DecisiveButton(FormulaEditorKeys.keys[i]);
				}
				// The command holds the raw key string, not the shown text, so actionPerformed can
				// recognise the delete and arrow keys whatever their label or icon.
				button.setActionCommand(FormulaEditorKeys.keys[i]);
				button.addActionListener(this);
				// The buttons are not focusable, so clicking one leaves the focus and caret in the
				// text area.
				button.setFocusable(false);
				button.setMargin(new Insets(1, 1, 1, 1));
				this.add(button);
			} else {
				AppLabel label = new AppLabel();
				label.setFocusable(false);
				this.add(label);
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if("IFormulaEditorTool.deleteKey".equals(command)) {
			control.backspace();
		} else if("IFormulaEditorTool.leftKey".equals(command)) {
			control.moveCaret(-1);
		} else if("IFormulaEditorTool.rightKey".equals(command)) {
			control.moveCaret(1);
		} else {
			// Any command that is not one of the three special keys is typed literally, so a new
			// key in the table needs no change here unless it needs special handling.
			control.typeText(command, true);
		}

	}
}
