/*
 * Bare model element whose accept passes itself to the visitor's visit.
 */
package de.fenmedor.undo;

import de.fenmedor.model.visitors.ModelVisitor;

class PropertyChangeTest$2 extends de.fenmedor.model.elems.AbstractModelElement {
    
    @Override
    public void accept(ModelVisitor v) {
        v.visit(this);
    }
    
}
