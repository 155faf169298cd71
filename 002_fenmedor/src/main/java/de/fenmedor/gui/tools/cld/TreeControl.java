/*
 * Shows a tree of causes or uses rooted at one diagram box as a read-only graph, with a toolbar
 * for choosing the label view, the maximum depth and the zoom. setAbstraction picks the root box
 * and the tree direction, then refresh rebuilds the path tree and buildTree turns it into graph
 * cells and lays them out. A change of depth rebuilds the whole graph, while a change of view only
 * relabels the existing edges through the edge-to-node map. A property listener on the diagram
 * holding the root box calls refresh again whenever arrows, names or other relevant properties
 * change.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.ControlView;
import de.fenmedor.gui.controls.ZoomControl;
import de.fenmedor.gui.ColorScheme;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.swing.SplashLabel;
import de.fenmedor.gui.swing.ListComboBox;
import de.fenmedor.gui.swing.IconBorder;
import de.fenmedor.gui.tools.AbstractionView;
import de.fenmedor.gui.tools.cld.support.DepthModel;
import de.fenmedor.gui.tools.cld.support.TreeMarqueeHandler;
import de.fenmedor.gui.tools.cld.support.ViewModel;
import de.fenmedor.gui.tools.cld.support.ContentsChangedListener;
import de.fenmedor.gui.tools.diagrams.AttributeUtil;
import de.fenmedor.gui.tools.diagrams.DiagramGraph;
import de.fenmedor.gui.tools.diagrams.kits.CLDKit;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.methods.graph.GraphUtil;
import de.fenmedor.methods.graph.PathNode;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ElementQueries;
import de.fenmedor.util.EventUtil;
import de.fenmedor.LicenceChecker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;

import org.jgraph.JGraph;
import org.jgraph.contrib.layout.d;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;

public class TreeControl extends AbstractControl implements AbstractionView {

    /**
     * Read by the zoom methods, which call refresh() only while this is non-null.
     */
    private IPath path;
    private float zoomFactor = 1.0f;
    /**
     * Scaled from a base of 150 by each zoom change, so a zoom factor of 1.5 gives 225.
     */
    private int scaledWidth = 150;

    private GuiContext context;
    /**
     * Root of the current path tree; it stays null until setAbstraction receives a non-null box,
     * and refresh, dispose and getType all require it to be set.
     */
    private PathNode rootNode;
    private final d treeLayout;
    private final ControlView zoomControl;



    private DiagramGraph graph = new DiagramGraph();
    private JComponent presentation;
    private final DepthModel depthModel;
    private final ViewModel viewModel;
    /**
     * Maps each edge cell to the child PathNode it leads to. createModel replaces it on every
     * rebuild, and updateTree and getValue use it to recompute labels.
     */
    private Map edgeElements;
    /**
     * Fetched only under a full licence and left null otherwise.
     */
    private Olap olap;

    private JScrollPane scrollPane;

    /**
     * The graph and the zoom control are both created before createPresentation, because the
     * scroll pane wraps the graph and the toolbar embeds the zoom control's component.
     */
    public TreeControl(TreeTool tree, GuiContext context) {
        this.context = context;

        if (LicenceChecker.hasFullLicence()) {
            this.olap = (Olap) context.getServices().getService(Olap.class
                    .getSimpleName());
        }

        viewModel = new ViewModel();
        // A change of view only alters edge labels, so the existing cells are relabelled instead
        // of being rebuilt.
        viewModel.addListDataListener(new ContentsChangedListener() {
            public void contentsChanged(ListDataEvent e) {
                updateTree();
            }
        });

        depthModel = new DepthModel();
        // A change of depth alters which nodes are included, so the graph model is rebuilt from
        // scratch.
        depthModel.addListDataListener(new ContentsChangedListener() {
            public void contentsChanged(ListDataEvent e) {
                buildTree();
            }
        });

        graph = (DiagramGraph) createGraph(tree);
        zoomControl = new ZoomControl(40, 200);

        presentation = createPresentation();
        zoomControl.setAbstraction(this);

        treeLayout = createTreeLayoutAlgorithm();
    }

    /**
     * Builds the layout object that buildTree reuses for every rebuild, configured here with four
     * fixed numeric settings.
     */
    private final d createTreeLayoutAlgorithm() {
        d layout = new d();
        layout.d(50);
        layout.c(25);
        layout.a(7);
        layout.b(0);
        return layout;
    }

    private final JPanel createPresentation() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add("North", createControlPanel());

        scrollPane = new JScrollPane(graph);
        panel.add(scrollPane, "Center");

        return panel;
    }

    private final JComboBox createDepthComboBox() {
        return new ListComboBox(depthModel);
    }

    private final JComboBox createViewComboBox() {
        return new ListComboBox(viewModel);
    }

    /**
     * The graph is not editable and uses the CLD kit, and its marquee handler receives both the
     * tool and this control so it can react to user input on tree nodes.
     */
    private final JGraph createGraph(TreeTool tree) {
        DiagramGraph graph = new DiagramGraph();
        graph.setKit(new CLDKit());
        graph.setMarqueeHandler(new TreeMarqueeHandler(tree, this, graph));
        graph.setAntiAliased(true);
        graph.setEditable(false);
        graph.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10,
                10));
        return graph;
    }

    private final void removeMouseMotionListeners(JGraph graph) {
        MouseMotionListener[] listeners = graph.getMouseMotionListeners();
        for (int i = 0; i < listeners.length; i++) {
            graph.removeMouseMotionListener(listeners[i]);
        }
    }

    private final JToolBar createControlPanel() {
        JToolBar res = ColorScheme.createToolBar();
        res.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        res.addSeparator();
        res.add(new SplashLabel(I18N.get("GUI").getString("TreeTool.view") + ": "));
        res.addSeparator();
        res.add(createViewComboBox());
        res.addSeparator();

        res.addSeparator();
        res.add(new SplashLabel(I18N.get("GUI").getString("TreeTool.depth") + ": "));
        res.addSeparator();
        res.add(createDepthComboBox());
        res.addSeparator();

        res.addSeparator();
        res.addSeparator();
        res.addSeparator();
        res.addSeparator();
        res.add(zoomControl.getPresentation());

        return res;
    }

    /**
     * Relabels every edge recorded by the last createModel run in a single model edit, leaving
     * positions and connections unchanged. It expects buildTree to have run at least once so that
     * edgeElements exists.
     */
    private void updateTree() {
        GraphModel model = graph.getModel();

        Map m = new HashMap();

        Iterator i = edgeElements.keySet().iterator();
        while (i.hasNext()) {
            DefaultEdge edge = (DefaultEdge) i.next();
            Map map = new HashMap();
            GraphConstants.setValue(map, getValue(edge));
            m.put(edge, map);
        }

        model.edit(m, new ConnectionSet(), null, null);
    }

    /**
     * A root box with no project gets an empty model. Otherwise the root cell is selected only for
     * the duration of the layout call, and the selection is cleared afterwards so no cell appears
     * selected.
     */
    private void buildTree() {
        if (this.rootNode.getElement().getProject() == null) {
            graph.setModel(new DefaultGraphModel());
        } else {
            GraphModel model = createModel(this.rootNode);
            graph.setModel(model);
            graph.setSelectionCell(model.getRootAt(0));
            treeLayout.a(graph, false, null);
            graph.getSelectionModel().clearSelection();
        }
    }

    /**
     * Walks the path tree breadth-first, since remove(0) treats the list as a queue. A parent is
     * therefore always inserted before its children, so its cell is already in vertexMapping when
     * insertEdge looks it up. A child deeper than the selected depth is never queued, which also
     * drops its whole subtree.
     */
    private GraphModel createModel(PathNode rootNode) {
        DefaultGraphModel model = new DefaultGraphModel();
        Map vertexMapping = new HashMap();
        edgeElements = new HashMap();

        List todo = new ArrayList();
        todo.add(rootNode);

        while (!todo.isEmpty()) {
            PathNode next = (PathNode) todo.remove(0);
            insertBox(next, model, vertexMapping);
            if (next.getParent() != null) {
                insertEdge(next.getParent(), next, model, vertexMapping);
            }

            Iterator i = next.children();
            while (i.hasNext()) {
                PathNode child = (PathNode) i.next();
                if (child.getDepth() <= depthModel.getSelectedDepth()) {
                    todo.add(child);
                }
            }
        }

        return model;
    }

    /**
     * Computes an edge label from the child node's interaction. The label is empty when there is
     * no interaction or its type is "derived". Otherwise the sign comes from the polarity, so -1
     * gives NEGATIVE_SIGN. The count view appends the count to that sign, for example the sign
     * followed by 3. The impact view shows only the formatted impact, with no sign, and any
     * unknown view falls back to the sign alone.
     */
    private String getValue(DefaultEdge edge) {
        PathNode pathNode = (PathNode) edgeElements.get(edge);
        Interaction inter = pathNode.getInteraction();

        boolean derivedInteraction = inter != null
                && !"derived".equals(inter.getType()) ? false : true;
        if (derivedInteraction) {
            return "";
        } else {
            String polarity = inter.getPolarity() < 0 ? Interaction.NEGATIVE_SIGN
                    : Interaction.POSITIVE_SIGN;
            String view = (String) viewModel.getSelectedItem();
            if (viewModel.DEFAULT_VIEW.equals(view)) {
                return polarity;
            } else if (viewModel.COUNT_VIEW.equals(view)) {
                return polarity + pathNode.getCount();
            } else if (viewModel.IMPACT_VIEW.equals(view)) {
                return formatImpactValue(pathNode.getImpact());
            } else {
                return polarity;
            }
        }
    }

    /**
     * Adds one vertex for a path node, with a single port that insertEdge later connects to. The
     * node-to-cell mapping is recorded before insertion so that edges to this node can find it.
     */
    private void insertBox(PathNode next, GraphModel model, Map vertexMapping) {
        Box box = (Box) next.getElement();
        AttributeMap attrs = AttributeUtil.createAttributeMap();

        DefaultGraphCell cell = new DefaultGraphCell(box);
        cell.add(new DefaultPort());
        vertexMapping.put(next, cell);

        this.setBoxBounds(box, attrs);
        this.setBoxAutoSize(attrs);
        this.setBoxColor(box, attrs);
        this.setBoxFont(box, attrs);
        this.setBoxBorder(box, attrs);

        Map attributeMap = new HashMap();
        attributeMap.put(cell, attrs);

        model.insert(new Object[] { cell }, attributeMap, null, null, null);
    }

    /**
     * Starts from a zero-width empty border and compounds it with an icon border only when the
     * box's referenced element has an icon.
     */
    private final void setBoxBorder(Box box, Map attrs) {
        Border border = BorderFactory.createEmptyBorder(0, 0, 0, 0);
        Icon icon = getBoxIcon(box);

        if (icon != null) {
            border = BorderFactory.createCompoundBorder(border, new IconBorder(
                    icon, 7, 0, 0, 2));
        }

        GraphConstants.setBorder(attrs, border);
    }

    private final void setBoxAutoSize(Map attrs) {
        GraphConstants.setAutoSize(attrs, false);
    }

    /**
     * Uses the box's stored position when it has coordinates. Without them the box is placed at
     * (20, 20) at half height, so a 60-high box becomes 30 high.
     */
    private final void setBoxBounds(Box box, Map attrs) {
        int height = box.getHeight();
        int width = box.getWidth();
        Coord coords = box.getCoord();
        Rectangle bounds = coords == null ? new Rectangle(20, 20, width,
                height / 2) : new Rectangle(coords.getXpos(), coords.getYpos(),
                width, height);

        GraphConstants.setBounds(attrs, bounds);
        GraphConstants.setAutoSize(attrs, false);
    }

    private final void setBoxColor(Box box, Map attrs) {
        Color color = box.getColor();
        if (AttributeUtil.TRANSPARENT.equals(color)) {
            GraphConstants.setOpaque(attrs, false);
        } else {
            GraphConstants.setBackground(attrs, color);
            GraphConstants.setOpaque(attrs, true);
        }

    }

    private final void setBoxFont(Box box, Map attrs) {
        Font font = ColorScheme.getDefaultFont();
        // Keeps the family of the default scheme font but always uses plain style, with the size
        // taken from the diagram settings for boxes.
        int fontSize = context.getSettings().getDiagramSettings()
                .getBoxFontsize();
        GraphConstants.setFont(attrs, new Font(font.getName(), font.PLAIN,
                fontSize));
    }

    /**
     * The type checks run in a fixed order and the first match wins, so an element that matches
     * several types gets the earliest icon. Any other element, or a null reference, gets no icon.
     */
    private final Icon getBoxIcon(Box box) {
        Icon res = null;

        ModelElement ref = box.getRef();
        if (ref instanceof Subsystem) {
            res = Icons.SUBSYSTEM;
        } else {
            if (ref instanceof Producer) {
                res = Icons.PRODUCER;
            } else {
                if (ref instanceof NonlevelResource) {
                    res = Icons.NONLEVEL_RESOURCE;
                } else {
                    if (ref instanceof Milestone) {
                        res = Icons.MILESTONE;
                    } else {
                        if (ref instanceof Resource) {
                            res = Icons.RESOURCE;
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Connects the parent's port to the child's port and records the edge against the child node,
     * whose interaction and count supply the label.
     */
    private DefaultEdge insertEdge(PathNode node1, PathNode node2, GraphModel model,
            Map vertexMapping) {

        DefaultGraphCell sourceCell = (DefaultGraphCell) vertexMapping
                .get(node1);
        DefaultGraphCell targetCell = (DefaultGraphCell) vertexMapping
                .get(node2);

        DefaultEdge edge = new DefaultEdge(node2);
        edgeElements.put(edge, node2);

        ConnectionSet cs = new ConnectionSet();
        cs.connect(edge, sourceCell.getFirstChild(), targetCell
                .getFirstChild());

        AttributeMap attrs = AttributeUtil.createAttributeMap();
        this.setEdgeAttributes(attrs);
        this.setEdgeLabelPosition(attrs);
        setEdgeValue(edge, attrs);
        setEdgeArrow(node2.getDirection(), attrs);
        this.setEdgeFont(attrs);

        //own color for arrow
        Arrow a = null;
        // In direction 2 the model arrow runs from the child to the parent, and in every other
        // direction it runs from the parent to the child, so the lookup swaps its arguments to
        // match.
        if ( 2 == node2.getDirection() ){
            a = findArrow( (Box)node2.getElement(), (Box)node1.getElement() );
        }
        else{
            a = findArrow( (Box)node1.getElement(), (Box)node2.getElement() );
        }

        // A matching model arrow lends its colour to both the line and the background. Without
        // one, only the line colour is set, to the default.
        if ( a != null ){
            GraphConstants.setLineColor(attrs, a.getColor() );
            GraphConstants.setBackground(attrs, a.getColor() );
        }
        else{
            GraphConstants.setLineColor(attrs, Arrow.DEFAULT_COLOR );
        }

        Map attributeMap = new HashMap();
        attributeMap.put(edge, attrs);

        model.insert(new Object[] { edge }, attributeMap, cs, null, null);

        return edge;
    }

    /**
     * Looks for the first arrow in the source box's parent diagram whose endpoints equal from and
     * to, in that order, and returns null when there is none.
     */
    private Arrow findArrow( Box from, Box to ){
        Arrow result = null;

        Diagram diag = (Diagram)from.getParentElement();

        List l = diag.getElementsByClass( Arrow.class );
        //find correct arrow
        for ( int i = 0; i < l.size(); i++ ){
            Arrow a =  (Arrow)l.get( i );
            if ( from.equals( a.getFrom() ) && to.equals( a.getTo() )){
                result = a;
                break;
            }
        }

        return result;
    }

    private final void setEdgeAttributes(Map attrs) {
        GraphConstants.setBendable(attrs, false);
        GraphConstants.setMoveable(attrs, false);
        GraphConstants.setResize(attrs, false);
    }

    private final void setEdgeFont(Map attrs) {
        int fontSize = context.getSettings().getDiagramSettings()
                .getArrowFontsize();
        // Reuses the font family already present in the attribute map and replaces only the style,
        // with plain, and the size, with the arrow font size setting.
        Font oldFont = GraphConstants.getFont(attrs);
        GraphConstants.setFont(attrs, new Font(oldFont.getName(),
                oldFont.PLAIN, fontSize));
    }

    private final void setEdgeValue(DefaultEdge edge, Map attrs) {
        GraphConstants.setValue(attrs, getValue(edge));
    }

    /**
     * Direction 1 puts a filled marker at the child end of the edge and direction 2 puts one at
     * the parent end. Any other direction draws no marker.
     */
    private final void setEdgeArrow(int direction, Map attrs) {

        if (direction == 1) {
            GraphConstants.setLineEnd(attrs, 2);
            GraphConstants.setEndFill(attrs, true);
        } else {
            if (direction == 2) {
                GraphConstants.setLineBegin(attrs, 2);
                GraphConstants.setBeginFill(attrs, true);
            }
        }
    }

    private final void setEdgeLabelPosition(Map attrs) {
        // The x coordinate is measured along the edge, so cause-tree labels sit further along the
        // edge than use-tree labels, with both raised by 5.
        if (isCauseTree()) {
            GraphConstants.setLabelPosition(attrs, new Point(550, -5));
        } else {
            GraphConstants.setLabelPosition(attrs, new Point(450, -5));
        }
    }

    /**
     * Rounds to two decimals only when the text has at least two digits after the point. For
     * example, 3.14159 becomes 3.14. For exponent form the mantissa is rounded and the exponent
     * kept, so 1.23456E-5 becomes 1.23E-5. A value such as 2.5 is returned unchanged.
     */
    private String formatImpactValue( double value ){
        String s = String.valueOf( value );

        int ix = s.indexOf( "." );
        int eix = s.indexOf( "E" );
        if ( ix > 0 && s.length() >= ix + 3 ) {
            if ( eix > 0 ){
                //e-format
                String exp = s.substring( eix, s.length() );
                String mantisse = s.substring( 0, eix );
                double n = (double)Math.round( Double.parseDouble( mantisse ) * 100 ) / 100;
                s = n + exp;
            }
            else{
                //normal number
                double n = (double)Math.round( Double.parseDouble( s ) * 100 ) / 100;
                s = String.valueOf( n );
            }
        }

        return s;
    }

    private boolean isCauseTree() {
        return "causeTree".equals(getType());
    }

    // ------------------------------------------------------------------------
    // Abstraction implementation
    // ------------------------------------------------------------------------

    public Object getAbstraction() {
        // Returns the same two-element form that setAbstraction reads back: the root box and the
        // tree type.
        return new Object[] { rootNode.getElement(), getType() };
    }

    /**
     * Maps direction 1 to "useTree" and direction 2 to "causeTree"; any other direction yields an
     * empty string.
     */
    public String getType() {
        int res = rootNode.getDirection();

        if (res == 1) {
            return "useTree";
        } else {
            if (res == 2) {
                return "causeTree";
            } else {
                return "";
            }
        }
    }

    /**
     * Expects an Object array holding a Box and a type string, and ignores a null box. The
     * listener is detached from the old root's diagram before the root is replaced, and attached
     * to the new box's diagram, so only one diagram feeds refresh. Any type other than "causeTree"
     * builds a use tree.
     */
    public void setAbstraction(Object abstr) {

        Object[] data = (Object[]) abstr;

        Box box = (Box) data[0];
        String type = (String) data[1];

        if (box != null) {

            if (this.rootNode != null) {
                Diagram oldDiagram = findDiagram(rootNode.getElement());
                if (oldDiagram != null) {
                    oldDiagram.removePropertyChangeListener(propertyListener);
                }
            }

            if ("causeTree".equals(type)) {
                this.rootNode = GraphUtil.buildCauseTree(box);
            } else {
                this.rootNode = GraphUtil.buildUseTree(box);
            }

            Diagram newDiagram = findDiagram(box);
            if (newDiagram != null) {
                newDiagram.addPropertyChangeListener(propertyListener);
            }

            refresh(null);

        }
    }

    /**
     * Returns the first diagram that contains the element either directly or through its
     * referenced group, and null when no diagram does.
     */
    private Diagram findDiagram(ModelElement model) {
        Diagram res = null;

        Iterator it = ElementQueries.diagrams(context).iterator();
        while (it.hasNext()) {
            Diagram diagram = (Diagram) it.next();
            if (diagram.containsElement(model)) {
                res = diagram;
                break;
            } else {
                Group group = diagram.getRefGroup();
                if (group != null && group.containsElement(model)) {
                    res = diagram;
                    break;
                }
            }
        }

        return res;
    }

    public JComponent getPresentation() {
        return presentation;
    }

    /**
     * Requires a root to have been set, because it looks up that root's diagram in order to detach
     * the listener.
     */
    public void dispose() {

        Diagram diagram = findDiagram(this.rootNode.getElement());
        if (diagram != null) {
            diagram.removePropertyChangeListener(propertyListener);
        }

        zoomControl.dispose();
    }

    /**
     * Rebuilds the path tree from the current root box in its existing direction, so that model
     * edits since the last build are picked up. It then passes the new root to the marquee handler
     * and refreshes the depth choices before buildTree, because createModel reads the selected
     * depth. The view is also reset to the default.
     */
    public void refresh(Object ignore) {

        if (suspended) {
            return;
        }

        this.zoomControl.refresh(ignore);

        if (this.rootNode.getDirection() == 1) {
            this.rootNode = GraphUtil.buildUseTree((Box) this.rootNode.getElement());
            viewModel.setCauseView(false);

        } else {
            if (this.rootNode.getDirection() == 2) {
                this.rootNode = GraphUtil.buildCauseTree((Box) this.rootNode
                        .getElement());
                viewModel.setCauseView(true);
            }
        }

        ((TreeMarqueeHandler) this.graph.getMarqueeHandler())
                .setNode(this.rootNode);

        this.depthModel.update(this.rootNode);
        viewModel.setSelectedItem(ViewModel.DEFAULT_VIEW);
        buildTree();
    }

    // ************************************************************************
    // ZoomControl implementation
    public JScrollPane getSender() {
        return this.scrollPane;
    }

    /**
     * Reads the scale from the graph itself instead of from the zoomFactor field.
     */
    public float getZoomFactor() {
    	double scale = this.graph.getScale();
    	return (float) scale;
    }

    public void setZoomFactor(float fact) {
        zoomFactor = fact;
        scaledWidth = (int) (150 * zoomFactor);
        this.graph.setScale(fact);
        if (this.path != null) {
            refresh();
        }
    }

    /**
     * Multiplies the factor and the scaled width alike, so a change of 2 from 1.0 gives a factor
     * of 2.0 and a width of 300.
     */
    public void changeZoomBy(float change) {
        zoomFactor *= change;
        scaledWidth *= change;
        this.graph.zoomBy(change);

        if (this.path != null) {
            refresh();
        }
    }

    public void resetZoom() {
        zoomFactor = 1f;
        this.graph.resetZoom();
        scaledWidth = 150;
        if (this.path != null) {
            refresh();
        }
    }

    /**
     * Calls refresh when the property name is null, for an arrow endpoint or name change, or for
     * anything EventUtil reports as relevant.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent evt) {
            if ( evt.getPropertyName() == null
                    || "from".equals( evt.getPropertyName() )
                    || "to".equals( evt.getPropertyName() )
                    || "name".equals( evt.getPropertyName() )
                    || EventUtil.isRelevantChange(evt) ){
                refresh(null);
            }
        }
    };

    /**
     * When true, refresh returns before doing anything.
     */
    private boolean suspended=false;

}
