/*
 * Declares an element carrying type, text and url strings, an array of Swing actions, and a
 * context element it can select on a given screen state.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.ScreenState2;

import javax.swing.Action;

public interface IIssueElement extends Element2 {
	public String getType();

	public void setType(String s);

	public String getText();

	public String getUrl();

	public Action[] getQuickFixActions();

	public void setQuickFixActions(Action[] a);

	public Element2 getContext();

	public void selectContext(ScreenState2 eframe);

	public void setText(String t);
}
