package de.fenmedor.model.visitors;

import de.fenmedor.model.elems.Element2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Walks a whole element tree: the elements inside an element are visited first, then the element
 * is handed to the wrapped visitor's own visit method for its kind, which enters and leaves it.
 */
public class ElementVisitor extends ElementVisitor2 {

	private final ElementVisitor2 delegate;

	public ElementVisitor(ElementVisitor2 delegate) {
		this.delegate = delegate;
	}

	public void enterElement(Element2 e) {
		visitChildren(e);
	}

	public void enterLinked(Element2 e) {
		visitChildren(e);
	}

	public void visitElement(Element2 e) {
		visitChildren(e);
	}

	public void leaveElement(Element2 e) {
		// The delegate receives each element only after its whole subtree, so children are handled
		// before their parent.
		e.accept(delegate);
	}

	private void visitChildren(Element2 e) {
		// copied first, so a visitor may change the tree while it walks it
		List children = new ArrayList();
		for (Iterator it = e.getElementIterator(); it.hasNext();) {
			children.add(it.next());
		}
		// Children removed during the walk are still visited, and children added during it are
		// not.
		for (int i = 0; i < children.size(); i++) {
			((Element2) children.get(i)).accept(this);
		}
	}
}
