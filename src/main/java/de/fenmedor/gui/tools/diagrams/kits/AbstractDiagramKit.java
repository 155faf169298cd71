/*
 * Supplies the shared default behaviour of a JGraph-based diagram editor, working with
 * collaborators that callers inject through setters: the action registry, element factory,
 * subsystem editor, screen state and, when licensed, an Olap component. One label visitor and one
 * tooltip visitor live for the kit's lifetime and are reused on every call, each visit replacing
 * the visitor's text buffer. createCells wraps an element in a cell with a default port and eight
 * offset ports, and takes the cell's look from getCellAttributes, which concrete kits provide.
 * Double clicks become registry actions chosen by the kind of element clicked.
 */
package de.fenmedor.gui.tools.diagrams.kits;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.LicenceStatus;
import de.fenmedor.gui.controls.ZoomControl;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.models.DecisiveGraphModel;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.editor.ElementFactory;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Relation;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Statement;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JToolBar;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphSelectionModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.VertexView;
import org.jgraph.layout.JGraphLayoutAlgorithm;

/**
 * Base implementation for DiagramKit Provides an ElementVisitor2 for the
 * Label, a String represenation (toString) and tooltip
 */
public abstract class AbstractDiagramKit implements DiagramKitApi {

    /**
     * The logger takes the package of the runtime class, so a subclass in another package logs
     * under its own package.
     */
    protected Logger logger = Logger.getLogger(getClass().getPackage().getName());
    /**
     * Only the length of this string matters to padCentered: it is the width that short tooltip
     * names are centred in.
     */
    protected String indent = "        ";
    /**
     * Stays null until registerActions is called, and getMouseAction dereferences it.
     */
    protected IActionRegistry actionRegistry;
    protected ElementFactory boxFactory;
    protected SubsystemEditor editor;
    protected ScreenState2 viewContext;
    /**
     * Assigned only under a licence, so it stays null in an unlicensed run.
     */
    protected Olap olap;
    /**
     * Null until attachDiagram receives a non-null diagram.
     */
    protected String diagramType = null;

    /**
     * Two kits are equal whenever their runtime class names match, whatever their state.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass().getName().equals(obj.getClass().getName());
    }

    /**
     * A null diagram leaves any previously recorded type in place.
     */
    public void attachDiagram(Diagram diagram) {
        if (diagram != null) {
            this.diagramType = diagram.getType();
        }
    }

    public void registerActions(IActionRegistry actions) {
        actionRegistry = actions;
    }

    public ScreenState2 getGraphEditorPanel() {
        return viewContext;
    }

    public void setGraphEditorPanel(ScreenState2 panel) {
        viewContext = panel;
        // Under a licence the panel must be non-null, because its method registry is searched by
        // the component name and the result is cast to Olap.
        if (LicenceStatus.isLicenced()) {
            olap = (Olap) viewContext.getMethods().findComponent("Olap");
        }
    }

    public void setEditorListener(ElementFactory listener) {
        boxFactory = listener;
    }

    public void setEditorController(SubsystemEditor controller) {
        editor = controller;
    }

    public SubsystemEditor getEditorController() {
        return editor;
    }

    public boolean isEditable() {
        return true;
    }

    /**
     * Loop labels are the only elements that cannot be removed.
     */
    public boolean canRemove(Element2 element) {
        return !(element instanceof LoopLabel);
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean canEdit(Element2 cell) {
        return true;
    }

    public DefaultGraphSelectionModel createSelectionModel(JGraph jgraph) {
        return new DefaultGraphSelectionModel(jgraph);
    }

    public JToolBar getToolBar() {
        JToolBar toolBar = GuiUtilities.createToolBar();
        ZoomControl zoomControl = new ZoomControl();
        toolBar.add(zoomControl.getPresentation());
        // The zoom control is stored on the toolbar under this key so that code holding only the
        // toolbar can reach it; subclasses extend the bar through super.getToolBar.
        toolBar.putClientProperty("fenmedor.zoomControl", zoomControl);
        return toolBar;
    }

    /**
     * The visitor's buffer is cleared first, because a missing or unhandled ref never writes to it
     * and would otherwise return the previous call's text.
     */
    public String getLabel(Element2 element) {
        // Only the element's "ref" property is labelled. With no ref, or a ref the visitor does
        // not handle, null is returned.
        labelVisitor.sb = null;
        // The "ref" property is expected to hold an Element2; any other value fails the cast.
        Element2 ref = (Element2) element.getProperty("ref");
        if (ref != null) {
            ref.accept(labelVisitor);
        }
        return labelVisitor.getText();
    }

    private final LabelVisitor labelVisitor = new LabelVisitor();

    /**
     * Builds label text only for the element kinds overridden below, leaving the buffer null for
     * every other kind.
     */
    private class LabelVisitor extends ElementVisitor2 {

        private StringBuffer sb;

        /**
         * Null means no label was produced, which getLabel passes on unchanged.
         */
        public String getText() {
            return (sb == null) ? null : sb.toString();
        }

        /**
         * A blank description gives an empty string rather than null, so such an interaction still
         * counts as labelled.
         */
        @Override
        public void visitInteraction(Interaction interaction) {
            setHtmlText(interaction.getPlainDescription());
        }

        /**
         * Relation types, path, producer and subsystem names are used as they are, with no HTML,
         * escaping or wrapping.
         */
        @Override
        public void visitRelation(Relation relation) {
            sb = new StringBuffer(relation.getType());
        }

        @Override
        public void visitPath(Path path) {
            sb = new StringBuffer(path.getName());
        }

        @Override
        public void visitFactor(Factor factor) {
            setHtmlTextWithDescription(factor.getName(), factor.getPlainDescription());
        }

        @Override
        public void visitProducer(Producer producer) {
            sb = new StringBuffer(producer.getName());
        }

        @Override
        public void visitSubsystem(Subsystem sub) {
            sb = new StringBuffer(sub.getName());
        }

        /**
         * Both resource kinds pair their name with another factor's description: the amount input
         * factor here, the level factor for a plain resource.
         */
        @Override
        public void visitNonlevelResource(NonlevelResource f) {
            setHtmlTextWithDescription(f.getName(), f.getAmountInputFactor().getDescription());
        }

        @Override
        public void visitResource(Resource r) {
            setHtmlTextWithDescription(r.getName(), r.getLevelFactor().getDescription());
        }

        /**
         * The text must be non-null, and whitespace-only text yields an empty buffer instead of an
         * HTML block.
         */
        private void setHtmlText(String s) {
            if (s.trim().length() > 0) {
                sb = new StringBuffer();
                sb.append("<html>");
                appendWrapped(s, sb);
                sb.append("</html>");
            } else {
                sb = new StringBuffer();
            }
        }

        /**
         * The long text is dropped when null or empty, and otherwise follows after a blank line,
         * e.g. ("Cost", "Rises") gives "<html>Cost<br><br>Rises</html>".
         */
        private void setHtmlTextWithDescription(String shortText, String longText) {
            sb = new StringBuffer();
            sb.append("<html>");
            appendWrapped(shortText, sb);
            if (longText != null && !longText.equals("")) {
                sb.append("<br>");
                sb.append("<br>");
                appendWrapped(longText, sb);
            }
            sb.append("</html>");
        }
    }

    /**
     * Cuts the raw label into 50-character chunks joined by <br>, escaping each chunk, so the
     * escaping never shifts chunk boundaries. For 120 characters the loop writes 0-50 and 50-100,
     * then the tail 100-120. Exactly 100 characters gives 0-50 and then 50-100, with no trailing
     * <br>. An empty label appends nothing.
     */
    protected void appendWrapped(String label, StringBuffer sb) {
        int chunk = 50;
        int start = 0;
        int end = label.length();
        while (start + chunk < end) {
            sb.append(escapeHtml(label.substring(start, start + chunk)));
            sb.append("<br>");
            start += chunk;
        }
        sb.append(escapeHtml(label.substring(start, end)));
    }

    /**
     * Replaces < and > with entities padded by a space on the outer side, and line feeds with
     * <br>; all other characters pass through unchanged.
     */
    private String escapeHtml(String substring) {
        substring = substring.replaceAll("<", " &lt;");
        substring = substring.replaceAll(">", "&gt; ");
        substring = substring.replaceAll("\n", "<br>");
        return substring;
    }

    /**
     * Create a string representation of the given element.
     */
    public String convertToString(Element2 element) {
        // Shared visitor as with labels; a box shows the name of the element it refers to.
        element.accept(tooltipVisitor);
        // Returns "" rather than null when the shared visitor has never set any text.
        return tooltipVisitor.getText();
    }

    /**
     * One instance serves every convertToString call.
     */
    private final TooltipVisitor tooltipVisitor = new TooltipVisitor();

    /**
     * Every visit method builds a fresh buffer. Subclasses can reach the buffer because it is
     * protected.
     */
    protected class TooltipVisitor extends ElementVisitor2 {

        protected StringBuffer sb;

        public String getText() {
            return (sb == null) ? "" : sb.toString();
        }

        @Override
        public void leaveElement(Element2 e) {
        }

        @Override
        public void visitArrow(Arrow arrow) {
            // Without a screen state or application frame the arrow-label setting cannot be read,
            // so the method returns without setting any text.
            if (viewContext == null || viewContext.getApplicationFrame() == null) {
                return;
            }
            // The frame's arrow-label flag is passed straight to interactionLabel, along with the
            // interaction or null.
            boolean showLicence = viewContext.getApplicationFrame().isArrowLabelsShown();
            // A ref that is no Interaction is labelled like a missing one.
            Interaction interaction = arrow.getRef() instanceof Interaction ? (Interaction) arrow.getRef() : null;
            sb = new StringBuffer(ModelUtilities.interactionLabel(interaction, showLicence));
        }

        /**
         * A box shows the text of the element it refers to by visiting that element with this same
         * visitor. Only a box without a ref shows its own name.
         */
        @Override
        public void visitBox(Box box) {
            if (box.getRef() != null) {
                box.getRef().accept(this);
            } else {
                sb = new StringBuffer(box.getName());
            }
        }

        /**
         * An interaction's tooltip text is just its polarity symbol, chosen by isPositive.
         */
        @Override
        public void visitInteraction(Interaction interaction) {
            sb = new StringBuffer();
            sb.append(interaction.isPositive()
                    ? Interaction.positiveSymbol
                    : Interaction.negativeSymbol);
        }

        @Override
        public void visitFactor(Factor factor) {
            sb = new StringBuffer();
            padCentered(sb, factor);
        }

        @Override
        public void visitStatement(Statement statement) {
            sb = new StringBuffer();
            padCentered(sb, statement);
        }

        @Override
        public void visitSubsystem(Subsystem sub) {
            sb = new StringBuffer();
            padCentered(sb, sub);
        }

        /**
         * Centres the name in the indent width: rest is the width minus the name length, the left
         * gets rest/2 spaces and the right (rest+1)/2, so an odd extra space goes right. With
         * width 8, "abc" gives rest 5, two spaces before and three after. Names as long as the
         * width or longer are appended unpadded.
         */
        private void padCentered(StringBuffer buffer, Element2 element) {
            int rest = indent.length() - element.getName().length();
            if (rest > 0) {
                buffer.append(indent.substring(0, rest / 2));
                buffer.append(element.getName());
                buffer.append(indent.substring(0, (rest + 1) / 2));
            } else {
                buffer.append(element.getName());
            }
        }

        /**
         * Entering any element sets its plain name as the text.
         */
        @Override
        public void enterElement(Element2 el) {
            sb = new StringBuffer();
            sb.append(el.getName());
        }
    }

    /**
     * Negative polarity gives the negative symbol; zero and positive both give the positive
     * symbol.
     */
    protected String getPolarityText(Interaction ia) {
        return ia.getPolarity() < 0 ? Interaction.negativeSymbol : Interaction.positiveSymbol;
    }

    public Action getMouseAction(DefaultGraphCell cell, MouseEvent e) {
        // Only double clicks on a cell produce an action; every other case, including a double
        // click on a Label, falls through to null.
        if (e.getClickCount() == 2 && cell != null) {
            Element2 obj = (Element2) cell.getUserObject();
            if (obj instanceof Arrow) {
                return actionRegistry.createAction(LayoutUtilities.joinWithDot("DiagramTool", "showProperties"), obj);
            } else if (obj instanceof Box) {
                Box box = (Box) obj;
                if (box.isSubsystem()) {
                    // A subsystem box is assumed to reference a Subsystem, and opening it targets
                    // the diagram found for that subsystem.
                    Diagram diagram = EditingUtilities.findDiagram((Subsystem) box.getRef());
                    return (AbstractDecisiveAction) actionRegistry.createAction(LayoutUtilities.joinWithDot("DiagramTool", "openDiagram"), diagram);
                } else {
                    return actionRegistry.createAction(LayoutUtilities.joinWithDot("DiagramTool", "showProperties"), obj);
                }
            } else if (obj instanceof Label) {
                // labels have no double-click action
            } else if (obj instanceof LoopLabel) {
                return (AbstractDecisiveAction) actionRegistry.createAction(LayoutUtilities.joinWithDot("DiagramTool", "showProperties"), obj);
            }
        }
        return null;
    }

    /**
     * Cell attributes are placed in the nested map keyed by the cell rather than applied directly,
     * so they take effect when the caller inserts the map with the cells.
     */
    public DefaultGraphCell[] createCells(Element2 element, Map nested, ConnectionSet ct) {
        DefaultGraphCell cell = new DefaultGraphCell(element);
        cell.setAttributes(DiagramUtilities.createAttributes());
        nested.put(cell, getCellAttributes(element));
        cell.add(new DefaultPort());
        // add ports
        int size = 1000;
        // Port offsets are in thousandths of the cell's size, so 0, 500 and 1000 put the eight
        // ports on the four corners and four edge midpoints, clockwise from the top-left. The
        // first port added above has no offset entry.
        addPort(cell, 0, 0, nested);
        addPort(cell, size / 2, 0, nested);
        addPort(cell, size, 0, nested);
        addPort(cell, size, size / 2, nested);
        addPort(cell, size, size, nested);
        addPort(cell, size / 2, size, nested);
        addPort(cell, 0, size, nested);
        addPort(cell, 0, size / 2, nested);
        return new DefaultGraphCell[]{cell};
    }

    /**
     * The port's offset goes into the nested map alongside the cell's own attributes and is
     * applied the same way.
     */
    protected void addPort(DefaultGraphCell cell, int x, int y, Map nested) {
        AttributeMap attr = DiagramUtilities.createAttributes();
        GraphConstants.setOffset(attr, new Point(x, y));
        DefaultPort port = new DefaultPort();
        cell.add(port);
        nested.put(port, attr);
    }

    public VertexView createVertexView(Object cell) {
        return new VertexView(cell);
    }

    public EdgeView createEdgeView(Object cell) {
        return new EdgeView(cell);
    }

    /**
     * True when the element itself, or its trace if it has one, has any outgoing Relation; a null
     * element gives false. The trace is skipped once the element already has one.
     */
    protected static boolean hasOutgoingRelation(Element2 interactionOrFactor) {
        boolean hasRelations = false;
        if (interactionOrFactor != null) {
            Iterator outgoing = interactionOrFactor.getOutgoing().iterator();
            hasRelations = containsRelation(outgoing);
            Element2 trace = interactionOrFactor.getTrace();
            if (trace != null) {
                outgoing = trace.getOutgoing().iterator();
                hasRelations = hasRelations || containsRelation(outgoing);
            }
        }
        return hasRelations;
    }

    /**
     * Stops at the first Relation, so its cost depends on where that relation sits in the
     * iteration.
     */
    private static boolean containsRelation(Iterator outgoings) {
        boolean hasRelation = false;
        while (outgoings.hasNext()) {
            Element2 out = (Element2) outgoings.next();
            if (out instanceof Relation) {
                hasRelation = true;
                break;
            }
        }
        return hasRelation;
    }

    /**
     * Each call creates a new model bound to this kit.
     */
    public GraphModel getGraphModel() {
        return new DecisiveGraphModel(this);
    }

    /**
     * By default there is no layout algorithm, and callers get null.
     */
    public JGraphLayoutAlgorithm getLayoutAlgorithm() {
        return null;
    }
}
