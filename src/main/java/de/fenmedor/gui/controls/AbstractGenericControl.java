/*
 * Binds an arbitrary model object to a Swing component by reflection: setAbstraction swaps the
 * model, refreshes the view and, when the model has an accessible removePropertyChangeListener,
 * registers a listener whose events call refresh on this control. User edits flow the other way,
 * through the action built in the constructor, which calls the subclass's writeProperty. The model
 * and the cached remover method are shared state that setAbstraction keeps in step.
 */
package de.fenmedor.gui.controls;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.ArgumentAction;

import java.awt.event.ActionEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JComponent;

import org.apache.commons.beanutils.MethodUtils;

/**
 * General control, for reflective access of an abstraction
 */
public abstract class AbstractGenericControl extends AbstractControl {

    /**
     * the model object shown and edited by this control
     */
    protected Object model;

    /**
     * constant UI component
     */
    protected JComponent presentation;

    /**
     * connected invocator
     */
    protected IDecisiveAction action;

    /**
     * Property Change listener used for certain implementations
     */
    protected final PropertyChangeListener pcListener = EventHandler.create(
            PropertyChangeListener.class, this, "refresh");;

    /**
     * Cached removePropertyChangeListener of the current model; null means no listener is
     * registered, so removal is skipped.
     */
    protected Method pcListenerRemover;

    public AbstractGenericControl() {
        // Firing this action pushes the component's value into the model via writeProperty.
        action = new ArgumentAction("local") {
            public void actionPerformed(ActionEvent e) {
                writeProperty();
            }
        };
    }

    /**
     * write the actual grafical value into the model
     */
    protected abstract void writeProperty();

    /**
     * add a property change listener
     */
    protected void addPCListener() {
        try {
            MethodUtils.invokeMethod(model, "addPropertyChangeListener", pcListener);
        } catch (NoSuchMethodException e) {
            // Clearing the remover marks the registration as failed, so removePCListener later
            // does nothing.
            pcListenerRemover = null;
            e.printStackTrace(System.out);
        } catch (IllegalAccessException e) {
            pcListenerRemover = null;
            e.printStackTrace(System.out);
        } catch (InvocationTargetException e) {
            pcListenerRemover = null;
            e.printStackTrace(System.out);
        }
    }

    /**
     * remove the property change listener
     */
    protected void removePCListener() {
        // Runs against the current model, so it has to happen before the model field is replaced.
        if (pcListenerRemover != null && model != null) {
            try {
                pcListenerRemover.invoke(model, pcListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace(System.out);
            } catch (IllegalAccessException e) {
                e.printStackTrace(System.out);
            } catch (InvocationTargetException e) {
                e.printStackTrace(System.out);
            }
        }
    }

    protected Method getPCListenerRemover() {
        if (model != null) {
            // Yields null when the class has no accessible method taking a PropertyChangeListener,
            // which disables listening.
            return MethodUtils.getAccessibleMethod(model.getClass(), "removePropertyChangeListener",
                    new Class[] { PropertyChangeListener.class });
        } else {
            return null;
        }
    }

    public Object getAbstraction() {
        return model;
    }

    public void dispose() {
        presentation.removeAll();
    }

    public void setAbstraction(Object abstraction) {
        removePCListener();
        this.model = abstraction;
        if (this.model != null) {
            refresh(null);
            // The remover is looked up first and used as the sign that the model supports
            // listeners; registration happens only when it exists.
            pcListenerRemover = getPCListenerRemover();
            if (pcListenerRemover != null) {
                addPCListener();
            }
        } else {
            pcListenerRemover = null;
        }
    }

    public final JComponent getPresentation() {
        return presentation;
    }
}
