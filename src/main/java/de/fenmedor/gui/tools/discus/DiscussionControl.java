/*
 * Shows the discussion about one model element as a split pane. The left side holds a JTree over a
 * DiscussionTreeModel rooted at that element, with Reply and Delete buttons below it. The right
 * side holds bean-bound fields for the subject, author, date and text of the selected statement.
 * setAbstraction must run before anything that uses the tree model, because the model is created
 * there and replaced on each call. Tree selection changes update selectedElement and call refresh,
 * which sets field visibility, field enabling and action enabling. Reply and Delete each wrap
 * their model change in one undo transaction.
 */
package de.fenmedor.gui.tools.discus;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.layout.TextIcon;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.ElementFactory;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Statement;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Diskussionsfenster
 * mit einem Baum der Beiträge und Eingabefeldern für den ausgewählten Beitrag.
 * Unter dem Baum liegen Buttons zum Antworten und Löschen.
 */
public class DiscussionControl extends AbstractSheet {
    /**
     * Factory used both to build the tree model and to create new statements in the reply action.
     */
    private final ElementFactory       editor;
    /**
     * Null until setAbstraction receives an Element2. A new instance is created on every such call
     * and the old one is disposed.
     */
    private DiscussionTreeModel treeModel;
    private Element2               abstraction;
    /**
     * The statement or element the right-hand fields show. It is returned by getSelection and
     * decides what refresh enables.
     */
    private Element2               selectedElement;

    private final BeanControl nameControl;
    private final BeanControl authorControl;
    private final BeanControl dateControl;
    private final BeanControl textControl;

    private final JSplitPane  splitPane;
    private final JTree       tree;
    private JLabel      authorLabel;
    private JLabel      dateLabel;
    private JLabel      descriptionLabel;
    private JScrollPane textScrollPane;

    final String smallGap  = "7dlu";
    final String tinyGap   = "3dlu";
    final String mediumGap = "9dlu";
    final String largeGap  = "14dlu";
    final String wideGap   = "15dlu";

    public DiscussionControl(SheetTool tool, ElementFactory editor, ScreenState2 screenState) {
        super(tool);
        this.editor = editor;

        // plain input beans
        nameControl = new BeanControl(this, "selection.name", new PlaceholderTextField(15,screenState), "text");
        dateControl = new BeanControl(this, "selection.dateAsString", new PlaceholderTextField(17,screenState), "text");
        authorControl = new BeanControl(this, "selection.author", new PlaceholderTextField(15,screenState), "text");
        textControl = new BeanControl(this, "selection.text", new DecisiveTextArea(8, 15,screenState), "text");
        // trees and presentation

        tree = createTree();
        splitPane = createPresentation();
    }

    private JSplitPane createPresentation() {
        JSplitPane result = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        JComponent left = createTreePanel();
        JComponent right = createStatementPanel();

        result.setLeftComponent(left);
        result.setRightComponent(right);

        return result;
    }

    @Override
    public Object getSelection() {
        return selectedElement;
    }

    @Override
    public void setSelection(Object selection) {
        // A null selection clears selectedElement without touching the tree. An Element2 is
        // expanded, selected and scrolled into view, which goes through the overridden
        // setSelectionPath and the selection listener. A List is ignored, and any other type
        // throws.
        if (selection == null) {
            selectedElement = null;
        } else if (selection instanceof Element2) {
            Element2 sel = (Element2) selection;
            // The path comes from the model's cache, so only elements reachable from the
            // abstraction have one.
            TreePath path = treeModel.getTreePath(sel);
            if (sel != null) {
                tree.expandPath(path);
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
                selectedElement = sel;
            }
        } else if (selection instanceof List) {
        } else {
            throw new RuntimeException("Bad selection");
        }
    }

    @Override
    public Object getAbstraction() {
        return abstraction;
    }

    @Override
    public void setAbstraction(Object o) {
        // Anything but an Element2, null included, leaves the listener, the model and the
        // selection unchanged.
        if (o instanceof Element2) {
            // Moves the property listener from the old abstraction to the new one, so only changes
            // of the shown element trigger refresh.
            if (abstraction != null) {
                abstraction.removePropertyChangeListener(modelListener);
            }
            abstraction = (Element2) o;
            if (abstraction != null) {
                abstraction.addPropertyChangeListener(modelListener);
            }
            // Disposing the old model detaches its storage listener before a new model replaces
            // it.
            if (treeModel != null) treeModel.dispose();
            treeModel = new DiscussionTreeModel(abstraction, editor);
            tree.setModel(treeModel);

            // The model's root is the abstraction itself, so both selections target the same path:
            // the one-element path that holds it.
            TreePath path = treeModel.getTreePath((Element2) treeModel.getRoot());
            tree.setSelectionPath(path);
            path = treeModel.getTreePath(abstraction);
            tree.setSelectionPath(path);
            tree.expandPath(path);
            tree.scrollPathToVisible(path);
            refresh();
        }
    }

    private JComponent createTreePanel() {
        // The tree sits in a 165dlu column between 7dlu margins. The tree takes row 2 (198dlu) and
        // the button bar row 4 (15dlu).
        FormLayout layout=new FormLayout(
        "7dlu,165dlu,7dlu"
        ,"7dlu,198dlu,7dlu,15dlu,7dlu"
    );

        CellConstraints cc=new CellConstraints();
        PanelBuilder builder=new PanelBuilder(layout);
        builder.add(new JScrollPane(tree),cc.xy(2, 2));
        builder.add(createButtonPane(),cc.xy(2,4));
        return builder.getPanel();
    }

    private JTree createTree() {
        DiscussionTreeCellRenderer renderer = new DiscussionTreeCellRenderer();
        JTree result = new JTree() {
            @Override
            public void setSelectionPath(TreePath path) {
                // The field being edited writes its text to the statement still selected: its
                // focus-lost write would come after the switch (a click on the tree or on Reply).
                BeanControl.writeAll(Arrays.asList(nameControl, authorControl, textControl));
                super.setSelectionPath(path);
            }
        };
        result.setCellRenderer(renderer);
        result.setExpandsSelectedPaths(true);
        result.getSelectionModel()
                .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        result.addTreeSelectionListener(treeSelectionListener);
        result.addMouseListener(treeMouseListener);

        return result;
    }

    private JComponent createStatementPanel() {
        // There are four label and field pairs: subject, author, date and text. Each label row is
        // 9dlu and is followed by a 3dlu gap and the field row. The text area's row is 85dlu high,
        // the other field rows 14dlu.
        FormLayout layout=new FormLayout(
        "7dlu,190dlu,7dlu"
        ,"7dlu,9dlu,3dlu,14dlu,7dlu,9dlu,3dlu,14dlu,7dlu,9dlu,3dlu,14dlu,7dlu,9dlu,3dlu,85dlu"
    );

        CellConstraints cc=new CellConstraints();
        PanelBuilder builder=new PanelBuilder(layout);
        builder.add(new DecisiveLabel(I18N.get("GUI").getString("DiscussionControl.subject.label")),cc.xy(2, 2));
        builder.add(nameControl.getPresentation(),cc.xy(2, 4));

        authorLabel=new DecisiveLabel(I18N.get("GUI").getString("DiscussionControl.author.label"));
        builder.add(authorLabel,cc.xy(2, 6));
        builder.add(authorControl.getPresentation(),cc.xy(2, 8));

        // The date is shown for reading only, so it takes no keyboard focus. setEnability also
        // always disables it.
        dateControl.getPresentation().setFocusable(false);
        dateLabel=new DecisiveLabel(I18N.get("GUI").getString("DiscussionControl.date.label"));
        builder.add(dateLabel,cc.xy(2, 10));
        builder.add(dateControl.getPresentation(),cc.xy(2, 12));

        descriptionLabel=new DecisiveLabel(I18N.get("GUI").getString("DiscussionControl.description.label"));
        builder.add(descriptionLabel,cc.xy(2, 14));

        // the text area is added inside its own scroll pane
        textScrollPane=(JScrollPane) ((DecisiveTextArea) textControl.getPresentation()).createScrollPane();
        builder.add(textScrollPane,cc.xy(2, 16));
        textControl.getPresentation();

        return builder.getPanel();
    }

    private JComponent createButtonPane() {
        ButtonBarBuilder builder=new ButtonBarBuilder();
        // The buttons are built from the actions, whose enabled state refresh sets.
        JButton replyButton=(JButton) replyAction.asButton();
        JButton deleteButton=(JButton) deleteAction.asButton();
        builder.addGriddedButtons(new JButton[]{
                replyButton,
                deleteButton
        });
        return builder.getPanel();
    }

    /////////////////

    private MouseAdapter treeMouseListener = new MouseAdapter() {
        // mouse selection for the tree panel
        @Override
        public void mouseClicked(MouseEvent e) {
            JTree tree = (JTree) e.getSource();
            // A click on an empty area with nothing selected disables Delete. Otherwise the
            // selected node is reselected and the sheet refreshed.
            Object selection = tree.getLastSelectedPathComponent();
            if (selection != null) {
                setSelection(selection);
                refresh();
            } else {
                deleteAction.setEnabled(false);
            }
        }
    };

    private TreeSelectionListener treeSelectionListener = new TreeSelectionListener() {
        public void valueChanged(TreeSelectionEvent e) {
            Object o = tree.getLastSelectedPathComponent();
            // selection changed: an empty previous statement is dropped
            if (o != null && selectedElement != o) {
                if (isEmpty(selectedElement)) {
                    selectedElement.destroy();
                }
                if (o instanceof Element2) {
                    selectedElement = (Element2) o;
                }
                refresh();
            }
        }
    };

    ///////////

    // tree changes or selection changes
    @Override
    public void refresh(Object o) {
        // Delete is enabled only for a leaf Statement. For example, a statement that already has a
        // reply shows its fields disabled and keeps Delete off, but Reply stays enabled. For
        // anything other than a Statement, the fields are hidden and Reply is enabled only when
        // the abstraction itself is selected.
        nameControl.refresh();
        boolean valid = isEditable(selectedElement);
        deleteAction.setEnabled(valid);
        if (selectedElement instanceof Statement) {
            // edit fields at the right
            dateControl.refresh();
            authorControl.refresh();
            textControl.refresh();
            setVisibility(true);
            setEnability(valid);
            replyAction.setEnabled(true);
        } else {
            // hide fields at the right
            setVisibility(false);
            replyAction.setEnabled(selectedElement == abstraction);
        }
        tree.revalidate();
        tree.repaint();
    }

    private void setVisibility(boolean visible) {
        dateLabel.setVisible(visible);
        dateControl.getPresentation().setVisible(visible);
        authorLabel.setVisible(visible);
        authorControl.getPresentation().setVisible(visible);
        descriptionLabel.setVisible(visible);
        textControl.getPresentation().setVisible(visible);
        textScrollPane.setVisible(visible);
    }

    private void setEnability(boolean enability) {
        // The date is always disabled, whatever the argument.
        dateControl.getPresentation().setEnabled(false);
        authorControl.getPresentation().setEnabled(enability);
        nameControl.getPresentation().setEnabled(enability);
        textControl.getPresentation().setEnabled(enability);
    }

    private boolean isEditable(Element2 el) {
        // A statement counts as a leaf when the tree model finds no discussions below it.
        // Statements that already have replies can therefore be neither edited nor deleted.
        return el instanceof Statement && treeModel.isLeaf(el);
    }

    private void startEditing() {
        // Selects all of the subject so that typing replaces the default name given to a new
        // reply.
        JTextComponent text = (JTextComponent) nameControl.getPresentation();
        text.selectAll();
        text.requestFocus();
    }

    private boolean isEmpty(Element2 element) {
        // Non-statements never count as empty, so the selection listener never destroys them.
        if (element instanceof Statement) {
            Statement stat = (Statement) element;
            String name = stat.getName();
            String text = stat.getText();
            return ModelUtilities.isEmptyString(name) && ModelUtilities.isEmptyString(text);
        }
        return false;
    }

    // ----- interface is methods --------------------------------------------------------------

    @Override
    public JComponent getPresentation() {
        return splitPane;
    }

    @Override
    public void dispose() {
        // Detaches the listeners first, so model and tree events during the rest of the cleanup do
        // not call refresh on this sheet.
        if (abstraction != null) {
            abstraction.removePropertyChangeListener(modelListener);
        }
        tree.removeMouseListener(treeMouseListener);
        tree.removeTreeSelectionListener(treeSelectionListener);
        setAbstraction(null);
        setSelection(null);

        nameControl.dispose();
        authorControl.dispose();
        dateControl.dispose();
        textControl.dispose();

        treeModel.dispose();
        treeModel = null;
    }
    /////////////////////

    // Actions

    private final IDecisiveAction replyAction = new AbstractDecisiveAction("Discussion.reply") {
        public void actionPerformed(ActionEvent e) {
            // Without a selection, the reply goes directly under the abstraction.
            Element2 parent = (selectedElement == null) ? (abstraction) : (selectedElement);
            Statement child = null;
            UndoStorage store = abstraction.getStorage();
            String name = I18N.get("Undo").getString("UndoableEdit.insertStatement");
            // The statement's creation becomes one undoable edit. On an exception the edit is
            // rolled back and child stays null, and end runs either way.
            UndoTransaction trans = store.createEdit(name,true);
            try {
                // The new statement gets the "annotation" argument, a localized default subject,
                // empty text, the operating-system user name as author and the current time as
                // date.
                child = editor.createStatement(parent, "annotation", I18N.get("GUI").getString("DiscussionControl.newStatement"),
                                               "", System.getProperty("user.name"), new Date());
            } catch (Exception ex) {
                trans.rollback(ex,name);
            } finally {
                trans.end();
            }
            // If creation failed, child is null and this only clears selectedElement.
            setSelection(child);
            startEditing();
        };
    };

    private final IDecisiveAction deleteAction = new AbstractDecisiveAction("Discussion.delete") {
        public void actionPerformed(ActionEvent e) {
            Element2 element = selectedElement;
            if (element instanceof Statement) {
                UndoStorage store = element.getStorage();
                String name = I18N.get("Undo").getString("UndoableEdit.deleteStatement");
                UndoTransaction trans = store.createEdit(name,true);
                try {
                    // The parent is read from the element's cached tree path. It is selected
                    // before the element is destroyed, so the tree's selection moves off the node
                    // that is about to disappear.
                    TreePath path = treeModel.getTreePath(element)
                            .getParentPath();
                    Object parent = path.getLastPathComponent();
                    setSelection(parent);
                    element.destroy();
                } catch (Exception ex) {
                    trans.rollback(ex,name);
                } finally {
                    trans.end();
                }
                // the parent was shown with its reply: it may be a leaf now, to be edited
                DiscussionControl.this.refresh();
            }
        };
    };

    //////////

    private final PropertyChangeListener modelListener = new PropertyChangeListener() {
        // Any property change of the abstraction refreshes the fields and the action states.
        public void propertyChange(PropertyChangeEvent e) {
            refresh();
        }
    };

    @Override
    public String getLabel() {
        // The abstraction is passed as argument {0} of the localized title pattern.
        return I18N.get("GUI").getString("DiscussionControl.title{0}", this.abstraction);
    }

    @Override
    public Icon getIcon() {
        // The tab icon is the label text rendered as an icon.
        return new TextIcon(this.getLabel());
    }

}
