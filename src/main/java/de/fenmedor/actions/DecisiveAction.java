/*
 * Supplies a base for Swing actions that are set up by ActionConfig from their command string and
 * can be copied with their own argument arrays. withArguments and copy clone the action, so one
 * configured prototype can yield many actions that differ only in their arguments, which
 * subclasses read through getArgument. The same action can be shown as a button or as a menu item;
 * menu items also get the accelerator that ActionConfig stored in the action.
 */
package de.fenmedor.actions;

import de.fenmedor.gui.swing.DecisiveButton;
import de.fenmedor.gui.swing.DecisiveMenuItem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

public abstract class DecisiveAction extends AbstractAction implements IDecisiveAction, Cloneable {

    private final static Object [] NO_ARGS = new Object[0];
    /**
     * Starts as a shared empty array, so getArgument is safe before any arguments are given.
     */
    protected Object [] actionArgs = NO_ARGS;

    public DecisiveAction() {
        this("local");
    }

    public DecisiveAction(String actionCmd) {
        // Runs from the constructor, so every property from the resource bundle is in place before
        // a subclass constructor body runs.
        ActionConfig.configureAction(actionCmd, this);
    }

    /* (non-Javadoc)
     * @see de.fenmedor.actions.IDecisiveAction#copy()
     */
    public IDecisiveAction copy() {
        return cloneAction();
    }

    /* (non-Javadoc)
     * @see de.fenmedor.actions.IDecisiveAction#withArguments(java.lang.Object[])
     */
    public IDecisiveAction withArguments(Object [] args) {
        // The original keeps its own arguments; only the clone gets the new array, and it is
        // stored without copying.
        DecisiveAction clone = cloneAction();
        clone.actionArgs = args;
        return clone;
    }

    private DecisiveAction cloneAction() {
        DecisiveAction dAction;
        try {
            dAction = (DecisiveAction)clone();
        }
        catch(CloneNotSupportedException e){
            // On a clone failure the result is null, which callers receive unchanged from copy or
            // withArguments.
            dAction = null;
        }
        return dAction;
    }

    /* (non-Javadoc)
     * @see de.fenmedor.actions.IDecisiveAction#getArgument(int)
     */
    public Object getArgument(int i) {
        // An index past the end gives null rather than an exception, e.g. index 2 with one
        // argument. A negative index still throws.
        return i<actionArgs.length ? actionArgs[i] : null;
    }

    public abstract void actionPerformed(ActionEvent e);

    /* (non-Javadoc)
     * @see de.fenmedor.actions.IDecisiveAction#getName()
     */
    public String getName() {
        return (String) getValue(Action.NAME);
    }

    /* (non-Javadoc)
     * @see de.fenmedor.actions.IDecisiveAction#setName(java.lang.String)
     */
    public void setName(String s) {
        putValue(Action.NAME, s);
    }

    public void setSmallIcon(Icon s) {
        putValue(Action.SMALL_ICON, s);
    }

    /* (non-Javadoc)
     * @see de.fenmedor.actions.IDecisiveAction#asButton()
     */
    public AbstractButton asButton() {
        return configureButton(new DecisiveButton());
    }

    public AbstractButton configureButton(AbstractButton button) {
        button.setAction(this);
        // With an icon present the button shows only the icon and drops the action's name.
        if(getValue(Action.SMALL_ICON)!=null) {
            button.setText(null);
        }
        return button;
    }

    /* (non-Javadoc)
     * @see de.fenmedor.actions.IDecisiveAction#asMenuItem()
     */
    public JMenuItem asMenuItem() {
        return configureMenuItem(new DecisiveMenuItem());
    }

    public JMenuItem configureMenuItem(JMenuItem jmi) {
        jmi.setAction(this);
        // The accelerator is set after setAction, so the key binding stored in the action is
        // applied on top of the action's properties.
        ActionConfig.addKeyStrokesToMenuItem(jmi, this);
        return jmi;
    }

    /* (non-Javadoc)
     * @see de.fenmedor.actions.IDecisiveAction#asMenuItemView()
     */
    public JMenuItem asMenuItemView() {
        // asMenuItem already adds the accelerator; this sets the same keystroke a second time.
        JMenuItem jmi = asMenuItem();
        ActionConfig.addKeyStrokesToMenuItem(jmi, this);
        return jmi;
    }

    /* (non-Javadoc)
     * @see de.fenmedor.actions.IDecisiveAction#refresh()
     */
    public void refresh() {}


    /* (non-Javadoc)
     * @see de.fenmedor.actions.IDecisiveAction#setShortDescription(java.lang.String)
     */
    public void setShortDescription(String s) {
        putValue(Action.SHORT_DESCRIPTION, s);
    }
    
    protected Object clone() throws CloneNotSupportedException {
        DecisiveAction clone = (DecisiveAction) super.clone();
        // Both copies hold the same argument array until withArguments replaces the clone's.
        clone.actionArgs = actionArgs;
        return clone;
    }

}
