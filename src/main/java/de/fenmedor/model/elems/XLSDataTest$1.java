/*
 * XLSData subclass that keeps the XLSDataTest it was built with and passes itself to a visitor's
 * visit method in accept.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor;

class XLSDataTest$1 extends XLSData {
    final XLSDataTest test;

    XLSDataTest$1(XLSDataTest xlsdatatest) {
        super();
        test = xlsdatatest;
    }

    @Override
    public void accept(ElementVisitor elementvisitor) {
        elementvisitor.visit(this);
    }
}
