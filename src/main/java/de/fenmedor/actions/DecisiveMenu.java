/*
 * A Swing menu that is also an IDecisiveAction, whose entries are rebuilt from buildItems each
 * time the menu is selected, using the arguments bound through withArguments. Action values are
 * kept in a private map, and putValue fires property changes on the menu so bound listeners see
 * them. Copies are new anonymous subclasses built from the same command's configuration that
 * forward buildItems to the original instance.
 */
package de.fenmedor.actions;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A simple base class for menu items that list other types of actions.
 *
 */
public abstract class DecisiveMenu extends JMenu implements IDecisiveAction, Cloneable, MenuListener
{
    /* the arguments set by withArguments */
    protected Object[] arguments = new Object[0];
    
    /**
     * Backing store for getValue and putValue; configureAction fills it during construction.
     */
    private final Map properties = new HashMap();

    private Logger logger = Logger.getLogger(getClass().getPackage().getName());
    
    public DecisiveMenu()
    {
        this("local");
    }

    public DecisiveMenu(String actionCommand)
    {
        addMenuListener(this);
        
        Actions.configureAction(actionCommand, this);
        // The name must be read after configureAction, since it comes from the map that call
        // fills.
        setText((String)getValue(Action.NAME));
        // With setAction(this), the menu listens to its own property changes, so later putValue
        // calls update the widget.
        setAction(this);

        initFont();

    }
    
    protected DecisiveMenu(DecisiveMenu other)
    {
        // Re-runs the resource configuration for the same command, then overlays the other menu's
        // values, so values changed at runtime win over the resource defaults.
        this((String)other.getValue(Action.ACTION_COMMAND_KEY));
        
        properties.putAll(other.properties);
        this.arguments = other.arguments.clone();
    }
    
    public void menuSelected(MenuEvent e)
    {
        // The items are rebuilt on every opening. A null becomes a separator, an action
        // contributes its menu item, a ready menu item is added as is, and anything else is
        // reported and shown as a placeholder entry.
        List items = buildItems(arguments);
        removeAll();
        for (Iterator it = items.iterator(); it.hasNext();)
         {
            final Object item = it.next();
            if (item == null)
            {
                addSeparator();
            }
            else if (item instanceof IDecisiveAction) 
            {
                IDecisiveAction action = (IDecisiveAction)item;
                add(action.asMenuItem());
            }
            else if (item instanceof JMenuItem)
            {
                add((JMenuItem) item);
            }
            else
            {
                LogConfigurator.getErrorHandler().systemError("DecisiveMenu.couldnt.use.item.{0}", item.getClass().getName(), null);
                add(new DecisiveMenuItem("unknown:" + item.getClass()));
            }
        }
    }

    public abstract List buildItems(Object[] arguments);

    public void menuDeselected(MenuEvent e)
    {
    }

    public void menuCanceled(MenuEvent e)
    {
    }

    public void actionPerformed(ActionEvent event)
    {
        logger.fine("~~~~> DecisiveMenu.actionPerformed()");
        getPopupMenu().show(null, 0, 0);
    }

    public Object getValue(String key)
    {
        return properties.get(key);
    }

    public void putValue(String key, Object value)
    {
        Object oldValue = properties.get(key);

        properties.put(key, value);
        
        // The change is fired on the menu itself, which reaches listeners such as the menu's own
        // action binding.
        firePropertyChange(key, oldValue, value);
    }
    
    public IDecisiveAction copy()
    {
        return cloneMenu();
    }

    public IDecisiveAction withArguments(Object[] arguments)
    {
        DecisiveMenu copy = cloneMenu();
        copy.arguments = arguments;
        return copy;
    }

    private DecisiveMenu cloneMenu()
    {
        DecisiveMenu copy;
        try
        {
            copy = (DecisiveMenu)clone();
        }
        catch (CloneNotSupportedException e)
        {
            copy = null;
        }
        return copy;
    }

    public void refresh()
    {
    }
    
    public String toString()
    {
        StringBuffer s = new StringBuffer("DecisiveMenu ");
        s.append(getValue(Action.ACTION_COMMAND_KEY));
        s.append(" (");
        s.append(Arrays.asList(arguments));
        s.append(")");
        return s.toString();
    }
    
    public AbstractButton asButton()
    {
        // The menu is its own widget, so all three views return this same instance; Swing moves a
        // component when it is added to a second parent.
        return this;
    }

    public JMenuItem asMenuItem()
    {
        return this;
    }

    public JMenuItem asMenuItemView()
    {
        return this;
    }

    public void setShortDescription(String string)
    {
    }
    
    public void setName(String s)
    {
        super.setName(s);
        
        setText(s);
    }
    
    public Object getArgument(int i)
    {
        return i < arguments.length? arguments[i] : null;
    }
    
    
    protected Object clone() throws CloneNotSupportedException
    {
        // Builds a fresh menu through the copy constructor. The anonymous subclass forwards
        // buildItems to this menu, so a copy lists what the original would list for the copy's
        // arguments.
        DecisiveMenu copy = new DecisiveMenu(this)
        {
            public List buildItems(Object[] arguments)
            {
                return DecisiveMenu.this.buildItems(arguments);
            }
        };        
        // Replaces the array cloned by the copy constructor with the original's array, which is
        // then shared rather than copied.
        copy.arguments = arguments;
        return copy;
    }
    
    private void initFont()
    {
        setFont(GuiUtilities.getDefaultFont());
    }
}
