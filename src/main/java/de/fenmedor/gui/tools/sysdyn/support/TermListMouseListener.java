/*
 * Handles clicks on the term list. A double click types the selected term's signature into the
 * formula editor. A single click shows the clicked term's HTML description in the browser's
 * description pane.
 */
package de.fenmedor.gui.tools.sysdyn.support;

import de.fenmedor.methods.term.support.Term;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

class TermListMouseListener extends MouseAdapter{
	private FormulaTextArea editor;
	final TermBrowser browser;
	
	public TermListMouseListener(TermBrowser browser, FormulaTextArea control) {
		super();
		this.browser = browser;
		this.editor = control;
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		JList list = (JList) me.getSource();
		String word = (String) list.getSelectedValue();
		// perhaps we see nothing
		if(word == null) return;
		
		if(me.getClickCount() == 2) {
			editor.typeText(word, true);
			editor.moveCaret(-1);
		} else {
			// display description if there was a single click
			Point point = me.getPoint();
			// The clicked point is mapped to a row rather than reusing the selection. Swing's
			// locationToIndex returns -1 for an empty list, which the check below skips.
			int index = list.locationToIndex(point);
			// check legal range, we can fall out of bounds ...
			if(index != -1) {
				TermListModel model = (TermListModel) list.getModel();
				Term d = model.getTermAt(index);
				String text = d.getHtmlDescription();
				browser.descriptionPane.setText(text);
			}
		}
	}
}
