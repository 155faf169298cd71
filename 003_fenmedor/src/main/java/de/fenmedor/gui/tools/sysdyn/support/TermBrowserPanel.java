package de.fenmedor.gui.tools.sysdyn.support;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.methods.term.FormulaGrammar;
import de.fenmedor.methods.term.support.TermDescriptionFactory;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Panel for browsing terms: a category combo box filters the list, and a help pane is shown beside
 * them.
 */
public class TermBrowserPanel {
  private FormulaTextArea editor;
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
    // A small preferred size lets the grow column and the scroll pane decide the help pane's real
    // size.
    helpPane.setPreferredSize(new Dimension(50, 50));
    JScrollPane helpScroll = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    helpScroll.getViewport().add(helpPane);
    
    // Two columns, the combo box and list on the left and help on the right; the help pane spans
    // all three rows.
    FormLayout formLayout = new FormLayout(
 	    "78dlu, 5dlu, pref:grow", 
			"pref, 3dlu, pref:grow");
    PanelBuilder builder = new PanelBuilder(formLayout);
    CellConstraints cc = new CellConstraints();
    builder.add(c, cc.xy(1, 1));
    builder.add(listScroll, cc.xy(1, 3));
    builder.add(helpScroll, cc.xywh(3, 1, 1, 3));
    this.panel = builder.getPanel();
  }

  private JComboBox createComboBox(JList slave) {
    // add combo box with term categories
    String[] categories = terms.getCategories();
    StyledComboBox c = new StyledComboBox(categories);
    // Starts with an empty selection, so no category is chosen until the user picks one.
    c.setSelectedItem("");
    c.setRenderer(new TermBrowserPanel$3(this, terms));
    // The list must already be built with a TermBrowserPanel$4 model, which is why createList runs
    // first in the constructor.
    final TermBrowserPanel$4 model = (TermBrowserPanel$4) slave.getModel();
    final JComboBox comboBox = c;
    c.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String catName = (String) comboBox.getSelectedItem();
        model.setCategory(catName);
      }
    });
    return c;
  }

  private JList createList() {
    TermBrowserPanel$4 masterModel = new TermBrowserPanel$4(this, terms);
    JList l = new JList(masterModel);
    l.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Mouse and key listeners on the list get the editor so that chosen terms can be inserted into
    // it.
    l.addMouseListener(new TermBrowserPanel$1(this, editor));
    l.addKeyListener(new TermBrowserPanel$5(this, editor));
    return l;
  }

  public JComponent getPanel() {
    return panel;
  }
  
}
