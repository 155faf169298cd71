/*
 * An abstract explorer tool that shows model elements in a JTree with a hidden root, plus a
 * toolbar holding a filter text field and a clear button. Each edit of the field stores the full
 * text and restarts a 300 ms timer. When the timer fires, the subclass's filter runs once with the
 * stored text. Pressing Enter filters at once, and the clear button calls the subclass's
 * clearFilter(true). initialize fetches collaborators from children by key. configureTree installs
 * the shared treeModel in the tree, and selectElement maps an element to its node through
 * nodesByElement.
 */
package de.fenmedor.gui.tools.explorer;

import com.xduke.xswing.DataTipManager;

import de.fenmedor.ResourceLoader;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.swing.DecisiveTree;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelListener;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Subsystem;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public abstract class AbstractExplorerTool extends AbstractSingleSheetTool implements ExplorerToolSupport {

	protected IActionRegistry actionRegistry;

	protected ContextManager2 contextManager;

	protected ComponentLookup componentFactory;

	protected IApplicationFrame appFrame;

	protected ModelListener model;

	protected JComponent panel;

	protected JTextField filterField;

	/**
	 * Because configureTree hides the root, this node's children appear as the top-level entries
	 * with handles.
	 */
	protected final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Invisible-Root-Node");

	protected final DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

	/**
	 * Runs when the debounce timer elapses and applies the last text stored by scheduleFilter. It
	 * then stops the timer, because a Swing Timer repeats by default and would otherwise re-filter
	 * every 300 ms.
	 */
	protected final ActionListener filterListener=new ActionListener() {
   	public void actionPerformed(ActionEvent e) {
				AbstractExplorerTool.this.filter(AbstractExplorerTool.this.pendingFilter);
				filterTimer.stop();
		}
	};
	
	/**
	 * Debounce delay in milliseconds. Each edit restarts the countdown, so typing "abc" quickly
	 * produces a single filter("abc") call 300 ms after the last keystroke.
	 */
	protected Timer filterTimer=new Timer(300, this.filterListener);

	protected String pendingFilter;
	
	protected FindDialog findDialog;

	/**
	 * Must be non-null before selectElement is called, since that method calls get on it without a
	 * null check.
	 */
	protected Map<Element2, ModelElementNode> nodesByElement;

	protected boolean suppressSelection;

	protected List selectedItems;

	/**
	 * Only the keys are consulted, by setEnabledFor. A subsystem that is a key gets its node
	 * marked.
	 */
	protected HashMap expandedSubsystems;

	/**
	 * While false, document edits are not scheduled for filtering. Enter and the clear button
	 * still go through.
	 */
	protected boolean filterEnabled = true;

	protected PopupMenuHandler keyHandler;

	/**
	 * Starts with an empty model whose root is null. configureTree later swaps in treeModel.
	 */
	protected final JTree tree=new DecisiveTree(new DefaultTreeModel(null));


	@Override
	public void initialize() {
		super.initialize();
		// A key that is absent leaves its field null. A key mapped to an object of another type
		// fails the cast with ClassCastException.
		this.contextManager = (ContextManager2) children.get("ContextManager");
		this.actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		this.componentFactory = (ComponentLookup) children.get("ComponentFactory");
		this.appFrame = (IApplicationFrame) children.get("AppFrame");
	}

	/**
	 * Subsystem nodes are marked only when expandedSubsystems has them as a key, so that map must
	 * be non-null when a subsystem arrives. Scenario and SimCockpit nodes keep their current mark,
	 * and every other element is unmarked.
	 */
	protected void setEnabledFor(ModelElementNode node, Object modelObject) {
		if (modelObject instanceof Subsystem) {
			Subsystem subsystem = (Subsystem) modelObject;
			node.setMarked(expandedSubsystems.containsKey(subsystem));
		} else if (modelObject instanceof Scenario
				|| modelObject instanceof SimCockpit) {
		} else {
			node.setMarked(false);
		}
	}

	protected JComponent createPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JScrollPane scroller = new JScrollPane(tree);
		scroller.setBorder(null);
		JComponent toolbar = createToolBar();
		// Added without a constraint, so BorderLayout puts the scroller in CENTER and it takes all
		// the space the toolbar leaves.
		panel.add(scroller);
		panel.add(toolbar, BorderLayout.SOUTH);
		return panel;
	}

	protected JComponent createToolBar() {
		JToolBar toolbar = new JToolBar();
		this.filterField = new JTextField();
		toolbar.add(this.filterField);

		JButton clear = new JButton();
		clear.setIcon(ResourceLoader.loadIcon("clear.gif"));
		clear.setToolTipText(I18N.get("GUI").getString(
				"UnitEditorControl.clear.ButtonLabel"));

		toolbar.addSeparator();
		toolbar.add(clear);

		// Insert and remove events both pass the whole current text to the debounce. changedUpdate
		// reports only attribute changes, which do not alter a plain field's text, so it does
		// nothing.
		filterField.getDocument().addDocumentListener(new DocumentListener() {

			public void changedUpdate(DocumentEvent e) {
			}

			public void insertUpdate(DocumentEvent e) {
				Document doc = e.getDocument();
				try {
						scheduleFilter(doc.getText(0, doc.getLength()));
				} catch (BadLocationException e1) {
				}
			}

			public void removeUpdate(DocumentEvent e) {
				Document doc = e.getDocument();
				try {
					scheduleFilter(doc.getText(0, doc.getLength()));
				} catch (BadLocationException e1) {
				}
			}

		});

		// Enter bypasses the timer. A timer still pending from the typing will fire afterwards and
		// filter again with the same stored text.
		filterField.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				filter(filterField.getText());
			}

		});

		// Only Ctrl+R is forwarded, and keyHandler must already be assigned when that key is
		// pressed.
		filterField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				int keyCode = e.getKeyCode();
				if (e.isControlDown() && keyCode == KeyEvent.VK_R) {
					keyHandler.handleKey(e);
				}
			}

		});

		clear.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				clearFilter(true);
			}

		});
		return toolbar;
	}

	private void scheduleFilter(String text) {
		if (filterEnabled) {
			this.pendingFilter = text;
			this.filterTimer.restart();
		}
	}

	protected void configureTree() {
		DataTipManager.get().register(tree);
		tree.setFont(GuiUtilities.getDefaultFont());
		tree.setShowsRootHandles(true);
		tree.putClientProperty("JTree.lineStyle", "Angled");
		tree.setRootVisible(false);
		tree.getSelectionModel()
				.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		// With three clicks needed to toggle, a double click no longer expands or collapses a
		// node.
		tree.setToggleClickCount(3);
		tree.setDragEnabled(true);
		tree.setTransferHandler(new ExplorerDragSource());

		tree.setModel(treeModel);

	}

	/**
	 * A null current path counts as selected, and a null selection array counts as nothing
	 * selected. Otherwise equals decides, so for selection {A, B} and current B the result is
	 * true.
	 */
	protected boolean isPathSelected(TreePath[] selectedPaths,
			TreePath currentTreePath) {
		if (currentTreePath == null) {
			return true;
		}
		if (selectedPaths == null) {
			return false;
		}
		for (int i = 0; i < selectedPaths.length; i++) {
			if (selectedPaths[i].equals(currentTreePath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Elements with no node are ignored. A found node replaces the whole current selection and is
	 * scrolled into view.
	 */
	public void selectElement(Element2 element) {
		ModelElementNode selectedNode = this.nodesByElement.get(element);
		if (selectedNode != null) {
			TreePath selectionPath = new TreePath(selectedNode.getPath());
			tree.setSelectionPath(selectionPath);
			tree.scrollPathToVisible(selectionPath);
		}
	}

	protected abstract void clearFilter(boolean userIntended);

	public abstract void filter(String expression);




}
