/*
 * Builds trees from the model by breadth-first search: TreeNode2 trees follow arrows between
 * boxes, factor dependencies or nested subsystems, and GraphNode trees follow arrows between
 * boxes. Depth is bounded by the project's maxTree, and the TreeNode2 builders share the static
 * TreeNode2.nodeCount, which each box or factor build resets and checks against a 30000 threshold.
 * The same class also updates loop labels when a path is shown. It also lays out a diagram by
 * giving boxes new coordinates. Layout keeps its progress in the static fields levelSlots, depth
 * and pendingBoxes, which layoutFrom resets and placeNeighbors updates as it recurses.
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
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.util.LogSetup;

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
 * Builds TreeNode graphs for an element.
 * 
 */
public final class GraphUtilities {

	/**
	 * Only the layout methods log through this logger.
	 */
	private static Logger logger = Logger
			.getLogger(GraphUtilities.class.getName());

	/**
	 * Walks breadth-first from source against arrow direction with direction 2. Each dequeued node
	 * collects incoming arrows from every box that findBoxesForRef returns for its box. Every
	 * child is attached to the tree, but addNode decides whether it is queued for further
	 * expansion.
	 */
	public static TreeNode2 buildUpstreamGraph(Box source) {
		// Clears the shared counter read by the 30000 check below, so nodes from an earlier build
		// are not counted.
		TreeNode2.nodeCount = 0;
		int maxTree = -1;
		Project project = (Project) source
				.getAncestorByClass(Project.class);
		if (project != null)
			maxTree = project.getMaxTree();
		// With no project, or a stored limit of zero or less, depth is unlimited; using
		// Integer.MAX_VALUE lets the comparisons below run unchanged.
		if (maxTree <= 0)
			maxTree = Integer.MAX_VALUE;
		// setup queue and its root element
		TreeNode2 root = new TreeNode2(source, 2, 1, null);
		// Taking from index 0 and appending at the end makes this list a FIFO queue, which gives
		// breadth-first order.
		List queue = new ArrayList();
		queue.add(root);

		// Built once per call and handed to expandSubsystemNode for every subsystem box met.
		Map subsysToDiag = mapSubsystemDiagrams(source.getProject());

		while (!queue.isEmpty()) {
			TreeNode2 current = (TreeNode2) queue.remove(0);

			// Nodes at the limit stay as leaves; with maxTree 3 the root has depth 1, its children
			// 2 and grandchildren 3, and those are not expanded.
			if (current.getDepth() >= maxTree)
				continue;

			List factorBoxes = EditingUtilities.findBoxesForRef((Box)current.getElement());
			Iterator factorBoxesIter = factorBoxes.iterator();
			while (factorBoxesIter.hasNext()) {
				Box currentFactor = (Box) factorBoxesIter.next();

				Collection incoming = currentFactor.getIncoming();
				Iterator arrows = incoming.iterator();
				while (arrows.hasNext()) {
					Arrow arrow = (Arrow) arrows.next();
					// The arrow's ref is cast directly, so an arrow whose ref is not an
					// Interaction raises ClassCastException here.
					Interaction interaction = (Interaction) arrow.getRef();
					Box inbox = (Box) arrow.getFrom();
					// Only with unlimited depth, and only when exactly 30000 nodes exist, the user
					// is asked. Answer 0 stores a limit of 5 in the project and restarts the whole
					// build, returning that result. Any other answer continues without a limit.
					if (TreeNode2.nodeCount == 30000
							&& maxTree == Integer.MAX_VALUE) {
						if (LogSetup
								.getErrorHandler()
								.showPrompt("GraphUtilities.askForTreeThreshold_{0}", Integer
											.valueOf(5), true) == 0) {
							project.setMaxTree(5);
							return buildUpstreamGraph(source);
						}
					}
					// A non-internal box stands for a Group. It is replaced by the group's first
					// non-ghost box, and when there is none the arrow adds nothing.
					if (!inbox.isInternal()) {
						TreeNode2 inNode = findGroupNode(inbox, current,
								interaction);

						if (inNode != null) {
							// The child is attached even when addNode declines to queue it, so a
							// box reached again on the same path appears once more as an
							// unexpanded leaf.
							addNode(queue, root, current, inNode);
							current.addChild(inNode);
						}
					} else if (isSubsystemBox(inbox)) {
						TreeNode2 subGraph = expandSubsystemNode(inbox, current,
								root.getDirection(), subsysToDiag, maxTree);
						addNodes(queue, root, current, subGraph.childIterator());
						current.addChild(subGraph);
					} else {
						// A plain internal box becomes a child one level deeper that carries the
						// arrow's interaction.
						TreeNode2 inNode = new TreeNode2(inbox,
								current.getDirection(), current.getDepth() + 1,
								interaction);
						addNode(queue, root, current, inNode);
						current.addChild(inNode);
					}
				}
			}
		}

		return root;
	}

	/**
	 * Diagrams whose ref is not a Subsystem are skipped. When several diagrams reference the same
	 * subsystem, the last one in findElementsByClass order replaces the earlier ones in the map.
	 */
	public static Map mapSubsystemDiagrams(Project project) {
		List diagrams = project.findElementsByClass(Diagram.class);
		Map subDiagMap = new HashMap(diagrams.size());
		Iterator diagramsIter = diagrams.iterator();
		while (diagramsIter.hasNext()) {
			Diagram diagram = (Diagram) diagramsIter.next();
			Element2 diagramref = diagram.getRef();
			if (diagramref instanceof Subsystem) {
				subDiagMap.put((Subsystem) diagramref, diagram);
			}
		}
		return subDiagMap;
	}

	/**
	 * Breadth-first over factor dependencies: each Interaction from getDependencies yields a child
	 * for its from-factor, and the given direction is passed unchanged to every node. It resets
	 * and uses the same 30000 prompt as the box builders.
	 */
	public static TreeNode2 buildFactorGraph(Factor source, int direction) {
		TreeNode2.nodeCount = 0;
		int maxTree = -1;
		Project project = (Project) source
				.getAncestorByClass(Project.class);
		if (project != null)
			maxTree = project.getMaxTree();
		if (maxTree <= 0)
			maxTree = Integer.MAX_VALUE;

		// setup queue and its root element
		TreeNode2 root = new TreeNode2(source, direction, 1, null);
		List queue = new ArrayList();
		queue.add(root);

		while (!queue.isEmpty()) {
			TreeNode2 current = (TreeNode2) queue.remove(0);

			Factor element = (Factor) current.getElement();
			List incoming = element.getDependencies();

			Iterator inmessages = incoming.iterator();
			while (inmessages.hasNext()) {
				Interaction interaction = (Interaction) inmessages.next();
				Factor inbox = (Factor) interaction.getFrom();
				int depth = current.getDepth() + 1;
				// Here the child's depth is tested before it is created, so with maxTree 3
				// children of a depth-3 node are skipped; no node exceeds maxTree.
				if (depth > maxTree)
					continue;
				// Limit exceeded ?
				if (TreeNode2.nodeCount == 30000
						&& maxTree == Integer.MAX_VALUE) {
					if (LogSetup
							.getErrorHandler()
							.showPrompt("GraphUtilities.askForTreeThreshold_{0}", Integer
										.valueOf(5), true) == 0) {
						project.setMaxTree(5);
						return buildFactorGraph(source, direction);
					}
				}
				TreeNode2 inNode = new TreeNode2(inbox, direction,
						depth, interaction);
				// Input factors and factors already on the path are attached but not queued.
				addFactorNode(queue, root, current, inNode);
				current.addChild(inNode);
			}
		}

		return root;

	}

	/**
	 * Tree of the boxes whose arrows lead into source, kind 2 (cause tree).
	 */
	public static GraphNode buildIncomingTree(Box source) {
		return buildBoxTree(source, 2);
	}

	/**
	 * Tree of the boxes the arrows of source lead to, kind 1 (use tree).
	 */
	public static GraphNode buildOutgoingTree(Box source) {
		return buildBoxTree(source, 1);
	}

	/**
	 * Breadth-first over the arrows of the boxes; a box already on the path from the root is not
	 * expanded again. Depth is limited by the project's maxTree; zero or negative means unlimited.
	 */
	private static GraphNode buildBoxTree(Box source, int kind) {
		int maxTree = -1;
		Project project = (Project) source.getAncestorByClass(Project.class);
		if (project != null)
			maxTree = project.getMaxTree();
		if (maxTree <= 0)
			maxTree = Integer.MAX_VALUE;
		GraphNode root = new GraphNode(source, kind);
		List queue = new ArrayList();
		queue.add(root);
		while (!queue.isEmpty()) {
			GraphNode current = (GraphNode) queue.remove(0);
			// Nodes at distance maxTree or more are kept as leaves.
			if (current.getDistance() >= maxTree)
				continue;
			Box box = (Box) current.getElement();
			// Kind 2 follows incoming arrows to their from-boxes; any other kind follows outgoing
			// arrows to their to-boxes.
			Iterator arrows = (kind == 2 ? box.getIncoming() : box.getOutgoing()).iterator();
			while (arrows.hasNext()) {
				Arrow arrow = (Arrow) arrows.next();
				Box next = (Box) (kind == 2 ? arrow.getFrom() : arrow.getTo());
				// A box already among the ancestors is skipped entirely rather than kept as a
				// leaf, which ends cycles. The same box can still appear on separate branches.
				if (next == null || current.hasAncestorElement(next))
					continue;
				// A ref of another class gives a null interaction here instead of a cast failure.
				Interaction interaction = (arrow.getRef() instanceof Interaction) ? (Interaction) arrow.getRef() : null;
				GraphNode node = new GraphNode(next, kind, current.getDistance() + 1, interaction);
				current.addChild(node);
				queue.add(node);
			}
		}
		return root;
	}

	/**
	 * Mirror of buildUpstreamGraph along outgoing arrows with direction 1. It applies the same
	 * depth limit, threshold prompt, group, subsystem and queueing rules to the to-box of each
	 * arrow.
	 */
	public static TreeNode2 buildDownstreamGraph(Box source) {
		TreeNode2.nodeCount = 0;
		int maxTree = -1;
		Project project = (Project) source
				.getAncestorByClass(Project.class);
		if (project != null)
			maxTree = project.getMaxTree();
		if (maxTree <= 0)
			maxTree = Integer.MAX_VALUE;

		// setup queue and its root element
		TreeNode2 root = new TreeNode2(source, 1, 1, null);
		List queue = new ArrayList();
		queue.add(root);

		Map subsysToDiag = mapSubsystemDiagrams(source.getProject());

		while (!queue.isEmpty()) {
			TreeNode2 current = (TreeNode2) queue.remove(0);

			if (current.getDepth() >= maxTree)
				continue;

			List factorBoxes = EditingUtilities.findBoxesForRef((Box)current.getElement());
			Iterator factorBoxesIter = factorBoxes.iterator();
			while (factorBoxesIter.hasNext()) {
				Box currentFactor = (Box) factorBoxesIter.next();

				Collection outgoing = currentFactor.getOutgoing();

				Iterator arrows = outgoing.iterator();
				while (arrows.hasNext()) {
					Arrow arrow = (Arrow) arrows.next();
					Interaction interaction = (Interaction) arrow.getRef();
					Box toBox = (Box) arrow.getTo();
					// Limit exceeded ?
					if (TreeNode2.nodeCount == 30000
							&& maxTree == Integer.MAX_VALUE) {
						if (LogSetup
								.getErrorHandler()
								.showPrompt("GraphUtilities.askForTreeThreshold_{0}", Integer
											.valueOf(5), true) == 0) {
							project.setMaxTree(5);
							return buildDownstreamGraph(source);
						}
					}
					if (!toBox.isInternal()) {
						TreeNode2 toNode = findGroupNode(toBox, current,
								interaction);

						if (toNode != null) {
							addNode(queue, root, current, toNode);
							current.addChild(toNode);
						}
					} else if (isSubsystemBox(toBox)) {
						TreeNode2 toNode = expandSubsystemNode(toBox, current,
								root.getDirection(), subsysToDiag, maxTree);
						addNodes(queue, root, current, toNode.childIterator());
						current.addChild(toNode);
					} else {
						TreeNode2 toNode = new TreeNode2(toBox,
								root.getDirection(),
								current.getDepth() + 1, interaction);
						addNode(queue, root, current, toNode);
						current.addChild(toNode);
					}
				}
			}
		}

		return root;
	}

	/**
	 * Builds the tree of nested subsystems with direction 3. It has no depth limit and does not
	 * touch nodeCount.
	 */
	public static TreeNode2 buildSubsystemGraph(Subsystem source) {
		// setup queue and its root element
		TreeNode2 root = new TreeNode2(source, 3);
		List queue = new ArrayList();
		queue.add(root);

		while (!queue.isEmpty()) {
			TreeNode2 current = (TreeNode2) queue.remove(0);

			List subsystems = ((Subsystem) current.getElement())
					.getElementsByClass(Subsystem.class);
			Iterator it = subsystems.iterator();
			while (it.hasNext()) {
				Subsystem in = (Subsystem) it.next();
				if (in != null) {
					TreeNode2 inNode = new TreeNode2(in, 3);
					// The check runs before inNode is attached. A subsystem already in the tree is
					// still added as a child but not queued again, so repeated nesting ends as a
					// leaf.
					if (!root.containsElement(in))
						queue.add(inNode);
					current.addChild(inNode);
				}
			}
		}

		return root;
	}

	/**
	 * With a null path nothing happens. Otherwise loop labels are cleared in the diagram that
	 * holds the editor's current path, and then the label for path is made visible in the given
	 * diagram.
	 */
	public static void showPath(Diagram diagram, IPath path,
			SubsystemEditor subsystemEditing, ScreenState2 editor) {
		DiagramCellFactory diagramEditing = (DiagramCellFactory) editor
				.getMethods().findComponent("DiagramEditing");
		IPath foundPath = diagramEditing.getPath();

		if (path != null) {
			// If the editor has no current path, or the given diagram holds all of its arrow refs,
			// the given diagram's labels are cleared. Otherwise the first project diagram holding
			// them all is cleared, and if none does, none is.
			if (foundPath == null || ModelUtilities.containsAllArrowRefs(diagram, foundPath.getEdges())) {
				showLoopLabels(diagram, subsystemEditing);
			} else {
				Diagram foundDiagram = null;
				Iterator diagramsIter = editor.getModel()
						.getProject().findElementsByClass(Diagram.class)
						.iterator();
				while (diagramsIter.hasNext()) {
					Diagram currentDiagram = (Diagram) diagramsIter.next();
					if (ModelUtilities.containsAllArrowRefs(currentDiagram, foundPath.getEdges())) {
						foundDiagram = currentDiagram;
						break;
					}
				}
				if (foundDiagram != null)
					showLoopLabels(foundDiagram, subsystemEditing);
			}
			Scenario scenario = ModelUtilities.getScenario(diagram);
			// The label is looked up for the path instance returned from the scenario's model,
			// which may differ from the one passed in.
			path = DiagramUtilities.getOrCreatePath(scenario.getModel(), path);
			ensureVisibleLoopLabel(diagram, path);
		}
	}

	/**
	 * Only visible labels change: those edited by the user are hidden so their edits survive, and
	 * the rest are removed through subsystemEditing.
	 */
	public static void showLoopLabels(Diagram diagram,
			SubsystemEditor subsystemEditing) {
		List allLoopLabels = diagram.getElementsByClass(LoopLabel.class);
		Iterator loopsI = allLoopLabels.iterator();
		while (loopsI.hasNext()) {
			LoopLabel loopLabel = (LoopLabel) loopsI.next();
			if (loopLabel.getVisible()) {
				if (loopLabel.modifiedByUser())
					loopLabel.setVisible(false);
				else
					subsystemEditing.removeElement(loopLabel);
			}
		}
	}

	private static void addNodes(final List queue, final TreeNode2 root,
			final TreeNode2 current, Iterator children) {
		while (children.hasNext()) {
			TreeNode2 node = (TreeNode2) children.next();
			addNode(queue, root, current, node);
		}
	}

	/**
	 * Returns true when the node's box is already on the path to current. In that case the node is
	 * not queued, so expansion stops at a cycle.
	 */
	private static boolean addNode(final List queue, final TreeNode2 root,
			final TreeNode2 current, final TreeNode2 node) {
		Box inNodeBox = (Box) node.getElement();
		boolean currentMatches = false;

		boolean factorMatches = inNodeBox.getRef() instanceof Factor
				&& ((Factor) inNodeBox.getRef()).isInput();
		// A box whose ref is an input Factor is also not queued, so input factors end branches.
		if (!current.containsElementOnPath(inNodeBox, false) && !factorMatches) {
			queue.add(node);
		}

		if (current.containsElementOnPath(inNodeBox, false)) {
			currentMatches = true;
		}
		return currentMatches;
	}

	private static void addFactorNode(final List queue, final TreeNode2 root,
			final TreeNode2 current, final TreeNode2 node) {
		Factor inbox = (Factor) node
				.getElement();

		boolean factorMatches = inbox instanceof Factor
				&& inbox.isInput();
		if (!current.containsElementOnPath(inbox, true) && !factorMatches) {
			queue.add(node);
		}
	}

	/**
	 * Returns a node one level below current for the subsystem box, with no interaction. It gets
	 * children only when it is below maxTree and current's box refers to a Factor. Each Subsystem
	 * found under the box's subsystem ref that has a diagram in subsysToDiag contributes arrows
	 * through addFactorArrows.
	 */
	private static TreeNode2 expandSubsystemNode(Box inbox,
			TreeNode2 current, int mode, Map subsysToDiag, int maxTree) {
		TreeNode2 newNode = new TreeNode2(inbox,
				current.getDirection(), current.getDepth() + 1, null);
		if ( newNode.getDepth() >= maxTree)
			return newNode;
		final Element2 currentRef = ((Box) current.getElement()).getRef();
		// expand flow operations
		if (currentRef instanceof Factor) {
			Factor factor = (Factor) currentRef;
			final Subsystem subRef = (Subsystem) inbox.getRef();
			final List subsItemList = subRef
					.findElementsByClass(Subsystem.class);
			final Iterator subsI = subsItemList.iterator();
			while (subsI.hasNext()) {
				Subsystem subsystem = (Subsystem) subsI.next();
				Diagram diagram = (Diagram) subsysToDiag.get(subsystem);
				if (diagram != null)
					addFactorArrows(newNode, factor, diagram, mode);
			}
		}
		return newNode;
	}

	/**
	 * For each box in diagram whose ref is factor, adds one child per arrow one level below
	 * parent. Mode 2 uses incoming arrows and their from-boxes, mode 1 uses outgoing arrows and
	 * their to-boxes, and any other mode leaves the list empty.
	 */
	private static void addFactorArrows(TreeNode2 parent, Factor factor,
			Diagram diagram, int mode) {
		List rootBoxes = diagram.findElementsByRef(factor, Box.class);
		Iterator rootBoxesIter = rootBoxes.iterator();
		while (rootBoxesIter.hasNext()) {
			Box rootBox = (Box) rootBoxesIter.next();
			Collection arrows = Collections.EMPTY_LIST;
			if (mode == 2) {
				arrows = rootBox.getIncoming();
			} else if (mode == 1) {
				arrows = rootBox.getOutgoing();
			}
			Iterator iter = arrows.iterator();
			while (iter.hasNext()) {
				Arrow arrow = (Arrow) iter.next();
				Box in = null;
				if (mode == 2) {
					in = (Box) arrow.getFrom();
				} else if (mode == 1) {
					in = (Box) arrow.getTo();
				}
				Interaction interaction = (Interaction) arrow.getRef();
				TreeNode2 node = new TreeNode2(in,
						parent.getDirection(), parent.getDepth() + 1,
						interaction);
				parent.addChild(node);
			}
		}
	}

	/**
	 * Looks up the diagram of the group's parent subsystem within the group's scenario and returns
	 * a node for the first box there whose ref is the group and which is not a ghost. It returns
	 * null when every such box is a ghost or none exists.
	 */
	private static TreeNode2 findGroupNode(Box inputbox,
			TreeNode2 currentNode, Interaction interaction) {
		Group group = (Group) inputbox.getRef();
		Scenario scenario = ModelUtilities.getScenario(group);
		Subsystem parent = (Subsystem) group.getParentElement();
		Element2 ref = ModelUtilities.findReferenceOfClass(parent, scenario, Diagram.class);
		Diagram diagram = (Diagram) ref;
		List boxes = diagram.getElementsByClassAndProperty(Box.class, "ref", group,
				2);
		Iterator boxesIter = boxes.iterator();
		while (boxesIter.hasNext()) {
			Box groupbox = (Box) boxesIter.next();
			if (!groupbox.getGhost())
				return new TreeNode2(groupbox,
						currentNode.getDirection(), currentNode.getDepth() + 1,
						interaction);
		}
		return null;
	};

	private static final boolean isSubsystemBox(Box box) {
		return box.isSubsystem();
	}

	/**
	 * Reuses the loop label that references path in the diagram, or creates one, and in both cases
	 * makes it visible.
	 */
	private static void ensureVisibleLoopLabel(Diagram diagram, IPath path) {
		LoopLabel loopLabel = (LoopLabel) ModelUtilities.findReferenceOfClass(path,
				diagram, LoopLabel.class);
		if (loopLabel == null)
			loopLabel = DiagramUtilities.createLoopLabel(
					diagram, path);
		loopLabel.setVisible(true);
	}

	private GraphUtilities() {
	}

	/**
	 * Starts a layout with an empty visited list. When clearAfterwards is true, boxes queued from
	 * subsystem diagrams are laid out afterwards; when false, they are discarded.
	 */
	public static void layoutDistribution(final Box source,
			final boolean clearAfterwards, final int layout) {
		layoutFrom(source, new ArrayList(), clearAfterwards, layout);
	}

	/**
	 * Maps a recursion level to the slot numbers already taken on it, so boxes on the same level
	 * get distinct y positions.
	 */
	private final static Map levelSlots = new HashMap();

	/**
	 * Current recursion level: layoutFrom sets it to 1, and placeNeighbors raises it on entry and
	 * lowers it on exit.
	 */
	private static int depth = 0;

	/**
	 * Boxes from subsystem diagrams waiting for their own layout, popped last-in first-out.
	 */
	private static final Stack pendingBoxes = new Stack();

	private static void layoutFrom(final Box source, final List visited,
			final boolean clearAfterwards, final int layout) {
		depth = 1;
		levelSlots.clear();
		levelSlots.put(Integer.valueOf(depth), new ArrayList(1));
		// The level state is reset before this check, so even a null source leaves it cleared.
		if (source == null || source.getRef() == null)
			return;
		if (source.isSubsystem()) {
			pushDiagramBox(source.getRef());
		}
		setBoxPosition(source, 50, (layout == 0 ? 50
				: 80));
		// Visited holds refs rather than boxes, so a second box with the same ref is never moved.
		visited.add(source.getRef());
		placeNeighbors(visited, source, layout);

		// Each pending box starts a new layout with visited cleared, and that layout can push
		// further boxes onto the stack.
		if (!clearAfterwards)
			pendingBoxes.clear();
		while (!pendingBoxes.isEmpty()) {
			final Box pendingBox = (Box) pendingBoxes.pop();
			logger.log(
					Level.INFO,
					I18N.get("GUI")
							.getString(
									"GraphUtilities.startDistribution_forSubsystem_{0}",
									pendingBox.getParentElement()));
			visited.clear();
			layoutFrom(pendingBox, visited, clearAfterwards, layout);
		}
	}

	/**
	 * Depth-first placement: dependency arrows are taken to their from-boxes first, then cause
	 * arrows to their to-boxes. Each unvisited neighbour gets the next free slot on the current
	 * level, and internal non-ghost neighbours recurse one level deeper. Every traversed arrow
	 * loses its Coord points, whether or not its neighbour was placed.
	 */
	private static void placeNeighbors(final List visited, final Box source,
			final int layout) {
		depth++;

		final int xdist = 100;
		final int ydist = 140;
		final int ystart = (layout == 0 ? 50 : 80);
		final List travIN = source.getDependencies();
		int position = 1;

		for (int i = 0; i < travIN.size(); i++) {
			final Arrow incomingArrow = (Arrow) travIN.get(i);
			Box nextFrom = (Box) incomingArrow.getFrom();
			logger.log(Level.FINE,
					"GraphUtilities.iterateOverArrows.nextFrom = " + nextFrom);
			if (!visited.contains(nextFrom.getRef())) {

				List slots = (List) levelSlots.get(Integer.valueOf(depth));
				if (slots == null) {
					slots = new ArrayList(1);
					levelSlots.put(Integer.valueOf(position), slots);
				}
				int slot = 1;
				// Picks the smallest free slot from 1 upward; with slots 1 and 2 taken, the box
				// gets 3.
				while (slots.contains(Integer.valueOf(slot))) {
					slot += 1;
				}
				slots.add(Integer.valueOf(slot));
				levelSlots.put(Integer.valueOf(depth), slots);

				logger.log(Level.FINE, "GraphUtilities.iterateOverArrows:"
						+ nextFrom + ": add it, x = " + slot + ", y = " + depth);
				// Level gives x and slot gives y. At level 2, slot 1 and layout 0: x = 2*140-90 =
				// 190 and y = 100-(100-50) = 50. Slot 2 gives y = 150, and with any other layout
				// slot 1 gives y = 80.
				setBoxPosition(nextFrom, (depth * ydist) - 90, (slot
						* xdist - (xdist - ystart)));
				visited.add(nextFrom.getRef());
				if (nextFrom.isSubsystem()) {
					pushDiagramBox(nextFrom.getRef());
				}
				// External or ghost boxes are positioned but their own arrows are not followed.
				if (nextFrom.isInternal() && !nextFrom.getGhost()) {
					placeNeighbors(visited, nextFrom, layout);
				}
			}
			removeArrowCoords(incomingArrow);
		}

		final List travOUT = source.getCauses();
		position = 1;
		for (int i = 0; i < travOUT.size(); i++) {
			final Arrow outgoingArrow = (Arrow) travOUT.get(i);
			Box nextTo = (Box) outgoingArrow.getTo();
			logger.log(Level.FINE,
					"GraphUtilities.iterateOverArrows.nextTo = " + nextTo);
			if (!visited.contains(nextTo.getRef())) {

				List slots = (List) levelSlots.get(Integer.valueOf(depth));
				if (slots == null) {
					slots = new ArrayList(1);
					levelSlots.put(Integer.valueOf(position), slots);
				}
				int slot = 1;
				while (slots.contains(Integer.valueOf(slot))) {
					slot += 1;
				}
				slots.add(Integer.valueOf(slot));
				levelSlots.put(Integer.valueOf(depth), slots);

				logger.log(Level.FINE, "GraphUtilities.iterateOverArrows:"
						+ nextTo + ": add it, x = " + slot + ", y = " + depth);
				setBoxPosition(nextTo, (depth * ydist) - 90, (slot
						* xdist - (xdist - ystart)));
				visited.add(nextTo.getRef());
				if (nextTo.isSubsystem()) {
					pushDiagramBox(nextTo.getRef());
				}
				if (nextTo.isInternal() && !nextTo.getGhost()) {
					placeNeighbors(visited, nextTo, layout);
				}
			}
			removeArrowCoords(outgoingArrow);
		}
		// Restores the caller's level so its remaining neighbours use the caller's slots.
		depth--;
	}

	/**
	 * Destroys every Coord point attached to the arrow.
	 */
	private static void removeArrowCoords(final Arrow arrow) {
		List coords = arrow.getCoords();
		for (int n = 0; n < coords.size(); n++) {
			Coord coo = (Coord) coords.get(n);
			coo.destroy();
		}
	}

	/**
	 * 
	 * TODO covers only one diagram of the subsystem if there are several subsystems of
	 * the same type
	 */
	private static void pushDiagramBox(Element2 from) {
		// Finds the first diagram in the element's scenario that references it. It pushes that
		// diagram's box named like the diagram, or else its first box. Nothing is pushed without a
		// scenario, a diagram or a box.
		Scenario scenario = (Scenario) from.getAncestorByClass(Scenario.class);
		if (scenario != null) {
			List refDiaList = scenario.findElementsByRef(from, Diagram.class);
			if (refDiaList.size() > 0) {
				Diagram refDia = (Diagram) refDiaList.get(0);
				List refDiaBoxList = refDia.getElementsByClass(Box.class);
				if (refDiaBoxList.size() > 0) {
					Box refDiaBox = (Box) refDiaBoxList.get(0);
					List diaBoxes = refDia
							.getElementsByClassAndProperty(Box.class, "name",
									refDia.getName(),
									2);
					if (diaBoxes.size() > 0) {
						refDiaBox = (Box) diaBoxes.get(0);
					}
					pendingBoxes.push(refDiaBox);
				}
			}
		}
	}

	/**
	 * Destroys all Coord children of the box before adding one, so the box ends with the single
	 * new position.
	 */
	private static void setBoxPosition(final Box source, final int x,
			final int y) {
		final List coordinates = source.getElementsByClass(Coord.class);
		for (int i2 = 0; i2 < coordinates.size(); i2++) {
			Coord coo = (Coord) coordinates.get(i2);
			coo.destroy();
		}
		Coord currentCoo = new Coord();
		currentCoo.setXpos(x);
		currentCoo.setYpos(y);
		source.addElement(currentCoo);
	}

}
