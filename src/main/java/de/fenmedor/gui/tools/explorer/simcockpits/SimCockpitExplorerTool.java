/*
 * Shows the scenario's simulation cockpits as a Swing tree and keeps the tree in step with the
 * model. clearFilter rebuilds the whole tree through buildNodes. The CockpitListener created in
 * initialize patches single nodes when cockpits are attached, detached or changed. Both paths rely
 * on nodesByElement, which maps each model element to its tree node. Mouse handlers open cockpit
 * sheets and move a cockpit dropped onto another inside an undo transaction, and filter shows only
 * cockpits whose names match a wildcard. initialize must run first, because it creates the
 * listener, the maps and the popup handler the other methods use.
 */
package de.fenmedor.gui.tools.explorer.simcockpits;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.explorer.AbstractExplorerTool;
import de.fenmedor.gui.tools.explorer.ModelElementNode;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.CockpitListener;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimCockpitContainer;
import de.fenmedor.model.visitors.ElementVisitor;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.text.WildcardPattern;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
class SimCockpitExplorerTool extends AbstractExplorerTool implements SimCockpitExplorerView {

	/**
	 * mouseDragged sets dragging and the next mouseMoved consumes it, so that is where the drop
	 * happens; the tree's key listener keeps shiftDown in step with the Shift key.
	 */
	private boolean dragging = false, shiftDown = false;

	// node being dragged and its original parent; with shift held the
	// dragged node is dropped as a child of the target node
	private ModelElementNode draggedNode = null, dragParentNode = null;

	@Override
	public void initialize() {
		super.initialize();
		// The context menu object doubles as keyHandler; mousePressed calls its showPopup on a
		// right click.
		keyHandler = new SimCockpitContextMenu(tree, screenState);
		// This one listener instance is stored in model and attached by registerListeners to the
		// scenario and to every cockpit.
		model = new CockpitListener() {
			@Override
			public void detachCockpit(SimCockpitContainer container, SimCockpit simcockpit) {
				DefaultMutableTreeNode node2 = getNodeFor(container);
				if (node2 == null)
					return;
				// A cockpit that has no node in the tree is ignored.
				ModelElementNode child = nodesByElement.get(simcockpit);
				if (child == null)
					return;
				// The cockpit also loses the listener, so events about its own nested cockpits
				// stop reaching the tree.
				simcockpit.removeSimCockpitListener((CockpitListener) SimCockpitExplorerTool.this.model);
				nodesByElement.remove(simcockpit);
				try {
					child.removeFromParent();
				}
				catch (Exception e) {
					// ignore
				}
				// The redraw starts at the container node because its child list has changed.
				treeModel.nodeStructureChanged(node2);
			}

			@Override
			public void attachCockpit(SimCockpitContainer container, SimCockpit simcockpit) {
				DefaultMutableTreeNode node2 = getNodeFor(container);
				if (node2 == null)
					return;
				// Duplicates are detected by display text, not by identity: if any child's label
				// equals the cockpit's name, nothing is added.
				for (Enumeration enumeration = node2.children(); enumeration.hasMoreElements();) {
					ModelElementNode debugTreeNode = (ModelElementNode) enumeration.nextElement();
					if (simcockpit.getName().equals(debugTreeNode.toString()))
						return;
				}
				ModelElementNode treenode = new ModelElementNode(simcockpit);
				simcockpit.addSimCockpitListener((CockpitListener) SimCockpitExplorerTool.this.model);
				nodesByElement.put(simcockpit, treenode);
				// With, say, 3 existing children the node is inserted at index 3, that is, after
				// the last child.
				int i2 = node2.getChildCount();
				if (i2 >= 0) {
					node2.insert(treenode, i2);
				} else {
					node2.add(treenode);
				}
				treeModel.nodeStructureChanged(node2);
				// Nested cockpits are attached recursively with this cockpit as their container;
				// its node is already in nodesByElement, so getNodeFor finds it.
				for (Object simcockpit2 : simcockpit.getSimcockpits()) {
					attachCockpit(simcockpit, (SimCockpit) simcockpit2);
				}
			}

			@Override
			public void elementChanged(Element2 elem) {
				// Only the row of the changed element is refreshed; an element without a node is
				// ignored.
				ModelElementNode treenode = nodesByElement.get(elem);
				if (treenode != null) {
					treeModel.nodeChanged(treenode);
				}
			}

			public void elementChanged(Element2 element, boolean removed) {
			}

			@Override
			public void attachElement(SimCockpitContainer parent, Element2 element) {
				DefaultMutableTreeNode root = getNodeFor(parent);
				if (root == null)
					return;
				// Only an element that already has a node triggers a refresh; the refresh starts
				// at a node that covers both the target container and the element's current
				// parent.
				ModelElementNode elementChildNode = nodesByElement.get(element);
				DefaultMutableTreeNode elementChildParent = elementChildNode != null
						? (DefaultMutableTreeNode) elementChildNode.getParent() : null;
				DefaultMutableTreeNode structuredUpdateStartNode = root;
				DefaultMutableTreeNode parentNext = root;

				if (elementChildNode != null) {
					// isNodeAncestor also holds when the old parent is root itself; then the
					// upward walk never meets it and the refresh starts at root.
					if (root.isNodeAncestor(elementChildParent)) {
						parentNext = root;
						while ((parentNext = (DefaultMutableTreeNode) parentNext.getParent()) != null) {
							if (parentNext == elementChildParent) {
								structuredUpdateStartNode = elementChildParent;
							}
						}
					} else {
						// Otherwise the refresh starts at the nearest common ancestor above root.
						structuredUpdateStartNode = findAncestorBelow(root, elementChildParent);
					}
					treeModel.nodeStructureChanged(structuredUpdateStartNode);
				}
			}

			// Walks up from nodeA's parent and returns the first node that is nodeB or one of its
			// ancestors, i.e. their nearest common ancestor strictly above nodeA, or null if none
			// exists.
			private DefaultMutableTreeNode findAncestorBelow(DefaultMutableTreeNode nodeA, DefaultMutableTreeNode nodeB) {
				DefaultMutableTreeNode parentNext = null;
				for (parentNext = nodeA; (parentNext = (DefaultMutableTreeNode) parentNext.getParent()) != null;) {
					if (nodeB.isNodeAncestor(parentNext))
						return parentNext;
				}
				return null;
			}
		};
		// clearFilter below calls clear on this map and put on expandedSubsystems, so both maps
		// must exist before that call.
		nodesByElement = new HashMap<Element2, ModelElementNode>();
		expandedSubsystems = new HashMap<Object, Boolean>();

		actionRegistry.registerAction(new ToggleSimCockpitExplorerAction(contextManager, appFrame, this, screenState));

		// The tree is configured and filled before registerListeners attaches the cockpit listener
		// to the scenario and its cockpits.
		configureTree();
		addScenarioListener();
		addTreeListeners();
		clearFilter(false);
		registerListeners();
	}

	/**
	 * Rebuilds the unfiltered tree with the scenario node under the root and its cockpits below
	 * it, then swaps nodesByElement for the newly built map so the listener finds only current
	 * nodes.
	 */
	@Override
	protected void clearFilter(boolean list) {
		// buildNodes reads this flag to decide whether found cockpits go under the root or under
		// the scenario node.
		suppressSelection = ModelerSettings.isModelExplorerHierarchyMode();
		selectedItems = null;

		if (filterField != null) {
			filterField.setText("");
		}

		tree.setBackground(Color.WHITE);

		// Clear all nodes
		rootNode.removeAllChildren();

		Map<Element2, ModelElementNode> newNodesByElement = new HashMap<Element2, ModelElementNode>();

		Scenario scenario = contextManager.getScenario();
		// Only a non-list rebuild marks the scenario as expanded; the call from filter passes
		// true.
		if (!list) {
			expandedSubsystems.put(scenario, true);
		}
		ModelElementNode scenarioNode = new ModelElementNode(scenario);
		setEnabledFor(scenarioNode, scenario);
		rootNode.add(scenarioNode);
		newNodesByElement.put(scenario, scenarioNode);

		buildNodes(scenarioNode, scenario, newNodesByElement);

		nodesByElement.clear();
		nodesByElement = newNodesByElement;

		treeModel.nodeStructureChanged(rootNode);
		tree.expandRow(0);
	}

	private void addTreeListeners() {
		tree.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				// Each press clears any pending drag; a new drag source is recorded only for a
				// single non-popup click on a cockpit.
				draggedNode = dragParentNode = null;
				int posx = e.getX();
				int posy = e.getY();

				TreePath tp = tree.getPathForLocation(posx, posy);
				if (tp == null)
					return;

				ModelElementNode node = (ModelElementNode) tp.getLastPathComponent();

				if (node == null)
					return;

				Object userObject = node.getUserObject();

				boolean showPopup = false;
				// Popup auf Rechtsklick bzw. Popup-Trigger
				if (MouseUtilities.isPopupOrRightClick(e)) {
					TreePath[] selPaths = tree.getSelectionPaths();

					// The selection changes only if isPathSelected reports the clicked path as not
					// among the selected paths.
					if (!isPathSelected(selPaths, tp)) {
						tree.setSelectionPath(tp);
					}

					keyHandler.showPopup(posx, posy);

					draggedNode = dragParentNode = null;
					showPopup = true;

				}

				if (userObject instanceof SimCockpit) {

					// For a single plain click, createSheetView is called for each open sheet
					// whose abstraction is this very cockpit (identity comparison), and the node
					// becomes the drag source.
					if (e.getClickCount() == 1 && !showPopup) {
						SheetTool sheetTool = componentFactory.findTool("SimCockpitTool");

						ISheet[] sheets = sheetTool.getSheets();

						for (int i = 0; i < sheets.length; i++) {
							Object abstraction = sheets[i].getAbstraction();
							if (abstraction == userObject) {
								sheetTool.createSheetView(abstraction);
							}
						}

						draggedNode = (ModelElementNode) tp.getLastPathComponent();
						dragParentNode = (ModelElementNode) draggedNode.getParent();
					} else {
						// A double click opens the cockpit even when no sheet is open for it yet.
						if (e.getClickCount() == 2) {
							openSimCockpit((SimCockpit) userObject);
						}
					}

				}

			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a click with Shift held changes the selection here, and it selects just the
				// clicked row.
				if (!shiftDown)
					return;
				int posx = e.getX();
				int posy = e.getY();

				TreePath tp = tree.getPathForLocation(posx, posy);
				if (tp == null)
					return;

				ModelElementNode node = (ModelElementNode) tp.getLastPathComponent();

				if (node == null)
					return;

				tree.setSelectionPath(tp);

			}

		});

		tree.addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				// The drop is done on the first mouse move after a drag rather than on release;
				// dragging is reset at once, so one drag moves at most once.
				if (!dragging)
					return;
				dragging = false;
				int posx = e.getX();
				int posy = e.getY();

				TreePath tp = tree.getPathForLocation(posx, posy);
				if (tp == null)
					return;

				ModelElementNode node = (ModelElementNode) tp.getLastPathComponent();

				if (node != null) {

					Object userObject = node.getUserObject();

					// Only a cockpit target other than the dragged node accepts a drop.
					if (userObject instanceof SimCockpit && draggedNode != null && draggedNode != node) {

						Object draggedObject = draggedNode.getUserObject();

						int insertIndex = 0;

						// insertIndex stays 0 unless the target has no nested cockpits; then it is
						// the target's position among its siblings, e.g. 2 for the third child.
						if (((SimCockpitContainer) userObject).getSimcockpits().size() < 1)
							insertIndex = indexInParent(node);
						ModelElementNode newParent = (ModelElementNode) node.getParent();
						// With Shift held the target itself becomes the new parent instead of the
						// target's parent.
						if (shiftDown)
							newParent = node;

						// indexInParent returns -1 when the target is not under a parent, and then
						// no move happens.
						if (newParent != null && insertIndex >= 0) {

							// The tree node is moved directly only when the dragged cockpit has no
							// children; with Shift it is appended and the index becomes the new
							// parent's cockpit count.
							if (((SimCockpitContainer) draggedObject).getSimcockpits().size() == 0) {
								if (shiftDown) {
									newParent.add(draggedNode);
									insertIndex = ((SimCockpitContainer) newParent.getUserObject()).getSimcockpits().size();
								} else {
									newParent.insert(draggedNode, insertIndex);
								}
							}

							SimCockpitContainer sp = (SimCockpitContainer) newParent.getUserObject();
							SimCockpitContainer origSp = (SimCockpitContainer) dragParentNode.getUserObject();

							if (draggedObject instanceof SimCockpit) {

								// The move is recorded in the new parent's undo storage; a failure
								// aborts the transaction, and end runs in every case.
								UndoStorage storage = ((Group) sp).getStorage();

								String undoText = I18N.get("Undo").getString("SimCockpitExplorerTool.moveSimcockpit");
								UndoTransaction undo = storage.createEdit(undoText, true);
								try {
									origSp.moveSimcockpit((SimCockpit) draggedObject, insertIndex, sp);
									selectElement((Element2) draggedObject);
								}
								catch (Exception ex) {
									undo.abort(ex, undoText);
								}
								finally {
									undo.end();
								}
							}
						}
						draggedNode = dragParentNode = null;
					}
				}
				dragging = false;
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				dragging = true;
				super.mouseDragged(e);
			}

		});

		// Swing delivers key events only to the focused component, so shiftDown is tracked only
		// while the tree has focus.
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent evt) {
				if (KeyEvent.VK_SHIFT == evt.getKeyCode())
					shiftDown = true;
			}

			@Override
			public void keyReleased(KeyEvent evt) {
				if (KeyEvent.VK_SHIFT == evt.getKeyCode())
					shiftDown = false;
			}
		});

	}

	/**
	 * Compares children by identity and returns the node's position, or -1 when it has no parent
	 * or is not found among the children.
	 */
	private int indexInParent(ModelElementNode node) {
		ModelElementNode parent = (ModelElementNode) node.getParent();
		if (parent == null)
			return -1;
		int cc = parent.getChildCount();
		for (int i = 0; i < cc; i++) {
			if ((ModelElementNode) parent.getChildAt(i) == node)
				return i;
		}
		return -1;
	}

	@Override
	protected ISheet instantiateSheet(Object abstraction) {
		return null;
	}

	private void openSimCockpit(final SimCockpit simCockpit) {
		if (simCockpit == null)
			return;

		SheetTool sheetTool = componentFactory.findTool("SimCockpitTool");
		sheetTool.createSheetView(simCockpit);
	}

	@Override
	public JComponent getPresentation() {
		// The panel is created on the first request and reused after that.
		if (panel == null) {
			panel = createPanel();
		}
		return panel;
	}

	public JTree getTree() {
		return null;
	}

	/**
	 * Adds tree nodes for a container's cockpits. If its list is empty, cockpits found by
	 * getElementsByClass are also added to the container, and their nodes go under the root or
	 * under parentNode depending on suppressSelection. Otherwise each cockpit and each of its
	 * direct children get nodes, and recursion on each child covers the deeper levels.
	 */
	protected void buildNodes(ModelElementNode parentNode, Group parentSystem, Map<Element2, ModelElementNode> newNodesByElement) {

		if (parentSystem instanceof SimCockpitContainer) {
			SimCockpitContainer sp = (SimCockpitContainer) parentSystem;
			List<SimCockpit> cockpits = sp.getSimcockpits();

			if (cockpits.isEmpty()) {
				List<SimCockpit> resultList = parentSystem.getElementsByClass(SimCockpit.class);

				for (SimCockpit cockpit : resultList) {

					// Storing the found cockpits in the container means later rebuilds take the
					// list branch.
					sp.addSimcockpits(cockpit);
					ModelElementNode node = new ModelElementNode(cockpit);
					newNodesByElement.put(cockpit, node);
					if (!suppressSelection)
						rootNode.add(node);
					else
						parentNode.add(node);
				}
			} else {

				for (int i = 0; i < cockpits.size(); i++) {

					SimCockpit cockpit = cockpits.get(i);
					ModelElementNode node = new ModelElementNode(cockpit);
					newNodesByElement.put(cockpit, node);
					parentNode.add(node);

					List<SimCockpit> subSimCockpits = cockpit.getSimcockpits();

					for (int j = 0; j < subSimCockpits.size(); j++) {

						SimCockpit subCockpit = subSimCockpits.get(j);

						ModelElementNode subNode = new ModelElementNode(subCockpit);
						newNodesByElement.put(subCockpit, subNode);
						node.add(subNode);
						buildNodes(subNode, subCockpit, newNodesByElement);

					}

				}
			}
		}

	}

	/**
	 * Shows only the given elements. They are listed flat under the root when suppressSelection is
	 * off; otherwise each element is nested under the Scenario parents found by walking up its
	 * parent chain. An ancestor node that already exists is reused.
	 */
	protected void showElements(List<Element2> elements) {
		suppressSelection = ModelerSettings.isModelExplorerHierarchyMode();
		selectedItems = elements;

		// The tinted background marks the filtered view; clearFilter restores white.
		tree.setBackground(new Color(250, 245, 245));

		rootNode.removeAllChildren();
		nodesByElement.clear();

		List<ModelElementNode> modelNodes = new ArrayList<ModelElementNode>();
		if (!suppressSelection) {
			for (Element2 e : elements) {
				rootNode.add(new ModelElementNode(e));
			}
		} else {
			nextElement: for (Element2 e : elements) {
				if (!nodesByElement.containsKey(e)) {
					ModelElementNode n = new ModelElementNode(e);
					modelNodes.add(n);
					// A node is marked when its element is a key in expandedSubsystems.
					n.setMarked(expandedSubsystems.containsKey(e));
					nodesByElement.put(e, n);
					Element2 parent = e.getParentElement();
					while (parent instanceof Scenario) {
						ModelElementNode parentNode = nodesByElement.get(parent);
						if (parentNode != null) {
							parentNode.add(n);
							// Once attached to an existing ancestor node the chain is already
							// under the root, so the loop moves on to the next element.
							continue nextElement;
						} else {
							parentNode = new ModelElementNode(parent);
							parentNode.setMarked(expandedSubsystems.containsKey(parent));
							nodesByElement.put(parent, parentNode);
							parentNode.add(n);
							n = parentNode;
							parent = parent.getParentElement();
						}
					}
					rootNode.add(n);
				}
			}
		}

		treeModel.nodeStructureChanged(rootNode);

		if (!suppressSelection) {
			tree.expandRow(0);
		} else {
			for (Iterator<ModelElementNode> i = modelNodes.iterator(); i.hasNext();) {
				ModelElementNode n = i.next();
				// JTree.expandPath has no effect on a leaf, so a leaf's parent path is expanded
				// instead.
				if (n.isLeaf()) {
					n = (ModelElementNode) n.getParent();
				}
				TreePath path = new TreePath(n.getPath());
				tree.expandPath(path);
			}
		}
	}

	/**
	 * Also called after rename events, so the current scenario and its cockpits get the listener.
	 */
	void registerListeners() {
		Scenario scenario = contextManager.getScenario();

		scenario.addSimCockpitListener((CockpitListener) model);

		List<SimCockpit> cockpitResult = scenario.findElementsByClass(SimCockpit.class);

		for (SimCockpit cockpit : cockpitResult) {
			cockpit.addSimCockpitListener((CockpitListener) model);
		}
	}

	private DefaultMutableTreeNode getNodeFor(SimCockpitContainer parent) {
		return nodesByElement.get(parent);
	}

	/**
	 * On a scenario or project rename both caches are emptied, the tree is rebuilt and the
	 * listener is attached to the current scenario.
	 */
	private void addScenarioListener() {
		contextManager.addContextListener(new ModelAdapter() {
			@Override
			public void scenarioRenamed(Scenario oldScenario, Scenario newScenario) {
				expandedSubsystems.clear();
				nodesByElement.clear();
				clearFilter(false);
				registerListeners();
			}

			@Override
			public void projectRenamed(Project oldProject, Project newProject) {
				expandedSubsystems.clear();
				nodesByElement.clear();
				clearFilter(false);
				registerListeners();
			}
		});
	}

	@Override
	public void filter(String filter) {
		// Stars are added at both ends so the text matches anywhere in a name: "eng" becomes
		// "*eng*", while "*eng" gains only a trailing star. Null or empty text restores the full
		// tree.
		if (filter != null && !filter.equals("")) {
			if (filter.charAt(0) != '*') {
				filter = '*' + filter;
			}
			if (filter.charAt(filter.length() - 1) != '*') {
				filter = filter + '*';
			}
			applyFilter(new WildcardPattern(filter, true, false), true);
		} else {
			clearFilter(true);
		}
	}

	public void applyFilter(WildcardPattern m, boolean forScenario) {
		ArrayList<Element2> elements = new ArrayList<Element2>();
		// With forScenario false nothing is collected, so an empty list is shown.
		if (forScenario) {
			collectMatching(m, elements, contextManager.getScenario(), forScenario);
		}
		showElements(elements);
	}

	private void collectMatching(final WildcardPattern matcher, final List matches, final Group group, boolean forScenario) {
		if (forScenario) {
			// Each element is tested as the visitor leaves it.
			group.accept(new ElementVisitor(new ElementVisitor2() {
				@Override
				public void leaveElement(Element2 element) {
					addIfMatches(element, matcher, matches);
				}
			}) {
				@Override
				public void enterElement(Element2 element) {
					super.enterElement(element);
				}
			});
		}
	}

	private void addIfMatches(Element2 element, WildcardPattern matcher, List list) {
		// Only cockpits are matched, and only by name.
		if (element instanceof SimCockpit) {
			SimCockpit source = (SimCockpit) element;
			if (matcher.matches(source.getName())) {
				list.add(source);
			}
		}
	}

	@Override
	public CockpitListener getSimCockpitListener() {
		// Returns the same listener instance that registerListeners attaches.
		return (CockpitListener) model;
	}

}
