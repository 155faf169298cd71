/*
 * Base sheet tied to the SheetTool passed at construction, with its own list of selection
 * listeners. activate and update both ask the tool to update its view. handleSelectionChanged
 * notifies this sheet's listeners first; then, if the tool is an AbstractTool, its updateSelection
 * notifies the tool's listeners and its pane. Label and icon default to placeholder text.
 */
package de.fenmedor.gui.tools;

import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.layout.TextIcon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Offers an easy mechanism for selection change using the observer pattern: <br>
 * {@link #addSelectionListener(javax.swing.event.ChangeListener)} and
 * {@link #removeSelectionListener(javax.swing.event.ChangeListener)} encapsulates the management of
 * listeners, while fireSelectionChanged() is used to notify the listeners.
 * 
 */
public abstract class AbstractSheet extends AbstractControl implements ISheet {
    /**
     * Duplicates are allowed: a listener added twice is notified twice, and one remove takes out a
     * single occurrence.
     */
    protected final List listeners = new ArrayList();
    protected final SheetTool tool;

    public AbstractSheet(SheetTool tool) {
        this.tool = tool;
    }

    public Icon getIcon() {
        return new TextIcon("nyi");
    }

    public String getLabel() {
        return "nyi";
    }

    public final SheetTool getTool() {
        return tool;
    }

    public void activate() {
        update();
    }

    public void deactivate() {
    }

    public final void update() {
        tool.updateView();
    }

    public final void addSelectionListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public final void removeSelectionListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notify listeners, that the current selection has changed.
     */
    protected final void handleSelectionChanged() {
        fireSelectionChanged();
        // A tool that is not an AbstractTool gets only the sheet-level notification.
        if(tool instanceof AbstractTool) {
            ((AbstractTool)tool).updateSelection();
        }    
    }
    
    protected final void fireSelectionChanged() {
        Iterator listenersIt = listeners.iterator();
        // The event is built only when at least one listener exists, and every listener gets the
        // same event with this sheet as source.
        if (listenersIt.hasNext()) {
            ChangeEvent e = new ChangeEvent(this);
            while (listenersIt.hasNext()) {
                ChangeListener listener = (ChangeListener)listenersIt.next();
                // A listener must not add or remove listeners here during this call, because the
                // ArrayList iterator would then fail.
                listener.stateChanged(e);
            }
        }
    }
}
