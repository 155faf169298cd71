/*
 * Positioned and sized input element that refers to another model element and holds a type, a
 * description and a value range from min to max. Each setter stores the new value and then reports
 * the old and new value through handlePropertyChange. Property names come from the inherited set
 * overlaid with this class's aliases; the map is built once on first request.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.PropertyNameMap;
import de.fenmedor.model.visitors.ModelVisitor;

import java.util.Map;

public class InputManip extends Group {
	private String type;
	private int xpos;
	private int ypos;
	/**
	 * New elements start 300 wide and 125 high, while position and range default to 0.
	 */
	private int width = 300;
	private int height = 125;
	private double min;
	private double max;
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		String oldDescription = this.description;
		this.description = description;
		handlePropertyChange("description",oldDescription,description);
	}
	private String description="";
	private ModelElement ref;
	
	/**
	 * Pairs of property name and flag string, one for each field of this class and one for name.
	 */
	private static final String[] propertyAliases={
		"name","",
		"ref","BCIX",
		"type","BCX",
		"xpos","BCX",
		"ypos","BCX",
		"width","BCX",
		"height","BCX",
		"min","BCX",
		"max","BCX",
		"description","BCX"
	};

	public Map getPropertyNames() {
		if (propertyNameMap==null) {
			propertyNameMap = new PropertyNameMap(super.getPropertyNames(),propertyAliases);
		}
		return propertyNameMap;
	}
	
	public ModelElement getRef() {
		return ref;
	}
	
	public void setRef(ModelElement ref) {
		ModelElement oldRef = this.ref;
		this.ref = ref;
		handlePropertyChange("ref",oldRef,ref);
	}
	
	public void accept(ModelVisitor visitor) {
		visitor.visit(this);
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		// Old and new values are boxed so handlePropertyChange receives objects; the other numeric
		// setters follow the same pattern.
		Integer oldHeight = new Integer(this.height);
		this.height = height;
		handlePropertyChange("height",oldHeight,new Integer(height));
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		String oldType = this.type;
		this.type = type;
		handlePropertyChange("type",oldType,type);
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		Integer oldWidth = new Integer(this.width);
		this.width = width;
		handlePropertyChange("width", oldWidth,new Integer(width));
	}
	
	public int getXpos() {
		return xpos;
	}
	
	public void setXpos(int xpos) {
		Integer oldXpos = new Integer(this.xpos);
		this.xpos = xpos;
		handlePropertyChange("xpos", oldXpos, new Integer(xpos));
	}
	
	public int getYpos() {
		return ypos;
	}
	
	public void setYpos(int ypos) {
		Integer oldYpos = new Integer(this.ypos);
		this.ypos = ypos;
		handlePropertyChange("ypos", oldYpos,new Integer(ypos));
	}
	
	public double getMax() {
		return max;
	}
	
	public void setMax(double max) {
		Double oldMax = new Double(this.max);
		this.max = max;
		handlePropertyChange("max", oldMax, new Double(max));
	}
	
	/**
	 * When ref is an Interaction, the lower bound reads as 0.0 whatever setMin stored. For
	 * example, min 5.0 with an Interaction ref returns 0.0, while getMax still returns the stored
	 * max.
	 */
	public double getMin() {
		if (this.getRef() instanceof Interaction) {
			return 0.0d;
		}
		return min;
	}
	
	public void setMin(double min) {
		Double oldMin = new Double(this.min);
		this.min = min;
		handlePropertyChange("min", oldMin, new Double(min));
	}
	
}
