/*
 * Records one change to a model element so it can be reverted and replayed: either a property
 * value change or a move of the element between containers. A null property name marks the move
 * case, so whether initIndexed or initProperty was called decides what undo and redo do. obtain
 * hands out a pooled or new instance, which must be initialised by one of the two init methods.
 * Undo and redo first run the inherited state check, then either set the property to the old or
 * new value, or remove the element from one container and insert it into the other.
 */
package de.fenmedor.undo;

import de.fenmedor.model.elems.Edge;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.ModelElement;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Elementare Undo Implementation einer Aenderung an einem
 * <code>ModelElement</code>.
 * <dl>
 * <dt> <code>propertyName</code></dt>
 * <dd>gesetzt bei einer Attribut-Wertaenderung, <code>null</code> bei einer Listen-Aenderung.</dd>
 * 	<dt><code>oldValue</code>, <code>newValue</code></dt>
 * 				<dd>alter/neuer Wert bzw. alter/neuer Container des Elements</dd>
 * 				<dt><code>oldIndex</code>, <code>newIndex</code></dt>
 * 				<dd>Positionen im alten/neuen Container</dd>
 * </dl> 
 * 
 */
public class PersistentEdit extends AbstractPersistentEdit {

	private ModelElement element;
	private String propertyName;
	private Object oldValue;
	private Object newValue;

	/**
	 * Positions inside the old and the new container; both are -1 for a property change.
	 */
	private int oldIndex;
	private int newIndex;

	private String presentationName;
	
	protected PersistentEdit() {
	    super();
	}
	
	/**
	 * Initialisiert fuer eine Listen-Aenderung.
	 */
	public void initIndexed( ModelElement source, ModelElement oldElem, int oldIndex, ModelElement newElem, int newIndex) {
		// Resets the inherited state, so a pooled instance starts undoable again.
		super.markUndoable();
	    this.element		= source;
	    // The null property name selects the container path in undo, redo, toString and
	    // collectElements.
	    this.propertyName	 = null;
		this.oldValue		= oldElem;
		this.oldIndex		= oldIndex;
		this.newValue		= newElem;
		this.newIndex		= newIndex;
	}

	/**
	 * Initialisiert fuer eine Attribut-Wertaenderung. Das propertyName Argument ist obligatorisch.
	 * @exception IllegalArgumentException wenn der PropertyName nicht angegeben wurde.
	 */
	public void initProperty( ModelElement source, String propertyName, Object oldElem, Object newElem) {
		super.markUndoable();
		
		if( propertyName == null)
            throw new IllegalArgumentException( "propertyName must not be null");
		
		this.element		 = source;
		this.propertyName	= propertyName;
		this.oldValue		= oldElem;
		this.oldIndex		= -1;
		this.newValue		= newElem;
		this.newIndex		= -1;
	}

	//##########################################################################
	//	OM-Methoden
	
	public String toString() {
		StringBuffer buf = new StringBuffer( "PersistentEdit[");
		buf.append( "source = ");
		buf.append( this.element);
		buf.append( ", source class = ");
		buf.append( this.element.getClass().getName());
		if( !isElementChange()) {//if property change
			buf.append( ", propertyName = ");
			buf.append( this.propertyName);
		} else {				// delete, insert or move
			// A null new container is shown as a deletion at the old index. Otherwise it is shown
			// as an insertion at the new index, which also covers moves.
			if( newValue == null)
				buf.append( ", deleting at " + this.oldIndex);
			else
				buf.append( ", inserting at " + this.newIndex);
		}
		buf.append( ", old value = ");
		buf.append( this.oldValue);
		buf.append( ", new value = ");
		buf.append( this.newValue);
		buf.append( "]");
		return buf.toString();
	}

	/**
	 * Returns the property name.
	 */
	public String getPropertyName() {
		return propertyName;
	}

	public ModelElement getElement() {
		return this.element;
	}
	
	/**
	 * Factory-Methode.
	 */ 
	public static PersistentEdit obtain() {
		// A pooled instance is returned unchanged, so initIndexed or initProperty must be called
		// before undo or redo.
		PersistentEdit smart = (PersistentEdit) obtainFromPool( PersistentEdit.class);
		if( smart != null)
			return smart;
		else
			return new PersistentEdit();
	}
	
	//##########################################################################
	//	Implementierte Methoden von UndoableEdit

	public void redo() throws CannotRedoException {
	    super.redo();

		// Redo takes the element out of the old container and puts it into the new one at
		// newIndex.
		if( isElementChange())
			applyElementChange( this.oldValue, this.newValue, this.newIndex);
		else
			applyProperty( this.newValue);
	}

	public void undo() throws CannotUndoException {
	    super.undo();
	    
		// Undo swaps the containers and uses oldIndex. For example, an element moved from group A
		// position 2 to group B position 0 is removed from B and reinserted into A at 2.
		if( isElementChange())
			applyElementChange( this.newValue, this.oldValue, this.oldIndex);
		else 
			applyProperty( this.oldValue);
	}

	private boolean isElementChange() {
 		if( this.propertyName == null) return true;
		return false;
	}
	
	/**
	 * Only Group and Edge containers are handled; any other parent type is skipped. A null side
	 * means no container, so insertions and deletions take this same path with one side empty.
	 * Edges receive no index.
	 */
	private void applyElementChange( Object oldParent, Object newParent, int newIndex) {
		if( oldParent != null) {
			if( oldParent instanceof Group)
				((Group) oldParent).removeElement( this.element);
			else if( oldParent instanceof Edge)
				((Edge) oldParent).removeElement( this.element);
		}
		if( newParent != null) {
			if( newParent instanceof Group)
				((Group) newParent).addElement( newIndex, this.element);
			else if( newParent instanceof Edge)
				((Edge) newParent).addElement( this.element);
		}
	}
	private void applyProperty( Object value) {
	    if( this.logger.isLoggable( Level.FINE)) 
	        this.logger.log( Level.FINE, "undoing: {0} <- {1}", new Object[] {this.propertyName, value});
	    
		// The same call serves both undo and redo; only the value passed in differs.
		this.element.setProperty( this.propertyName, value);
	}

	/** 
	 * Erstellt Menge der betroffenen Elemente.
	 * @return bei Listen-Aenderungen das Element sowie alten und neuen Container,
	 * 		sonst nur das Element.
	 */
	public Set collectElements() {
		Set elementz;
		// Container changes collect the element plus each non-null container. Property changes
		// return an immutable singleton, so a caller that adds to the result must copy it first.
		if( isElementChange()) {
			elementz = new HashSet();
			if( oldValue != null)
				elementz.add( this.oldValue);
			if( newValue != null)
				elementz.add( this.newValue);
			elementz.add( this.element);
		} else
			elementz = Collections.singleton( getElement());
		return elementz;
	}

    public String getPresentationName() {
        return presentationName;
    }
}
