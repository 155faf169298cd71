/*
 * A diagram label tied to one causal loop (a Path). It takes its name from the loop and picks a
 * default color from the loop's polarity. It sits at an explicit Coord child if one exists, and
 * otherwise at the mean of the loop arrows' points in the parent diagram. setRef keeps a two-way
 * link through INodeSupport, and setName pushes a new name to the loop. Each setter fires
 * handlePropertyChange with the old and new value. getCenter reuses one CentroidCollector visitor,
 * fed with the Arrow that ModelUtilities finds for each loop member.
 */
package de.fenmedor.model.elems;

import de.fenmedor.AppUtils;
import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.tools.diagrams.views.CardVertexView;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ColorCodec;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loop-Label fuer Causalloops
 * 
 */
public class LoopLabel extends Group {

	/**
	 * These names are used both in propertyKeys and as the event names in the setters, so the two
	 * stay in step.
	 */
	private static String visibleProperty = "visible";

	private static String textProperty = "text";

	private static String widthProperty = "width";

	private static String heightProperty = "height";

	/**
	 * getRefs and getColor cast this to Path, so a non-Path value here makes those calls throw
	 * ClassCastException.
	 */
	private Element2 ref;

	/**
	 * The color the user set. getColor ignores it while defaultColor is true and a loop is set.
	 */
	private String color = "";
	private boolean visible = false;
	/**
	 * Stays true until setColor receives something other than one of the three polarity colors. No
	 * code here sets it back to true.
	 */
	private boolean defaultColor = true;

	private String text = "";

	/**
	 * Half the card vertex default size; the constructor may replace the height.
	 */
	private int width = CardVertexView.DEFAULT_WIDTH/2;

	private int height = CardVertexView.DEFAULT_HEIGHT/2;

	private final static Color reinforcingColor = 
		ModelerSettings.getColor("Graph.Loop.ReinforcingColor", Color.RED); 

	private final static Color balancingColor = 
		ModelerSettings.getColor("Graph.Loop.BalancingColor", Color.BLUE); 

	private final static Color markedColor = 
		ModelerSettings.getColor("Graph.MarkedColor", Color.ORANGE); 

	/**
	 * The RGB text of the three polarity colors, computed once and compared in isDefaultColor.
	 */
	private final static String reinforcingColorName = ColorCodec.toRgbText(reinforcingColor);
	private final static String balancingColorName = ColorCodec.toRgbText(balancingColor);
	private final static String markedColorName = ColorCodec.toRgbText(markedColor);

	public LoopLabel() {
		// On this OS check the label gets the full default card height instead of half.
		if (AppUtils.isWindowsVista()) {
			height = CardVertexView.DEFAULT_HEIGHT;
		}
	}
	
	/**
	 * Die Geschaeftsschluessel Properties
	 */
	private static final String[] propertyKeys = { "color", "BCX", "ref",
			"BCIX", visibleProperty, "BCX", textProperty, "BCX", widthProperty,
			"BCX", heightProperty, "BCX" };

	/** Schnittstelle des Konvertierungsmechanismus der Modell-Properties */
	public Map getPropertyNames() {

		// Built on first call and cached in the inherited propertyNameMap; this class's keys are
		// overlaid on the parent's map.
		if (propertyNameMap == null) {
			propertyNameMap = new OverlayMap(super.getPropertyNames(),
					propertyKeys);
		}

		return propertyNameMap;
	}

	/**
	 * Die referenzierte Loop
	 */
	public Element2 getRef() {
		return ref;
	}

	/** Alle Loop-Glieder */
	public List getRefs() {
		// Without a loop this is an empty list; otherwise it is the member list the Path returns.
		return ref == null ? Collections.EMPTY_LIST : ((Path)ref).getRefs(); 
	}

	/**
	 * Setzt die referenzierte Loop
	 * 
	 * @param ref
	 *            Die Loop
	 */
	public void setRef(Element2 ref) {
		// The old loop drops this label before the switch, so it no longer lists it.
		Element2 oldRef = this.ref;
		if (oldRef != null) {
			((INodeSupport) oldRef).removeReference(this);
		}
		
		this.ref = ref;
		
		if (ref != null) {
			// The loop's name is written straight into the field, bypassing setName and its
			// duplicate check.
			this.name = ref.getName();
			((INodeSupport) ref).addReference(this);
		}
		
		// A single event carries both old and new loop, either of which may be null.
		handlePropertyChange("ref", oldRef, ref);
	}

	/** Verhindert, dass getName waehrend setName den Namen der Loop uebernimmt */
	private boolean updatingName = false;
	public void setName(String name) {

		// A name that checkDuplicateName rejects is dropped silently and no event fires.
		if (ModelUtilities.checkDuplicateName(name, this, getProject(), true)) {
			return;
		} else {
			// Set before getName is called, so getName returns the field instead of re-reading the
			// loop's name mid-update.
			updatingName = true;
			String oldName = getName();
			this.name = name;
			// With a loop set, the name goes to the loop and this method fires no "name" event
			// itself.
			if (ref != null) {
				ref.setName(name);
			} else {
				handlePropertyChange("name", oldName, name);
			}
			
			updatingName = false;
		}
	}

	/** Der Name der Loop */
	public String getName() {
		
		// While linked, each read copies the loop's current name, so renaming the loop shows up
		// here without any event.
		if (ref != null) {
			if (!updatingName) {
				name = ref.getName();
			}
		}
		
		return super.getName();
	}

	/** Setzt den Text des Labels */
	public void setText(String text) {
		String oldText = this.text;
		this.text = text;
		handlePropertyChange(textProperty, oldText, text);
	}

	/** Der Text des Labels */
	public String getText() {
		return text;
	}

	/** Die Koordinate fuer die Anzeige */
	public Coord getCoord() {
		// The first Coord child is an explicit position and wins over the computed center.
		Iterator it = getElementIterator();
		while (it.hasNext()) {
			Object x = it.next();
			if (x instanceof Coord) {
				return (Coord) x;
			}
		}
		
		/** Keine Coord vorhanden: Mittelpunkt der Loop verwenden */
		Point2D center = getCenter();
		// Casting truncates the center, e.g. (12.7, 5.9) becomes Coord(12, 5).
		return new Coord((int)center.getX(), (int)center.getY());
	}

	/**
	 * Ist die Loop anzuzeigen?
	 * 
	 * @return anzeigen
	 */
	public boolean getVisible() {
		return visible;
	}

	/**
	 * Ist die Loop anzuzeigen?
	 * 
	 * @param visible
	 *            anzeigen
	 */
	public void setVisible(boolean visible) {
		Boolean oldVisible = this.visible;
		this.visible = visible;
		handlePropertyChange(visibleProperty, oldVisible, visible);
	}

	/** Je nach Polaritaet: set correct default color */
	public String getColor() {
		// Polarity 0 gives the reinforcing color, 1 gives balancing, and any other value gives the
		// marked color. For example, polarity 1 returns the balancing RGB text whatever the color
		// field holds.
		if (defaultColor && ref != null) {
			Color color0 = null;
			int polarity = ((Path)ref).getPolarity();
			if (polarity == 0) {
				color0 = reinforcingColor;
			} else if (polarity == 1) {
				color0 = balancingColor;
			} else {
				color0 = markedColor;
			}
			return ColorCodec.toRgbText(color0);
		} else {
			return color;
		}
	}

	/** Setzt die Farbe; eine abweichende Farbe schaltet die Standardfarbe ab */
	public void setColor(String color) {
		String oldColor = this.color;
		this.color = color;
		// One of the three polarity colors leaves the flag unchanged. Any other value, including
		// the empty string, switches the default off.
		if (!isDefaultColor(color)) {
			this.defaultColor = false;
		}
		
		handlePropertyChange("color", oldColor, color);
	}

	private boolean isDefaultColor(String tempColorName) {
		boolean result = false;
		// Empty input never counts as a default color.
		if (!ModelUtilities.isEmptyString(tempColorName)) {
			// Lower-cased and trimmed before it is compared with the precomputed names.
			tempColorName = tempColorName.toLowerCase().trim();
			boolean isReinforcing = reinforcingColorName.equals(tempColorName); 
			boolean isBalancing = balancingColorName.equals(tempColorName);
			boolean isMarked = markedColorName.equals(tempColorName);
			result = isReinforcing || isBalancing || isMarked;
		}
		
		return result;
	}
	
	/** checks if this looplabel was modified by the user */
	public boolean modifiedByUser() {
		
		// A label counts as modified if it has an explicit Coord child or its name is not one that
		// Path.isDefaultName accepts.
		boolean result = getElementsByClass(Coord.class).isEmpty() == false 
		 				|| Path.isDefaultName(getName()) == false;
		
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void accept(ElementVisitor2 v) {
		v.visitLoopLabel(this);
	}

	public Object clone() {
		// A copy of the loop label (deepClone), not this instance.
		return deepClone();
	}

	/**
	 * The collector keeps state between calls, so reset must run before each collection.
	 */
	private final CentroidCollector centerCollector = new CentroidCollector();
	
	/** Computes the center of the loop */
	public Point2D getCenter() {
		
		// The parent must be a Diagram, or this cast throws.
		Diagram expr = (Diagram)getParentElement();
		// Clears the sums and sets the scope that visitFactor and visitInteraction search in.
		centerCollector.reset(getParentElement());
		
		for (Element2 ref1 : (List<Element2>)getRefs()) {
			// Each loop member is mapped to its Arrow in this diagram. Members with no arrow add
			// nothing.
			Element2 arrow = ModelUtilities.findReferenceOfClass(ref1, expr, Arrow.class);
			if (arrow == null) {
				continue;
			}
			
			arrow.accept(centerCollector);
		}
		
		// For example, points (0,0), (10,0) and (10,20) give sums 20 and 20 over 3 points, which
		// yields (6,6) by integer division.
		return centerCollector.getCentroid();
	}
	/** Sammelt die Koordinaten der Boxen der Loop */
	private static class CentroidCollector extends ElementVisitor2 {

		private Rectangle bounds = null;
		private Element2 scope;
		/**
		 * Running sums and point count for the mean in getCentroid.
		 */
		private int sumX, sumY, count;
		
		public void reset(Element2 scope1) {
			this.scope = scope1;
			this.bounds = null;
			this.sumX = 0;
			this.sumY = 0;
			this.count = 0;
		}

		/** Sammelt die Koordinaten des Pfeils, die Endpunkte liegen auf den Boxen */
		public void visitArrow(Arrow x) {
			// Both endpoints are cast to Box.
			Box from = (Box) x.getFrom();
			Box to = (Box) x.getTo();
			// An arrow missing an endpoint adds no points.
			if (from == null || to == null) {
				return;
			}
			
			List coords = x.getCoords();
			int size = coords.size();
			// With fewer than two points, the box coordinates are appended to the arrow's own
			// list; a one-point list ends up with three entries. Otherwise the first and last
			// entries are replaced. Either way, the arrow's coordinate list is changed while it is
			// being collected.
			if (size < 2) {
				// 0 oder 1, keine echten Koordinaten gesetzt
				coords.add(from.getCoord());
				coords.add(to.getCoord());
			} else {
				coords.set(0, from.getCoord());
				coords.set(size - 1, to.getCoord());
			}
			
			// Every point, bends included, counts once, so a straight arrow adds two points.
			for (Coord coord : (List<Coord>)coords) {
				addCoord(coord);
			}
		}

		public void visitBox(Box x) {
			addCoord(x.getCoord());
		}

		/** Erweitert Rechteck und Summen um die Koordinate */
		public void addCoord(Coord coord) {
			
			// The first point starts a zero-size rectangle at that spot, and later points extend
			// it.
			if (bounds == null) {
				bounds = new Rectangle(coord.getXpos(), 
						coord.getYpos(), 0, 0);
			} else {
				// Fuege Koordinaten in das Rechteck ein
				bounds.add(coord.getXpos(), coord.getYpos());
			}
			
			sumX += coord.getXpos();
			sumY += coord.getYpos();
			count += 1;
		}

		/** Liest die Box des Faktors */
		public void visitFactor(Factor x) {
			// The factor's Box must exist in the scope, because the lookup result is used
			// directly.
			ModelUtilities.findReferenceOfClass(x, scope, Box.class).accept(this);
		}

		/** Liest den Pfeil der Interaktion */
		public void visitInteraction(Interaction x) {
			ModelUtilities.findReferenceOfClass(x, scope, Arrow.class)
					.accept(this);
		}

		public void visitLabel(Label x) {
			addCoord(x.getCoord());
		}

		public void visitImagebox(Imagebox x) {
			addCoord(x.getCoord());
		}

		public void visitLoopLabel(LoopLabel x) {
			addCoord(x.getCoord());
		}
		
		public Point2D getCentroid() {
			
			// Integer mean of all collected points. With nothing collected, the fixed point
			// (30,30) is returned.
			if (count > 0) {
				return new Point(sumX / count, sumY / count);
			} else {
				return new Point(30, 30);
			}
		}
	}
	
	/** Hoehe des Labels */
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		int oldHeight = this.height;
		this.height = height;
		// The event carries the old and the new height.
		handlePropertyChange(heightProperty, oldHeight, this.height);
	}
	
	/** Breite des Labels */
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		int oldWidth = this.width;
		this.width = width;
		handlePropertyChange(widthProperty, oldWidth, this.width);
	}
	
}
