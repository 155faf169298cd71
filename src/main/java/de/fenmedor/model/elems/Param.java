/*
 * Defines a group element that holds a string value and an optional reference to another model
 * element. Setting the reference keeps the back-references on the old and new targets in step with
 * it. generateSimSeries returns this param's simulation series, creating it on first use as a
 * child element.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.List;
import java.util.Map;

public class Param extends Group {
    private String value = "";

    private static final String[] propertyNames = {
            "ref", "BCIX",
            "name", "BCX",
            "value", "BCX",
        };

    public static String typeKey = "type";
    public static String unitKey = "unit";
    public static String euroKey = "euro";
    public static String routeIdKey = "routeId";
    public static String totalCostKey = "totalCost";
    /** The param whose values over time the simulation produces: the total cost. */
    public static final String SIMULATED_PARAM_NAME = totalCostKey;

    /**
     * Param can refer to another model-element.
     */
    private Element2 ref = null;

    /**
     * property names include super's property names
     */
    public Map getPropertyNames(){
        if(propertyNameMap==null){
            propertyNameMap = new de.fenmedor.model.OverlayMap(super.getPropertyNames(),propertyNames);
        }
        return propertyNameMap;
    }
	public String getValue(){
		return value;
	}
	public void setValue(String value){
		String oldValue = this.value;
		this.value = value;
		// The event fires only when the value actually differs.
		if(!oldValue.equals(this.value))
			handlePropertyChange("value",oldValue,this.value);
	}

    /**
     * Let the visitor do his specific code
     * Calls the visitee's method in the visitor
     */
    public void accept(ElementVisitor2 visitor){
        visitor.visitParam(this);
    }
	public Element2 getRef() {
		return ref;
	}
	public void setRef(Element2 ref) {
		Element2 oldRef = this.ref;
		// The reference is removed from the old target and added to the new one, so each target
		// lists exactly the params pointing at it. Any target must implement INodeSupport for
		// these casts.
		if(oldRef!=null) {
			((INodeSupport)oldRef).removeReference(this);
		}
		this.ref = ref;
		if(ref!=null) {
			((INodeSupport)ref).addReference(this);
		}
		handlePropertyChange("ref",oldRef,ref);
	}
	
	/**
	 * Reuses the first SimSeries child, or attaches a new one when there is none, so repeated
	 * calls return the same series.
	 */
	public SimSeries generateSimSeries(){
		SimSeries s = null;
		List simSerie = getElementsByClass(SimSeries.class);
		if(simSerie.isEmpty()){
			s = createSimSeries();
		} else {
			s = (SimSeries)simSerie.get(0);
		}
		return s;
	}

	private SimSeries createSimSeries() {
		SimSeries sim = new SimSeries();
		this.addElement(sim);
		return sim;
	}
}
