/*
 * Shows a tree of incoming or outgoing impacts around one box as a read-only JGraph diagram, with
 * toolbar combo boxes for the edge-label view and the tree depth plus a zoom control.
 * setAbstraction picks the root box and the direction, and refresh asks GraphLayout for an output
 * tree (direction 1) or an input tree (direction 2). buildTree then turns that tree breadth first
 * into vertices and edges, dropping nodes deeper than the selected level, and lays them out.
 * Changing the depth rebuilds the whole model. Changing the view only rewrites the edge labels
 * through the edgeNodes map, which maps each edge to its child TreeNode2.
 */
package de.fenmedor.gui.tools.tree;

import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.controls.ZoomControl;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.IconBorder2;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.gui.tools.loops.support.LevelComboBoxModel;
import de.fenmedor.gui.tools.cld.support.ImpactDirectionComboModel;
import de.fenmedor.gui.tools.cld.support.ListDataAdapter;
import de.fenmedor.gui.tools.Zoomable;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.DiagramGraph;
import de.fenmedor.gui.tools.diagrams.kits.CLDKit;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.BoxClass;
import de.fenmedor.methods.graph.GraphLayout;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.methods.graph.TreeNode2;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Subsystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;

/**
 * This is the Control that is responsible for the readon of the incoming and outgoing impacts
 * tree.
 *
 * TreeControl is an {@link AbstractControl} and implements {@link Zoomable}, which allows
 * it to serve as a data source for an {@link de.fenmedor.gui.controls.ZoomControl} that manipulates
 * the zoom factors.
 *
 */
public class TreeControl extends AbstractControl implements Zoomable {

    // other state:
    private org.jgraph.contrib.layout.d treeLayout;
    /**
     * Multiplied along with each zoom call, but getZoomFactor reads the graph's scale rather than
     * this field.
     */
    private float zoomFactor = 1;
    private IPath path;
    private ScreenState2 context;
    /**
     * Tracks 150 times the zoom factor, e.g. 150 at zoom 1 and 225 at zoom 1.5.
     */
    private int zoomedSize = 150;
    private final Control zoomControl;
    /**
     * Replaced in the constructor by the graph from createGraph, which carries the marquee handler
     * that refresh casts back to TreeMarqueeHandler.
     */
    private DiagramGraph graph = new DiagramGraph();
    private JComponent presentation;
    /**
     * Holds the maximum depth; createModel keeps only children whose depth is at most its level.
     */
    private final LevelComboBoxModel depthModel;
    private final ImpactDirectionComboModel viewModel;
    /**
     * Maps each DefaultEdge to the child TreeNode2 it points at; it stays null until the first
     * createModel, which updateTree relies on to skip early calls.
     */
    private Map edgeNodes;
    private JScrollPane scrollPane;
    /**
     * Rebuilds the whole tree on a depth change; refresh detaches it while it refills the depth
     * model.
     */
    private ListDataAdapter buildListener;

    /**
     * Root of the current impact tree, whose direction 1 or 2 selects output or input tree, label
     * position and arrow end.
     */
    private TreeNode2 graphNode;

    /**
     * @param tool the tool this control belongs to
     *
     * @param screenState the context
     */
    public TreeControl(TreeTool tool, ScreenState2 screenState) {

        // The context must be set before the graph is built, because setBoxFont and setEdgeFont
        // read font sizes from context.getModel().getProject().
        this.context = screenState;

        // A change of view only relabels existing edges through updateTree, so positions and the
        // layout stay as they are.
        viewModel = new ImpactDirectionComboModel();
        viewModel.addListDataListener(new ListDataAdapter() {
            public void contentsChanged(ListDataEvent e) {
                updateTree();
            }
        });
        buildListener = new ListDataAdapter(){
            public void contentsChanged(ListDataEvent e) {
                buildTree();
            }
        };
        // Create first Tree level dropdown box
        depthModel = new LevelComboBoxModel();

        // Must run before createPresentation, which wraps this graph in the scroll pane.
        graph = (DiagramGraph) createGraph(tool);
        // Created before createPresentation because the toolbar embeds its presentation; the
        // abstraction link back to this control is set right after.
        zoomControl = new ZoomControl(40, 200);
        presentation = createPresentation();
        zoomControl.setAbstraction(this);
        // Created last; setAbstraction needs it before it can build a tree.
        treeLayout = createTreeLayoutAlgorithm();
    }

    /**
     * Returns a new layout object set up with fixed values; buildTree runs it after each new
     * model.
     */
    private final org.jgraph.contrib.layout.d createTreeLayoutAlgorithm() {
        org.jgraph.contrib.layout.d layout = new org.jgraph.contrib.layout.d();
        layout.d(50);
        layout.c(25);
        layout.a(7);
        layout.b(0);
        return layout;
    }

    private final JPanel createPresentation() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(BorderLayout.NORTH, createControlPanel());
        // The scroll pane is kept so getSender can hand it to callers.
        scrollPane = new JScrollPane(graph);
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    private final JComboBox createDepthComboBox() {
        return new StyledComboBox(depthModel);
    }

    private final JComboBox createViewComboBox() {
        return new StyledComboBox(viewModel);
    }

    /**
     * Builds a non-editable, anti-aliased graph whose marquee handler also receives every mouse
     * press so it can show its context menu.
     */
    private final JGraph createGraph(TreeTool tool) {
        DiagramGraph graph = new DiagramGraph();
        graph.setKit(new CLDKit());
        final TreeMarqueeHandler handler = new TreeMarqueeHandler(tool,this, graph);
        graph.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e) {
                handler.showContextMenu(e);
            }
        });
        graph.setMarqueeHandler(handler);
        graph.setAntiAliased(true);
        graph.setEditable(false);
        graph.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return graph;
    }

    /**
     * Lays out, left to right, the view label and combo, the depth label and combo, and the zoom
     * control, spaced by separators.
     */
    private final JToolBar createControlPanel() {
        JToolBar bar = GuiUtilities.createToolBar();
        bar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bar.addSeparator();
        bar.add(new DecisiveLabel(I18N.get("GUI").getString("TreeTool.view")+": "));
        bar.addSeparator();
        bar.add(createViewComboBox());
        bar.addSeparator();
        bar.addSeparator();
        bar.add(new DecisiveLabel(I18N.get("GUI").getString("TreeTool.depth")+": "));
        bar.addSeparator();
        bar.add(createDepthComboBox());
        bar.addSeparator();
        bar.addSeparator();
        bar.addSeparator();
        bar.addSeparator();
        bar.add(zoomControl.getPresentation());
        return bar;
    }
    
    
    
    /**
     * Gives every known edge a fresh label from getValue and applies all of them in one model edit
     * with an empty ConnectionSet, so connections and bounds are left untouched.
     */
    private void updateTree(){
        if(edgeNodes == null){ // occurs when view model is filled (which happens too early)
            return;
        }

        GraphModel model = graph.getModel();
        // Arrows
        Map edgeMap = new HashMap();
        Set edgeCells = edgeNodes.keySet();
        for (Iterator i = edgeCells.iterator(); i.hasNext();) {
            DefaultEdge edge = (DefaultEdge)i.next();
            // Set new value and apply to the arrow
            Map attrMap = new HashMap();
            GraphConstants.setValue(attrMap, getValue(edge));
            edgeMap.put(edge, attrMap);
        }
        model.edit(edgeMap, new ConnectionSet(), null, null);
    }
    
    
    /**
     * With no project behind the root element the graph just gets an empty model; otherwise the
     * model is rebuilt from graphNode and laid out while a wait dialog runs.
     */
    private void buildTree(){

        if( graphNode.getElement().getProject() == null){
            graph.setModel(new DefaultGraphModel());
            return;
        }

        WaitDialogThread progressDialog = new WaitDialogThread();
        progressDialog.start();
        try{
            GraphModel model = createModel(graphNode);
            graph.setModel(model);

            // Select root after load
            graph.setSelectionCell(model.getRootAt(0));
            treeLayout.a();
            treeLayout.a(graph, false, null);
            ((JGraph)graph).getSelectionModel().clearSelection();
        }
        finally{
            // Runs in finally so the wait dialog closes even if building or layout throws.
            progressDialog.destroy();
        }
    }
    
    
    /**
     * Walks the tree breadth first from root, inserting a vertex per node and an edge from its
     * parent. A parent is always taken off the queue before its children, so its cell is already
     * in nodeCells when insertEdge looks it up. Also replaces edgeNodes with a fresh map for this
     * model.
     */
    private GraphModel createModel(TreeNode2 root) {

        DefaultGraphModel model = new DefaultGraphModel();
        Map nodeCells = new HashMap();
        edgeNodes = new HashMap();
        // Nodes still to visit
        List toVisit = new ArrayList();

        // Create Model for First Node
        toVisit.add(root);

        // Draw Graph breadth first - Visit all Nodes
        while (!toVisit.isEmpty()) {

            // Taking from the front of the list makes it a FIFO queue, which gives breadth-first
            // order.
            TreeNode2 node = (TreeNode2) toVisit.remove(0);

            // Create Node and Cell
            insertBox(node, model, nodeCells);

            // Cell created => now add the edge from the parent
            if (node.getParent()!= null) {
                this.insertEdge(node.getParent(), node,
                        model, nodeCells);
            }

            for (Iterator it = node.childIterator(); it.hasNext();) {
                TreeNode2 child = (TreeNode2) it.next();
                // A child past the selected level is not queued, so none of its descendants are
                // visited either; e.g. at level 2 a child of depth 3 and its whole subtree are
                // left out.
                if (child.getDepth() <= depthModel.getLevel()) {
                    // Descend
                    toVisit.add(child);
                }
            }

        }
        return model;
    }


    /**
     * Builds an edge label from the child node's interaction and the selected view: e.g. with a
     * negative polarity and impact 3, the direct impact view gives the negative symbol followed by
     * 3.
     */
    private String getValue(DefaultEdge edge) {

        TreeNode2 node = (TreeNode2) edgeNodes.get(edge);

        Interaction i = node.getInteraction();

        // No interaction, or one of type derived, gives an empty label whatever the view.
        if (i == null || "derived".equals(i.getType())) {
            return "";
        }

        String polarity = "";
        // A polarity of zero counts as positive.
        polarity = ((i.getPolarity() < 0) ? Interaction.negativeSymbol : Interaction.positiveSymbol);

        String selected = (String) viewModel.getSelectedItem();

        if (ImpactDirectionComboModel.justDirectionLabel.equals(selected)) {

            return polarity;

        } else if (ImpactDirectionComboModel.directImpactLabel.equals(selected)) {

            return polarity + node.getImpact();
        } else if (ImpactDirectionComboModel.indirectImpactLabel.equals(selected)) {

            // The indirect view shows the rounded cumulative value without a polarity symbol.
            double value = node.getCumulativeValue();
            return formatImpactValue(value);
        }
        return polarity;
    }

    /**
     * Creates a vertex for the node's box with one port, which insertEdge later uses as an edge
     * end, and records node to vertex in nodeCells before inserting it with its bounds, colour,
     * font and border.
     */
    private void insertBox(TreeNode2 node, GraphModel model, Map nodeCells) {

        Box box = (Box)node.getElement();

        // Create Vertex
        AttributeMap attrs = DiagramUtilities.createAttributes();

        DefaultGraphCell vertex = new DefaultGraphCell(box);
        vertex.add(new DefaultPort());

        //Save mapping of node to cell
        nodeCells.put(node, vertex);

        // Add a Bounds Attribute to the Store
        setBoxBounds(box, attrs);
        setBoxAutoSize(attrs);
        setBoxColor(box,attrs);
        setBoxFont(box, attrs);
        setBoxBorder(box,attrs);

        // Add attributes for Box
        Map cellAttrs = new HashMap();
        cellAttrs.put(vertex, attrs);
        // Insert the Box
        model.insert(new Object[] { vertex }, cellAttrs, null, null, null);
    }

    /**
     * Starts with an empty border and, when the box's ref has a known type, wraps it with an icon
     * border.
     */
    private final void setBoxBorder(Box box, Map attrs){
        Border border = BorderFactory.createEmptyBorder(0,0,0,0);
        Icon icon = getBoxIcon(box);
        if(icon != null){
            border = BorderFactory.createCompoundBorder(border, new IconBorder2(icon, 7,0,0,2));
        }
        GraphConstants.setBorder(attrs, border);
    }

    private final void setBoxAutoSize(Map attrs){
        GraphConstants.setAutoSize(attrs, false);
    }

    /**
     * Uses the box's own coordinate and size when it has a coordinate; otherwise it places it at
     * 20,20 with half its height, e.g. a 100 by 40 box becomes a 100 by 20 rectangle at 20,20.
     */
    private final void setBoxBounds(Box box, Map attrs){
        int h = box.getHeight();
        int w = box.getWidth();
        Coord coord = box.getCoord();
        GraphConstants.setBounds(attrs,
            coord == null
                ? new Rectangle(20, 20, w, h / 2)
                : new Rectangle(coord.getXpos(), coord.getYpos(), w, h));
        GraphConstants.setAutoSize(attrs, false);
    }

    private final void setBoxColor(Box box, Map attrs){

        // Set the boxcolor
        Color c = box.getColor();
        // A black box colour is drawn as a transparent box instead of a black filled one.
        if (DiagramUtilities.black.equals(c)) {
            // Leave the box transparent for this color.
            GraphConstants.setOpaque(attrs, false);
        }else{
            GraphConstants.setBackground(attrs, c);
            GraphConstants.setOpaque(attrs, true);
        }
    }

    private final void setBoxFont(Box box, Map attrs){
        Font defaultFont = GuiUtilities.getDefaultFont();
        // Needs context set, which is why the constructor sets it first.
        int fontsize = context.getModel().getProject().getBoxFontsize();
        Font boxfont = new Font(defaultFont.getName(), Font.PLAIN, fontsize);
        GraphConstants.setFont(attrs, boxfont);
    }

    /**
     * The first matching type wins, so Resource is tested only after the other four; a ref of none
     * of these types gives null and no icon.
     */
    private final Icon getBoxIcon(Box box){
        Icon icon = null;
        Element2 ref = box.getRef();
        if(ref instanceof Subsystem){
            icon = Icons.SUBSYSTEM;
        }
        else if(ref instanceof Producer){
            icon = Icons.PRODUCER;
        }
        else if(ref instanceof NonlevelResource){
            icon = Icons.NONLEVEL_RESOURCE;
        }
        else if(ref instanceof Milestone){
            icon = Icons.MILESTONE;
        }
        else if(ref instanceof Resource){
            icon = Icons.RESOURCE;
        }
        return icon;
    }

    /**
     * Connects the first child, the port, of the parent and the child vertex. The edge's user
     * object and edgeNodes entry are the child node, which getValue later reads for the label.
     * Delay markers and colour come from the matching model arrow if there is one, else from the
     * child's interaction and the default arrow colour.
     */
    private DefaultEdge insertEdge(TreeNode2 source, TreeNode2 target,
            GraphModel model, Map nodeCells) {

        DefaultGraphCell sourceNode = (DefaultGraphCell) nodeCells.get(source);
        DefaultGraphCell targetNode = (DefaultGraphCell) nodeCells.get(target);

        DefaultEdge edge = new DefaultEdge(target);
        edgeNodes.put(edge, target);
        ConnectionSet cs = new ConnectionSet();
        // Both nodes must already be in nodeCells; createModel's breadth-first order ensures this.
        cs.connect(edge, sourceNode.getFirstChild(), targetNode.getFirstChild());
        AttributeMap attrs = DiagramUtilities.createAttributes();

        setEdgeAttributes(attrs);

        // Set position of the label
        setEdgeLabelPosition(attrs);

        // Create and configure Label of the edge
        setEdgeValue(edge, attrs);

        // Set arrow
        setEdgeArrow(target.getDirection(), attrs);

        // Set edge font
        setEdgeFont(attrs);

        
        Arrow arrow = null;
        // In direction 2 the tree edge runs from effect to cause, so the model arrow is looked up
        // reversed, from the child's box to the parent's box.
        if (2 == target.getDirection()) {
            // downtree
            arrow = findArrow((Box)target.getElement(), (Box)source.getElement()); 
        } else {
            // uptree
            arrow = findArrow((Box)source.getElement(), (Box)target.getElement());

        }

        if (arrow != null) {

            if( arrow.getRef() instanceof Interaction){
                Interaction i = (Interaction)arrow.getRef();
                String delaytype = i.getDelaytype();
                // Long-term delay gets two markers, medium-term one, and any other value none.
                if("longterm".equals(delaytype)){
                    DiagramUtilities.setMarkerCount(attrs, 2);
                }
                else if("mediumterm".equals(delaytype)){
                    DiagramUtilities.setMarkerCount(attrs, 1);
                }
                else{
                    DiagramUtilities.setMarkerCount(attrs, 0);
                }
            }

            Color color = arrow.getColor();
            GraphConstants.setLineColor(attrs, color);
            GraphConstants.setBackground(attrs, color);

        } else {
            // the arrow was not found in the user's model
            // so it is only a theoretical arrow from the impact model.
            // we set the delay markers from the interaction
            // and use the default color.
            TreeNode2 targetNode2 = (TreeNode2)edgeNodes.get(edge);
            // The child node is looked up again through edgeNodes, which holds the same target
            // passed in.
            Interaction i = targetNode2.getInteraction();
            if(i != null){
                String delaytype = i.getDelaytype();
                if("longterm".equals(delaytype)){
                    DiagramUtilities.setMarkerCount(attrs, 2);
                }
                else if("mediumterm".equals(delaytype)){
                    DiagramUtilities.setMarkerCount(attrs, 1);
                }
                else{
                    DiagramUtilities.setMarkerCount(attrs, 0);
                }
            }
            // Only the line colour is set here, unlike the found case, which also sets the
            // background.
            GraphConstants.setLineColor(attrs,Arrow.defaultColor);
        }

        //Add the Attributes and the ConnectionSet
        Map cellAttrs = new HashMap();
        cellAttrs .put(edge, attrs);
        // The ConnectionSet is passed with the insert so the edge is attached to both ports in the
        // same step.
        model.insert(new Object[] { edge }, cellAttrs, cs, null, null);
        return edge;
    }

    /**
     * First looks in the source box's diagram for an arrow whose from and to equal the two boxes.
     * Failing that, and only if the target sits in another diagram, it scans that diagram's arrows
     * and matches their boxes' ref property against the refs of source and target. Returns null
     * when neither search matches.
     */
    private Arrow findArrow(Box source, Box target){
        Arrow arrow = null;
        Diagram sourceDiagram = (Diagram)source.getParentElement();
        List arrows = sourceDiagram.getElementsByClass(Arrow.class);
        boolean found = false;
        for (int i = 0; i < arrows.size(); i++ ) {
            Arrow tempArrow = (Arrow)arrows.get(i);

            if (source.equals(tempArrow.getFrom()) && target.equals(tempArrow.getTo())) {
                arrow = tempArrow;
                found = true;
                break;    
            }

        }
        
        if(!found){
            // maybe the two boxes are in two different diagrams.
            // we then search the target diagram and compare the refs of its boxes
            // with the refs of source and target
            Diagram targetDiagram = (Diagram)target.getParentElement();

            if(targetDiagram != sourceDiagram){

                List targetArrows = targetDiagram.getElementsByClass(Arrow.class);
                for (int i = 0; i < targetArrows.size(); i++ ) {
                    Arrow tempArrow = (Arrow)targetArrows.get(i);
                    Box tempSource = (Box) tempArrow.getFrom();
                    Box tempTarget = (Box) tempArrow.getTo();

                    Object o1 = source.getRef();
                    Object o2 = tempSource.getProperty("ref");

                    Object o3 = target.getRef();
                    Object o4 = tempTarget.getProperty("ref");

                    // Boxes here are matched by the element they refer to, not by identity, since
                    // the arrow's boxes are different objects from source and target.
                    if(o1.equals(o2) && o3.equals(o4)){
                        arrow = tempArrow;
                        found = true;
                        break;
                    }
                    
                }
            }
        }
        
        
        return arrow;
    }
    
    /**
     * Keeps edges fixed so the user cannot move, bend or resize what the layout produced.
     */
    private final void setEdgeAttributes(Map attrs){
        // Disallow determined actions on the edge (move, bend, resize)
        GraphConstants.setBendable(attrs, false);
        GraphConstants.setMoveable(attrs, false);
        GraphConstants.setResize(attrs, false);
    }
    
    private final void setEdgeFont(Map attrs){
        int fontsize = context.getModel().getProject().getArrowFontsize();
        // Keeps the family of the font already in attrs and only swaps in the project's arrow font
        // size.
        Font edgefont = GraphConstants.getFont(attrs);
        Font font2 = new Font(edgefont.getName(), Font.PLAIN, fontsize);
        GraphConstants.setFont(attrs, font2);
    }
    
    
    private final void setEdgeValue(DefaultEdge edge,Map attrs){
        // Set the Value, that shall be displayed next to the arrow
        GraphConstants.setValue(attrs, getValue(edge));
    }
    
    /**
     * Direction 1 draws a filled arrow head at the line end, direction 2 at the line begin; any
     * other direction gets no arrow head.
     */
    private final void setEdgeArrow(int direction, Map attrs){
        if (direction == 1) {
            GraphConstants.setLineEnd(attrs, GraphConstants.ARROW_TECHNICAL);
            // Fill
            GraphConstants.setEndFill(attrs, true);
        } else if (direction == 2) {
            GraphConstants.setLineBegin(attrs, GraphConstants.ARROW_TECHNICAL);
            GraphConstants.setBeginFill(attrs, true);
        }
    }
    
    /**
     * Cause trees put the label further along the edge, 550 against 450, both 5 above the line.
     */
    private final void setEdgeLabelPosition(Map attrs){
        if (isCauseTree()) {
            GraphConstants.setLabelPosition(attrs, new Point(550, -5));
        } else {
            GraphConstants.setLabelPosition(attrs, new Point(450, -5));
        }
    }

    /**
     * Rounds to two decimals only when the string has a dot and at least two digits after it. With
     * an exponent only the mantissa is rounded, e.g. 1.23456E-5 becomes 1.23 then 1.23E-5; 2.5 has
     * one decimal and is returned unchanged.
     */
    private String formatImpactValue(double value){
        // Round to two decimals, e.g. 0.9869121 -> 0.99
        String sval = String.valueOf(value);
        int idx = sval.indexOf(".");
        int eidx = sval.indexOf("E");
        if(idx > 0 && sval.length() >= (idx + 3)){
            if(eidx > 0){
                // string contains an E
                String egroup = sval.substring(eidx, sval.length());
                String tempval = sval.substring(0, eidx);
                // we only round the part before the E
                double temp = Double.parseDouble(tempval);
                // Math.round of the scaled value divided by 100, e.g. 0.9869121 gives 98.69 then
                // 99 then 0.99.
                temp = Math.round(temp * 100) / 100D;
                return temp + egroup;
            }
            else{
                double temp = Double.parseDouble(sval);
                temp = Math.round(temp * 100) / 100D;
                sval = String.valueOf(temp);
            }
        }
        return sval;
    }

    private boolean isCauseTree(){
        return "causeTree".equals(getType());
    }

    /**
     * Returns the root element and its type as a pair in the form setAbstraction expects.
     */
    public Object getAbstraction() {
        return new Object[]{graphNode.getElement(), getType()};
    }

    /**
     * Maps direction 1 to useTree and 2 to causeTree; any other direction gives an empty string.
     */
    public String getType(){
        int dir = graphNode.getDirection();
        return
            dir == 1
                ? "useTree"
                : (dir == 2 ? "causeTree" : "");
    }

    /**
     * Expects an array of a Box and a type string. A ghost box is replaced by its principal box;
     * if that gives null, nothing changes and the old tree stays. causeTree gives a direction 2
     * root and any other type a direction 1 root, which refresh then expands into a full tree and
     * shows.
     */
    public void setAbstraction(Object value) {
        // Called before the new root is set up, so it runs even when the box turns out to be null.
        treeLayout.a();

        Object[] obj = (Object[])value;
        Box box = (Box)obj[0];

        // A ghost box is replaced by its principal box to get a fully connected tree.
        if(box.getGhost()){
            box = new BoxClass(box).getPrincipalBox();
        }

        String type = (String)obj[1];
        if(box != null){
            if("causeTree".equals(type)){
                graphNode = new TreeNode2(box, 2, 1, null);
            }
            else{
                graphNode = new TreeNode2(box, 1, 1, null);
            }
            refresh(null);
        }
    }

    public JComponent getPresentation() {
        return presentation;
    }

    public void dispose() {

        zoomControl.dispose();
    }

    /**
     * Rebuilds the impact tree from the root box according to its direction, then resets the
     * selection state, depth model and view before building the graph once. The input tree lets
     * the view model show all its entries, the output tree does not.
     */
    public void refresh(Object source) {
        zoomControl.refresh(source);

        if(graphNode.getDirection() == 1){
            graphNode = GraphLayout.buildOutputTree((Box)graphNode.getElement());
            viewModel.setShowAll(false);
        }
        else if(graphNode.getDirection() == 2){
            graphNode = GraphLayout.buildInputTree((Box)graphNode.getElement());
            viewModel.setShowAll(true);
        }

        // Update selection model
        ((TreeMarqueeHandler)graph.getMarqueeHandler()).setSelectionState(graphNode);
        // The build listener is detached while the depth model takes the new tree, so filling it
        // does not trigger buildTree; buildTree runs once at the end instead.
        depthModel.removeListDataListener(buildListener);
        depthModel.setGraph(graphNode);
        // Each refresh returns the view to the plain direction labels.
        viewModel.setSelectedItem(ImpactDirectionComboModel.justDirectionLabel);
        depthModel.addListDataListener(buildListener);
        buildTree();
    }


    public JScrollPane getSender() {
        return scrollPane;
    }

    /**
     * Reads the current scale from the graph rather than the stored factor.
     */
    public float getZoomFactor() {
        return (float)graph.getScale();
    }

    /**
     * Sets an absolute scale; e.g. 2 gives zoomedSize 300 and a graph scale of 2.
     */
    public void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;
        zoomedSize = (int) (150 * zoomFactor);
        graph.setScale(zoomFactor);
        if (path != null) {
            refresh();
        }
    }

    /**
     * Multiplies rather than sets: a factor of 2 turns zoomedSize 150 into 300 and doubles the
     * graph's zoom.
     */
    public void changeZoomBy(float factor) {
        zoomFactor = zoomFactor*factor;
        zoomedSize = (int) (zoomedSize * factor);
        graph.zoomBy(factor);
        if (path != null) {
            refresh();
        }
    }

    /**
     * Returns the factor, graph scale and zoomedSize to their starting values of 1, the default
     * and 150.
     */
    public void resetZoom() {
        zoomFactor = 1;
        graph.resetScale();
        zoomedSize = 150;
        if (path != null) {
            refresh();
        }
    }

}
