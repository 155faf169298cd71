/*
 * Builds trees of TreeNode2 nodes that follow cause and effect through a project's boxes, factors
 * and subsystems, and lays out the boxes of a diagram by giving each one a fresh Coord. The tree
 * builders work breadth-first: each takes the next node from a FIFO queue, follows its arrows or
 * dependencies in one direction and attaches a child for every neighbour. Only children whose
 * element is not already on their path to the root are queued, so each loop ends in a leaf. Depth
 * is capped by the project's max tree setting, and at 30000 nodes with no cap the user is asked
 * whether to rebuild with a cap of 5. The layout code shares the static depth, usedSlots and
 * pendingBoxes between distribute and placeNeighbours; distribute resets depth and usedSlots each
 * time it runs.
 */
package de.fenmedor.methods.graph;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.DiagramCellFactory;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.util.LogConfigurator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides utility methods for graphs.
 */
public final class GraphLayout {

    private static Logger logger = Logger.getLogger(GraphLayout.class.getName());

    /**
     * Current column level during layout: distribute sets it to 1, each placeNeighbours call adds
     * 1 on entry and subtracts 1 on exit, and a box placed at level d gets x = d * 140 - 90.
     */
    private static int depth;
    /**
     * Maps a column level to the list of row slot numbers already taken at that level, so boxes in
     * one column get different rows.
     */
    private static final Map usedSlots = new HashMap();
    /**
     * Holds the main boxes of subsystem diagrams that pushSubsystemBox found during a layout;
     * distribute pops them, so the one pushed last is laid out first.
     */
    private static final Stack pendingBoxes = new Stack();

    private GraphLayout() {
    }

    /**
     * Create the input tree for a model element.
     */
    public static TreeNode2 buildInputTree(Box rootBox) {

        // Resets the shared counter, so the 30000-node prompt below counts only the nodes of this
        // build; the rebuild after the prompt resets it again.
        TreeNode2.nodeCount = 0;

        // A missing project, or a max tree of 0 or less, leaves the depth unlimited
        // (Integer.MAX_VALUE).
        int proptreecount = -1;

        Project project = (Project) rootBox.getAncestorByClass(Project.class);
        if (project != null)
            proptreecount = project.getMaxTree();
        if (proptreecount <= 0)
            proptreecount = Integer.MAX_VALUE;

        // direction 2: input tree
        TreeNode2 root = new TreeNode2(rootBox, 2, 1, null);

        // remove(0) takes the oldest entry, which makes the walk breadth-first: all nodes of one
        // depth are expanded before any node of the next depth.
        List queue = new ArrayList();
        queue.add(root);
        
        // Built once per tree and handed to every expandSubsystem call, so diagrams are not
        // searched again for each subsystem box.
        Map diagramindex = collectDiagrams(rootBox.getProject());

        while (!queue.isEmpty()) {

            TreeNode2 current = (TreeNode2) queue.remove(0);

            // Nodes at or past the limit stay in the tree as leaves but are not expanded; with a
            // limit of 5 the root has depth 1 and nodes of depth 5 get no children.
            if (current.getDepth() >= proptreecount)
                continue;

            // Incoming arrows are gathered from every box that findBoxesForRef returns for the
            // current box, not only from the current box itself.
            for (Iterator boxit = EditingUtilities.findBoxesForRef(
                    (Box) current.getElement()).iterator(); boxit.hasNext(); ) {
                Box curbox = (Box) boxit.next();
                Collection incoming = curbox.getIncoming();

                for (Iterator it = incoming.iterator(); it.hasNext(); ) {
                    Arrow arrow = (Arrow) it.next();
                    Interaction interaction = (Interaction) arrow.getRef();
                    Box from = ((Box) arrow.getFrom());

                    // The check uses equality, so the prompt appears only while the count is
                    // exactly 30000. Answer 0 stores a limit of 5 in the project and starts again
                    // from scratch, dropping the partial tree. Any other answer lets the build go
                    // on unlimited.
                    if ((TreeNode2.nodeCount == 30000)
                        	&& proptreecount == Integer.MAX_VALUE) {
                    	
                        if (0 == LogConfigurator.getErrorHandler().showPrompt(
                            "GraphUtilities.askForTreeThreshold_{0}", 5, true)) {
                            project.setMaxTree(5);
                            return buildInputTree(rootBox);
                        }

                    }

                    // Three cases: a non-internal box is replaced by a non-ghost box of the same
                    // ref, and is skipped if none exists; a subsystem box is expanded into its
                    // neighbours inside subsystem diagrams; any other box becomes the child
                    // itself.
                    if (!from.isInternal()) {
                        TreeNode2 nextNode = findNonGhostBox(from, current,
                            interaction);
                        if (nextNode != null) {
                            addNode(queue, root, current, nextNode);
                            // The child is attached even when addNode did not queue it, so a
                            // repeated element or an input factor shows up as a leaf.
                            current.addChild(nextNode);
                        }
                    } else if (isSubsystemBox(from)) {
                        TreeNode2 nextNode = expandSubsystem(from, current,
                        		root.getDirection(), diagramindex, proptreecount);
                        // The children of the subsystem node are queued one by one; the subsystem
                        // node itself is never queued.
                        addNodes(queue, root, current, nextNode.childIterator());
                        current.addChild(nextNode);
                    } else {
                        TreeNode2 nextNode = new TreeNode2(from, current.getDirection(),
                            current.getDepth() + 1, interaction);
                        addNode(queue, root, current, nextNode);
                        current.addChild(nextNode);
                    }
                }
            }
        }

        return root;
    }
    
    
    /**
     * Collects all diagrams for the subsystems of the project.
     * 
     * @param project
     * @return map from subsystem to its diagram
     */
    public static Map collectDiagrams(Project project) {
    	// Diagrams whose ref is not a Subsystem are left out. If two diagrams refer to the same
    	// subsystem, the later one in the list replaces the earlier one.
    	List diagrams = project.findElementsByClass(Diagram.class);
    	Map diagramindex = new HashMap(diagrams.size());
    	
    	for (Iterator it = diagrams.iterator(); it.hasNext(); ) {
    		Diagram diagram = (Diagram) it.next();
    		Element2 ref = diagram.getRef();
    		if (ref instanceof Subsystem) {
    			diagramindex.put((Subsystem) ref, diagram);
    		}
    	}
    	
    	return diagramindex;
    }

    /**
     * Creates a causal tree for the given factor
     * 
     * @param rootFactor
     * @return
     */
    public static TreeNode2 buildFactorTree(Factor rootFactor) {

        // Builds the same kind of tree as buildInputTree, but it follows a factor's dependencies
        // directly instead of diagram arrows, and every node has direction 0.
        TreeNode2.nodeCount = 0;

        // Find the tree length set in the project properties
        int proptreecount = -1;
        Project project = (Project) rootFactor.getAncestorByClass(Project.class);
        if (project != null)
            proptreecount = project.getMaxTree();
        if (proptreecount <= 0)
            proptreecount = Integer.MAX_VALUE;

        TreeNode2 root = new TreeNode2(rootFactor, 0, 1, null);
        List queue = new ArrayList();
        queue.add(root);

        while (!queue.isEmpty()) {
            TreeNode2 current = (TreeNode2) queue.remove(0);

            for (Iterator it = ((Factor) current.getElement()).getDependencies()
                    .iterator(); it.hasNext(); ) {
                Interaction interaction = (Interaction) it.next();

                Factor from = (Factor) interaction.getFrom();

                int treedepth = current.getDepth() + 1;

                // Here the child's depth is checked, so a node at the limit is still visited but
                // gets no children; with a limit of 5 the deepest nodes have depth 5, the same as
                // in the box trees.
                if (treedepth > proptreecount)
                    continue;

                if ((TreeNode2.nodeCount == 30000)
                    && proptreecount == Integer.MAX_VALUE) {
                    if (0 == LogConfigurator.getErrorHandler().showPrompt(
                        "GraphUtilities.askForTreeThreshold_{0}", 5, true)) {
                        project.setMaxTree(5);
                        return buildFactorTree(rootFactor);
                    }

                }

                TreeNode2 nextNode = new TreeNode2(from, 0, treedepth, interaction);
                // addFactorNode passes prune=true, so only the identical factor counts as a repeat
                // and a different factor with an equal ref is still expanded.
                addFactorNode(queue, root, current, nextNode);
                current.addChild(nextNode);
            }
        }

        return root;
    }




    /**
     * Create output tree for a root box
     */
    public static TreeNode2 buildOutputTree(Box rootBox) {

        // Mirrors buildInputTree, but follows outgoing arrows to their targets and tags nodes with
        // direction 1.
        TreeNode2.nodeCount = 0;

        int proptreecount = -1;
        Project project = (Project) rootBox.getAncestorByClass(Project.class);
        if (project != null)
            proptreecount = project.getMaxTree();
        if (proptreecount <= 0)
            proptreecount = Integer.MAX_VALUE;

        // direction 1: output tree
        TreeNode2 root = new TreeNode2(rootBox, 1, 1, null);
        List queue = new ArrayList();
        queue.add(root);
         
        Map diagramindex = collectDiagrams(rootBox.getProject());
        
        while (!queue.isEmpty()) {

            TreeNode2 current = (TreeNode2) queue.remove(0);

            if (current.getDepth() >= proptreecount)
                continue;

            for (Iterator boxit = EditingUtilities.findBoxesForRef(
                    (Box) current.getElement()).iterator(); boxit.hasNext(); ) {
                Box curBox = (Box) boxit.next();
                Collection outgoing = curBox.getOutgoing();
                for (Iterator it = outgoing.iterator(); it.hasNext(); ) {
                    Arrow arrow = (Arrow) it.next();
                    Interaction interaction = (Interaction) arrow.getRef();
                    Box to = (Box) arrow.getTo();

                    if ((TreeNode2.nodeCount == 30000)
                        && proptreecount == Integer.MAX_VALUE) {
                        if (0 == LogConfigurator.getErrorHandler().showPrompt(
                            "GraphUtilities.askForTreeThreshold_{0}", 5, true)) {
                            project.setMaxTree(5);
                            return buildOutputTree(rootBox);
                        }

                    }

                    if (!to.isInternal()) {
                        TreeNode2 nextNode = findNonGhostBox(to, current,
                            interaction);
                        if (nextNode != null) {
                            addNode(queue, root, current, nextNode);
                            current.addChild(nextNode);
                        }
                    } else if (isSubsystemBox(to)) {
                        TreeNode2 nextNode = expandSubsystem(to, current,
                        		root.getDirection(), diagramindex, proptreecount);
                        addNodes(queue, root, current, nextNode.childIterator());
                        current.addChild(nextNode);
                    } else {
                        TreeNode2 nextNode = new TreeNode2(to, root.getDirection(),
                            current.getDepth() + 1, interaction);
                        addNode(queue, root, current, nextNode);
                        current.addChild(nextNode);
                    }
                }
            }
        }

        return root;
    }

    /**
     * Creates a tree of subsystems for the given subsystem.
     */
    public static TreeNode2 buildSubsystemTree(Subsystem subsystem) {

        // The two-argument constructor gives depth -1 and no interaction, and it leaves nodeCount
        // unchanged, so this tree has no depth limit and no prompt.
        TreeNode2 root = new TreeNode2(subsystem, 3);
        List queue = new ArrayList();
        queue.add(root);
        while (!queue.isEmpty()) {
            TreeNode2 current = (TreeNode2) queue.remove(0);

            Subsystem currentSubsystem = (Subsystem) current.getElement();

            for (Iterator it = currentSubsystem.getElementsByClass(
                    Subsystem.class).iterator(); it.hasNext(); ) {
                Subsystem ss = (Subsystem) it.next();

                if (ss != null) {
                    TreeNode2 nextNode = new TreeNode2(ss, 3);

                    // containsElement searches the whole tree built so far from the root, so a
                    // subsystem found a second time is still attached as a child but is not
                    // expanded again.
                    if (!root.containsElement(ss))
                        queue.add(nextNode);

                    current.addChild(nextNode);

                }
            }
        }

        return root;
    }

    public static void showPathInDiagram(Diagram diagram, IPath path,
        SubsystemEditor subsystemEditor, ScreenState2 screenState) {

        // The "DiagramEditing" component holds the path whose labels were shown last; that path
        // decides which diagram's labels are cleared.
        DiagramCellFactory diagramEditing = (DiagramCellFactory) screenState
                .getMethods().findComponent("DiagramEditing");

        IPath currentPath = diagramEditing.getPath();

        // A null path returns after the lookup, before any label is changed.
        if (path == null)
            return;

        // either values were computed for something which is not visible right
        // now, or the graph values for the path are still there from prior
        // work
        if (currentPath == null
                || ModelUtilities.containsAllArrowRefs(diagram, currentPath
                        .getEdges())) {
            // path values (as opposed to circuit values) are already there
            updateLoopLabels(diagram, subsystemEditor);
        } else {
            // cleanup values from another diagram than the current
            Diagram foundDiagram = null;
            // When the last path's arrows are not all in this diagram, its labels are cleared in
            // the first project diagram that holds all of those arrows; if no diagram does,
            // nothing is cleared.
            for (Iterator it = screenState.getModel().getProject().findElementsByClass(
                    Diagram.class).iterator(); it.hasNext(); ) {
                Diagram nextDiagram = (Diagram) it.next();
                if (ModelUtilities.containsAllArrowRefs(nextDiagram, currentPath
                        .getEdges())) {
                    foundDiagram = nextDiagram;
                    break;
                }
            }
            if (foundDiagram != null)
                updateLoopLabels(foundDiagram, subsystemEditor);
        }

        // now show label for computed path
        Scenario scenario = ModelUtilities.getScenario(diagram);
        // The given path is mapped to a path in this diagram's scenario model, and the label is
        // found or created on that path.
        IPath labelPath = DiagramUtilities.getOrCreatePath(scenario.getModel(),
                path);
        
        GraphLayout.showLoopLabel(diagram, labelPath);
    }

    public static void updateLoopLabels(Diagram diagram,
        SubsystemEditor subsystemEditor) {
        // Invisible labels are left alone. A visible label the user has changed is only hidden,
        // which keeps the user's edits; an unchanged one is removed through the editor.
        List loopLabels = diagram.getElementsByClass(LoopLabel.class);
        for (Iterator it = loopLabels.iterator(); it.hasNext(); ) {
            LoopLabel nextLabel = (LoopLabel) it.next();
            if (nextLabel.getVisible()) {
                if (nextLabel.modifiedByUser())
                    nextLabel.setVisible(false);
                else
                    subsystemEditor.removeElement(nextLabel);
            }
        }
    }

    // PRIVATE STUFF

    private static void addNodes(List queue, TreeNode2 root,
        TreeNode2 parent, Iterator nodeit) {

        while (nodeit.hasNext()) {
            addNode(queue, root, parent, (TreeNode2) nodeit.next());
        }
    }

    /**
     * Queues nextNode unless the parent or any of its ancestors holds the same box or an element
     * with the same "ref" property (prune=false), or the box refers to an input factor. For
     * example, in A -> B -> A the second A matches the root and stays unqueued. Returns true when
     * such a match was found.
     */
    private static boolean addNode(List queue, TreeNode2 root,
        TreeNode2 parent, TreeNode2 nextNode) {

        Box element_neighbour = (Box) nextNode.getElement();
        boolean found = false;

        // Input factors are never queued, so they end their branch.
        boolean isInput = (element_neighbour.getRef() instanceof Factor && (((Factor) element_neighbour.getRef())
                .isInput()));

        if (!parent.containsElementOnPath(element_neighbour, false) && !isInput) {
            queue.add(nextNode);
        }

        if (parent.containsElementOnPath(element_neighbour, false)) {
            found = true;
        }

        return found;
    }

    /**
     * Like addNode, but with prune=true, so only the identical factor on the path stops the child
     * from being queued.
     */
    private static void addFactorNode(List queue, TreeNode2 root,
        TreeNode2 parent, TreeNode2 nextNode) {

        Factor element_neighbour = (Factor) nextNode.getElement();
        boolean isInput = (element_neighbour instanceof Factor && element_neighbour
                .isInput());
        if (!parent.containsElementOnPath(element_neighbour, true) && !isInput)
            queue.add(nextNode);
        return;
    }

    /**
     * Expand subsystem box
     */
    private static TreeNode2 expandSubsystem(Box subsystemBox, TreeNode2 parent,
        int treetype, Map diagramindex, int treedepth) {

        // The subsystem node sits one level below parent and has no interaction; its children are
        // added directly below it by addNeighbours.
        TreeNode2 box_node = new TreeNode2(subsystemBox, parent.getDirection(),
            parent.getDepth() + 1, null);

        // At the depth limit the subsystem node is returned without children.
        if (box_node.getDepth() >= treedepth)
            return box_node;

        // Neighbours are looked up for the parent box's factor. If the parent box does not refer
        // to a Factor, the subsystem node stays empty.
        Element2 ref = ((Box) parent.getElement()).getRef();

        if (!(ref instanceof Factor))
            return box_node;

        Factor factor = (Factor) ref;

        Subsystem subsystem = (Subsystem) subsystemBox.getRef();

        List subsystems = subsystem.findElementsByClass(Subsystem.class);

        for (Iterator it = subsystems.iterator(); it.hasNext(); ) {
            Subsystem curSubsystem = (Subsystem) it.next();
            // A subsystem with no diagram yields null here and is skipped.
            Diagram diagram = (Diagram) diagramindex.get(curSubsystem);
            if (diagram != null)
                addNeighbours(box_node, factor, diagram, treetype);
        }

        return box_node;
    }

    /**
     * Put Neighbours into Tree (rolefilter 2: incoming, 1: outgoing)
     */
    private static void addNeighbours(TreeNode2 node,
        Factor factor, Diagram diagram, int rolefilter) {

        // Every box in the diagram that refers to factor contributes its arrows. For example, a
        // box with incoming arrows from G and H gives node two children, G and H, one level
        // deeper. Any rolefilter other than 1 or 2 leaves the list empty and adds no children.
        List boxes = diagram.findElementsByRef(factor, Box.class);
        for (Iterator it = boxes.iterator(); it.hasNext(); ) {
            Box box = (Box) it.next();
            Collection arrows = Collections.EMPTY_LIST;
            if (rolefilter == 2)
                arrows = box.getIncoming();
            else if (rolefilter == 1)
                arrows = box.getOutgoing();

            for (Iterator arrowit = arrows.iterator(); arrowit.hasNext(); ) {
                Arrow arrow = (Arrow) arrowit.next();
                Box neighbour = null;
                if (rolefilter == 2)
                    neighbour = (Box) arrow.getFrom();
                else if (rolefilter == 1)
                    neighbour = (Box) arrow.getTo();

                Interaction interaction = (Interaction) arrow.getRef();

                node.addChild(new TreeNode2(neighbour, node.getDirection(),
                        node.getDepth() + 1, interaction));
            }
        }
    }

    /**
     * Looks for a box with the same factor in other diagrams, so it will be not
     * a ghost box
     */
    private static TreeNode2 findNonGhostBox(Box ghostBox,
        TreeNode2 ghostNode, Interaction interaction) {

        // The ghost box's ref is treated as a Group whose parent element is its subsystem; that
        // subsystem's diagram in the same scenario is searched for boxes with the same ref.
        Group factor = (Group) ghostBox.getRef();
        Subsystem subsystem = (Subsystem) factor.getParentElement();
        Scenario scenario = ModelUtilities.getScenario(factor);
        Diagram diagram = (Diagram) ModelUtilities.findReferenceOfClass(
            subsystem, scenario, Diagram.class);
        List boxes = diagram.getElementsByClassAndProperty(Box.class, "ref",
            factor, 2);

        Box nonGhost = null;
        TreeNode2 nextNode = null;
        // Stops at the first non-ghost box. Returns null when all are ghosts; the callers then
        // skip the box.
        for (Iterator it = boxes.iterator(); it.hasNext() && nonGhost == null;) {
            Box nextBox = (Box) it.next();

            if (!nextBox.getGhost()) {
                // The new node keeps the interaction of the arrow that led to the ghost box, so
                // impact and polarity along the path stay the same.
                nextNode = new TreeNode2(nextBox, ghostNode.getDirection(),
                        ghostNode.getDepth() + 1, interaction);
                nonGhost = nextBox;
            }
        }
        return nextNode;
    }

    private static final boolean isSubsystemBox(Box box) {
        return box.isSubsystem();
    }

    /**
     * Gets the matching looplabel and shows it on the given diagram
     * 
     * @param diagram
     * @param loopPos
     */
    private static void showLoopLabel(Diagram diagram, IPath loopPos) {
        // An existing label that refers to the path in this diagram is reused; a new one is
        // created only when none is found, then it is made visible.
        LoopLabel label = (LoopLabel) ModelUtilities.findReferenceOfClass(
            loopPos, diagram, LoopLabel.class);
        if (label == null) {
            label = DiagramUtilities.createLoopLabel(diagram, loopPos);
        }

        label.setVisible(true);
    }

    /**
     * Distributes the boxes of the given box in the scenario
     * 
     * @param startBox
     *            Startbox
     * @param allBoxes
     *            Distribution mode (true: also the boxes of nested subsystems,
     *            false: only the start box's diagram)
     * @param neighbours
     *            Layout mode (0: vertical start offset 50, otherwise 80)
     */
    public static void layout(Box startBox, boolean allBoxes, int neighbours) {

        // Each layout starts with an empty list of placed factors.
        distribute(startBox, new ArrayList(), allBoxes, neighbours);
    }

    private static void distribute(Box startBox, List drawnFactors,
        boolean allBoxes, int neighbours) {

        // Resets the level and the slot table, then seeds an empty slot list for level 1.
        depth = 1;
        usedSlots.clear();

        List usedSlotsP1 = new ArrayList(1);
        usedSlots.put(1, usedSlotsP1);

        // The start box goes to (50, 50), or to (50, 80) when neighbours is not 0.
        int startX = 50;
        int startY = 50;
        if (neighbours != 0)
            startY = 80;
        // Returns after the reset, and before any box is moved, when there is no start box or it
        // has no ref.
        if (startBox == null || startBox.getRef() == null)
            return;

        if (startBox.isSubsystem()) {
            pushSubsystemBox(startBox.getRef());
        }

        setBoxPosition(startBox, startX, startY);
        drawnFactors.add(startBox.getRef());

        placeNeighbours(drawnFactors, startBox, neighbours);

        if (!allBoxes) {
            // Without allBoxes, subsystem boxes queued during this pass are dropped, so only the
            // start box's diagram is laid out.
            pendingBoxes.clear();
        }

        // Each queued subsystem diagram is laid out by a recursive distribute, which resets the
        // level and slots and may queue more boxes. drawnFactors is cleared first, so factors
        // placed in one diagram do not block them in another.
        while (!pendingBoxes.isEmpty()) {
            Box nextStartBox = (Box) pendingBoxes.pop();
            logger
                    .log(Level.INFO, I18N.get("GUI").getString(
						"GraphUtilities.startDistribution_forSubsystem_{0}",
						nextStartBox.getParentElement()));
            drawnFactors.clear();
            distribute(nextStartBox, drawnFactors, allBoxes, neighbours);
        }
    }

    private static void placeNeighbours(List drawnFactors, Box startBox,
        int neighbours) {

        // Neighbours go one column to the right of startBox. x = depth * 140 - 90 and y = slot *
        // 100 - (100 - startY); at depth 2 with startY 50, slot 1 gives (190, 50) and slot 2 gives
        // (190, 150).
        depth++;

        int xInc = 100;
        int startX = 140;

        int startY = 50;
        if (neighbours != 0)
            startY = 80;

        // First pass: dependency arrows, placing each arrow's source box. The second pass below
        // does the same with cause arrows and their target boxes.
        List arrows = startBox.getDependencies();
        for (int i = 0; i < arrows.size(); i++) {
            Arrow arrow = (Arrow) arrows.get(i);
            Box nextFrom = (Box) arrow.getFrom();
            logger.log(Level.FINE, "GraphUtilities.iterateOverArrows.nextFrom = "
                    + nextFrom);

            // A factor already placed, matched by ref, keeps its position, which keeps loops from
            // being placed twice.
            if (!drawnFactors.contains(nextFrom.getRef())) {
                List usedSlotsP = (List) usedSlots.get(depth);
                if (usedSlotsP == null) {
                    usedSlotsP = new ArrayList(1);
                    usedSlots.put(1, usedSlotsP);
                }
                // Takes the smallest free slot number at this level, starting from 1.
                int x = 1;
                while (usedSlotsP.contains(x))
                    x++;

                usedSlotsP.add(x);
                usedSlots.put(depth, usedSlotsP);
                logger.log(Level.FINE, "GraphUtilities.iterateOverArrows:"
                        + nextFrom + ": add it, x = " + x + ", y = " + depth);

                setBoxPosition(nextFrom, depth * startX - 90, x * xInc
                        - (xInc - startY));

                drawnFactors.add(nextFrom.getRef());

                if (nextFrom.isSubsystem()) {
                    pushSubsystemBox(nextFrom.getRef());
                }

                // Do not work on ghost box as root
                if (nextFrom.isInternal() && !nextFrom.getGhost())
                    placeNeighbours(drawnFactors, nextFrom, neighbours);
            }
            // Bend points are cleared for every arrow, even when its far box was already placed.
            clearArrowCoords(arrow);
        }

        arrows = startBox.getCauses();
        for (int i = 0; i < arrows.size(); i++) {
            Arrow arrow = (Arrow) arrows.get(i);
            Box nextTo = (Box) arrow.getTo();
            logger.log(Level.FINE, "GraphUtilities.iterateOverArrows.nextTo = "
                    + nextTo);

            if (!drawnFactors.contains(nextTo.getRef())) {
                List usedSlotsP = (List) usedSlots.get(depth);
                if (usedSlotsP == null) {
                    usedSlotsP = new ArrayList(1);
                    usedSlots.put(1, usedSlotsP);
                }
                int x = 1;
                while (usedSlotsP.contains(x))
                    x++;

                usedSlotsP.add(x);
                usedSlots.put(depth, usedSlotsP);
                logger
                        .log(Level.FINE, "GraphUtilities.iterateOverArrows:"
                                + nextTo + ": add it, x = " + x + ", y = "
                                + depth);

                setBoxPosition(nextTo, depth * startX - 90, x * xInc
                        - (xInc - startY));

                drawnFactors.add(nextTo.getRef());

                if (nextTo.isSubsystem()) {
                    pushSubsystemBox(nextTo.getRef());
                }

                // Do not work on ghost box as root
                if (nextTo.isInternal() && !nextTo.getGhost())
                    placeNeighbours(drawnFactors, nextTo, neighbours);
            }
            clearArrowCoords(arrow);
        }

        // Restores the level so the caller's next neighbours use its own column.
        depth--;
    }

    private static void clearArrowCoords(Arrow arrow) {
        List oldCoords = arrow.getCoords();
        // Destroys every Coord except the first and the last, leaving a straight arrow between its
        // ends; arrows with two or fewer Coords are left unchanged.
        for (int i = 1; i < oldCoords.size() - 1; i++) {
            ((Coord) oldCoords.get(i)).destroy();
        }
    }

    private static void pushSubsystemBox(Element2 subsystem) {
        // Without a Scenario ancestor, a diagram for the subsystem, or a box in that diagram,
        // nothing is queued.
        Scenario scenario = (Scenario) subsystem
                .getAncestorByClass(Scenario.class);
        if (scenario != null) {
            List diagrams = scenario.findElementsByRef(subsystem,
                Diagram.class);
            if (diagrams.size() > 0) {
                Diagram diagram = (Diagram) diagrams.get(0);
                List boxes = diagram.getElementsByClass(Box.class);
                if (boxes.size() > 0) {
                    Box subsystemBox = (Box) boxes.get(0);

                    // The box whose name matches the diagram's name is preferred; otherwise the
                    // diagram's first box is used.
                    List mainBoxes = diagram.getElementsByClassAndProperty(
                        Box.class, "name", diagram.getName(),
                        2);
                    if (mainBoxes.size() > 0)
                        subsystemBox = (Box) mainBoxes.get(0);

                    pendingBoxes.push(subsystemBox);
                }
            }
        }
    }

    private static void setBoxPosition(Box box, int xPos, int yPos) {
        // Destroys each existing Coord child of the box before adding a single new one with the
        // given position.
        List coords = box.getElementsByClass(Coord.class);
        for (int i = 0; i < coords.size(); i++) {
            Coord coord = (Coord) coords.get(i);
            coord.destroy();
        }
        Coord coord = new Coord();
        coord.setXpos(xPos);
        coord.setYpos(yPos);
        box.addElement(coord);
    }

}
