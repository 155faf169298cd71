/*
 * Shows the validation issues in a tree whose root group is loaded from the issues.xml resource,
 * with one group per validator type collecting that type's issues. The constructor loads the root,
 * maps each validator type to its group, then builds the model and tree and subscribes to the
 * validator service; dispose unsubscribes. Each time a validator category reports a change,
 * replaceIssues syncs that group's children with the category's current list and expands all rows.
 * Clicking an issue selects its context element, double-clicking opens the quick fix sheet, and
 * Workstep structure events are passed to the cell renderer.
 */
package de.fenmedor.gui.tools.issues;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.quickfixes.DiagramControlHolder;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.methods.validation.ValidatorStateListener;
import de.fenmedor.model.InvalidXmlException;
import de.fenmedor.model.ProjectStorage;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.IssueGroup;
import de.fenmedor.model.elems.Workstep;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class IssuesControl extends AbstractSheet {

  private Logger logger = Logger.getLogger(getClass().getPackage().getName());
  private final IssueGroup rootIssue;
  /**
   * Maps a validator type string to the IssueGroup that collects its issues; filled in
   * mapTypeToGroup and read by replaceIssues.
   */
  private final Map groupByType = new HashMap();
  private final JComponent scrollPane;
  private final JTree tree;
  private final IssueTreeModel treeModel;
  private final ProjectStorage projectFactory;
  private final ComponentLookup componentFactory;
  private final ScreenState2 screenState;
  private final IActionRegistry actionRegistry;
  private final ValidatorService validators;
  private final ChangeListener validationListener;
  private final IssueTreeCellRenderer cellRenderer;

  public IssuesControl(SheetTool tool, ProjectStorage projectFactory, ComponentLookup componentFactory, ScreenState2 screenState, ValidatorService validators) {
    super(tool);
    this.projectFactory = projectFactory;
    this.componentFactory = componentFactory;
    this.screenState = screenState;
    this.validators = validators;
    this.actionRegistry = screenState.getActionRegistry();
    // Created first because both the model listener and the tree use it.
    cellRenderer = new IssueTreeCellRenderer(tool);
    // rootIssue must exist before mapTypeToGroup and createTreeModel, which both read it.
    rootIssue = loadRootIssue();
    mapTypeToGroup();
    treeModel = createTreeModel();
    tree = createTree(treeModel);
    validationListener = new ValidatorStateListener(actionRegistry, validators) {
      @Override
      public void stateChanged(ChangeEvent e) {
          // The event source is the category name; the service is asked for that category's full
          // current list, which then replaces the group's children.
          String category = (String)e.getSource();
          List newIssues = IssuesControl.this.validators.getIssues(category);
          IssuesControl.this.replaceIssues(category, newIssues);
      }
      
    };
    validators.addChangeListener(validationListener);
    scrollPane = new JScrollPane(tree);
    // The width is fixed at 400 pixels for both the maximum and the preferred size.
    scrollPane.setMaximumSize(new Dimension(400, -1));
    scrollPane.setPreferredSize(new Dimension(400, -1));
  }

  
  private JTree createTree(TreeModel model) {
    final JTree tree = new JTree();
    tree.setBackground(GuiUtilities.getLightBackground());
    tree.setShowsRootHandles(true);
    // A count of zero stops clicks from expanding or collapsing nodes, leaving the double click
    // free for quick fixes.
    tree.setToggleClickCount(0);
    tree.setSelectionRow(0);
    tree.expandRow(0);
    tree.setModel(model);
    tree.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent event) {
          // only clicks on this tree
          if (tree != event.getComponent()) {
            return;
          }
          TreePath path = tree.getPathForLocation(event.getX(), event.getY());
          if (path != null) {
            // find Issue
            IIssueElement issue = (IIssueElement) path.getLastPathComponent();
            if (MouseUtilities.isPopupOrRightClick(event)) {
              logger.finest("+++++++Right Mouse Single Click++++++");
              // Right clicks are consumed and do nothing else.
              event.consume();
            } else if (SwingUtilities.isLeftMouseButton(event)) {
              // Swing reports a double click as a count-1 event followed by a count-2 event, so a
              // double click first selects the context and then opens the quick fixes.
              switch (event.getClickCount()) {
                case 1:
                logger.finest("+++++++Left Mouse Single Click++++++");
                selectElement(issue);
                break;
                case 2:
                logger.finest("+++++++Left Mouse Double Click++++++");
                Action[] actions = issue.getQuickFixActions();
                if (actions == null) {
                  return;
                }
                // The quick fix sheet opens only for an issue that has a context and at least one
                // action.
                if (issue.getContext() != null && actions.length > 0) {
                  DiagramControlHolder qc = (DiagramControlHolder)componentFactory.findComponent("QuickfixTool");
                  qc.createSheetView(issue);
                }
              }
            }
          }
        }
        // Selecting the context runs inside an undo transaction on the context's storage, labelled
        // with the context name; issues without a context are ignored.
        private void selectElement(IIssueElement iíssueElement) {
          Element2 context = iíssueElement.getContext();
          if (context != null) {
            UndoTransaction undoableEdit = 
              context.getStorage().beginTransaction(
                  I18N.get("Undo").getString(
                      "UndoableEdit.select_issue_{0}", 
                      new Object[]{context.getName()})
                  , true, false);
            try {
              iíssueElement.selectContext(screenState);
            } catch (Throwable t) {
              // A failure inside selectContext aborts the transaction, and end still runs in the
              // finally block either way.
              undoableEdit.abort(t, "UndoableEdit.select_issue_{0}");
            } finally {
              undoableEdit.end();
            }
          }
        }
      });
    tree.setCellRenderer(cellRenderer);
    return tree;
}

  private IssueTreeModel createTreeModel() {
    IssueTreeModel treeModel = new IssueTreeModel(rootIssue);
    // Removes the listeners it finds in the model's list, so the listener added below is the one
    // that drives the tree.
    java.util.List listeners = treeModel.getTreeModelListeners();
    for (int i = 0; i < listeners.size(); i++) {
      treeModel.removeTreeModelListener((TreeModelListener)listeners.get(i));
    }
    treeModel.addTreeModelListener(
        new TreeModelListener() {
          public synchronized void treeNodesInserted(TreeModelEvent e) {
            // Only the first inserted child is looked at: its parent is selected and the path down
            // to it expanded, so a newly added issue is visible at once.
            Element2 inserted = (Element2) e.getChildren()[0];
            TreePath parentTreePath = e.getTreePath();
            tree.setSelectionPath(parentTreePath);
            tree.expandPath(new TreePath(treeModel.getElementPath(inserted).toArray()));
          }

          public synchronized void treeNodesChanged(TreeModelEvent e) {
          }
          

          public synchronized void treeNodesRemoved(TreeModelEvent e) {
          }
          public synchronized void treeStructureChanged(TreeModelEvent e) {
				Object source = e.getSource();
				// Only events whose source is a Workstep matter here; the renderer uses that
				// workstep to color the groups.
				if (!(source instanceof Workstep))
					return;
				Workstep newWorkstep = (Workstep) source;
				cellRenderer.setWorkstep(newWorkstep);
          }
        }
    );
    return treeModel;
  }


  public IssueTreeModel getTreeModel() {
    return treeModel;
  }

  private void mapTypeToGroup() {
    groupByType.clear();
    // Only the first group found for a type is kept: with groups A then B both typed T, T maps to
    // A. Groups whose type is not a validator type are never mapped and never receive issues.
    List<IIssueElement> categories = (List<IIssueElement>) rootIssue.findElementsByClass(IssueGroup.class);
    for (int i = 0; i < categories.size(); i++) {
      IIssueElement issueElement = categories.get(i);
      String group = issueElement.getType();
      String[] issueTypes = ValidatorService.VALIDATOR_TYPES;
      for (int j = 0; j < issueTypes.length; j++) {
        if (issueTypes[j].equals(group) && ! groupByType.containsKey(issueTypes[j]))
        groupByType.put(issueTypes[j], issueElement);
      }
    }
    if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, "{0}: group4type is {1}", new Object[]{tool.getRole(), groupByType});
  }


  private final IssueGroup loadRootIssue() {
    IssueGroup rootIssue = null;
    // If the resource cannot be read or parsed, a bare group named Root node takes its place and
    // the error is logged, so the sheet still builds.
    try {
      rootIssue = (IssueGroup)projectFactory.open("de/fenmedor/resources/issues.xml");
    } catch (InvalidXmlException e) {
      rootIssue = new IssueGroup("Root node");
      logger.log(Level.SEVERE, I18N.get("Errors").getString("IssuesTool.init.error"), e);
    } catch (IOException e) {
      rootIssue = new IssueGroup("Root node");
      logger.log(Level.SEVERE, I18N.get("Errors").getString("IssuesTool.init.error"), e);
    }
    return rootIssue;
  }

  private synchronized void replaceIssues(String category, List newIssues) {
    IssueGroup group = (IssueGroup) groupByType.get(category);
    // Works on a copy, so removing matched issues leaves the caller's list untouched.
    List issuesToChange = new ArrayList(newIssues);
    if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "replaceIssues(\"{0}\"): category={1} in HashMap={2}", new Object[]{category, group, groupByType});
    // An unmapped category changes nothing, though the rows below are still expanded.
    if (group != null) {
      // keep issues that are still reported, drop the others
      for (int i = 0; group.getElementCount() > i; ) {
        Element2 element = group.getElementAt(i);
        if (issuesToChange.contains(element)) {
          issuesToChange.remove(element);
          i++;
        } else {
          group.removeElement(element);
          continue;
        }
      }
      for (Iterator i = issuesToChange.iterator(); i.hasNext();) {
        Element2 issue = (Element2) i.next();
        group.addElement(issue);
        if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, "replaceIssues: Added issue element #={0} named \"{1}\"", new Object[]{new Integer(group.getElementCount()), issue});
      }
    }
    // getRowCount grows as rows expand, so the loop also reaches rows revealed along the way.
    for (int i = 0; i < tree.getRowCount(); i++) {
      tree.expandRow(i);
    }
  }
  public void refresh(Object abstraction) {
    // Pulls every validator type's current issues and applies them; the abstraction argument is
    // not used.
    String[] issueTypes = ValidatorService.VALIDATOR_TYPES;
    for (int j = 0; j < issueTypes.length; j++) {
      String type = issueTypes[j];
      List issues = validators.getIssues(type);
      replaceIssues(type, issues);
    }
  }
  public Object getSelection() {
    // Returns the last node of the selected path, or null when nothing is selected.
    TreePath selectionPath = tree.getSelectionPath();
    if (selectionPath != null) {
      Object lastPathComponent = selectionPath.getLastPathComponent();
      return (IIssueElement) lastPathComponent;
    }
    return null;
  }
  public void setSelection(Object selection) {
    throw new RuntimeException("no selection available");
  }
  public void dispose() {
    // Unregisters the listener added in the constructor, so validator changes stop reaching this
    // sheet.
    validators.removeChangeListener(validationListener);
  }
  public Object getAbstraction() {
    throw new RuntimeException("nyi");
  }

  public void setAbstraction(Object abstraction) {
    throw new RuntimeException("nyi");
  }

  public JComponent getPresentation() {
    return scrollPane;
  }
}
