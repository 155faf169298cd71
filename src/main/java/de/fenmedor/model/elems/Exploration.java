package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.util.LogConfigurator;

import java.util.List;

/**
 * Exploration space (root of the object tree)
 */
public class Exploration extends Group {

    public Draft getDraft() {
        return (Draft)getChild(Draft.class);
    }

    public Exchange getExchange() {
        return (Exchange)getChild(Exchange.class);
    }

    /**
     * Returns the one and only child of a specified class. In case there exists more than
     * one such child, an error is reported and <code>null</code> is returned.
     * 
     * @param aType the type of the child that is looked for.
     */
    private Element2 getChild(Class aType) {
        List result = getElementsByClass(aType);
        if (result.size() == 1) {
            return (Element2)result.get(0);
        } else if (result.size() > 1) {
            LogConfigurator.getErrorHandler().systemError("Exploration.invalid_project_tree_found_{0}_pc_of_{1}_below_{2}", new Object[] { new Integer(result.size()).toString(), aType.getName(), getName() }, null);
            return null;
        } else {
            // Return null without logging any message.
            return null;
        }

    }

    @Override
    public void accept(ElementVisitor2 aVisitor) {
        aVisitor.visitExploration(this);
    }

}
