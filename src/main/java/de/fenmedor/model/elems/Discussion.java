package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;

/**
 * The discussion of a project: holds the statements and the relations that tie them to the
 * elements they annotate or answer.
 */
public class Discussion extends Group {

    /**
     * Dispatches to visitDiscussion, not to the visit method of Group.
     */
    public void accept(ElementVisitor2 visitor) {
        visitor.visitDiscussion(this);
    }
}
