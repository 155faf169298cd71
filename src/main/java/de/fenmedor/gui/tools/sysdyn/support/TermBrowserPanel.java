/*
 * Builds a panel for browsing formula functions: a category combo box above a list of call forms,
 * beside an HTML help pane. Choosing a category in the combo reloads the list's CategoryListModel,
 * which keeps only descriptors flagged as formula functions. Clicking or using the arrow keys in
 * the list shows a term's HTML description. Double-click or Enter types the call form into the
 * FormulaTextArea and moves the caret back one place. The constructor calls createList before
 * createComboBox because the combo casts the list's model.
 */
package de.fenmedor.gui.tools.sysdyn.support;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.methods.term.FormulaGrammar;
import de.fenmedor.methods.term.support.TermDescriptionFactory;

import de.fenmedor.methods.term.support.TermDescriptor;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class TermBrowserPanel {
  private FormulaTextArea editor;
  /**
   * Shows the HTML description of the term last selected in the list.
   */
  JEditorPane helpPane;
  private TermDescriptionFactory terms;
  private JPanel panel;

  public TermBrowserPanel(FormulaTextArea editor, FormulaGrammar grammar) {
    this.editor = editor;
    this.terms = grammar.getLookup();
    JList l = createList();
    JComboBox c = createComboBox(l);
    JScrollPane listScroll = new JScrollPane(l);
    helpPane = new JEditorPane();
    helpPane.setContentType("text/html");
    helpPane.setFont(GuiUtilities.getDefaultFont());
    helpPane.setEditable(false);
    // A small preferred size keeps long help text from setting the panel's size; the growing
    // column and row give it its space instead.
    helpPane.setPreferredSize(new Dimension(50, 50));
    JScrollPane helpScroll = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    helpScroll.getViewport().add(helpPane);
    
    // Columns are a fixed 78dlu for combo and list, a 5dlu gap, and a growing help column; rows
    // are the combo, a 3dlu gap, and a growing list row.
    FormLayout formLayout = new FormLayout(
 	    "78dlu, 5dlu, pref:grow", 
			"pref, 3dlu, pref:grow");
    PanelBuilder builder = new PanelBuilder(formLayout);
    CellConstraints cc = new CellConstraints();
    builder.add(c, cc.xy(1, 1));
    builder.add(listScroll, cc.xy(1, 3));
    // The help pane spans rows 1 to 3 of column 3, next to both the combo and the list.
    builder.add(helpScroll, cc.xywh(3, 1, 1, 3));
    this.panel = builder.getPanel();
  }

  private JComboBox createComboBox(JList slave) {
    // add combo box with term categories
    String[] categories = terms.getCategories();
    // The combo holds raw category names; CategoryRenderer shows their localized descriptions.
    StyledComboBox c = new StyledComboBox(categories);
    c.setSelectedItem("");
    c.setRenderer(new CategoryRenderer());
    // The list must already be built with a CategoryListModel, which is why createList runs
    // first in the constructor.
    final CategoryListModel model = (CategoryListModel) slave.getModel();
    final JComboBox comboBox = c;
    c.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String catName = (String) comboBox.getSelectedItem();
        // Passes the raw category name to the model, which refills the list.
        model.setCategory(catName);
      }
    });
    return c;
  }

  private JList createList() {
    CategoryListModel masterModel = new CategoryListModel();
    JList l = new JList(masterModel);
    // Single selection makes getSelectedIndex and getSelectedValue refer to one term.
    l.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    l.addMouseListener(new TermMouseListener());
    l.addKeyListener(new TermKeyListener());
    return l;
  }

  public JComponent getPanel() {
    return panel;
  }
  

  /**
   * Shows the categories by their localized names.
   */
  private class CategoryRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      // A null value, for example with no selection, keeps the default rendering instead of a
      // description lookup.
      if (value != null) setText(terms.getDescription((String) value));
      return this;
    }
  }

  /**
   * Lists the call forms (e.g. "max()") of the formula functions of one category.
   */
  private class CategoryListModel extends AbstractListModel {
    /**
     * Holds TermDescriptors of the current category; the list displays their signatures.
     */
    private final List visibleTerms = new ArrayList();

    CategoryListModel() {
      // Starts with the first category so the list has content before the combo is ever used.
      setCategory(terms.getCategories()[0]);
    }

    public void setCategory(String category) {
      visibleTerms.clear();
      for (Iterator i = terms.getDescriptorsByCategory(category).iterator(); i.hasNext();) {
        TermDescriptor d = (TermDescriptor) i.next();
        if (d.isFormulaFunction()) visibleTerms.add(d);
      }
      fireContentsChanged(this, 0, getSize());
    }

    public int getSize() {
      return visibleTerms.size();
    }

    public Object getElementAt(int index) {
      // Out-of-range indexes return null instead of throwing, unlike getTermAt.
      return index < visibleTerms.size() ? ((TermDescriptor) visibleTerms.get(index)).getSignature() : null;
    }

    TermDescriptor getTermAt(int index) {
      return (TermDescriptor) visibleTerms.get(index);
    }
  }

  /**
   * Shows the help of the selected term; inserts it into the formula at the caret.
   */
  private void showHelp(JList list) {
    int index = list.getSelectedIndex();
    // With no selection the index is -1 and the help text stays unchanged.
    if (index != -1) {
      helpPane.setText(((CategoryListModel) list.getModel()).getTermAt(index).getHtmlDescription());
      // Scrolls the help back to the top for each new term.
      helpPane.setCaretPosition(0);
    }
  }

  private void insertSelected(JList list) {
    String word = (String) list.getSelectedValue();
    if (word != null) {
      // typeText replaces any editor selection and leaves the caret after the inserted call form.
      editor.typeText(word, true);
      // the caret goes between the brackets
      editor.moveCaret(-1);
    }
  }

  /**
   * A click shows the help of a term, a double click inserts it.
   */
  private class TermMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent me) {
      JList list = (JList) me.getSource();
      // A double click also delivers an earlier click with count 1, so the help is shown before
      // the term is inserted.
      if (me.getClickCount() == 2) insertSelected(list);
      else showHelp(list);
    }
  }

  /**
   * Enter inserts the selected term, the arrow keys show the help of the next one.
   */
  private class TermKeyListener extends KeyAdapter {
    public void keyReleased(KeyEvent ke) {
      JList list = (JList) ke.getSource();
      // Acting on key release means the list has already moved its selection on the arrow press,
      // so the help follows the new selection.
      if (ke.getKeyCode() == KeyEvent.VK_ENTER) insertSelected(list);
      else if (ke.getKeyCode() == KeyEvent.VK_UP || ke.getKeyCode() == KeyEvent.VK_DOWN) showHelp(list);
    }
  }
}
