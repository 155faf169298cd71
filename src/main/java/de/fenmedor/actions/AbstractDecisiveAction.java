/*
 * Base for Swing actions that are set up from resource settings by action command and can be
 * copied with an argument array attached. The constructor passes the command to
 * Actions.configureAction, which fills the action's values. copy and withArguments work on a
 * shallow clone, so one configured prototype can yield many argument-bound instances. asButton and
 * asMenuItem wrap the action in styled widgets.
 */
package de.fenmedor.actions;

import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.swing.StyledButton;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * A simple base class for actions with optional arguments to decide what
 * to do.
 *
 */
public abstract class AbstractDecisiveAction extends AbstractAction implements IDecisiveAction, Cloneable 
{
    /**
     * Shared empty array, so an action without arguments never holds null and getArgument can
     * always read its length.
     */
    private static final Object[] NO_ARGUMENTS = new Object[0];
    
    /* the arguments set by withArguments */
    protected Object[] arguments = NO_ARGUMENTS;

    public AbstractDecisiveAction()
    {
    	// The "local" command makes configureAction skip the fallback name lookup in the GUI
    	// bundle.
    	this("local");
    }

    public AbstractDecisiveAction(String actionCommand)
    {
        Actions.configureAction(actionCommand, this);
    }

    public IDecisiveAction copy()
    {
        return cloneAction();
    }

    public IDecisiveAction withArguments(Object[] arguments)
    {
        // The clone shares all action values with the prototype, and only the arguments field is
        // replaced, so the prototype keeps its own arguments.
        AbstractDecisiveAction copy = cloneAction();
        copy.arguments = arguments;
        return copy;
    }

    private AbstractDecisiveAction cloneAction()
    {
        AbstractDecisiveAction copy;
        try
        {
            copy = (AbstractDecisiveAction)clone();
        }
        catch (CloneNotSupportedException e)
        {
            copy = null;
        }
        return copy;
    }
    
    public Object getArgument(int i)
    {
        // Indices past the end yield null instead of throwing; for example, with two arguments
        // getArgument(5) returns null.
        return i < arguments.length? arguments[i] : null;
    }
    
    public abstract void actionPerformed(ActionEvent event);

	public String getName() 
	{
		return (String)getValue(Action.NAME);
	}

	public void setName(String name) 
	{
        putValue(Action.NAME, name);
	}

    public void setSmallIcon(Icon icon)
    {
        putValue(Action.SMALL_ICON, icon);
    }
    
	public AbstractButton asButton()
	{
		return configureButton(new StyledButton());
	}
	
	public AbstractButton configureButton(AbstractButton button)
	{
		button.setAction(this);
        // setAction copied the name in as button text, so it is cleared when an icon exists and
        // the button shows only the icon.
        if (getValue(Action.SMALL_ICON) != null)
        {
            button.setText(null);
        }
		return button;
	}

	public JMenuItem asMenuItem()
	{
		return configureMenuItem(new DecisiveMenuItem());
	}
	
	public JMenuItem configureMenuItem(JMenuItem item)
	{
		item.setAction(this);
        Actions.addKeyStrokes(item,this);
		return item;
	}    

    public JMenuItem asMenuItemView()
    {
        JMenuItem item = asMenuItem();
        Actions.addKeyStrokes(item,this);
        return item;
    }

	public void refresh()
	{
	}
	
	public void setShortDescription(String s)
	{
		putValue(SHORT_DESCRIPTION, s);
	}
	
	protected Object clone() throws CloneNotSupportedException 
	{
		AbstractDecisiveAction copy = (AbstractDecisiveAction) super.clone();
		// The array reference is shared rather than copied, and withArguments replaces the
		// reference instead of writing into it.
		copy.arguments = arguments;
		return copy;
	}
}
