/*
 * Base for Swing actions that carry an argument array: subclasses implement actionPerformed and
 * read values through getArgument, while copy and withArguments return clones, so one configured
 * action can be reused with different arguments. Each constructor hands a key to
 * ActionUtils.configure. The as and configure methods bind the action to new or given buttons and
 * menu items.
 */
package de.fenmedor.actions;

import de.fenmedor.gui.swing.DecisiveButton;
import de.fenmedor.gui.swing.DecisiveMenuItem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * An Action with arguments.
 * 
 */
public abstract class ArgumentAction extends AbstractAction implements IDecisiveAction,Cloneable {

    /**
     * Shared empty array, so getArgument on a fresh action returns null for every index instead of
     * failing.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];
	protected Object[] arguments = EMPTY_ARGS;
    
    public ArgumentAction() {
        // Instances built without a key are configured under "local".
        this("local");
    }
    
    public ArgumentAction(String s) {
        ActionUtils.configure(s, this);
    }

    public IDecisiveAction copy() {
    	return cloneAction();
    }
    
    public IDecisiveAction withArguments(Object[] args) {
    	// Only the clone's arguments change, and args is stored by reference, not copied.
    	ArgumentAction res = cloneAction();
    	res.arguments = args;
    	return res;
    }
    
	private ArgumentAction cloneAction() {
		ArgumentAction res;
    	try {
    		res = (ArgumentAction)clone();
    	} catch (CloneNotSupportedException e) {
    		// A failed clone yields null, which copy then returns.
    		res = null;
    	}
		return res;
	}

	public Object getArgument(int index) {
    	// Indexes past the end yield null, e.g. index 2 with two arguments.
    	return index < arguments.length ? arguments[index] : null;
    }
    
    public abstract void actionPerformed(ActionEvent e);

    /**
     * @return the name we keep in our properties
     */
    public String getName() {
        return (String) getValue(NAME);
    }

    /**
     * @param s the new name
     */
    public void setName(String s) {
        putValue(NAME, s);
    }

    /**
     * @param icon the new icon
     */
    public void setSmallIcon(Icon icon) {
        putValue(SMALL_ICON, icon);
    }

    public AbstractButton asButton() {
        DecisiveButton button = new DecisiveButton();
        return configureButton(button); 
    }

	public AbstractButton configureButton(AbstractButton button) {
		button.setAction(this);
        // When an icon is set, the text that setAction took from NAME is cleared, so the button
        // shows the icon alone.
        if(getValue(SMALL_ICON) != null) {
            button.setText(null);
        }
		return button;
	}

    public JMenuItem asMenuItem() {
        DecisiveMenuItem menuItem = new DecisiveMenuItem();
        return configureMenuItem(menuItem); 
    }

	public JMenuItem configureMenuItem(JMenuItem menuItem) {
		menuItem.setAction(this);
        return menuItem;
	}
    
    public JMenuItem asMenuItemView() {
        JMenuItem menuItem = asMenuItem();
        ActionUtils.addKeyStrokes(menuItem, this);
        return menuItem;
    }

    public void refresh() {
        // to be overriden
    }

    public void setShortDescription(String s) {
        putValue(SHORT_DESCRIPTION, s);
    }
    
    protected Object clone() throws CloneNotSupportedException {
    	ArgumentAction res = (ArgumentAction)super.clone();
    	// The clone points at the same argument array as the original.
    	res.arguments = this.arguments;
		return res;
    }
}
