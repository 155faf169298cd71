/*
 * Stands in for an action that is looked up only when it is first needed. Until then it answers
 * value queries from its own pending map, collects property listeners and builds buttons and menu
 * items bound to itself. resolve() loads the component named by the part of the command before the
 * first dot, fetches the real action from the registry and replays the stored values and listeners
 * onto it. After that, most calls are forwarded to the real action.
 */
package de.fenmedor.actions;

import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.swing.ActionMenuItem2;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * Delegiert an eine Action, die zum Zeitpunkt der Konstruktion noch nicht
 * vorhanden sein muss.
 *
 */
public class DecisiveActionDelegate implements IDecisiveAction
{
    /**
     * Widget kind from the .TYPE setting; while unresolved, "default" and "toggle" choose a plain
     * or a toggle widget.
     */
    private String type;
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());
    
    private IDecisiveAction delegate = null;
    private IActionRegistry registry = null;
    private ComponentLookup loader = null;
    private String actionCommand = null;
    
    /**
     * Values put before resolution, including those written by configureAction in the constructor.
     */
    private final Map pendingValues = new HashMap();
    private final List pendingListeners = new ArrayList();

    public DecisiveActionDelegate(IActionRegistry registry, ComponentLookup loader, String actionCommand)
    {
        this.registry = registry;
        this.loader = loader;
        this.actionCommand = actionCommand;
        // configureAction calls putValue here, which fills pendingValues because no delegate
        // exists yet.
        Actions.configureAction(actionCommand, this);
        type = Actions.getActionType(actionCommand);        
    }

    private void resolve()
    {
        if (delegate == null)
        {
            // The command must contain a dot; the text before the first one is the component id,
            // e.g. "editor" in "editor.save".
            String componentId = actionCommand.substring(0, actionCommand.indexOf("."));
            try
            {
                // The component is looked up before the registry is asked; the returned object
                // itself is not used.
                loader.findComponent(componentId);
                delegate = registry.getAction(actionCommand);
                // A registry that returns another delegate would make resolution recurse, so that
                // case is rejected and logged.
                if (delegate instanceof DecisiveActionDelegate)
                {
                    delegate = null;
                    throw new RuntimeException("recursive init, actionCmd=" + actionCommand);
                }
            }
            catch (Throwable e)
            {
                // Any failure here is only logged, and delegate may then stay null.
                logger.log(Level.WARNING, I18N.get("Errors").getString("DecisiveActionDelegate.unknown.component.in.actioncmd.{0}", actionCommand), e);
            }
            logger.finest("init delegate " + delegate);
            logger.log(Level.FINEST, "init delegate {0}", delegate);
            // Replays the stored values onto the real action, in no set order since the map is a
            // HashMap.
            for (Iterator it = pendingValues.entrySet().iterator();it.hasNext();)
             {
                Map.Entry entry = (Map.Entry) it.next();
                logger.log(Level.FINEST,"Entry: {0}", entry);
                delegate.putValue((String)entry.getKey(), entry.getValue());
            }
            for (Iterator it = pendingListeners.iterator();it.hasNext();)
             {
                PropertyChangeListener listener = (PropertyChangeListener) it.next();
                delegate.addPropertyChangeListener(listener);
            }
            // Only the stored values are cleared here; the listener list is kept.
            pendingValues.clear();
        }
    }

    public void actionPerformed(ActionEvent event)
    {
        resolve();
        
        delegate.actionPerformed(event);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        if (delegate == null)
        {
            pendingListeners.add(listener);
        }
        else
        {
            delegate.addPropertyChangeListener(listener);
        }
    }

    public AbstractButton asButton()
    {
        // While unresolved, a "default" or "toggle" type gets a widget bound to this delegate, so
        // building the UI does not load the real action. The text is cleared so only the icon
        // shows. Any other type resolves at once.
        if (delegate == null)
        {
            if (type.equals("default"))
            {
                AbstractButton ret = new StyledButton(this);
                ret.setText(null);
                return ret;
            } else if (type.equals("toggle"))
            {
                AbstractButton ret = new JToggleButton(this);
                ret.setText(null);
                return ret;
            }
        }
        resolve();
        return delegate.asButton();
    }

    public JMenuItem asMenuItem()
    {
        if (delegate == null)
        {
            if (type.equals("default"))
            {
                return new DecisiveMenuItem(this);
            } else if (type.equals("toggle"))
            {
                return new ActionMenuItem2(this);
            }
        }
        resolve();
        return delegate.asMenuItem();
    }

    public JMenuItem asMenuItemView()
    {
        if (delegate == null)
        {
            if (type.equals("default"))
            {
                return createDefaultMenuItem();
            } else if (type.equals("toggle"))
            {
                return new ActionMenuItem2(this);
            }
        }
        resolve();
        return delegate.asMenuItemView();
    }

    private JMenuItem createDefaultMenuItem()
    {
        JMenuItem ret;
            ret = new DecisiveMenuItem(this);
            // addKeyStrokes reads keyCode and keyModifiers through getValue, which serves them
            // from pendingValues while unresolved.
            Actions.addKeyStrokes(ret, this);            
        return ret;
    }

    public IDecisiveAction copy()
    {
        resolve();
        return delegate.copy();
    }

    public IDecisiveAction withArguments(Object[] arguments)
    {
        resolve();
        return delegate.withArguments(arguments);
    }

    public void refresh()
    {
    }

    public Object getArgument(int i)
    {
        return delegate.getArgument(i);
    }

    public Object getValue(String key)
    {
        if (delegate == null)
        {
            // While unresolved, a stored value is returned directly. For the mnemonic,
            // accelerator, tooltip, icon and name keys, a missing value returns null without
            // loading the real action. Any other key falls through to resolve().
            Object value = pendingValues.get(key);
            if (value != null)
            {
                return value;
            }
            else
            {
                if (Action.MNEMONIC_KEY.equals(key))
                {
                    return null;
                }
                if (Action.ACCELERATOR_KEY.equals(key))
                {
                    return null;
                }
                if (Action.SHORT_DESCRIPTION.equals(key))
                {
                    return null;
                }
                if (Action.SMALL_ICON.equals(key))
                {
                    return null;
                }
                if (Action.NAME.equals(key))
                {
                    return null;
                }
            }
            if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "DecisiveActionDelegate: key={0} for actionCmd={1}", new Object[]{key, actionCommand});
        }
        resolve();
        return delegate.getValue(key);
    }

    public boolean isEnabled()
    {
        // Reports enabled until resolved, so widgets built early are active and a click triggers
        // resolution.
        return delegate == null || delegate.isEnabled();
    }

    public void putValue(String key, Object value)
    {
        // Before resolution values are only stored; resolve() later passes them to the real
        // action.
        if (delegate == null)
        {
            pendingValues.put(key, value);
        }
        else
        {
            resolve();
            delegate.putValue(key, value);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        if (delegate == null)
        {
            pendingListeners.remove(listener);
        }
        else
        {
            delegate.removePropertyChangeListener(listener);
        }
    }

    public void setEnabled(boolean b)
    {
        resolve();
        delegate.setEnabled(b);
    }

    /**
     * The name and short description setters do nothing and getName returns null. Widgets take
     * their label through getValue(Action.NAME) instead.
     */
    public void setName(String s)
    {
    }

    public String getName()
    {
        return null;
    }
    
    public String toString()
    {
        return delegate == null? "Lazy action " + actionCommand : delegate.toString();
    }
    
    public void setShortDescription(String string)
    {
    }
}
