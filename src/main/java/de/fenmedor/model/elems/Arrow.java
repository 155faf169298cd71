/*
 * Holds a diagram arrow that draws a referenced Interaction: its name is read from and written
 * through to that reference, and getSign, setLabelForState and the isFlow/isInformation/isDerived
 * checks all read the reference. Children live in the arrow's own list, elements2. Adding and
 * removing children records moves in the UndoStorage when one is present. Setters report changes
 * through handlePropertyChange. getColor lets a visible LoopLabel in the enclosing Diagram
 * override the arrow's own color. getColorstyle and setColorstyle turn that own color into
 * "color=" text and back.
 */
package de.fenmedor.model.elems;

import de.fenmedor.ModelerSettings;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ColorCodec;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Diese Klasse hält die Informationen über einen Interaktionspfeil und bezieht sich
 * auf ein <code>Interaction</code>-Element.
 * <br>
 * The <code>colorstyle</code>-property can contain a list of tokens in this order:
 * <ol>
 * <li>optional direct color: <code>color=0xFFFF00</code>. The value after the
 * equalsign is decoded by <code>Color.decode()</code>.
 *
 * </li>
 * </ol>
 * <br>
 */
public class Arrow extends Edge {

    /**
     * Prefix for colorstyle tokens: setColorstyle passes the rest of the token to Color.decode,
     * and getColorstyle writes the color back after it.
     */
    private final String colorPrefix = "color=";
    /**
     * The arrow's own color, which getColor returns unless a matching loop label takes precedence;
     * setColor replaces null with defaultColor.
     */
    private Color color = defaultColor;
    private int fromPortNo = 0;
    private int toPortNo = 0;
    private int xlabel = -1;
    private int ylabel = -1;
    private String navcoords = "";
    /**
     * Child list read directly by every element accessor below; getElements returns this same
     * list, so changes made through it bypass the undo recording in addElement and removeElement.
     */
    protected final List elements2 = new ArrayList();
    /**
     * Set only through setLabelForState or setPolarityLabel, and never reported through
     * handlePropertyChange.
     */
    protected String polarityLabel = "";
    public static final Color defaultColor = ModelerSettings.getColor(
            "Graph.DefaultArrowColor", Color.darkGray
    );
    /**
     * Pairs of property name and flag string, overlaid on the superclass names in
     * getPropertyNames.
     */
    private static final String[] propertyDefs = {
            "ref", "BCIX",
            "style", "BCX",
            "fromPortNo", "BCX",
            "toPortNo", "BCX",
            "xlabel", "BCX",
            "ylabel", "BCX",
            "colorstyle", "BCX",
            "color", "B",
            "navcoords", "X"
    };
    /**
     * Element this arrow draws; setRef keeps its reference registration in step, and getName
     * copies its name.
     */
    private Element2 ref;
    private String style = "curve";
    /**
     * True only while setName runs, so that getName does not overwrite the new name with the name
     * held by ref.
     */
    private boolean nameBusy = false;

    @Override
    public Map getPropertyNames() {
        // Built once and cached in propertyNameMap, so later calls return the same map.
        if (propertyNameMap == null) {
            propertyNameMap = new OverlayMap(
                    super.getPropertyNames(), propertyDefs
            );
        }
        return propertyNameMap;
    }

    public int getSign() {
        int sign = 1;
        // Gives -1 only when ref is set and its polarity is negative, otherwise 1; a non-null ref
        // must be an Interaction for the cast to succeed.
        if (ref != null && ((Interaction) ref).getPolarity() < 0) {
            sign = -1;
        }
        return sign;
    }

    @Override
    public String toString() {
        return I18N.get("GUI").getString("Arrow.{0}_-->_{1}_name", "" + fromNode, "" + toNode);
    }

    public void setRef(Element2 s) {
        // The old reference is detached first so it stops listing this arrow; a null argument only
        // detaches and keeps the current name.
        Element2 oldRef = ref;
        if (oldRef != null) {
            ((INodeSupport) oldRef).removeReference(this);
        }
        ref = s;
        if (s != null) {
            name = s.getName();
            ((INodeSupport) ref).addReference(this);
        }
        handlePropertyChange("ref", oldRef, s);
    }

    public Element2 getRef() {
        return ref;
    }

    public void setNavcoords(String navcoords) {
        this.navcoords = navcoords;
    }

    public String getNavcoords() {
        return navcoords;
    }

    public void setStyle(String style) {
        String oldStyle = this.style;
        this.style = style;
        handlePropertyChange("style", oldStyle, style);
    }

    public String getStyle() {
        return style;
    }


    public List getCoords() {
        // Collects the Coord children in list order into a new list, so changing the result does
        // not change the arrow.
        List list = new ArrayList();
        Iterator it = getElementIterator();
        while (it.hasNext()) {
            Object element = it.next();
            if (element instanceof Coord) {
                list.add(element);
            }
        }
        return list;
    }

    @Override
    public void addElement(Element2 e) {
        // A position of -1 selects the class-grouping insertion in addElement(int, Element2).
        addElement(-1, e);
    }

    @Override
    public void addElement(int pos, Element2 e) {
        // Every child equal to e is reported through the error handler.
        Iterator iter = getElementIterator();
        while (iter.hasNext()) {
            Object elem = iter.next();
            if (elem.equals(e)) {
                LogConfigurator.getErrorHandler().systemError("Arrow.elem_{1}_already_contained_in_{0}", new Object[]{toString(), e.toString()}, null);
            }
        }
        // A Coord is refused when three Coord children already exist: it is only logged at FINER,
        // and is neither parented, stored nor recorded for undo.
        if (getElementsByClass(Coord.class).size() == 3 && e instanceof Coord) {
            logger.log(
                    Level.FINER, I18N.get("Errors").getString("Arrow.too_much_coordinates")
            );
        } else {
            e.setParent(this);
            // With a negative or too large pos, e goes right after the last child whose class name
            // is exactly the same, keeping same-class children together; for example, with [Coord,
            // Label] a new Coord lands at index 1. Subclasses do not match, and with no match e is
            // appended.
            if (pos < 0 || pos > elements2.size()) {
                boolean classFound = false;
                for (int j = elements2.size() - 1; j >= 0; j--) {
                    Object o = elements2.get(j);
                    logger.log(
                            Level.FINEST, "Class of new Element : {0}",
                            e.getClass().getName()
                    );
                    if (o.getClass().getName().equals(e.getClass().getName())) {
                        elements2.add(j + 1, e);
                        classFound = true;
                        break;
                    }
                }
                if (!classFound) {
                    elements2.add(e);
                }
            } else {
                elements2.add(pos, e);
            }
            logger.finest(
                    "Group " + this + ": added element #" + getElementCount() + " named "
                            + e
            );
            // The undo record describes a move from no parent to this arrow at e's final index;
            // nothing is recorded without a storage.
            UndoStorage storage = getStorage();
            if (storage != null) {
                storage.recordMove(
                        e, null, 0, this, elements2.indexOf(e)
                );
            }
        }
    }

    @Override
    public void removeElement(Element2 e) {
        // The index is taken before removal so the undo record can restore the position; the
        // parent is cleared even when e was not a child.
        int pos = elements2.indexOf(e);
        e.setParent(null);
        if (pos >= 0) {
            elements2.remove(e);
            logger.finest("Group " + this + ": removed element " + e);
            UndoStorage storage = getStorage();
            if (storage != null) {
                storage.recordMove(
                        e, this, pos, null, 0
                );
            }
        } else {
            logger.fine(
                    I18N.get("Errors").getString("Arrow.elem_{0}_is_already_gone", "" + e)
            );
        }
    }

    @Override
    public Element2 getElementAt(int index) {
        return (Element2) elements2.get(index);
    }

    @Override
    public int getElementCount() {
        return elements2.size();
    }

    @Override
    public int getElementIndex(Element2 e) {
        return elements2.indexOf(e);
    }

    @Override
    public Iterator getElementIterator() {
        return elements2.iterator();
    }

    @Override
    public List getElements() {
        return elements2;
    }

    @Override
    public void accept(ElementVisitor2 visitor) {
        visitor.visitArrow(this);
    }

    @Override
    public Object clone() {
        // A copy of the arrow with its children (deepClone), not this instance.
        return deepClone();
    }

    @Override
    public void setName(String s) {
        // The busy flag makes getName below return the stored name instead of reloading it from
        // ref.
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

    /**
     * setzt das label der Arrowbeschriftung wenn state true ist mit ergänzung des weightings wenn state false ist
     * Symbol wird vom Polaritätszustand der ref bestimmt
     */
    public void setLabelForState(boolean state) {
        // Requires a non-null Interaction ref: a negative polarity picks the negative symbol,
        // anything else the positive one, and when state is true the static impact is appended as
        // text.
        Interaction iref = (Interaction) getRef();
        String value = (iref.getPolarity() < 0) ? Interaction.negativeSymbol : Interaction.positiveSymbol;
        if (state) {
            value += iref.getStaticImpact();
        }
        setPolarityLabel(value);
    }

    public Color getColor() {
        // Without a Diagram ancestor the result is pink. Otherwise the first visible LoopLabel
        // whose refs contain ref supplies the color, parsed from its string by ColorCodec; with no
        // such label the own color is returned.
        Diagram topmostDiagram = (Diagram) getAncestorByClass(Diagram.class);
        if (topmostDiagram == null) {
            return Color.PINK;
        }
        List loopLabels = topmostDiagram.getElementsByClass(LoopLabel.class);
        for (Iterator iterator = loopLabels.iterator(); iterator.hasNext(); ) {
            LoopLabel label = (LoopLabel) iterator.next();
            if (label.getVisible() && label.getRefs().contains(ref)) {
                return ColorCodec.parseColor(label.getColor());
            }
        }
        return color;
    }

    public void setColor(Color color) {
        Color oldColor = this.color;
        if (color == null) {
            color = defaultColor;
        }
        this.color = color;
        handlePropertyChange("color", oldColor, this.color);
    }

    public String getColorstyle() {
        // Writes getRGB as a signed decimal, for example "color=-12566464 " for dark gray
        // (64,64,64); Color.decode reads this back to the same RGB. The result is null only when
        // color is null.
        StringBuffer sb = new StringBuffer();
        if (color != null) {
            sb.append(colorPrefix).append(color.getRGB()).append(' ');
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    public void setColorstyle(String value) {
        String oldColor = getColorstyle();
        // Tokens are split on whitespace, so value must not be null. Each "color=" token replaces
        // the color, so the last one wins; other tokens only log a warning, and a malformed number
        // makes Color.decode throw.
        StringTokenizer tokenize = new StringTokenizer(value);
        while (tokenize.hasMoreTokens()) {
            String token = tokenize.nextToken();
            if (token.startsWith(colorPrefix)) {
                color = Color.decode(token.substring(colorPrefix.length()));
                continue;
            }
            logger.warning(
                    I18N.get("Errors").getString(
                            "Box.unknown_style_for_class_{0}_name_{1}", getClass().getName(),
                            toString()
                    )
            );
        }
        // The event compares the style string built before parsing with the string rebuilt
        // afterwards.
        handlePropertyChange("colorstyle", oldColor, getColorstyle());
    }

    public int getFromPortNo() {
        return fromPortNo;
    }

    public void setFromPortNo(int fromPort) {
        // The port numbers are boxed only so the change event can carry the old and new values.
        Integer oldFromPort = new Integer(fromPortNo);
        fromPortNo = fromPort;
        handlePropertyChange("fromPortNo", oldFromPort, new Integer(fromPort));
    }

    public int getToPortNo() {
        return toPortNo;
    }

    public void setToPortNo(int toPort) {
        Integer oldToPortNo = new Integer(toPortNo);
        toPortNo = toPort;
        handlePropertyChange("toPortNo", oldToPortNo, new Integer(toPort));
    }

    public int getXlabel() {
        return xlabel;
    }

    public void setXlabel(int value) {
        Integer oldXlabel = new Integer(xlabel);
        xlabel = value;
        handlePropertyChange("xlabel", oldXlabel, new Integer(value));
    }

    public int getYlabel() {
        return ylabel;
    }

    public void setYlabel(int value) {
        Integer oldYlabel = new Integer(ylabel);
        ylabel = value;
        handlePropertyChange("ylabel", oldYlabel, new Integer(value));
    }

    public boolean isFlow() {
        // isFlow, isInformation and isDerived are false whenever ref is null or not an
        // Interaction.
        return ref instanceof Interaction && "flow".equals(
                ((Interaction) ref).getType()
        );
    }

    public boolean isInformation() {
        return ref instanceof Interaction && "information".equals(
                ((Interaction) ref).getType()
        );
    }

    public boolean isDerived() {
        return ref instanceof Interaction && "derived".equals(
                ((Interaction) ref).getType()
        );
    }

    public String getPolarityLabel() {
        return this.polarityLabel;
    }

    /**
     * Plain assignment with no change event, unlike the other setters.
     */
    public void setPolarityLabel(String polarityLabel) {
        this.polarityLabel = polarityLabel;
    }
}
