package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;

/**
 * Minimal concrete element that keeps a reference to its owning test.
 */
class TestModelElement extends AbstractModelElement {

    final ModelElementTest owner;


    TestModelElement(ModelElementTest owner){
        this.owner = owner;
    }

    /**
     * Let the visitor do his specific code
     * Calls the visitee's method in the visitor
     */
    public void accept(ElementVisitor2 visitor){
        visitor.visitElement(this);
    }

}
