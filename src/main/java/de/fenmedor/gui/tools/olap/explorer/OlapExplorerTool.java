/*
 * Hosts a Swing tree that browses OLAP server connections, shown either as the tree of all
 * connections or as a favorites tree, and keeps it in step with the modeler. initialize looks up
 * its collaborators in the children map and registers the OLAP actions. Only when the licence
 * check reports restricted does it also configure the tree, context menu and listeners. connect
 * adds one node per connection under allRoot, saves the connection into the project's exchange and
 * expands the new node while keeping earlier expansions. switchTreeModel swaps the two models and
 * hands expansion state over through expandedState. scrollToSelection follows the diagram
 * selection when linking is on.
 */
package de.fenmedor.gui.tools.olap.explorer;

import com.xduke.xswing.DataTipManager;

import de.fenmedor.LicenceStatus;
import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.swing.DecisiveTree;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.OlapServer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Workstep;
import de.fenmedor.undo.UndoTransaction;

import java.awt.dnd.DropTarget;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.palo.api.Connection;

/**
 * Displays a JPalo-based tree presentation.
 */
public class OlapExplorerTool extends AbstractSingleSheetTool implements OlapConnectionHandler {

	/**
	 * The single visible tree. It starts with a null-rooted model until configureTree sets
	 * allModel or favoritesModel.
	 */
	private final JTree tree = new DecisiveTree(new DefaultTreeModel(null));
	/**
	 * Invisible root whose direct children are one node per connected server; getConnections,
	 * saveExpandedState and scrollToSelection all start from it.
	 */
	private final DefaultMutableTreeNode allRoot = new DefaultMutableTreeNode("All-Root-Node");
	private final DefaultMutableTreeNode favoritesRoot = new DefaultMutableTreeNode("Favorites-Root-Node");
	private final DefaultTreeModel allModel = new DefaultTreeModel(allRoot);
	private final DefaultTreeModel favoritesModel = new DefaultTreeModel(favoritesRoot);


	private JComponent scrollPane;
	private IActionRegistry actionRegistry;
	private Olap olap;
	private IApplicationFrame appFrame;
	private ContextManager2 contextManager;
	private OlapExplorerContextMenu contextMenu;
	/**
	 * Last pointer position over the tree, updated on every mouse move, so the keyboard
	 * context-menu key opens the menu where the pointer last was.
	 */
	private int mouseX;
	private int mouseY;
	private DiagramKitFactory diagramTool;
	/**
	 * Created once in configureTree and attached to the tree only while the favorites model is
	 * shown.
	 */
	private DropTarget dropTarget;
	ExplorerTreeState treeState;
	private OlapDatabaseImportAction importAction;
	private OlapExplorerAction explorerAction;
	private ShowPaloIconAction showPaloIconAction;
	private OlapDatabaseSaveAction saveAction;
	/**
	 * Expanded paths of the model most recently swapped out. An Enumeration can be walked only
	 * once, so restoreExpandedState empties it.
	 */
	private Enumeration expandedState;

	
	@Override
	public void initialize() {
		super.initialize();

		// Collaborators are looked up by fixed keys; the screen state goes into the inherited
		// screenState field.
		this.actionRegistry = (IActionRegistry) this.children.get("ActionRegistry");
		this.appFrame = (IApplicationFrame) this.children.get("AppFrame");
		this.screenState = (ScreenState) this.children.get("Screenstate");
		this.contextManager = (ContextManager2) this.children.get("ContextManager");
		final ComponentLookup factory = (ComponentLookup) this.children.get("ComponentFactory");
		this.diagramTool = (DiagramKitFactory) factory.findTool("DiagramTool");
		this.olap = (Olap) factory.findComponent("Olap");

		// Actions are registered before the licence check, so they exist in both cases; everything
		// below runs only when isRestricted returns true.
		this.registerActions();
		if (!LicenceStatus.isRestricted()) {
			return;
		}
		this.configureTree();

		// The context menu is built after configureTree because it works on the configured tree.
		this.contextMenu = new OlapExplorerContextMenu(this.tree, this.actionRegistry, this, this.contextManager, this.olap);
		this.installMouseListeners();
		this.installKeyListener();
		this.installSelectionListener();
		this.registerExchangeListener();
	}

	
	private void installSelectionListener() {
		// Every diagram selection change re-runs scrollToSelection, which itself checks whether
		// linking is on.
		this.diagramTool.addSelectionListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				OlapExplorerTool.this.scrollToSelection();
			}
		});
	}


	public void scrollToSelection() {
		// A chain of guards applies: linking must be on, and the selection must be a Box whose
		// referenced element is an OLAP Factor. Any other case leaves the tree untouched.
		if (!ModelerSettings.isLinkPaloAndModel()) {
			return;
		}
		final Object selection = screenState.getSelection();
		if (!(selection instanceof Box)) {
			return;
		}
		final Element2 elem = ((Box) selection).getRef();
		if (!(elem instanceof Factor)) {
			return;
		}
		final Factor fact = (Factor) elem;
		if (!fact.isOlap()) {
			return;
		}
		final String olapId = fact.getPaloId();
		// The path is resolved against allRoot whichever model is shown; a null result leaves the
		// tree selection as it is.
		List path = olap.buildTreePath(olapId, this.allRoot);
		if (path != null) {
			TreePath treePath = new TreePath(path.toArray());
			tree.setSelectionPath(treePath);
			tree.scrollPathToVisible(treePath);
		}
	}


	private void installKeyListener() {
		this.tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				final int code = e.getKeyCode();
                // The context-menu key carries no coordinates, so the position recorded by the
                // motion listener is used; every other key goes to the menu's own key handling.
                if(code == KeyEvent.VK_CONTEXT_MENU) {
                    OlapExplorerTool.this.contextMenu.showContextMenu(OlapExplorerTool.this.mouseX, OlapExplorerTool.this.mouseY);
                } else {
                    OlapExplorerTool.this.contextMenu.onKeyPressed(code);
                }
			}
		});
	}


	private void installMouseListeners() {
		this.tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
                if (MouseUtilities.isPopupOrRightClick(e)) {
					final int x = e.getX();
					final int y = e.getY();
					// This is null when the click lands outside any row, for example below the
					// last one.
					final TreePath path = OlapExplorerTool.this.tree.getPathForLocation(x, y);

					// if path isn't selected set it selected
					final TreePath[] selectionPaths = OlapExplorerTool.this.tree.getSelectionPaths();
					// Right-clicking an unselected row replaces the selection with that row, so
					// the menu acts on what was clicked. A row already in a multi-selection keeps
					// the whole selection, and a click on empty space keeps the current selection.
					if (!OlapExplorerTool.this.isPathSelected(selectionPaths, path)) {
						OlapExplorerTool.this.tree.setSelectionPath(path);
					}
					OlapExplorerTool.this.contextMenu.showContextMenu(x, y);
				}
			}
		});

		this.tree.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				OlapExplorerTool.this.mouseX = e.getX();
				OlapExplorerTool.this.mouseY = e.getY();
			}
		});
	}


	/**
	 * Treats a null path as selected, so callers never call setSelectionPath(null) for clicks
	 * outside a row. TreePath.equals compares components with equals, and OlapTreeNode compares by
	 * user object.
	 */
	private boolean isPathSelected(final TreePath[] selectionPaths, final TreePath path) {
		if (path == null) {
			return true;
		}
		if (selectionPaths == null) {
			return false;
		}
		for (TreePath p : selectionPaths) {
			if (p.equals(path)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Registers five actions, creating each with the collaborators it needs; the import action
	 * also receives this tool.
	 */
	private void registerActions() {
		this.importAction = new OlapDatabaseImportAction(this,this.actionRegistry, this.olap);
		this.actionRegistry.registerAction(this.importAction);

		this.explorerAction = new OlapExplorerAction(this.appFrame, this.contextManager);
		this.actionRegistry.registerAction(this.explorerAction);

		this.showPaloIconAction = new ShowPaloIconAction(this.screenState);
		this.actionRegistry.registerAction(this.showPaloIconAction);

		this.saveAction = new OlapDatabaseSaveAction(this.contextManager, this.olap);
		this.actionRegistry.registerAction(this.saveAction);

		final RefreshDataAction refreshAction = new RefreshDataAction(this.olap, this.contextManager);
		this.actionRegistry.registerAction(refreshAction);
	}


	private void configureTree() {
		DataTipManager.get().register(this.tree);
		this.tree.setFont(GuiUtilities.getDefaultFont());
		this.tree.setShowsRootHandles(true);
		this.tree.putClientProperty("JTree.lineStyle", "Angled");
		// The root is hidden, so each connection or favorites entry appears as a top-level row,
		// and root handles keep those rows expandable.
		this.tree.setRootVisible(false);
		this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		treeState = new ExplorerTreeState(this.tree, this.favoritesModel);

		this.treeState.addFavoritesNode(this.favoritesRoot);

		// In favorites mode the drop target is attached; switchTreeModel later attaches or
		// detaches this same instance.
		this.dropTarget = new DropTarget(this.tree, new DropIgnoringListener());
		if (ModelerSettings.isOlapFavoriteCubes()) {
            this.tree.setModel(this.favoritesModel);
			this.tree.setDropTarget(this.dropTarget);
		} else {
            this.tree.setModel(this.allModel);
		}

		// Dragging out of the tree is enabled in both models, with OlapSelectionProvider as the
		// TransferHandler supplying the dragged data.
		this.tree.setDragEnabled(true);
        this.tree.setTransferHandler(new OlapSelectionProvider(this.olap));

		// nodes are populated lazily when they are expanded
		this.tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				final Object eventNode = event.getPath().getLastPathComponent();
				if(eventNode instanceof OlapTreeNode) {
					final OlapTreeNode olapNode = (OlapTreeNode) eventNode;
					// hasRealChildren is false only when the node has a single child that is not
					// an OlapTreeNode, such as a placeholder row. That child is removed and the
					// node is filled from its Palo object before the expansion is shown. Nodes
					// with zero or several children are left alone.
					if (!olapNode.hasRealChildren()) {
						olapNode.removeAllChildren();
						olapNode.reload();
					}
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
			}
		});
	}

	                      
	/**
	 * Ignores a null connection. SAP connections get SapOlapTreeNode and Palo connections get
	 * OlapTreeNode; SSAS and any unrecognised kind get OlapTreeNode2.
	 */
	public void connect(Connection conn) {
		if(conn == null) return;

		final Project project = this.contextManager.getProject();

		OlapTreeNode node;
		if (OlapUtils.isSapConnection(conn)) {
			node = new SapOlapTreeNode(conn, project.getExchange(), this.olap);

		} else if (OlapUtils.isSsasConnection(conn)) {
			node = new OlapTreeNode2(conn, project.getExchange(), this.olap);

		} else if (OlapUtils.isPaloConnection(conn)) {
			node = new OlapTreeNode(conn, project.getExchange(), this.olap);

		} else {
			node = new OlapTreeNode2(conn, project.getExchange(), this.olap);
		}

		// The node is added under allRoot whichever model is shown, and the connection is stored
		// in the project before the node's children are loaded.
		this.allRoot.add(node);
		this.saveConnectionProfile(conn);

		node.reload();

		// nodeStructureChanged makes the tree drop its expansion state below allRoot, so the
		// expanded paths are captured beforehand and reapplied afterwards.
		final Enumeration exp = this.tree.getExpandedDescendants(new TreePath(this.allRoot));
		// first, refresh list and then recursive expand path
		this.allModel.nodeStructureChanged(this.allRoot);
		this.tree.expandPath(new TreePath(new TreeNode[] { this.allRoot, 		node }));
		// then expand old path
		while(exp != null && exp.hasMoreElements()) {
			TreePath path = (TreePath)exp.nextElement();
			this.tree.expandPath(path);
		}

		this.tree.invalidate();
		this.tree.repaint();
	}


	/**
	 * Redraws the explorer tree.
	 */
	public void refreshTree() {
		this.tree.invalidate();
		this.tree.repaint();
	}


	/**
	 * Finds the OlapServer element the exchange holds for this connection, or creates and adds
	 * one, then stores the connection data on it, all inside one undoable edit. On an exception
	 * the edit is aborted, and the finally block still calls end() after the early return.
	 */
	public void saveConnectionProfile(Connection servConn) {
		final Project project = this.contextManager.getProject();
		final Exchange exchange = project.getExchange();

		OlapServer server = exchange.getOlapServer(servConn);
		final UndoTransaction transaction = project.getStorage().createEdit("Save Connection Profiles", true);

		try {
			if(server == null) {
				server = new OlapServer();
				exchange.addElement(server);
			}
			server.setData(servConn);

		} catch(Exception e) {
			transaction.abort(e,"Save Connection Profiles");
			return;
		} finally {
			transaction.end();
		}
	}

	@Override
	protected ISheet instantiateSheet(Object proto) {
		// This tool builds no sheets; its only view is the scroll pane from getPresentation.
		return null;
	}


	@Override
	public JComponent getPresentation() {
		// The scroll pane is created on the first call and the same instance is returned
		// afterwards.
		if (this.scrollPane == null) {
			final JScrollPane p = new JScrollPane(this.tree);
			p.setBorder(null);
			this.scrollPane = p;
		}
		return this.scrollPane;
	}


	public void enableExplorer() {
		// In any other workstep the explorer is enabled and setWorkstep(Quantification) is called
		// only when hasWorkstep returns false. Inside Quantification or Causal_analysis the
		// explorer is enabled and the layout is reapplied instead.
		final Workstep workstep = this.contextManager.getCurrentWorkstep();
		final String quant = "Quantification";
		final String causalAnalysis = "Causal_analysis";
		final String wsName = workstep.getName();

		if (!quant.equals(wsName) && !causalAnalysis.equals(wsName)) {
			this.appFrame.setOlapExplorerEnabled(true);
			if (!this.contextManager.hasWorkstep(quant)) {
				this.contextManager.setWorkstep(quant);
			}

		} else {
			this.appFrame.setOlapExplorerEnabled(true);
			this.appFrame.applyLayout();
		}
	}

	public List getConnections() {
		// Collects, in tree order, the user objects of allRoot's children that are Connection
		// instances. Every child is cast to OlapTreeNode, which holds for the nodes that connect
		// adds.
		List ret = new ArrayList();
		int countConns = this.allRoot.getChildCount();
		for (int i = 0; i < countConns; i++) {
			Object value = ((OlapTreeNode) this.allRoot.getChildAt(i)).getUserObject();
			if (value instanceof Connection) {
				ret.add((Connection) value);
			}
		}
		return ret;
	}


	/**
	 * Each branch captures the expansion of the model being left, shows the other model and
	 * replays the expandedState saved at the previous switch. It then keeps the new capture for
	 * the next switch. For example, going to favorites reads the expansion under allRoot and
	 * restores the favorites expansion remembered when favorites was last left.
	 */
	public void switchTreeModel() {
        if (ModelerSettings.isOlapFavoriteCubes()) {
            final Enumeration exp = this.tree.getExpandedDescendants(new TreePath(this.allRoot));
            this.tree.setModel(this.favoritesModel);
            restoreExpandedState();
            this.expandedState = exp;
            this.tree.setDropTarget(this.dropTarget);
        } else {
            final Enumeration exp = this.tree.getExpandedDescendants(new TreePath(this.favoritesRoot));
            this.tree.setModel(this.allModel);
            restoreExpandedState();
            this.expandedState = exp;
            this.tree.setDropTarget(null);
        }
    }


	/**
	 * Remembers the expansion state.
	 */
	public void saveExpandedState() {
		// Overwrites whatever switchTreeModel stored, so the next switch replays these allRoot
		// paths.
		this.expandedState = this.tree.getExpandedDescendants(new TreePath(this.allRoot));
	}


	public boolean isFavoritesModel() {
		// Identity comparison against the favorites model instance.
		return (this.tree.getModel() == this.favoritesModel);
	}


	private void restoreExpandedState() {
		// A null capture is skipped, and because the enumeration is drained, a second call without
		// a new capture expands nothing.
		if (this.expandedState != null) {
			while(this.expandedState.hasMoreElements()) {
				TreePath path = (TreePath)this.expandedState.nextElement();
				this.tree.expandPath(path);
			}
		}
	}
	
	
	private void registerExchangeListener() {
		// When the project is renamed, cube infos are synced with the new project's exchange.
		this.contextManager.addContextListener(new ModelAdapter() {
			@Override
			public void projectRenamed(Project oldProject, Project newProject) {
				Exchange exchange = newProject.getExchange();
				OlapUtils.syncCubeInfos(OlapExplorerTool.this.olap, exchange);
			}
		});
	}
}
