/*
 * Shows a project's scenarios as a tree on the left and a form for the selected scenario's name,
 * author, date and description on the right. ScenarioTool hands the tree in through
 * setAbstraction. From then on, tree selection events set the selection field. The four
 * BeanControls read and write properties of that selection, and refresh redraws them and pushes
 * the scenario into the context manager. refreshListener is attached to every tree element so that
 * a change to any of them re-runs refresh. dispose must detach it again.
 */
package de.fenmedor.gui.tools.scenarios;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.swing.TextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.ContextManager2;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Ein Szenario-Browser.
 * 
 * <b>Stellt bereit:</b>
 * 
 * <ul>
 * <li>Abstraction</li>
 * </ul>
 * 
 * 
 */
public class ScenarioControl extends AbstractSheet {
	// ===== CONSTANTS ===================================
	private final PropertyChangeListener refreshListener = new PropertyChangeListener() {
		// Attached in setAbstraction to each tree node's element and by ScenarioTool to each newly
		// created scenario, so a property change on any of them refreshes the sheet.
		public void propertyChange(PropertyChangeEvent evt) {
			refresh();
		}
	};

	// ===== ATTRIBUTES ==================================
	private Element2 abstraction;

	/**
	 * Element of the selected tree node, or null when nothing is selected. The bean controls bind
	 * to paths that start at this field, and the selection listener and setAbstraction set it.
	 */
	private Element2 selection;

	private ScreenState context;

	/**
	 * Taken from the screen state when the sheet is built; refresh writes the selected scenario
	 * into it.
	 */
	private ContextManager2 model;

	/**
	 * ===== DATA MEMBERS ==================================
	 */
	private final BeanControl nameControl;

	private final BeanControl authorControl;

	private final BeanControl dateControl;

	private final BeanControl textControl;

	private final JSplitPane presentation;

	private final JTree tree;

	private final IDecisiveAction newAction;

	private final IDecisiveAction deleteAction;

	private JLabel authorLabel;

	private JLabel dateLabel;

	private JLabel descriptionLabel;

	private JScrollPane descriptionScroll;
	
	/**
	 * Row and column sizes for the form layout built in createStatementPanel.
	 */
	private final String gap7dlu="7dlu";
	private final String gap3dlu="3dlu";
	private final String gap9dlu="9dlu";
	private final String gap14dlu="14dlu";
	private final String gap15dlu="15dlu";

	// ===== CONSTRUCTORS ================================
	/*
	 * Constructor.
	 */
	public ScenarioControl(SheetTool sheetTool, ScreenState screenState) {
		super(sheetTool);
		context = screenState;
		model = screenState.getModel();
		IActionRegistry actionRegistry = screenState.getActionRegistry();
		// Fetched by the ids that ScenarioTool registers. They must be set before
		// createPresentation, whose button pane turns them into buttons.
		newAction = actionRegistry.getAction("ScenarioTool.newScenario");
		deleteAction = actionRegistry.getAction("ScenarioTool.deleteScenario");
		// The bean controls and the tree are created before createPresentation, because the form
		// places the controls' presentations and the left panel wraps the tree.
		nameControl = new BeanControl(this, "selection.name", new PlaceholderTextField(15, screenState),
				"text");
		dateControl = new BeanControl(this, "selection.dateAsDate", new PlaceholderTextField(17, screenState),
				"text");
		authorControl = new BeanControl(this, "selection.author", new PlaceholderTextField(15, screenState),
				"text");
		textControl = new BeanControl(this, "selection.text", new TextArea(8, 15), "text");
		tree = createTree();
		presentation = createPresentation();
	}

	// ====== INITIALISATION HELPER ======================
	/*
	 * Creates the SplitPane. The SplitPane holds a ScenarioTree and a
	 * ScenarioForm.
	 */
	private JSplitPane createPresentation() {
		JSplitPane presentation = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		JComponent scenarioTreePanel = createTreePanel();
		JComponent scenarioForm = createStatementPanel();
		presentation.setLeftComponent(scenarioTreePanel);
		presentation.setRightComponent(scenarioForm);
		return presentation;
	}

	public Object getSelection() {
		return selection;
	}

	public TreePath getSelectedPath() {
		return tree.getSelectionPath();
	}

	public PropertyChangeListener getListener() {
		return this.refreshListener;
	}

	/**
	 * Acts only on a TreePath; any other argument, null included, is ignored.
	 */
	public void setSelection(Object evt) {
		if (evt instanceof TreePath) {
			DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
			TreeNode rootNode = (TreeNode) treeModel.getRoot();
			// ScenarioTool adds and removes DefaultMutableTreeNodes directly, which does not
			// notify the model. This structure event makes the tree re-read them before the path
			// is selected.
			treeModel.nodeStructureChanged(rootNode);
			TreePath selectionPath = (TreePath) evt;
			// Selecting the path fires selectionListener, which updates selection and the delete
			// action before the context's scenario is set below.
			tree.setSelectionPath(selectionPath);
			DefaultMutableTreeNode pathNode = (DefaultMutableTreeNode) selectionPath
					.getLastPathComponent();
			Scenario nodeUserObj = (Scenario) pathNode.getUserObject();
			context.getModel()
					.setScenario(nodeUserObj);
			refresh();
		}
	}

	/** Getter for property abstraction. */
	public Object getAbstraction() {
		return this.abstraction;
	}

	/** Setter for property abstraction. */
	public void setAbstraction(Object newAbstraction) {
		// Null only clears the two fields and leaves listeners attached, which is why dispose
		// detaches them first.
		if (newAbstraction == null) {
			selection = null;
			abstraction = null;
			return;
		}
		// Expects the array from ScenarioTool.buildScenarioTree: index 0 is the hidden root node
		// and index 2 the node to select; index 1 is not read.
		Object[] objs = (Object[]) newAbstraction;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) objs[0];
		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) objs[2];
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		// Detaches refreshListener from the old tree's elements while they can still be reached
		// through the current model root.
		removeRefreshListener();
		model.setRoot(root);
		ArrayList<TreeNode> selectionPath = new ArrayList<TreeNode>();
		DefaultMutableTreeNode parent = selectedNode;
		// Walks up from the selected node, prepending each one. For root → A → B with B selected,
		// this gives [B], then [A, B], stops at root, and root is prepended to give [root, A, B].
		do {
			selectionPath.add(0, parent);
			parent = (DefaultMutableTreeNode) parent.getParent();
		} while (!parent.isRoot());
		selectionPath.add(0, root);
		tree.setSelectionPath(new TreePath(selectionPath.toArray()));
		selection = (Element2) selectedNode.getUserObject();
		abstraction = selection;
		// Every node's element, the root's included, gets the listener, so an edit anywhere in the
		// tree refreshes the sheet.
		Enumeration e = root.breadthFirstEnumeration();
		while (e.hasMoreElements()) {
			((Element2) ((DefaultMutableTreeNode) e.nextElement()).getUserObject())
					.addPropertyChangeListener(refreshListener);
		}
		refresh();
	}

	/*
	 * Erstellt ein Panel mit einem ButtonPane und einem TreePane.
	 */
	private JComponent createTreePanel() {

		String firstRowSeparatorSpec = "7dlu";
		String buttonPanelRowSpec = "15dlu";
		String treePanelRowSpec = "198dlu";
		String secondRowSeparatorSpec = "7dlu";

		String colSpec = "7dlu, 165dlu, 7dlu";

		// Rows in order are top gap, tree (row 2), gap, buttons (row 4) and bottom gap; only the
		// middle column holds content.
		String rowSpec = firstRowSeparatorSpec + "," + treePanelRowSpec + ","
				+ secondRowSeparatorSpec + "," + buttonPanelRowSpec + "," + "7dlu";

		FormLayout layout = new FormLayout(colSpec, rowSpec);
		CellConstraints cc = new CellConstraints();

		PanelBuilder builder = new PanelBuilder(layout);
		builder.add(new JScrollPane(tree), cc.xy(2, 2));
		builder.add(createButtonPane(), cc.xy(2, 4));
		return builder.getPanel();
	}

	/*
	 * Creates the Scenario tree. The tree shows hierarchically arranged
	 * Scenarios.
	 */
	private JTree createTree() {

		JTree scenarioTreeView = new JTree();
		// Selecting a deep path, as setSelection does for a new child, then expands its ancestors.
		scenarioTreeView.setExpandsSelectedPaths(true);
		scenarioTreeView.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				// To remove default (leaf) icon.
				setIcon(null);
				return this;
			}
		});
		scenarioTreeView.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		// The root holds the Scenarios container, so it is hidden; root handles still let the
		// top-level scenarios be expanded.
		scenarioTreeView.setRootVisible(false);
		scenarioTreeView.setShowsRootHandles(true);
		scenarioTreeView.addTreeSelectionListener(selectionListener);
		return scenarioTreeView;
	}

	private TreeSelectionListener selectionListener = new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent e) {
			boolean deleteActionEnabled = false;
			TreePath path = e.getNewLeadSelectionPath();
			if (path != null) {
				DefaultMutableTreeNode pathNode = (DefaultMutableTreeNode) path
						.getLastPathComponent();
				selection = (Scenario) pathNode.getUserObject();
				// Deletion is allowed only for a leaf that has a trace, so traceless top-level
				// scenarios and scenarios with children cannot be deleted.
				deleteActionEnabled = pathNode.isLeaf() && selection.getTrace() != null;
			} else {
				selection = null;
			}
			refresh();
			deleteAction.setEnabled(deleteActionEnabled);
		}
	};

	
	/*
	 * Builds the Scenario Form.
	 */
	private JComponent createStatementPanel() {
		// Content sits in column 2. After a 7dlu top gap, the rows repeat label 9dlu, gap 3dlu,
		// field 14dlu, gap 7dlu, which puts labels on rows 2, 6, 10 and 14 and fields on rows 4,
		// 8, 12 and 16; the last field is the 85dlu description.
		FormLayout layout = new FormLayout(gap7dlu+",190dlu,"+gap7dlu, gap7dlu+","+
								gap9dlu		+","+gap3dlu		+","+gap14dlu	+","+gap7dlu+","+
		                      	gap9dlu		+","+gap3dlu		+","+gap14dlu	+","+gap7dlu+","+
								gap9dlu		+","+gap3dlu		+","+gap14dlu	+","+gap7dlu+","+
								gap9dlu		+","+gap3dlu		+","+"85dlu"	
									);
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);

		String str;

		str = I18N.get("GUI").getString("ScenarioControl.subject.label");
		DecisiveLabel lblName = new DecisiveLabel(str);
		builder.add(lblName, cc.xy(2, 2));
		builder.add(nameControl.getPresentation(), cc.xy(2, 4));

		str = I18N.get("GUI").getString("ScenarioControl.author.label");
		authorLabel = new DecisiveLabel(str);
		builder.add(authorLabel, cc.xy(2, 6));
		builder.add(authorControl.getPresentation(), cc.xy(2, 8));

		// The date is display-only: it can neither take focus nor accept input.
		dateControl.getPresentation().setFocusable(false);
		dateControl.getPresentation().setEnabled(false);
		str = I18N.get("GUI").getString("ScenarioControl.date.label");
		dateLabel = new DecisiveLabel(str);
		builder.add(dateLabel, cc.xy(2, 10));
		builder.add(dateControl.getPresentation(), cc.xy(2, 12));

		str = I18N.get("GUI").getString("ScenarioControl.description.label");
		descriptionLabel = new DecisiveLabel(str);
		builder.add(descriptionLabel, cc.xy(2, 14));
		// The text area is placed through its scroll pane, which setVisibility toggles as well.
		descriptionScroll = ((TextArea) textControl
		.getPresentation()).getScrollPane();
		builder.add(descriptionScroll, cc.xy(2, 16));
		textControl.getPresentation();

		return builder.getPanel();
	}

	/*
	 * Creates the Panel with the new and delete buttons.
	 */
	private JComponent createButtonPane() {
		ButtonBarBuilder builder = new ButtonBarBuilder();
		JButton b1 = (JButton) newAction.asButton();
		JButton b2 = (JButton) deleteAction.asButton();
		builder.addGriddedButtons(new JButton[] { b1, b2 });
		return builder.getPanel();
	}

	/* ===== Helper ======================================= */
	public void refresh(Object evt) {
		// setVisibility leaves the name label and field alone, so they stay visible even with no
		// selection.
		this.setVisibility(selection != null);
		if (selection != null) {
			nameControl.refresh();
			dateControl.refresh();
			authorControl.refresh();
			textControl.refresh();
			// Keeps the context manager's current scenario in step with what the sheet shows.
			this.model.setScenario((Scenario) selection);
			TreePath treePath = tree.getSelectionPath();
			if (treePath != null) {
				DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
				// Tells the tree that the selected node changed so that its label is redrawn, for
				// example after the name is edited.
				treeModel.nodeChanged((TreeNode) treePath.getLastPathComponent());
			}
		}
	}

	/*
	 * Hides/shows the Scenario form.
	 */
	private void setVisibility(boolean visible) {
		dateLabel.setVisible(visible);
		dateControl.getPresentation().setVisible(visible);
		authorLabel.setVisible(visible);
		authorControl.getPresentation().setVisible(visible);
		authorControl.getPresentation().setEnabled(visible);
		descriptionLabel.setVisible(visible);
		textControl.getPresentation().setVisible(visible);
		textControl.getPresentation().setEnabled(visible);
		descriptionScroll.setVisible(visible);
	}

	/** Getter for property presentation. */
	public JComponent getPresentation() {
		return presentation;
	}

	/**
	 * Listeners go first because setAbstraction(null) only clears the fields. The later
	 * setSelection(null) does nothing, since null is not a TreePath.
	 */
	public void dispose() {
		// Removes the abstraction's own listener and the listeners added to the other tree
		// nodes in setAbstraction.
		if (abstraction != null) {
			abstraction.removePropertyChangeListener(refreshListener);
		}
		removeRefreshListener();
		tree.removeTreeSelectionListener(selectionListener);
		setAbstraction(null);
		setSelection(null);
		nameControl.dispose();
		authorControl.dispose();
		dateControl.dispose();
		textControl.dispose();
	}

	/*
	 * Removes the refresh listener from every element in the current tree.
	 */
	private void removeRefreshListener() {
		// A new JTree carries Swing's sample model, whose node objects are strings, so the
		// instanceof checks skip anything that is not an Element2.
		Object root = tree.getModel().getRoot();
		if (root instanceof DefaultMutableTreeNode) {
			Enumeration e = ((DefaultMutableTreeNode) root).breadthFirstEnumeration();
			while (e.hasMoreElements()) {
				Object userObject = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
				if (userObject instanceof Element2) {
					((Element2) userObject).removePropertyChangeListener(refreshListener);
				}
			}
		}
	}
}
