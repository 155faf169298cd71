/*
 * Minimal concrete AbstractModelElement bound to an AbstractModelElementTest, whose accept hands
 * itself to the visitor's visitElement.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ModelVisitor;

class AbstractModelElementTest$1 extends AbstractModelElement {
    final AbstractModelElementTest outerTest;

    AbstractModelElementTest$1(AbstractModelElementTest test) {
        super();
        outerTest = test;
    }

    @Override
    public void accept(ModelVisitor aVisitor) {
        aVisitor.visitElement(this);
    }
}
