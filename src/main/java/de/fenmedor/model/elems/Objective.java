package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Map;

/**
 * Model element whose only own property is its name.
 */
public class Objective extends AbstractModelElement {

    private static final String[] propertyNames = new String[] {
        "name", "BCX"
    };

    /**
     * property names include super's property names
     */
    public Map getPropertyNames(){
        if(propertyNameMap==null){
            propertyNameMap = new de.fenmedor.model.OverlayMap(super.getPropertyNames(),propertyNames);
        }
        return propertyNameMap;
    }

    /**
     * Let the visitor do his specific code
     * Calls the visitee's method in the visitor
     */
    public void accept(ElementVisitor2 visitor){
        visitor.enterLinked(this);
        visitor.leaveElement(this);
    }

}
