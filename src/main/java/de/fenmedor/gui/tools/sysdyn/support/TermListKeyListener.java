/*
 * Reacts to key releases on the TermBrowser's term list. Enter types the selected signature into
 * the editor and moves the caret by -1. Up or down look up the Term at the selected index in
 * TermListModel and show its HTML description in the browser's pane. On release, the list has
 * already moved its selection for the arrow key.
 */
package de.fenmedor.gui.tools.sysdyn.support;

import de.fenmedor.methods.term.support.Term;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JList;

/**
 * Enter inserts the selected term; the up and down keys show its description, scrolled to the top.
 */
class TermListKeyListener extends KeyAdapter{
	private FormulaTextArea editor;
	final TermBrowser browser;
	
	public TermListKeyListener(TermBrowser browser, FormulaTextArea control) {
		super();
		this.browser = browser;
		this.editor = control;
	}

	@Override
	public void keyReleased(KeyEvent ke) {
		if(ke.getKeyCode() == KeyEvent.VK_ENTER
				|| ke.getKeyCode() == KeyEvent.VK_UP
				|| ke.getKeyCode() == KeyEvent.VK_DOWN) {
			JList list = (JList) ke.getSource();
			// The value is the signature string from TermListModel.getElementAt, and it is null
			// when no row is selected.
			String word = (String) list.getSelectedValue();
			// perhaps we see nothing
			if(word == null) return;

			if(ke.getKeyCode() == KeyEvent.VK_ENTER) {
				editor.typeText(word, true);
				editor.moveCaret(-1);
			} else {  // UP or DOWN
				int index = list.getSelectedIndex();
				// getTermAt throws for an out-of-range index, so the index is checked first.
				if(index == -1 || index >= list.getModel().getSize()) return;
				TermListModel model = (TermListModel) list.getModel();
				Term d = model.getTermAt(index);
				String text = d.getHtmlDescription();
				browser.descriptionPane.setText(text);
				browser.descriptionPane.setCaretPosition(0);
			}
		}
	}
}
