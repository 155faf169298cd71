/*
 * Model element describing a reported issue: type, text and URL, quick-fix actions as Swing
 * actions, and a context element the GUI can select through selectContext.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.GuiContext;

import javax.swing.Action;

public interface IIssueElement extends ModelElement {

    public String getType();

    public void setType(String type);

    public String getText();

    public String getUrl();

    public Action[] getQuickFixActions();

    public void setQuickFixActions(Action[] actions );

    /**
     * Top most ModelElement which allows selection and active resolve in selection
     */
    public ModelElement getContext();

    public void selectContext(GuiContext guiContext);

    public void setText(String text);
}
