/*
 * Provides a read-only, card-based diagram kit: boxes refer to Card elements, boxes cannot be
 * selected, and connections, arrows and typed boxes are refused. A shared visitor turns each box
 * into JGraph attributes: bounds from the diagram's explore box size, a border combining header,
 * relation and description icons, a background colour and a font size scaled to the name length.
 * Labels number a card and its linked cards in HTML. Popup menus differ for a card and for the
 * empty canvas. Card vertex views, a dedicated selection model, a card-root graph model and a
 * single cell layout algorithm are supplied in place of the base defaults.
 */
package de.fenmedor.gui.tools.diagrams.kits;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.Actions;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.swing.IconBorder;
import de.fenmedor.gui.tools.diagrams.CellLayoutAlgorithm;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.models.DiagramSelectionModel;
import de.fenmedor.gui.tools.diagrams.models.CardRootGraphModel;
import de.fenmedor.gui.tools.diagrams.views.CardVertexView;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.ModelerSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

import org.jgraph.JGraph;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphSelectionModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.VertexView;
import org.jgraph.layout.JGraphLayoutAlgorithm;

/**
 * Implements a DiagramKit for Exploration Diagrams
 */
public class ExplorationKit extends AbstractDiagramKit {

    /**
     * Cards report themselves as not selectable, reversing the base default.
     */
    @Override
    public boolean isSelectable() {
        return false;
    }

    /**
     * Edges are never allowed between any pair of elements.
     */
    public boolean canConnect(Element2 source, Element2 target, boolean addLabel) {
        //cannot open edges
        return false;
    }

    /**
     * Runs the shared visitor over the element and returns what it left: default attributes for
     * arrows, full card styling for boxes.
     */
    public Map getCellAttributes(Element2 element) {
        element.accept(boxVisitor);
        return boxVisitor.getAttributes();
    }

    private final BoxVisitor boxVisitor = new BoxVisitor();

    /**
     * Builds attributes only for arrows and boxes, storing them in a field read right after the
     * visit.
     */
    private class BoxVisitor extends ElementVisitor2 {

        private Map attributes;

        public Map getAttributes() {
            return attributes;
        }

        @Override
        public void visitArrow(Arrow arrow) {
            attributes = DiagramUtilities.createAttributes();
        }

        @Override
        public void visitBox(Box b) {

            // The box's parent must be a Diagram, whose explore box width and height size every
            // card in it.
            int height = ((Diagram) b.getParentElement()).getExploreBoxHeight();
            int width = ((Diagram) b.getParentElement()).getExploreBoxWidth();

            // A null card is allowed here; the header and description checks below test for it.
            Card card = (Card) b.getRef();
            Coord pos = b.getCoord();
            attributes = DiagramUtilities.createAttributes();
            // A box with no coordinate goes to (20, 20) at half height, e.g. an explore height of
            // 100 gives 50.
            Rectangle bounds = (pos == null)
                    ? new Rectangle(20, 20, width, height / 2)
                    : new Rectangle(pos.getXpos(), pos.getYpos(), width, height);
            GraphConstants.setBounds(attributes, bounds);
            GraphConstants.setAutoSize(attributes, false);

            Border border = BorderFactory.createLineBorder(Color.BLACK);
            MatteBorder headerBorder = BorderFactory.createMatteBorder(3, 3, 3, 3, Color.BLACK);
            IconBorder miniGuidanceBorder = null;
            // The screen state and its application frame must be set before any box is styled.
            boolean showGuidance = viewContext.getApplicationFrame().isMiniGuidanceVisible();
            if (hasOutgoingRelation(b.getRef()) && showGuidance) {
                // compound border, add relationship icon
                Icon icon = Icons.RELATION;
                // The relation icon appears only when the card, or its trace, has an outgoing
                // relation and mini guidance is shown.
                miniGuidanceBorder = new IconBorder(icon, 2, icon.getIconWidth() / 2, -icon.getIconHeight() / 2);
            }
            // Borders nest in this order: the relation icon outermost, then the line or header
            // border, then the description icon innermost.
            Border currentBorder = border;
            // Header cards use the thick border in place of the thin line border.
            if (card != null && "header".equals(card.getType())) {
                currentBorder = headerBorder;
            }
            if (miniGuidanceBorder != null) {
                currentBorder = BorderFactory.createCompoundBorder(miniGuidanceBorder, currentBorder);
            }
            if (viewContext.getApplicationFrame().isDescriptionsShown()) {
                if (card != null && card.getDescription() != null && !"".equals(card.getDescription().trim())) {
                    Icon icon = Icons.DESCRIPTION;
                    IconBorder descriptionBorder = new IconBorder(icon, 8, icon.getIconWidth() / 2, 8 - icon.getIconHeight() / 2);
                    if  (currentBorder != null) {
                        currentBorder = BorderFactory.createCompoundBorder(currentBorder, descriptionBorder);
                    } else {
                        currentBorder = descriptionBorder;
                    }
                }
            }
            if (currentBorder != null) {
                GraphConstants.setBorder(attributes, currentBorder);
            }
            // A missing colour, black or the configured default box colour all mean no custom
            // colour, and the card is drawn white.
            if (b.getColor() == null || b.getColor().equals(Color.BLACK) ||
                b.getColor().equals(ModelerSettings.getColor("Graph.DefaultBoxColor", DiagramUtilities.black))) {
                // no custom color selected or default color
                GraphConstants.setBackground(attributes, Color.WHITE);
            } else {
                GraphConstants.setBackground(attributes, b.getColor());
            }
            GraphConstants.setOpaque(attributes, true);
            // The font size comes from the nearest Project ancestor, or 12 without one.
            Project project = (Project) b.getAncestorByClass(Project.class);
            int size = 12;
            if (project != null) {
                size = project.getBoxFontsize();
            }
            // The capacity is CARD_WIDTH/10 times CARD_HEIGHT/10 characters. A name over capacity
            // loses 2 points, and one over half of it loses 1. With a capacity of 120, names of
            // 130, 70 and 60 characters lose 2, 1 and 0 points.
            if (b.getName().length() > CardVertexView.CARD_WIDTH / 10 * (CardVertexView.CARD_HEIGHT / 10)) {
                // text overflow, resize font
                size -= 2;
            } else if (b.getName().length() * 2 > CardVertexView.CARD_WIDTH / 10 * (CardVertexView.CARD_HEIGHT / 10)) {
                // text overflow, resize font
                size -= 1;
            }
            Font font = GuiUtilities.getDefaultFont();
            GraphConstants.setFont(attributes, new Font(font.getName(), Font.PLAIN, size));
        }
    }

    /**
     * A Box gets card items; anything else, including a null element, gets canvas items.
     */
    public JPopupMenu createPopupMenu(Point2D pos, Element2 element, final List colors) {
        JPopupMenu popup = new JPopupMenu();
        if (element instanceof Box) {
            Box root = (Box) element;
            addBoxItems(root, popup, colors);
        } else {
            addCanvasItems(pos, popup, colors);
        }
        return popup;
    }

    /**
     * The colour menu appears only when colours are given, and the insert-card action carries the
     * click position as its target.
     */
    private void addCanvasItems(Point2D pos, JPopupMenu popup, final List colors) {
        popup.add(new DecisiveMenuItem(actionRegistry.getAction(LayoutUtilities.joinWithDot("DiagramTool", "print"))));
        popup.add(new DecisiveMenuItem(actionRegistry.getAction(LayoutUtilities.joinWithDot("DiagramTool", "saveAs"))));

        if (!colors.isEmpty()) {
            popup.add(DiagramUtilities.createColorMenu(colors, false, false, true));
        }
        popup.addSeparator();
        popup.add(actionRegistry.createAction("DiagramEditing.insertCard", pos).asMenuItem());
        IDecisiveAction remove = actionRegistry.getAction("DiagramEditing.remove");
        JMenuItem item = remove.asMenuItem();
        Actions.addKeyStrokes(item, remove);
        popup.add(item);
    }

    /**
     * The box's ref must be a non-null Card, because addHeaderToggle reads its type. The colour
     * menu is added here even when the list is empty.
     */
    private void addBoxItems(Box box, JPopupMenu popup, final List colors) {
        Card card = (Card) box.getRef();
        IDecisiveAction edit = actionRegistry.createAction("DiagramEditing.edit", box);
        JMenuItem item = edit.asMenuItem();
        Actions.addKeyStrokes(item, edit);
        popup.add(item);

        popup.add(DiagramUtilities.createColorMenu(colors, false, false, true));
        addHeaderToggle(card, popup);

        IDecisiveAction remove = actionRegistry.getAction("DiagramEditing.remove");
        item = remove.asMenuItem();
        Actions.addKeyStrokes(item, remove);
        popup.add(item);
        popup.addSeparator();
        popup.add(actionRegistry.createAction("DiscussionTool.showDiscussion", box.getProperty("ref")).asMenuItem());
        popup.add(actionRegistry.createAction(LayoutUtilities.joinWithDot("DiagramTool", "showProperties"), box).asMenuItem());
    }

    /**
     * The same change-type action is used either way; only its caption changes, naming the type
     * the card would switch to: "standard" for a header card, "header" otherwise.
     */
    private void addHeaderToggle(final Card card, JPopupMenu popup) {
        JMenuItem action1 = new DecisiveMenuItem(actionRegistry.getAction("Brainstorming.changeType"));

        if ("header".equals(card.getType())) {
            action1.setText(I18N.get("Glossary").getString("standard"));
            popup.add(action1);
        } else {
            action1.setText(I18N.get("Glossary").getString("header"));
            popup.add(action1);
        }
    }

    /**
     * Unlike the base kit, a card cell gets only its default port, with no side ports for edges.
     */
    @Override
    public DefaultGraphCell[] createCells(Element2 element, Map nested, ConnectionSet ct) {
        DefaultGraphCell cell = new DefaultGraphCell(element);
        cell.setAttributes(DiagramUtilities.createAttributes());
        nested.put(cell, getCellAttributes(element));
        cell.add(new DefaultPort());
        return new DefaultGraphCell[]{cell};
    }


    /**
     * The new card joins the diagram's ref group and takes a name unique within it. It is then
     * placed in a box that the factory creates and that is sized to the card view's constants.
     */
    public Box createBox(Diagram diagram, String name, Point2D point) {
        Card card = new Card();
        diagram.getRefGroup().addElement(card);
        card.setName(diagram.getRefGroup().getUniqueName(name));
        Box box = boxFactory.createBoxAt(diagram, card, point);
        box.setWidth(CardVertexView.CARD_WIDTH);
        box.setHeight(CardVertexView.CARD_HEIGHT);
        return box;
    }

    /**
     * Every call throws, because exploration diagrams have no typed boxes.
     */
    public Box createTypedBox(Diagram diagram, String name, Point2D point, String type) {
        throw new RuntimeException(I18N.get("Errors").getString("ExplorationKit.Brainstorming_Diagrams_dont_have_aggregates"));
    }

    /**
     * Every call throws, because exploration diagrams have no arrows.
     */
    public Arrow createArrow(Diagram diagram, String name, Point2D point, Box sourceBox, Box targetBox) {
        throw new RuntimeException(I18N.get("Errors").getString("ExplorationKit.Brainstorming_Diagrams_dont_have_arrows"));
    }

    @Override
    public JToolBar getToolBar() {
        JToolBar toolBar = super.getToolBar();
        toolBar.addSeparator();
        // The extract action follows the base zoom control after a separator.
        toolBar.add(actionRegistry.getAction("Brainstorming.extractCLD"));
        return toolBar;
    }

    public boolean isReadOnly() {
        return true;
    }

    /**
     * Returns string including all linked cards.
     */
    @Override
    public String getLabel(Element2 element) {
        // The ref is used when present; otherwise the element itself must be a Card. For card "A"
        // linked to B and C, the result is "<html>1. A<br>2. B<br>3. C</html>". With no links it
        // is "<html>A</html>".
        Element2 ref = (Element2) element.getProperty("ref");
        if (ref != null) {
            element = ref;
        }
        Card card = (Card) element;

        if (!card.getRefs().isEmpty()) {
            StringBuffer sb = new StringBuffer();
            int count = 1;
            sb.append("<html>" + count + ". ");
            appendWrapped(card.getName(), sb);
            sb.append("<br>");
            for (Iterator iterator = card.getRefs().iterator(); iterator.hasNext();) {
                Card el = (Card) iterator.next();
                sb.append((count + 1) + ". ");
                appendWrapped(el.getName(), sb);
                if (iterator.hasNext()) {
                    sb.append("<br>");
                }
                count++;
            }
            sb.append("</html>");
            return sb.toString();
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("<html>");
            appendWrapped(card.getName(), sb);
            sb.append("</html>");
            return sb.toString();
        }
    }

    /** A card's box shows, and its name editor starts from, the card's name. */
    @Override
    public String convertToString(Element2 element) {
        return element.getName();
    }

    @Override
    protected void appendWrapped(String label, StringBuffer sb) {
        int chunk = 50;
        int start = 0;
        int end = label.length();
        while (start + chunk < end) {
            sb.append(label.substring(start, start + chunk));
            sb.append("<br>");
            start += chunk;
        }
        sb.append(label.substring(start, end));
    }

    @Override
    public VertexView createVertexView(Object cell) {
        // Cards are drawn by CardVertexView, whose width and height constants also size new boxes
        // and set the font capacity.
        return new CardVertexView(cell);
    }

    @Override
    public DefaultGraphSelectionModel createSelectionModel(JGraph jgraph) {
        return new DiagramSelectionModel(jgraph);
    }

    @Override
    public GraphModel getGraphModel() {
        return new CardRootGraphModel(this);
    }

    /**
     * A single instance is created per kit and returned from every getLayoutAlgorithm call.
     */
    private final JGraphLayoutAlgorithm layoutAlgorithm = new CellLayoutAlgorithm();

    @Override
    public JGraphLayoutAlgorithm getLayoutAlgorithm() {
        return layoutAlgorithm;
    }

}
