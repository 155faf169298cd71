/*
 * Static helpers for the diagram editor. They read and write line settings in JGraph attribute
 * maps, and build Swing menu items that change model elements inside undo transactions. They pick
 * a diagram kit class name and copy JGraph edge-view points back into arrow coordinates. They
 * convert and look up paths between the arrow level and the interaction level, create labels,
 * image boxes and loop labels, and query box cells in a JGraph. The color menus share one static
 * color chooser, so a color picked in one menu is still preset the next time any color dialog
 * opens.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.swing.StyledRadioMenuItem;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.BoxClass;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.ImageboxGroup;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.AppUtils;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.EdgeView;

public final class DiagramUtilities {
    /**
     * Used only for FINEST-level tracing on entry to and exit from setCoordinates.
     */
    private static Logger log = Logger.getLogger(DiagramUtilities.class.getPackage().getName());
    private static final AttributeMap attributes = new AttributeMap();
    /**
     * The four tints offered first in every color menu built by createColorMenu; black below
     * doubles as the value written when an item carries a null color.
     */
    public static final Color yellow = new Color(240, 240, 185);
    public static final Color green = new Color(202, 247, 132);
    public static final Color red = new Color(254, 135, 100);
    public static final Color blue = new Color(175, 175, 235);
    public static final Color black = Color.BLACK;
    /**
     * Never assigned in this class, so it keeps the int default 0 and the shared chooser starts
     * out on black.
     */
    static private int initialRgb;
    /**
     * Shared by every custom-color dialog; it keeps the last confirmed color between dialogs, and
     * a cancel restores what it held before.
     */
    public static final JColorChooser colorChooser = new JColorChooser(new Color(initialRgb));

    /**
     * Private constructor; the class only carries static members and is never instantiated.
     */
    private DiagramUtilities() {
    }

    /**
     * Reads the boxed Integer stored under "linetype" and falls back to 1 when the key is absent;
     * a non-Integer value under that key throws ClassCastException.
     */
    public static final int getLineType(Map att) {
        Integer li = (Integer) att.get("linetype");
        if (li != null) {
            return li.intValue();
        }
        return 1;
    }

    public static final void setLineType(Map att, int type) {
        att.put("linetype", new Integer(type));
    }

    /**
     * Missing "linedistance" yields 0f, so callers can treat an untouched map as no offset.
     */
    public static final float getLineDistance(Map att) {
        Float fi = (Float) att.get("linedistance");
        if (fi != null) {
            return fi.floatValue();
        }
        return 0f;
    }

    public static final void setLineDistance(Map att, float distance) {
        att.put("linedistance", new Float(distance));
    }

    /**
     * Missing "markerCount" yields 0; the setter below stores the count boxed under the same key.
     */
    public static final int getMarkerCount(Map att) {
        Integer li = (Integer) att.get("markerCount");
        if (li != null) {
            return li.intValue();
        }
        return 0;
    }

    public static final void setMarkerCount(Map att, int count) {
        att.put("markerCount", new Integer(count));
    }

    /**
     * Hands out a fresh, empty map on every call, so callers never share attribute state through
     * it.
     */
    public static final AttributeMap createAttributes() {
        return new AttributeMap();
    }

    /**
     * Builds one fixed-color item: the element list, the isColor flag and the color travel into
     * the action through withArguments and are read back by index 0, 1 and 2 when the item fires.
     */
    private static JMenuItem createColorMenuItem(String label, final List elements, final Color c, final boolean isColor) {
        JMenuItem colorItem = new DecisiveMenuItem(new AbstractDecisiveAction() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    List handlables = (List) getArgument(0);
                    // An empty selection returns before an undo transaction is opened, which also
                    // avoids reading the storage of a nonexistent first element.
                    if (handlables.isEmpty()) {
                        return;
                    }

                    boolean isColor = ((Boolean) getArgument(1)).booleanValue();
                    Color c = (Color) getArgument(2);
                    String propertyString = "";

                    // isColor chooses between the fill property "color" and the text property
                    // "fontcolor"; the same chosen name is used for every element below.
                    if (isColor) {
                        propertyString = "color";
                    } else {
                        propertyString = "fontcolor";
                    }

                    // All changes go into one transaction taken from the first element's storage,
                    // so a single undo reverts the whole batch.
                    UndoStorage store = ((Element2) handlables.get(0)).getStorage();
                    String undoLabel = I18N.get("Undo").getString("UndoableEdit.changeColor");
                    UndoTransaction utrans = store.createEdit(undoLabel, true);

                    try {
                        for (int i = 0; i < handlables.size(); i++) {
                            Element2 e = (Element2) handlables.get(i);

                            // Picking a box recolors every box that its BoxClass reports for the
                            // project, not only the selected one; for example, choosing red on one
                            // box updates each box that getBoxesInProject returns.
                            if (e instanceof Box) {
                                BoxClass boxClass = new BoxClass((Box) e);
                                List boxes = boxClass.getBoxesInProject();

                                for (int j = 0; j < boxes.size(); ++j) {
                                    Element2 f = (Element2) boxes.get(j);
                                    setColorProperty(f, propertyString, c);
                                }
                            } else { // changes the color of actual element, e.g. label or line
                                setColorProperty(e, propertyString, c);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception aborts the transaction with the undo label; end() in the
                        // finally block runs on both the normal and the aborted path.
                        utrans.abort(e, undoLabel);
                    } finally {
                        utrans.end();
                    }
                }

                private void setColorProperty(Element2 elementToManipulate, String propertyString, Color c) {
                    // Elements that don't declare the property are skipped silently, so a mixed
                    // selection (say a label and a line) only changes those that support it.
                    if (elementToManipulate.getPropertyNames().keySet().contains(propertyString)) {
                        // A null color is stored as the black constant rather than as null.
                        if (c != null) {
                            elementToManipulate.setProperty(propertyString, c);
                        } else {
                            elementToManipulate.setProperty(propertyString, black);
                        }
                    }
                }
            }.withArguments(new Object[] { elements, Boolean.valueOf(isColor), c }));

        // The item's background previews its color; null and the identical Color.BLACK instance
        // show white instead, and the check uses reference equality, not equals.
        if ((c == null) || (Color.BLACK == c)) {
            colorItem.setBackground(Color.WHITE);
        } else {
            colorItem.setBackground(c);
        }

        colorItem.setText(label);

        return colorItem;
    }

    /**
     * Returns a lazily built menu: buildItems runs on the DecisiveMenu side and creates fresh
     * items each time. The order is red, blue, green, yellow, then white and transparent if
     * withWhiteAndTransparent is set, then black if withBlack is set, and last an item that opens
     * the custom color dialog.
     */
    public static JComponent createColorMenu(final List elements, final boolean withWhiteAndTransparent, final boolean withBlack, final boolean isColor) {
        DecisiveMenu retVal = new DecisiveMenu("local") {
                @Override
                public List buildItems(Object[] combinedArguments) {
                    List menuItems = new ArrayList();
                    menuItems.add(createColorMenuItem(I18N.get("GUI").getString("DiagramUtilities.color_red"),
                            elements, red, isColor));
                    menuItems.add(createColorMenuItem(I18N.get("GUI").getString("DiagramUtilities.color_blue"),
                            elements, blue, isColor));
                    menuItems.add(createColorMenuItem(I18N.get("GUI").getString("DiagramUtilities.color_green"),
                            elements, green, isColor));
                    menuItems.add(createColorMenuItem(I18N.get("GUI").getString("DiagramUtilities.color_yellow"),
                            elements, yellow, isColor));

                    if (withWhiteAndTransparent) {
                        menuItems.add(createColorMenuItem(I18N.get("GUI").getString("DiagramUtilities.color_white"),
                                elements, Color.WHITE, isColor));
                        // The transparent entry passes a null color, which the item's action turns
                        // into black when it writes the property.
                        menuItems.add(createColorMenuItem(I18N.get("GUI").getString("DiagramUtilities.color_transparent"),
                                elements, null, isColor));
                    }

                    if (withBlack) {
                        menuItems.add(createColorMenuItem(I18N.get("GUI").getString("DiagramUtilities.color_black"),
                                elements, Color.BLACK, isColor));
                    }

                    // The custom item only receives the element list and the flag; the color is
                    // not known until the dialog closes, so a second action is built afterwards.
                    JMenuItem colorItem = new DecisiveMenuItem(new AbstractDecisiveAction() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                List handlables = (List) getArgument(0);
                                boolean isColor = ((Boolean) getArgument(1)).booleanValue();
                                OkCancelDialog oCDialog = new OkCancelDialog(true, true);

                                // The chooser's current color is saved before the dialog opens so
                                // that a cancel can put it back, because the chooser instance is
                                // shared by all menus.
                                Color formerColor = colorChooser.getColor();
                                int result = oCDialog.showDialog(colorChooser, I18N.get("GUI")
                                                                                   .getString("ExportControl.setting_title"),
                                        null);

                                if (result == OkCancelDialog.RESULT_CANCEL) {
                                    colorChooser.setColor(formerColor);
                                } else {
                                    // On any result other than cancel, the confirmed color is read
                                    // and written back into the shared chooser, so the next dialog
                                    // opens on it.
                                    final Color col = colorChooser.getColor();
                                    colorChooser.setColor(col);

                                    // This inner action repeats the fixed-color logic but gets the
                                    // chosen color as argument 2; it is built and run at once with
                                    // the same event instead of being bound to a menu item.
                                    IDecisiveAction colorDecisive = new AbstractDecisiveAction() {
                                            @Override
                                            public void actionPerformed(ActionEvent ae) {
                                                List handlables = (List) getArgument(0);
                                                if (handlables.isEmpty()) {
                                                    return;
                                                }

                                                boolean isColor = ((Boolean) getArgument(1)).booleanValue();
                                                Color c = (Color) getArgument(2);
                                                String propertyString = "";

                                                if (isColor) {
                                                    propertyString = "color";
                                                } else {
                                                    propertyString = "fontcolor";
                                                }

                                                // uses the storage of first element
                                                UndoStorage store = ((Element2) handlables.get(0)).getStorage();
                                                String undoLabel = I18N.get("Undo")
                                                                       .getString("UndoableEdit.changeColor");
                                                UndoTransaction utrans = store.createEdit(undoLabel, true);

                                                try {
                                                    for (int i = 0; i < handlables.size(); i++) {
                                                        Element2 e = (Element2) handlables.get(i);

                                                        // As with the fixed colors, a box in the list
                                                        // spreads the change to every box of its project
                                                        // that BoxClass returns.
                                                        if (e instanceof Box) { //changes the colors of all boxes in the project
                                                            BoxClass boxClass = new BoxClass((Box) e);
                                                            List boxes = boxClass.getBoxesInProject();

                                                            // change all boxes
                                                            for (int j = 0; j < boxes.size(); ++j) {
                                                                Element2 f = (Element2) boxes.get(j);
                                                                setColorProperty(f, propertyString, c);
                                                            }
                                                        } else { //changes the color of actual element, e.g. label or line
                                                            setColorProperty(e, propertyString, c);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    utrans.abort(e, undoLabel);
                                                } finally {
                                                    utrans.end();
                                                }
                                            }

                                            private void setColorProperty(Element2 elementToManipulate, String propertyString,
                                                Color c) {
                                                if (elementToManipulate.getPropertyNames()
                                                                           .keySet()
                                                                           .contains(propertyString)) {
                                                    if (c != null) {
                                                        elementToManipulate.setProperty(propertyString, c);
                                                    } else {
                                                        elementToManipulate.setProperty(propertyString, black);
                                                    }
                                                }
                                            }
                                        }.withArguments(new Object[] { handlables, Boolean.valueOf(isColor), col });
                                    // Runs the color change right away; the empty-list check
                                    // inside it still applies.
                                    colorDecisive.actionPerformed(ae);
                                }
                            }
                        }.withArguments(new Object[] { elements, Boolean.valueOf(isColor) }));

                    colorItem.setText(I18N.get("GUI").getString("CurvePopup.OtherColorDialog"));
                    menuItems.add(colorItem); //Farbe auswählen

                    return menuItems;
                }
            };

        // The menu title is chosen from isColor only, matching the property the items will write.
        if (isColor) {
            retVal.setText(I18N.get("GUI").getString("CurvePopup.ColorDialog"));
        } else {
            retVal.setText(I18N.get("GUI").getString("CurvePopup.FontColorDialog"));
        }

        return retVal;
    }

    /**
     * Changes the element stored under the "ref" property of ref, not ref itself; ref only
     * supplies the name shown in the undo label.
     */
    public static JRadioButtonMenuItem createPropertyRadioItem(String propertyId, String propertyValue,
        String labelKey, Element2 ref) {
        // Resolved once when the item is built, so later changes to ref's "ref" property do not
        // retarget this item.
        final Element2 refElem = (Element2) ref.getProperty("ref");
        final String property = propertyId;
        final String value = propertyValue;
        final Element2 innerRef = ref;
        JRadioButtonMenuItem propertyItem = new StyledRadioMenuItem();
        propertyItem.setAction(new AbstractDecisiveAction("local") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    String undoLabel = I18N.get("Undo")
                                           .getString("UndoableEdit.change_property_{0}_{1}_{2}",
                            innerRef.getName(), property, value);
                    // The transaction comes from the storage of the element being changed; a
                    // failing setProperty aborts it, and end() always runs.
                    UndoTransaction utrans = refElem.getStorage().createEdit(undoLabel, false);

                    try {
                        refElem.setProperty(property, value);
                    } catch (Exception e) {
                        utrans.abort(e, "UndoableEdit.change_property");
                    } finally {
                        utrans.end();
                    }
                }
            });
        propertyItem.setText(I18N.get("Glossary").getString(labelKey));
        // The selected state is computed once at creation with a null-safe comparison, so the item
        // reflects the value current when the menu is built; for example, it is checked when the
        // property currently holds "dashed" and the item's value is "dashed".
        propertyItem.setSelected(ModelUtilities.equalsNullSafe(refElem.getProperty(property), (Object) value));

        return propertyItem;
    }

    /**
     * Like the radio item, it writes to the element under ref's "ref" property; the "type"
     * property is set directly, with no undo transaction opened here.
     */
    public static JMenuItem createTypeMenuItem(final String propertyValue, String labelKey, final Element2 ref) {
        final Element2 refElem = (Element2) ref.getProperty("ref");
        JMenuItem propertyItem = new DecisiveMenuItem(new AbstractDecisiveAction("local") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    refElem.setProperty("type", propertyValue);
                }
            });

        propertyItem.setText(I18N.get("Glossary").getString(labelKey));

        return propertyItem;
    }

    /**
     * Maps the diagram type and the context's view state to a fully qualified kit class name. For
     * "cld" and "sfd", the view state "cldViewState" selects CLDKit; otherwise "cld" gives
     * QuantificationKit and "sfd" gives SFDKit. "brainstorming" always gives ExplorationKit.
     */
    public static String getKitClassName(ContextManager2 context, Diagram diagram) {
        String type = null;

        if (diagram != null) {
            type = diagram.getType();
        }

        // The literal comes first in each equals call, so a null diagram (and so a null type)
        // drops through to the CLDKit default instead of throwing.
        if ("cld".equals(type)) {
            if ("cldViewState".equals(context.getViewStateKey())) {
                return "de.fenmedor.gui.tools.diagrams.kits.CLDKit";
            }

            return "de.fenmedor.gui.tools.diagrams.kits.QuantificationKit";
        } else if ("sfd".equals(type)) {
            if ("cldViewState".equals(context.getViewStateKey())) {
                return "de.fenmedor.gui.tools.diagrams.kits.CLDKit";
            }

            return "de.fenmedor.gui.tools.diagrams.kits.SFDKit";
        } else if ("brainstorming".equals(type)) {
            return "de.fenmedor.gui.tools.diagrams.kits.ExplorationKit";
        }

        return "de.fenmedor.gui.tools.diagrams.kits.CLDKit";
    }

    /**
     * Copies an edge view's points into the arrow's Coord children, matching them by position.
     * Existing coords are reused in order, missing ones are appended and extra ones are destroyed.
     * For example, 3 coords and 2 points update the first two and destroy the third, while 3
     * coords and 4 points update all three and add one.
     */
    public static void setCoordinates(Arrow nra, EdgeView an) {
        // A null view leaves the arrow's coordinates untouched and opens no diagram update.
        if (an == null) {
            return;
        }

        Iterator coords = nra.getCoords().iterator();

        if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, "setCoordinates() entering, for arrow={0} coords={1}",
                new Object[] { nra, nra.getCoords() });
        }

        // The enclosing diagram frames the whole rewrite in one begin/end update using the same
        // key, so the coordinate changes form one unit.
        Diagram diagram = (Diagram) nra.getAncestorByClass(Diagram.class);

        try {
            diagram.beginUpdate("UndoableEdit.diagram_beginUpdate_graphChanged");

            if (an != null) {
                Point2D point = null;

                for (int i = 0; i < an.getPointCount(); i++) {
                    point = an.getPoint(i);

                    Coord coord;

                    if (coords.hasNext()) {
                        coord = (Coord) coords.next();
                    } else {
                        coord = new Coord();
                        nra.addElement(coord);
                    }

                    // Points are cut to int by the cast, so 10.7 becomes 10 and -0.5 becomes 0.
                    coord.setXpos((int) point.getX());
                    coord.setYpos((int) point.getY());
                }

                // The iterator still sits after the last reused coord; whatever follows had no
                // matching point and is destroyed.
                while (coords.hasNext()) {
                    ((Coord) coords.next()).destroy();
                }
            }
        } catch (Throwable t) {
            if (diagram == null) {
                return;
            }

            // Any Throwable from the rewrite rolls back the update under the same key; a missing
            // diagram ends the method without rollback or endUpdate.
            diagram.rollbackUpdate("UndoableEdit.diagram_beginUpdate_graphChanged", t);
        }

        diagram.endUpdate("UndoableEdit.diagram_beginUpdate_graphChanged");

        if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, "setCoordinates() exiting, for arrow={0} coords={1}",
                new Object[] { nra, nra.getCoords() });
        }
    }

    /**
     * Does nothing while either global flag in AppUtils is set; otherwise only edges whose user
     * object is an Arrow are synced, and other edges are ignored.
     */
    public static void updateArrowCoords(EdgeView edgeView) throws NullPointerException {
        if (AppUtils.graphSyncDisabled || AppUtils.graphUpdateDisabled)
            return;

        DefaultEdge edge = null;
        // Assumes the view's cell is a DefaultEdge; any other cell type throws ClassCastException
        // here.
        Object userObject = ((DefaultEdge) edgeView.getCell()).getUserObject();

        if (userObject instanceof Arrow) {
            Arrow arrow = (Arrow) userObject;
            setCoordinates(arrow, edgeView);
        }
    }

    /**
     * Walks every child of source as a port and every edge attached to that port. It returns the
     * first edge whose target port belongs to target, compared by identity. With no match, or no
     * children, it returns null.
     */
    public static DefaultEdge findEdgeBetween(DefaultGraphCell source, DefaultGraphCell target) {
        Iterator iter = source.getChildren().iterator();

        while (iter.hasNext()) {
            Object obj = iter.next();
            DefaultPort port = (DefaultPort) obj;

            for (DefaultEdge edge : (Set<DefaultEdge>) port.getEdges()) {
                // The edge's target is a port; its parent is the graph cell the edge points at.
                DefaultGraphCell l = (DefaultGraphCell) ((DefaultGraphCell) edge.getTarget()).getParent();

                if (l == target) {
                    return edge;
                }
            }
        }

        return null;
    }

    /**
     * Shortens s to fit nMaxLength, ending in an ellipsis when there is room. "Population" with
     * limit 6 becomes "Popu" plus the ellipsis, five characters, because the cut is at nMaxLength
     * - 2. A limit of 0 or 1 cuts without an ellipsis, a negative limit makes substring throw, and
     * a null s throws.
     */
    public static String abbreviate(String s, int nMaxLength) {
        if (s.length() <= nMaxLength) {
            return s; //Noch Platz in der Box
        } else if (nMaxLength < 2) {
            return s.substring(0, nMaxLength); //nMaxLength >= 0
        } else {
            return s.substring(0, ((nMaxLength - 2))) + '\u2026'; //Laenge ist zwischen 2 und s.length()-1
        }
    }

    /**
     * The new Path is added to the model before its refs are set. Arrows contribute their
     * referenced interaction and interactions go in unchanged, so the stored path always holds
     * interactions; any other edge type throws.
     */
    private static IPath createPath(Model model, List arrowsOrInteractions) {
        Path path = new Path();
        model.addElement(path);

        List interactions = new ArrayList();
        Iterator elems = arrowsOrInteractions.iterator();

        while (elems.hasNext()) {
            Object element = elems.next();

            if (element instanceof Arrow)
                interactions.add(((Arrow) element).getRef());
            else if (element instanceof Interaction)
                interactions.add(element);
            else
                throw new RuntimeException("Assertion failed");
        }

        path.setRefs(interactions);

        return path;
    }

    /**
     * Paths whose edge class is neither Interaction nor Arrow never match. Otherwise both sides
     * are lifted to interaction paths, so an arrow path and an interaction path covering the same
     * interactions compare as the same.
     */
    private static boolean isSamePath(IPath a, IPath b) {
        if (!isSupportedEdgeClass(a.getEdgeClass()) || !isSupportedEdgeClass(b.getEdgeClass()))
            return false;
        else
            return toInteractionPath(a).samePath(toInteractionPath(b));
    }

    private static boolean isSupportedEdgeClass(Class cls) {
        return (cls == Interaction.class) || (cls == Arrow.class);
    }

    /**
     * Returns an existing model path equal to tempPath if there is one; only when none matches is
     * a new Path built from tempPath's edges and added to the model.
     */
    public static IPath getOrCreatePath(Model model, IPath tempPath) {
        IPath modelPath = findModelPath(model, tempPath);
        return (modelPath == null) ? createPath(model, tempPath.getEdges()) : modelPath;
    }

    public static IPath findModelPath(Model model, IPath tempPath) {
        List paths = model.getElementsByClass(Path.class);

        for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
            Path modelPath = (Path) iterator.next();

            // Only paths flagged as model elements are candidates, and the first match in
            // getElementsByClass order wins.
            if (modelPath.isModelElement() && isSamePath(tempPath, modelPath)) {
                return modelPath;
            }
        }

        return null;
    }

    /**
     * The label is attached to the diagram before its Coord and name are added; the location is
     * cut to int like the arrow points.
     */
    public static Label createLabel(Diagram diagram, Point2D location, String text) {
        Label label = new Label();
        diagram.addElement(label);
        label.addElement(new Coord((int) location.getX(), (int) location.getY()));
        label.setName(text);

        return label;
    }

    /**
     * Each new image box is registered with the diagram's first ImageboxGroup, and one is created
     * when the diagram has none, so boxes made here share a single group.
     */
    public static Imagebox createImagebox(Diagram diagram, Point2D location) {
        Imagebox imagebox = new Imagebox();
        diagram.addElement(imagebox);

        List imageboxGroupList = diagram.getElementsByClass(ImageboxGroup.class);

        ImageboxGroup imageboxGroup = null;

        if (imageboxGroupList.size() == 0) {
            imageboxGroup = new ImageboxGroup();
            diagram.addElement(imageboxGroup);
        } else {
            imageboxGroup = (ImageboxGroup) imageboxGroupList.get(0);
        }

        imageboxGroup.addRefs(imagebox);

        imagebox.addElement(new Coord((int) location.getX(), (int) location.getY()));

        return imagebox;
    }

    /**
     * Adds the label to the diagram and points it at the given path; the path itself is not copied
     * or converted here.
     */
    public static LoopLabel createLoopLabel(Diagram diagram, IPath path) {
        LoopLabel label = new LoopLabel();
        diagram.addElement(label);
        label.setRef(path);

        return label;
    }

    /**
     * Lifts a path to this diagram's arrows. An arrow path is returned as is. For an interaction
     * path, each arrow on the diagram is indexed by its referenced interaction and the path's
     * interactions are looked up in order. Any edge class other than Arrow or Interaction throws.
     */
    public static IPath toArrowPath(IPath path, Diagram diagram) {
        Class edgeClass = path.getEdgeClass();

        if (edgeClass == de.fenmedor.model.elems.Arrow.class)
            return path;
        else if (edgeClass == Interaction.class) {
            Map interactionToArrow = new HashMap();
            List arrows = new ArrayList();

            for (Iterator interactions = diagram.getElementsByClass(Arrow.class).iterator();
                    interactions.hasNext();) {
                Arrow arrow = (Arrow) interactions.next();
                // When two arrows on the diagram share an interaction, the later one in
                // getElementsByClass order overwrites the earlier in the map.
                interactionToArrow.put(arrow.getRef(), arrow);
            }

            for (Iterator arrowIt = path.getEdgeIterator(); arrowIt.hasNext();) {
                Interaction interaction = (Interaction) arrowIt.next();
                Arrow arrow = (Arrow) interactionToArrow.get(interaction);

                // Interactions with no arrow on this diagram are dropped, so the result can be
                // shorter than the input; for example, a three-edge loop with one hidden
                // interaction yields a two-arrow path.
                if (arrow != null) {
                    arrows.add(arrow);
                }
            }

            return new Path(arrows);
        } else
            throw new RuntimeException("wrong edge class");
    }

    /**
     * The reverse of toArrowPath for comparisons: each arrow is replaced by its referenced
     * interaction, and every one is kept since no diagram lookup is needed.
     */
    private static IPath toInteractionPath(IPath path) {
        Class edgeClass = path.getEdgeClass();

        if (edgeClass == Interaction.class)
            return path;
        else if (edgeClass == Arrow.class) {
            List interactions = new ArrayList();

            for (Iterator arrowIt = path.getEdgeIterator(); arrowIt.hasNext();) {
                Interaction interaction = (Interaction) ((Arrow) arrowIt.next()).getRef();
                interactions.add(interaction);
            }

            return new Path(interactions);
        } else
            throw new RuntimeException(MessageFormat.format("wrong edge class {0} of path {1}", edgeClass,
                    path));
    }

    /**
     * get boxCells with/or without selection
     */
    public static final DefaultGraphCell[] getBoxCells(JGraph graph, boolean selection) {
        // Scans either the current selection or all graph roots and keeps, in that order, the
        // cells whose user object is a Box.
        List boxList = new ArrayList();
        Object[] all;

        if (selection) {
            all = graph.getSelectionCells();
        } else {
            all = graph.getRoots();
        }

        for (int i = 0; i < all.length; i++) {
            DefaultGraphCell dgCell = (DefaultGraphCell) all[i];

            if (isBoxCell(dgCell)) {
                boxList.add(dgCell);
            }
        }

        DefaultGraphCell[] boxCells = new DefaultGraphCell[boxList.size()];
        boxList.toArray(boxCells);

        return boxCells;
    }

    /**
     * Returns the first selected box, if there is one.
     *
     * @param graph JGraph
     * @return the first selected box, or null if none is selected
     */
    public static final Box getSelectedBox(JGraph graph) {
        // The first box is taken in the order getSelectionCells returns; cells of other kinds
        // before it are skipped.
        Object[] selectedCells = graph.getSelectionCells();

        for (int i = 0; i < selectedCells.length; i++) {
            DefaultGraphCell dgCell = (DefaultGraphCell) selectedCells[i];

            if (isBoxCell(dgCell)) {
                return (Box) dgCell.getUserObject();
            }
        }

        return null;
    }

    /**
     * Determines if the node is a box.
     *
     * @param cell DefaultGraphCell
     * @return True if the cell is a box, otherwise false.
     */
    private static final boolean isBoxCell(DefaultGraphCell cell) {
        // A cell with a null user object counts as not a box, since instanceof is false for null.
        return cell.getUserObject() instanceof Box;
    }

    /**
     * Linear scan of the selection comparing by identity, so an equal but distinct cell object is
     * reported as not selected.
     */
    public static boolean isCellSelected(JGraph g, DefaultGraphCell cell) {
        boolean isSelected = false;
        Object[] selectedCells = g.getSelectionCells();

        for (int i = 0; i < selectedCells.length; i++) {
            DefaultGraphCell dgCell = (DefaultGraphCell) selectedCells[i];

            if (dgCell == cell) {
                isSelected = true;

                break;
            }
        }

        return isSelected;
    }
}
