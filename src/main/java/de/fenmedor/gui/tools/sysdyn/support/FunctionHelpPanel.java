/*
 * Assembles a function help view and exposes it through getPanel instead of being a panel itself.
 * A category combo box drives a FunctionListModel filled from the parser's FunctionRegistry, so
 * choosing a category calls setCategory on the list model. Clicks in the list go to a
 * FunctionListMouseListener that holds the formula editor. An HTML pane sits beside them and is
 * read-only, and the renderer, model and listener all receive this object.
 */
package de.fenmedor.gui.tools.sysdyn.support;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.AppComboBox;
import de.fenmedor.methods.term.TermParser;
import de.fenmedor.methods.term.support.FunctionRegistry;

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
 * A Panel to help with the functions used for a formula.
 */
public class FunctionHelpPanel {
    private FormulaTextEditor editor;
    /**
     * Package-private, so the helper classes given this object can reach the help pane, which is
     * HTML and not editable.
     */
    JEditorPane helpPane;
    private FunctionRegistry functions;

    private JPanel panel;
    
    public FunctionHelpPanel(FormulaTextEditor editor, TermParser tp) {
        this.editor = editor;
        // The registry supplies both the category names and the model's contents.
        this.functions = tp.getFunctionRegistry();
        
        // The list must exist before the combo box, because the combo's listener is bound to this
        // list's model.
        JList functionList = createFunctionList();
        JComboBox categoryBox = createCategoryBox(functionList);
        JScrollPane functionPane = new JScrollPane(functionList);
        
        helpPane = new JEditorPane();
        helpPane.setContentType("text/html");
        helpPane.setFont(GuiUtilities.getDefaultFont());
        helpPane.setEditable(false);
        JScrollPane helpScrollPane = new JScrollPane(helpPane);

        // The combo box sits at the top of the left column with the function list below it. The
        // help pane spans all rows of the right column.
        FormLayout layout = new FormLayout(
                "78dlu, 5dlu, 145dlu",
                "20dlu, 3dlu, 75dlu");
        PanelBuilder builder = new PanelBuilder(layout);

        CellConstraints cc = new CellConstraints();
        
        builder.add(categoryBox, cc.xy(1, 1));
        builder.add(functionPane, cc.xy(1, 3));
        builder.add(helpScrollPane, cc.xywh(3, 1, 1, 3));
        
        this.panel = builder.getPanel();
    }

    private JComboBox createCategoryBox(JList functionList) {
        String[] categories = functions.getCategories();
        JComboBox categoryBox= new AppComboBox(categories);
        categoryBox.setSelectedItem("");
        categoryBox.setRenderer(new CategoryRenderer(this, functions));
        // The cast holds because createFunctionList always installs a FunctionListModel.
        final FunctionListModel listModel = (FunctionListModel) functionList.getModel();
        final JComboBox box = categoryBox;
        categoryBox.addActionListener(new ActionListener() {
            private FunctionListModel model;
            private JComboBox comboBox;

            {
                comboBox = box;
                model = listModel;
            }
            // Each combo action passes the selected category string on, and the model refilters
            // the list for it.
            public void actionPerformed(ActionEvent e) {
                String selectedCat = (String) comboBox.getSelectedItem();
                model.setCategory(selectedCat);
            } 
        });
        return categoryBox;
    }

    private JList createFunctionList() {
        FunctionListModel listModel = new FunctionListModel(this, functions);
        JList list = new JList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The listener gets the editor so that list clicks can act on the formula text.
        list.addMouseListener(new FunctionListMouseListener(this, editor));
        return list;
    }
    
    public JComponent getPanel() {
        return this.panel;
    }
}
