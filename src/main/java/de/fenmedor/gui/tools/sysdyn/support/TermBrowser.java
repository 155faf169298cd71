package de.fenmedor.gui.tools.sysdyn.support;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.AppComboBox;
import de.fenmedor.methods.term.TermParser;
import de.fenmedor.methods.term.support.TermDescriptorFactory;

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
 * This class is able to display a JPanel which contains all terms known to the
 * calculation methods. They are displayed in a list in the panel, and we can look at
 * the items by choosing a different category in a combobox.<br>
 * There exists a panel with descriptions -- this is a JEditorPane.
 * 
 * We assume the terms are sorted into groups (selectable by the group combo). 
 * When we select a descriptor we get its text and use this to fill the description pane.
 * 
 * 
 */
public class TermBrowser {
	/**
	 * Shows a category combo and a term list side by side with a description pane next to them.
	 */
	private FormulaTextArea textArea;
	
	JEditorPane descriptionPane;
	
	private JPanel panel;
	
	private TermDescriptorFactory registry;

	public TermBrowser(FormulaTextArea textArea, TermParser termRegistry) {
		this.textArea = textArea;
		registry = termRegistry.getSupport();
		// The list is created first because the combo's listener changes that list's model.
		JList termList = createList();
		JComboBox group = createCombo(termList);
		JScrollPane listScroller = new JScrollPane(termList);
		descriptionPane = new JEditorPane();
		descriptionPane.setContentType("text/html");
		descriptionPane.setFont(GuiUtilities.getDefaultFont());
		descriptionPane.setEditable(false);
		descriptionPane.setPreferredSize(new Dimension(50,50));
		JScrollPane descriptionScroller = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		descriptionScroller.getViewport().add(descriptionPane);
		
		FormLayout mainLayout = new FormLayout("78dlu, 5dlu, pref:grow", // columns
		// 1     2      3
		"pref, 3dlu, pref:grow" // rows
		);
		PanelBuilder builder = new PanelBuilder(mainLayout);
		CellConstraints cc = new CellConstraints();
		builder.add(group, cc.xy(1, 1));
		builder.add(listScroller, cc.xy(1, 3));
		builder.add(descriptionScroller, cc.xywh(3, 1, 1, 3));
		panel = builder.getPanel();
	}

	/**
	 * Create the combobox for the selection of the term groups <br>
	 * The choices will initialize the term list.
	 * 
	 * With each group intialize the list with the corresponding terms.
	 * 
	 * @return
	 */
	private JComboBox createCombo(JList list) {
		
		final JList theList = list;
		String[] items = registry.getCategories();
		
		JComboBox group = new AppComboBox(items);
		// An empty selection means the first category that TermListModel loads stays listed until
		// the user picks a group.
		group.setSelectedItem("");
		group.setRenderer(new TermCellRenderer(this, registry));
		TermListModel model = (TermListModel) theList.getModel();
		group.addActionListener(new ActionListener() {

			private TermListModel listModel;
			private JComboBox comboBox;
			{
				this.comboBox = group;
				this.listModel = model;
			}
			
			public void actionPerformed(ActionEvent e) {
				listModel.setGroup((String) comboBox.getSelectedItem());
			}
		});
		return group;
	}

	/**
	 * Fill the model, add the model to the list  and return the list
	 * 
	 * @return list which displays the terms
	 */
	private JList createList() {
		// This model also starts out listing the first category of the registry.
		TermListModel model = new TermListModel(this, registry);
		JList list = new JList(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new TermListMouseListener(this, textArea));
		list.addKeyListener(new TermListKeyListener(this, textArea));
		return list;
	}

	/**
	 * return the gui panel.
	 * 
	 * @return
	 */
	public JComponent getPanel() {
		return panel;
	}
}
