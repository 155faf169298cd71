/*
 * Holds a diagram box that draws a referenced model element. Its name is read from and written
 * through to that reference, and isLevel, isRate, isAux, isSubsystem and isAggregate classify it
 * by the reference's type. The fill color and font color each round-trip through a "color=" style
 * string. The first Coord child, together with width and height, supplies the rectangle written to
 * navcoords. Setters report changes through handlePropertyChange, and the two color setters also
 * call ModelUtilities.fireElementUpdated first. isInternal and the link filters consult the
 * enclosing Diagram and the incoming and outgoing links.
 */
package de.fenmedor.model.elems;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.views.CardVertexView;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.BoxClass;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * <code>Box</code> ist ein Kasten
 */
public class Box extends Group {

    /**
     * Element this box draws; setRef keeps its reference registration in step, and getName copies
     * its name.
     */
    private Element2 ref;
    private boolean ghost = false;
    /**
     * Size defaults come from CardVertexView; setNavcoords adds them to the Coord position to get
     * the lower-right corner.
     */
    private int width = CardVertexView.DEFAULT_WIDTH;
    private int height = CardVertexView.DEFAULT_HEIGHT;
    /**
     * Changed only by setNavcoords, which builds the value itself.
     */
    private String navcoords = "";
    private double angle = 0.0;

    private String icon = "";
    /**
     * Default colors come from ModelerSettings when the box is created.
     */
    private Color color = ModelerSettings.getColor(
            "Graph.DefaultBoxColor", DiagramUtilities.black
    );
    private Color fontcolor = ModelerSettings.getColor(
            "Graph.FontlabelColor", Color.BLACK
    );
    /**
     * Pairs of property name and flag string, overlaid on the Group names in getPropertyNames.
     */
    private static final String[] propertyDefs = {
            "ref", "BCIX",
            "style", "BX",
            "ghost", "BCX",
            "color", "B",
            "icon", "BCX",
            "fontcolor", "B",
            "fontstyle", "BX",
            "width", "BCX",
            "height", "BCX",
            "angle", "CX",
            "navcoords", "X"
    };
    /**
     * True only while setName runs, so that getName keeps the new name instead of reloading it
     * from ref.
     */
    private boolean nameBusy = false;

    @Override
    public Map getPropertyNames() {
        if (propertyNameMap == null) {
            propertyNameMap = new OverlayMap(
                    super.getPropertyNames(), propertyDefs
            );
        }
        return propertyNameMap;
    }

    public Color getFontcolor() {
        return fontcolor;
    }

    public void setFontcolor(Color color) {
        Color oldColor = fontcolor;
        fontcolor = color;
        // The update is fired with true here and with false in setColor, each time before the
        // property change event.
        ModelUtilities.fireElementUpdated(this, true);
        handlePropertyChange("fontcolor", oldColor, color);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        Color oldColor = this.color;
        this.color = color;
        ModelUtilities.fireElementUpdated(this, false);
        handlePropertyChange("color", oldColor, color);
    }

    public void setNavcoords(String coords) {
        // The coords argument is not read. The value is rebuilt as "x1,y1,x2,y2" from getCoord and
        // the size; for example, a Coord at 10,30 with width 100 and height 40 gives
        // "10,30,110,70".
        String sep = ",";
        StringBuffer x = new StringBuffer();
        Coord c = getCoord();
        if (c != null) {
            int x1 = c.getXpos();
            int y1 = c.getYpos();
            int x2 = x1 + width;
            int y2 = y1 + height;
            x.append(x1);
            x.append(sep);
            x.append(y1);
            x.append(sep);
            x.append(x2);
            x.append(sep);
            x.append(y2);
        } else {
            logger.log(
                    Level.FINE, "Box.getNavcoords.no_coord_found"
            );
        }
        this.navcoords = x.toString();
    }

    public String getNavcoords() {
        return navcoords;
    }

    public String getFontstyle() {
        // Same format as Arrow.getColorstyle: "color=" followed by the signed getRGB value and a
        // space, or null when fontcolor is null.
        StringBuffer sb = new StringBuffer();
        if (fontcolor != null) {
            sb.append("color=").append(fontcolor.getRGB()).append(' ');
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    public void setFontstyle(String value) {
        String oldStyle = getFontstyle();
        // Whitespace-separated tokens, so value must not be null; the last "color=" token sets
        // fontcolor, and any other token logs a warning.
        StringTokenizer tokenize = new StringTokenizer(value);
        while (tokenize.hasMoreTokens()) {
            String token = tokenize.nextToken();
            if (token.startsWith("color=")) {
                fontcolor = Color.decode(token.substring("color=".length()));
                continue;
            }
            logger.warning(
                    I18N.get("Errors").getString(
                            "Box.unknown_style_for_class_{0}_name_{1}", getClass().getName(),
                            toString()
                    )
            );
        }
        handlePropertyChange("fontstyle", oldStyle, getFontstyle());
    }

    public String getStyle() {
        StringBuffer sb = new StringBuffer();
        if (color != null) {
            sb.append("color=").append(color.getRGB()).append(' ');
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    public void setStyle(String value) {
        String oldStyle = getStyle();
        // Parses like setFontstyle but sets the fill color; the property event is named "style".
        StringTokenizer tokenize = new StringTokenizer(value);
        while (tokenize.hasMoreTokens()) {
            String token = tokenize.nextToken();
            if (token.startsWith("color=")) {
                color = Color.decode(token.substring("color=".length()));
                continue;
            }
            logger.warning(
                    I18N.get("Errors").getString(
                            "Box.unknown_style_for_class_{0}_name_{1}", getClass().getName(),
                            toString()
                    )
            );
        }
        handlePropertyChange("style", oldStyle, getStyle());
    }

    public Coord getCoord() {
        // Returns the first Coord child. When there is none, it returns a new Coord(20, 20) that
        // is not added to the children, so changes made to it are lost.
        Iterator iter = getElementIterator();
        while (iter.hasNext()) {
            Object elem = iter.next();
            if (elem instanceof Coord) {
                return (Coord) elem;
            }
        }
        // Fallback: Create default coords
        return new Coord(20, 20);
    }

    @Override
    public void accept(ElementVisitor2 visitor) {
        visitor.visitBox(this);
    }

    public Element2 getRef() {
        return ref;
    }

    public void setRef(Element2 e) {
        // Detaches from the old reference before registering with the new one; a null argument
        // only detaches and keeps the current name.
        Element2 oldRef = ref;
        if (oldRef != null) {
            ((INodeSupport) oldRef).removeReference(this);
        }
        this.ref = e;
        if (ref != null) {
            name = e.getName();
            ((INodeSupport) ref).addReference(this);
        }
        handlePropertyChange("ref", oldRef, ref);
    }

    @Override
    public String toString() {
        // The text of ref, which is "null" when no reference is set.
        return "" + ref;
    }

    @Override
    public Object clone() {
        // A copy of the box with its children (deepClone), not this instance.
        return deepClone();
    }

    @Override
    public void setName(String s) {
        // The busy flag stops getName from reloading the name from ref. With a ref the new name is
        // pushed into it; otherwise this box reports the change.
        nameBusy = true;
        String oldName = getName();
        name = s;
        // setzt Namen im Ref-Objekt
        if (ref != null) {
            ref.setName(s);
        } else {
            handlePropertyChange("name", oldName, s);
        }
        nameBusy = false;
    }

    @Override
    public String getName() {
        // Each read refreshes the cached name from ref, except while setName is running.
        if (ref != null && !nameBusy) {
            name = ref.getName();
        }
        return super.getName();
    }

    public List getDependencies() {
        // getDependencies keeps only the Arrow entries among the incoming links, and getCauses
        // does the same for the outgoing ones.
        return filterLinkList(getIncoming().iterator());
    }

    public List getCauses() {
        return filterLinkList(getOutgoing().iterator());
    }

    private List filterLinkList(Iterator iter) {
        List result = new ArrayList();
        while (iter.hasNext()) {
            Element2 elem = (Element2) iter.next();
            if (elem instanceof Arrow) {
                result.add(elem);
            }
        }
        return result;
    }

    /**
     * Gibt <code>true</code> zurück, wenn die Box in einem Brainstorming-Diagramm liegt oder einen Faktor
     * darstellt, der innerhalb des gleichen Subsystems liegt, dessen Diagramm hier angezeigt wird
     */
    public boolean isInternal() {
        // True for any box inside a Diagram whose type is "brainstorming". Otherwise it is true
        // only when ref's parent element is the very object referenced by the diagram, and that
        // diagram reference must be a Subsystem for the cast to succeed.
        Diagram myDiag = (Diagram) getAncestorByClass(Diagram.class);
        if (myDiag != null && "brainstorming".equals(
                myDiag.getType())) {
            return true;
        }
        if (myDiag != null && ref != null) {
            Subsystem sub = (Subsystem) myDiag.getRef();
            if (ref.getParentElement() == sub) {
                return true;
            }
        }
        return false;
    }

    public boolean isLevel() {
        // isLevel, isRate and isAux need a Factor ref whose type matches exactly; a null ref gives
        // false.
        return ref instanceof Factor && "level".equals(((Factor) ref).getType());
    }

    public boolean isRate() {
        return ref instanceof Factor && "rate".equals(((Factor) ref).getType());
    }

    public boolean isAux() {
        return ref instanceof Factor && "auxiliary".equals(
                ((Factor) ref).getType());
    }

    public boolean isSubsystem() {
        return ref instanceof Subsystem;
    }

    public boolean isAggregate() {
        return ref instanceof Aggregate;
    }

    /**
     * Find the class of a box element
     */
    public String getClassType() {
        // Creates a new BoxClass for each call, so the result reflects the box's current state.
        return new BoxClass(this).classify();
    }

    public boolean getGhost() {
        return ghost;
    }

    public void setGhost(boolean ghost) {
        Boolean oldGhost = this.ghost ? Boolean.TRUE : Boolean.FALSE;
        this.ghost = ghost;
        handlePropertyChange(
                "ghost", oldGhost, ghost ? Boolean.TRUE : Boolean.FALSE
        );
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double d) {
        // Plain assignment with no change event.
        angle = d;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String string) {
        // An event fires only when the new icon is non-null and differs from the old one; setting
        // null stores it silently.
        String oldIcon = icon;
        icon = string;
        if (icon != null && !icon.equals(oldIcon)) {
            handlePropertyChange("icon", oldIcon, icon);
        }

    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int i) {
        // Changing the width does not update navcoords until setNavcoords runs again; the same
        // holds for setHeight.
        int oldWidth = width;
        width = i;
        handlePropertyChange(
                "width", new Integer(oldWidth), new Integer(i)
        );
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int i) {
        int oldHeight = height;
        height = i;
        handlePropertyChange(
                "height", new Integer(oldHeight), new Integer(height)
        );
    }

}
