package de.fenmedor.model.elems;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Map;

/**
 * Part of the project description whose only own property is its name, the problem the project is about.
 */
public class Problem extends AbstractModelElement {

    private static final String[] propertyNames = new String[] {
        "name", "BCX"
    };

    public Map getPropertyNames() {
        if (propertyNameMap == null) {
            propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyNames);
        }
        return propertyNameMap;
    }

    public void accept(ElementVisitor2 visitor) {
        visitor.visitProblem(this);
    }
}
