/*
 * Builds the templates partner form with JGoodies FormLayout: two pairs of password fields, four
 * workstep checkboxes that start checked, and template, user and master ID text fields. The
 * constructor creates every component first and then calls createLayout(1), which picks the row
 * spec from the mode, hides some components and places the rest in a new panel. Every field shares
 * partnerFieldListener. Pressing Enter in the field named "partnerfield" with the text "partner"
 * unhides the master components and rebuilds the layout inside the existing panel. The project is
 * held only for setAbstraction and getAbstraction.
 */
package de.fenmedor.gui.tools.templates;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderPasswordField;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.workflow.WorkstepAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;

class TemplatesPartnerTab extends AbstractSheet {

	/**
	 * Read once, when the class is loaded, from the GUI resource bundle key Preferences.ModelTab.
	 */
	public static final String modelTabTitle = I18N.get("GUI").getString(
			"Preferences.ModelTab");

	/**
	 * Null until setAbstraction is called; getAbstraction returns it as it stands.
	 */
	private Project project;

	private ScreenState2 guiContext;


	/**
	 * The same instance is returned by getPresentation for the tab's whole life, because
	 * partnerFieldListener refills it instead of replacing the reference.
	 */
	private JComponent panel;

	private final JTextField partnerField;

	private final JTextField partnerSecondField;

	private final JTextField masterField;

	private final JTextField masterSecondField;

	private final JTextField templateIdField;

	private final JTextField genuineUserIdField;

	private final JTextField userIdField;

	private final JTextField masterIdField;

	private final JLabel partnerLabel;
	
	private final JLabel masterLabel;
	
	private final JLabel templateIdLabel;
	
	private final JLabel genuineUserIdLabel;
	
	private final JLabel userIdLabel;
	
	private final JLabel masterIdLabel;

	private final JCheckBox explorationCheckBox;

	private final JCheckBox causalAnalysisCheckBox;

	private final JCheckBox quantificationCheckBox;

	private final JCheckBox simulationCheckBox;


	public TemplatesPartnerTab(SheetTool control, ScreenState2 guiContext) {
		super(control);
		// This has to be assigned before any field is created, because createPasswordField passes
		// guiContext to each PlaceholderPasswordField.
		this.guiContext = guiContext;

		
		// partnerFieldListener compares against this name, and this field is the only one it
		// reacts to.
		partnerField = createPasswordField("partnerfield");
		partnerSecondField = createPasswordField("2");

		masterField = createPasswordField("masterfield");
		masterSecondField = createPasswordField("4");
		partnerLabel = new DecisiveLabel(I18N.get("GUI").getString("PreferencesControl.language.title"));
		masterLabel = new DecisiveLabel(I18N.get("GUI").getString("PreferencesControl.language.title"));

		
		// Each checkbox takes its label from the registered workstep action, so each of these
		// lookups has to find an action before getName is called on it.
		IActionRegistry registry = guiContext.getActionRegistry();
		IDecisiveAction action = registry.getAction(WorkstepAction
				.actionKey("Exploration"));

		explorationCheckBox = new JCheckBox(action.getName(), true);
		IDecisiveAction action2 = registry.getAction(WorkstepAction
				.actionKey("Causal_analysis"));

		causalAnalysisCheckBox = new JCheckBox(action2.getName(), true);

		IDecisiveAction action3 = registry.getAction(WorkstepAction
				.actionKey("Quantification"));
		quantificationCheckBox = new JCheckBox(action3.getName(), true);
		IDecisiveAction action4 = registry.getAction(WorkstepAction
				.actionKey("Simulation"));
		simulationCheckBox = new JCheckBox(action4.getName(), true);

		
		templateIdLabel = new DecisiveLabel(I18N.get("GUI").getString("PreferencesControl.language.title"));
		templateIdField = createTextField("templateID");
		// The template ID is shown but cannot be edited; userIdField below is set up the same way.
		templateIdField.setEnabled(false);
		
		genuineUserIdLabel = new DecisiveLabel(I18N.get("GUI").getString("PreferencesControl.language.title"));
		genuineUserIdField = createTextField("genuineUserID");
		
		userIdLabel = new DecisiveLabel(I18N.get("GUI").getString("PreferencesControl.language.title"));
		userIdField = createTextField("userID");
		userIdField.setEnabled(false);
		

		masterIdLabel = new DecisiveLabel(I18N.get("GUI").getString("PreferencesControl.language.title"));
		masterIdField = createTextField("masterID");
		
		
		// Mode 1 shows the password pairs, the checkboxes and the template ID, and hides the three
		// pairs of ID labels and fields.
		panel = createLayout(1);
	}

	/** Layout settings */
	private JComponent createLayout(int mode) {

		// All modes share five columns: a 7dlu gutter, a growing left column, a gutter, a fixed
		// 120dlu right column and a gutter. The mode 0 row spec has 37 rows and the final branch
		// has 19. Mode 0 places everything, mode 1 hides the ID section, and any other value also
		// hides the master column.
		FormLayout mainLayout;
		if (mode == 0) {
			mainLayout = new FormLayout("7dlu, pref:grow , 7dlu, 120dlu , 7dlu",
					"7dlu, 9dlu, 3dlu, 14dlu, 7dlu, 9dlu, 3dlu, 14dlu, 7dlu, 7dlu, 7dlu, 9dlu, 3dlu, 14dlu, 3dlu, 14dlu, 7dlu, 7dlu, 7dlu, 9dlu, 3dlu, 14dlu, 7dlu, 10dlu, "
							+ "9dlu, 3dlu, 14dlu, 7dlu, 9dlu, 3dlu, 14dlu, 7dlu, 9dlu, 3dlu, 14dlu, 7dlu, 10dlu ");
		} else if (mode == 1) {
			mainLayout = new FormLayout("7dlu, pref:grow , 7dlu, 120dlu , 7dlu",
					"7dlu, 9dlu, 3dlu, 14dlu, 7dlu, 9dlu, 3dlu, 14dlu, 7dlu, 7dlu, 7dlu, 9dlu, 3dlu, 14dlu, 3dlu, 14dlu, 7dlu, 7dlu, 7dlu, 9dlu, 3dlu, 14dlu, 7dlu, 10dlu, "
							);
			// These setVisible calls stay in force after later layouts, because the same component
			// objects are placed again on each rebuild.
			genuineUserIdLabel.setVisible(false);
			genuineUserIdField.setVisible(false);
			userIdLabel.setVisible(false);
			userIdField.setVisible(false);
			masterIdLabel.setVisible(false);
			masterIdField.setVisible(false);
		} else {
			mainLayout = new FormLayout("7dlu, pref:grow , 7dlu, 120dlu , 7dlu",
					"7dlu, 9dlu, 3dlu, 14dlu, 7dlu, 9dlu, 3dlu, 14dlu, 7dlu, 7dlu, 7dlu, 9dlu, 3dlu, 14dlu, 3dlu, 14dlu, 7dlu, 7dlu, 7dlu");
			partnerLabel.setVisible(false);
			masterField.setVisible(false);
			masterLabel.setVisible(false);
			masterSecondField.setVisible(false);
			genuineUserIdLabel.setVisible(false);
			genuineUserIdField.setVisible(false);
			userIdLabel.setVisible(false);
			userIdField.setVisible(false);
			masterIdLabel.setVisible(false);
			masterIdField.setVisible(false);
		}
		
		// cc.xy(column, row) counts FormLayout cells from 1. For example, cc.xy(4, 6) puts
		// masterLabel in the 120dlu column on the sixth row, which is 9dlu high.
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(mainLayout);

		// generic section

		
		String partner = I18N.get("GUI").getString("PreferencesControl.language.title");
		builder.add(new DecisiveLabel(partner), cc.xy(2 , 2));
		builder.add(partnerLabel, cc.xy(4, 2));
		String master = I18N.get("GUI").getString("PreferencesControl.language.title");
		builder.add(new DecisiveLabel(master), cc.xy(2 , 6));
		builder.add(masterLabel, cc.xy(4, 6));
		
		
		builder.add(partnerField,cc.xy(2,4));
		builder.add(partnerSecondField, cc.xy(2,8));
		builder.add(masterField, cc.xy(4,4));
		builder.add(masterSecondField, cc.xy(4,8));

		// cc.xyw(1, 10, 5) spans all five columns, so the separator runs across the gutters.
		builder.add(new JSeparator(), cc.xyw(1, 10, 5));
		
		
		/* analysis */
		String freeWorkflows = I18N.get("GUI").getString("PreferencesControl.language.title");
		builder.add(new DecisiveLabel(freeWorkflows), cc.xyw(2 , 12, 3));

		builder.add(explorationCheckBox, cc.xy(2, 14));
		builder.add(causalAnalysisCheckBox, cc.xy(2, 16));
		builder.add(quantificationCheckBox, cc.xy(4, 14));
		builder.add(simulationCheckBox, cc.xy(4, 16));
		
		builder.add(new JSeparator(), cc.xyw(1, 18, 5));
		
		
		// Only modes 0 and 1 get this section, because the row spec of the final branch ends at
		// row 19 and has no row 20 or 22.
		if (mode == 0 || mode == 1) {
			builder.add(templateIdLabel, cc.xyw(2, 20, 3));
			builder.add(templateIdField, cc.xyw(2, 22, 3));
		}
		
		// Rows 25 to 35 (9dlu label rows and 14dlu field rows) exist only in the 37-row spec of
		// mode 0.
		if (mode == 0) {
			
			/* IDs */
			builder.add(genuineUserIdLabel, cc.xyw(2, 25, 3));
			builder.add(genuineUserIdField, cc.xyw(2, 27, 3));
			builder.add(userIdLabel, cc.xyw(2, 29, 3));
			builder.add(userIdField, cc.xyw(2, 31, 3));
			builder.add(masterIdLabel, cc.xyw(2, 33, 3));
			builder.add(masterIdField, cc.xyw(2, 35, 3));	
		}

		return builder.getPanel();
	}

	
	
	
	/**
	 * Creates
	 * a new JTextField with the given name.
	 *
	 * @param name
	 *            The fields name.
	 * @return JTextField created with given name.
	 */
	private JTextField createTextField(String name) {
		// The name set here is how partnerFieldListener tells the fields apart. Every field in
		// this tab is built by this method or by createPasswordField, so every field has a name.
		JTextField partField;
		partField = new JTextField();

		partField.addActionListener(partnerFieldListener);

		partField.addFocusListener(focusListener);
		partField.setName(name);
		

		return partField;
	}

	
	/**
	 * Shared by the text and password fields, so the cast to JTextField holds for every source.
	 * Any name other than "partnerfield", or any text other than exactly "partner", is ignored.
	 */
	private final ActionListener partnerFieldListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			JTextField field = (JTextField) e.getSource();
			if (field.getName().equals("partnerfield")) {
				if (field.getText().equals("partner")) {
					// The master components are made visible before the rebuild so that they show
					// up in the new layout.
					partnerLabel.setVisible(true);
					masterField.setVisible(true);
					masterLabel.setVisible(true);
					masterSecondField.setVisible(true);
					// The rebuilt layout is placed inside the panel returned by getPresentation,
					// so whoever already shows that panel sees the new content.
					JComponent rebuilt = createLayout(1);
					// The old FormLayout content is cleared and the BorderLayout lets the rebuilt
					// panel fill the existing panel. The components move into the rebuilt panel,
					// because adding a Swing component to a new parent removes it from its old
					// one.
					panel.removeAll();
					panel.setLayout(new BorderLayout());
					panel.add(rebuilt, BorderLayout.CENTER);
					refresh();							
				}
			}
		}
	};
	
	
	private final FocusAdapter focusListener = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent event) {
			
		}
	};
	
	
	
	/**
	 * Creates a new password field with the given name.
	 *
	 * @param name
	 *            The fields name.
	 * @return Password field created with given name.
	 */
	private JTextField createPasswordField(String name) {
	
		// Unlike createTextField, this adds the shared action listener but no focus listener.
		JPasswordField secondPartField = new PlaceholderPasswordField(guiContext);
		secondPartField.addActionListener(partnerFieldListener);
		secondPartField.setName(name);
		
		return secondPartField;
	}


	
	/**
	 * This tab does not track a selection, so this method always returns null, and setSelection
	 * and dispose do nothing.
	 */
	public Object getSelection() {

		return null;
	}



	public void setSelection(Object selection) {
		// nothing
	}

	public void dispose() {
		// nothing
	}

	
	public Object getAbstraction() {
		return project;
	}

	public JComponent getPresentation() {
		return panel;
	}

	/**
	 * The argument is ignored. The layout is revalidated before the repaint so the changed
	 * hierarchy is measured before it is drawn.
	 */
	public void refresh(Object arg) {
		panel.revalidate();
		panel.repaint();
	}
	
	/**
	 * A non-Project argument throws ClassCastException here, while null is stored as it is.
	 */
	public void setAbstraction(Object abstraction) {
		project = (Project) abstraction;

	}
	




}
