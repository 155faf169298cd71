package de.fenmedor.undo;

import de.fenmedor.model.elems.Simulation;
import de.fenmedor.util.ErrorReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Die UndoHistory ist ein Transaktionslog für die Unterstützung einer
 * Undo/Redo-Funktion in Editor-Anwendungen.
 */
public class UndoHistory {

    private Logger logger = Logger.getLogger(getClass().getPackage().getName());
    /**
     * Holds every recorded edit in order; indices below position are applied, indices from
     * position on can be redone.
     */
    private final List edits = new ArrayList();
    /**
     * Counts only significant edits still in the list; trimHistory keeps it at most 10, and every
     * add or remove of a significant edit must adjust it.
     */
    private int significantCount = 0;
    /**
     * position ist die Anzahl der Edits in der Liste edits, die aktuell
     * angewendet sind. Das Edit an dieser Position ist das nächste für ein Redo,
     * das Edit davor das nächste für ein Undo.
     */
    private int position = 0;

    public UndoHistory() {
        super();
    }

    /**
     * Calls die() on every edit before dropping them, so no edit can be undone or redone
     * afterwards; the list is empty and position is 0.
     */
    public void clear() {
        for (int i = 0; i < edits.size(); i++) {
            UndoableEdit nextEdit = (UndoableEdit) edits.get(i);
            nextEdit.die();
        }
        edits.clear();
        significantCount = 0;
        position = 0;
    }

    /**
     * Macht die Edits vor der position rückgängig, bis ein signifikantes Edit
     * rückgängig gemacht wurde, und verschiebt die position entsprechend.
     */
    public void undo() {
        // Undo and redo exceptions are rethrown so the caller sees them; any other failure is
        // reported and swallowed, leaving position at the last edit that succeeded.
        try {
            // nicht signifikante Edits werden mit zurückgenommen, bis wir auf
            // ein signifikantes UndoableEdit treffen
            while (true) {
                UndoableEdit nextEdit = getUndoEdit();
                if (nextEdit == null) {
                    break;
                }
                nextEdit.undo();
                // Position moves only after undo() returns, so an edit that throws stays counted
                // as applied.
                position--;
                if (nextEdit.isSignificant()) {
                    break;
                }
            }
        } catch (CannotRedoException ex) {
            // an den Aufrufer weiterleiten
            throw ex;
        } catch (CannotUndoException ex) {
            // an den Aufrufer weiterleiten
            throw ex;
        } catch (Throwable t) {
            ErrorReporter.getInstance().report("cannot.undo", t);
        }
    }

    private UndoableEdit getUndoEdit() {
        if (position <= 0) {
            return null;
        }
        // The edit just before position is the most recently applied one; 0 means nothing to undo.
        UndoableEdit nextEdit = (UndoableEdit) edits.get(position - 1);
        return nextEdit;
    }

    /**
     * Wendet die Edits ab der position erneut an, bis ein signifikantes Edit
     * wiederhergestellt wurde, und verschiebt die position entsprechend.
     */
    public void redo() {
        try {
            // nicht signifikante Edits werden mit wiederholt, bis wir auf
            // ein signifikantes UndoableEdit treffen
            while (true) {
                UndoableEdit nextEdit = getRedoEdit();
                if (nextEdit == null) {
                    break;
                }
                nextEdit.redo();
                position++;
                if (nextEdit.isSignificant()) {
                    break;
                }
            }
        } catch (CannotRedoException ex) {
            // an den Aufrufer weiterleiten
            throw ex;
        } catch (CannotUndoException ex) {
            // an den Aufrufer weiterleiten
            throw ex;
        } catch (Throwable t) {
            ErrorReporter.getInstance().report("cannot.redo", t);
        }
    }

    private UndoableEdit getRedoEdit() {
        // Position equal to the list size means every edit is applied and nothing is left to redo.
        if (position >= edits.size()) {
            return null;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Next edit: {0} of {1}",
                    new Object[]{new Integer(position), edits});
        }
        return (UndoableEdit) edits.get(position);
    }

    /**
     * Ermittelt das nächste signifikante UndoableEdit für ein Redo.
     *
     * @return das nächste UndoableEdit welches signifikant
     * (<code>public boolean isSignificant()</code>) ist oder null wenn es keins
     * dieser Art mehr gibt.
     */
    public UndoableEdit nextSignificantEdit() {
        UndoableEdit signifikantEdit = null;

        if (position < edits.size()) {
            for (int i = position; i < edits.size(); i++) {
                UndoableEdit edit = (UndoableEdit) edits.get(i);
                if (edit.isSignificant()) {
                    signifikantEdit = edit;
                    break;
                }
            }
        }
        return signifikantEdit;
    }

    /**
     * Ermittelt das letzte signifikante UndoableEdit für ein Undo.
     *
     * @return das letzte UndoableEdit welches signifikant
     * (<code>public boolean isSignificant();</code>) ist oder null wenn es
     * keins dieser Art mehr gibt.
     */
    public UndoableEdit previousSignificantEdit() {
        UndoableEdit signifikantEdit = null;

        if (position > 0) {
            for (int i = position - 1; i >= 0; i--) {
                UndoableEdit edit = (UndoableEdit) edits.get(i);
                if (edit.isSignificant()) {
                    signifikantEdit = edit;
                    break;
                }
            }
        }
        return signifikantEdit;
    }

    /**
     * Liefert eine Liste der gespeicherten UndoableEdits (see:
     * javax.swing.undo.UndoableEdit)
     *
     * @return a unmodifialbe list with all stored UndoableEdits
     */
    public List getEdits() {
        return Collections.unmodifiableList(edits);
    }

    /**
     * Undo is offered only when the edit right before position can undo and at least one
     * significant edit lies before position, because undo() stops only at a significant edit.
     */
    public boolean canUndo() {
        UndoableEdit lastEdit = getUndoEdit();
        if (lastEdit == null || !lastEdit.canUndo()) {
            return false;
        }
        // With only non-significant edits before position, undo would walk back to the start
        // without reaching a significant step.
        if (!containsSignificant(getUndoneEdits())) {
            return false;
        }
        return true;
    }

    private boolean containsSignificant(List edits) {
        boolean containsSignificant = false;
        for (int i = 0, max = edits.size(); i < max; i++) {
            if (((UndoableEdit) edits.get(i)).isSignificant()) {
                containsSignificant = true;
                break;
            }
        }
        return containsSignificant;
    }

    /**
     * Liefert alle Edits vor der aktuellen position.
     */
    public List getUndoneEdits() {
        List undoneEdits = new ArrayList();
        List edits = getEdits();
        for (int i = 0; i < position; i++) {
            undoneEdits.add(edits.get(i));
        }
        return undoneEdits;
    }

    /**
     * Liefert alle Edits ab der aktuellen position.
     */
    public List getRedoElements() {
        List undoneEdits = new ArrayList();
        List edits = getEdits();
        for (int i = position; i < edits.size(); i++) {
            undoneEdits.add(edits.get(i));
        }
        return undoneEdits;
    }

    /**
     * Prüft, ob ein Redo möglich ist und dabei ein signifikantes Edit
     * wiederhergestellt würde.
     */
    public boolean canRedo() {
        // Mirrors canUndo: the next edit must be redoable and a significant edit must lie at or
        // after position.
        UndoableEdit lastEdit = getRedoEdit();
        if (lastEdit == null || !lastEdit.canRedo())
            return false;
        if (!containsSignificant(getRedoElements()))
            return false;
        return true;
    }

    public void undoableEditHappened(UndoableEditEvent e) {
        UndoableEdit newUndoableEdit = e.getEdit();
        // Änderungen der Eigenschaft "state" einer Simulation werden nicht
        // in die Historie übernommen
        boolean ignoreOperationCausedBySimulation = false;
        // Edits on a Simulation's "state" property are never recorded, so running a simulation
        // leaves the history untouched.
        if (newUndoableEdit instanceof PersistentEdit) {
            PersistentEdit model = (PersistentEdit) newUndoableEdit;
            if (model.getElement() instanceof Simulation && "state".equals(model.getPropertyName())) {
                ignoreOperationCausedBySimulation = true;
            }
        }
        if (!ignoreOperationCausedBySimulation) {
            // A significant edit drops the redo tail first, so redo is impossible after a new
            // step, and significantCount is lowered for every significant edit removed.
            if (newUndoableEdit.isSignificant()) {
                // alle Edits nach der position verwerfen, das neue Edit
                // wird am Ende angehängt
                while (edits.size() > position) {
                    UndoableEdit x = (UndoableEdit) edits.remove(position);
                    if (x.isSignificant()) {
                        significantCount--;
                    }
                }
                // zeigt jetzt genau auf das Ende
                position++;
                edits.add(e.getEdit());
                significantCount++;
            } else {
                // nicht signifikante Edits werden an der position eingefügt,
                // gefolgt von einem ReversedUndoableEdit
                ReversedUndoableEdit reverredEdit = new ReversedUndoableEdit(e.getEdit());
                edits.add(position, e.getEdit());
                // Position advances past the new edit only, so the reversed edit stays on the redo
                // side.
                position++;
                edits.add(position, reverredEdit);
            }
            trimHistory();
        }
    }

    private void trimHistory() {
        // Above 10 significant edits, everything from the start up to the second significant edit
        // is removed: the first significant edit and the non-significant edits around it go.
        // Example: with 11 significant edits, one trim pass leaves 10.
        while (significantCount > 10) {
            // solange es mehr als 10 signifikante Elemente gibt, werden die
            // Edits vom Anfang bis vor das zweite signifikante Edit entfernt
            boolean significants = false;
            while (!edits.isEmpty()) {
                UndoableEdit nextEdit = (UndoableEdit) edits.get(0);
                // Removal stops at the first significant edit met after one has already been
                // removed, so that edit is kept.
                if (!significants || !nextEdit.isSignificant()) {
                    edits.remove(0);
                    // Position is lowered with every removed edit so it still counts the applied
                    // edits.
                    position--;
                    if (nextEdit.isSignificant()) {
                        significants = true;
                        significantCount--;
                    }
                } else {
                    break;
                }
            }
        }
    }
}
