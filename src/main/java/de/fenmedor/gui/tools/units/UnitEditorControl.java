package de.fenmedor.gui.tools.units;

import com.dautelle.units.Unit;

import de.fenmedor.actions.LocalizedMenu;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.unit.PredefinedUnitHandler;
import de.fenmedor.methods.unit.UnitCategory;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.model.elems.Factor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * A control consisting of a text field for the name of a unit, another one
 * for the symbol and a third one for an equation, a button to switch to
 * entering a new unit and some operator buttons like /, * and exponent to build
 * new units from a combination of those and existing units.
 */
public class UnitEditorControl extends AbstractControl implements PropertyChangeListener {
	// ---------------------------------------------------- Data---------------------------------------------------------------------
	// Swing stuff
	private JComponent panel;

	private JMenuBar menuBar;

	private JMenu userMenu;

	PlaceholderTextField nameField;

	PlaceholderTextField equationField;

	PlaceholderTextField symbolField;

	private JButton newUnitButton;

	private JButton multiplyButton;

	private JButton divideButton;

	private JButton exponeButton;

	private JButton clearButton;

	private DecisiveLabel symbolLabel;

	private DecisiveLabel equationLabel;

	Logger logger = Logger.getLogger(getClass().getPackage().getName());

	private GridBagConstraints constraints;

	private int column;

	private int row;

	// State
	boolean newUnitMode = false;

	// Other
	ScreenState2 screenState;

	private Factor factor;

	PredefinedUnitHandler unitManager;

	private UnitCategory userUnits;

	private String symbolValue;

	private UnitCollection unitRegistry = UnitCollection.getInstance();

	// ---------------------------------------------------- Constructors------------------------------------------------------------
	/**
	 * Create a simple gui for entering and editing units.
	 * 
	 * @param screenState
	 * @param factor
	 */
	public UnitEditorControl(ScreenState2 screenState, Factor factor) {
		this.factor = factor;
		this.screenState = screenState;
		userUnits = new UnitCategory(I18N.get("GUI").getString("UnitEditorControl.userUnits"));
	}

	// ---------------------------------------------------- Other Methods------------------------------------------------------------------
	/**
	 * Fill the complete menubar with stuff from the configuration
	 * 
	 * @return the created menus
	 */
	private Object[] fillmenuBar() {
		// The user category is removed before it is refilled and appended again, so it stays the
		// last category and expandUserGroup can replace it as the last menu.
		unitManager = PredefinedUnitHandler.getInstance();
		unitManager.removeCategory(userUnits);
		// Every label already known to the unit registry becomes an entry in the user category,
		// keyed and valued by the same label.
		Iterator<String> i = unitRegistry.getUnitsByLabel().keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			userUnits.addUnit(key, key);
		}
		// The next add is done because there is no unified way to
		// handle the scalar within the unit naming convention
		// So this is a special case that needs its own treatment.
		userUnits.addUnit(UnitCollection.dimensionlessLabel);
		// The user category is added back after it is filled, which puts it after the predefined
		// categories in menu order.
		unitManager.addCategory(userUnits);
		List<UnitCategory> unitCategories = unitManager.getCategories();
		Object[] unitMenus = new Object[unitCategories.size()];
		for (int j = 0; j < unitCategories.size(); j++) {
			UnitCategory unitGroup = unitCategories.get(j);
			JMenu unitMenu = new LocalizedMenu(unitGroup.getName());
			if (unitGroup.equals(userUnits)) {
				userMenu = unitMenu;
				// This control is registered with the unit registry only while building the user
				// menu, so propertyChange later rebuilds that menu when a unit changes.
				unitRegistry.addUnitChangeListener(this);
				// The user category always holds at least the dimensionless label added above, so
				// this placeholder item only shows if that add leaves the key set empty.
				if (userUnits.getUnits().keySet().size() == 0) {
					JMenuItem menuItem = new DecisiveMenuItem(I18N.get("GUI").getString("UnitEditorControl.noUnitAvailable"));
					userMenu.add(menuItem);
				}
			}
			Iterator<String> ii = unitGroup.getUnits().keySet().iterator();
			while (ii.hasNext()) {
				String key = ii.next();
				JMenuItem menuItem = new DecisiveMenuItem(key);
				// Each item's listener carries its category name, so the selected label is looked
				// up in that category's map and not in the user one.
				menuItem.addActionListener(new UnitMenuListener(this, unitGroup.getName()));
				unitMenu.add(menuItem);
			}
			unitMenu.setEnabled(true);
			menuBar.add(unitMenu);
			unitMenus[j] = unitMenu;
		}
		return unitMenus;
	}

	/**
	 * Create the whole panel with menubar, buttons and text fields
	 * 
	 * @return a component containing the panel
	 */
	private JComponent createPanel() {
		// A fresh panel is built on every call. getPresentation keeps the result, so it is only
		// built once per control.
		panel = new JPanel();
		panel.removeAll();
		panel.setLayout(new BorderLayout());
		JPanel panePanel = new JPanel();
		panePanel.setLayout(new BorderLayout());
		panePanel.add(createTopNorthPane(), BorderLayout.NORTH);
		panePanel.add(createTopCenterPane(), BorderLayout.CENTER);
		panel.add(panePanel, BorderLayout.NORTH);
		JPanel panePanel2 = new JPanel();
		panePanel2.setLayout(new BorderLayout());
		panePanel2.add(createBottomNorthPane(), BorderLayout.NORTH);
		// All three rows share one GridBagLayout panel. The second and third rows continue from
		// the row field, which the first row never sets, so they start at row 1 and then row 2.
		JPanel panel2 = createFirstRow();
		panel2 = createSecondRow(panel2);
		panel2 = createThirdRow(panel2);
		// This has to run after all three rows exist, because it touches the symbol, equation and
		// button fields that the later rows create.
		toggleWantsNewUnit();
		panePanel2.add(panel2, BorderLayout.CENTER);
		panel.add(panePanel2, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * create the pane above the menubar, actually containing a label
	 * 
	 * @return
	 */
	private Component createTopNorthPane() {
		JPanel bottomInset = new JPanel(new FlowLayout(FlowLayout.CENTER));
		bottomInset.add(createLabel(I18N.get("GUI").getString("UnitEditorControl.predefinedUnits.label")));
		return bottomInset;
	}

	/**
	 * create the pane in the center top area, actually the menubar
	 * 
	 * @return
	 */
	private Component createTopCenterPane() {
		JPanel bottomInset = new JPanel(new FlowLayout(FlowLayout.CENTER));
		menuBar = createmenuBar();
		// The menubar must be assigned before it is filled, since fillmenuBar adds its menus to
		// this field.
		fillmenuBar();
		bottomInset.add(menuBar);
		return bottomInset;
	}

	/**
	 * create the pane below the menubar, actually a label
	 * 
	 * @return
	 */
	private Component createBottomNorthPane() {
		JPanel bottomInset = new JPanel(new FlowLayout(FlowLayout.CENTER));
		bottomInset.add(createLabel(I18N.get("GUI").getString("UnitEditorControl.units.label")));
		return bottomInset;
	}

	/**
	 * first row on panel is a label and a text field
	 * 
	 * @return
	 */
	private JPanel createFirstRow() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		// Starts at -1 so the increment below puts the first row at grid row 0.
		int gridRow = -1;
		int gridColumn = 0;
		// label and read-only textfield for the name
		DecisiveLabel label = createLabel(" " + I18N.get("GUI").getString("UnitEditorControl.name.label") + " ");
		gridRow++;
		constraints = LayoutUtilities.createSpanConstraints(gridColumn, gridRow, 1, 1);
		constraints.anchor = GridBagConstraints.WEST;
		panel.add(label, constraints);
		nameField = createTextField();
		// The name shows the unit picked from a menu. It is never typed in.
		nameField.setEditable(false);
		gridColumn++;
		constraints = LayoutUtilities.createSpanConstraints(gridColumn, gridRow, 2, 1);
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.BOTH;
		panel.add(nameField, constraints);
		addBlankComponent(3, gridRow, panel, constraints);
		newUnitButton = createButton(I18N.get("GUI").getString("UnitEditorControl.newUnit.buttonlabel"));
		// getPresentation still sees a null panel field at this point, so this call builds a
		// second panel just to log it.
		final JComponent panelf = getPresentation();
		newUnitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				logger.finest("New unit action, panel = " + panelf);
				// Each press flips between picking a known unit and composing a new one, then
				// updates which fields can be used.
				newUnitMode = !newUnitMode;
				toggleWantsNewUnit();
			}
		});
		// Column 3 holds the blank spacer, so the button goes at column 4 and the name field spans
		// columns 1 and 2.
		gridColumn = 4;
		constraints = LayoutUtilities.createSpanConstraints(gridColumn, gridRow, 1, 1);
		constraints.anchor = GridBagConstraints.EAST;
		panel.add(newUnitButton, constraints);
		addBlankComponent(5, gridRow, panel, constraints);
		return panel;
	}

	/**
	 * Second row contains a label and a textfield for the symbol to enter
	 * and also four buttons with operators *,/,^ and clear.
	 * 
	 * @param panel
	 * @return
	 */
	private JPanel createSecondRow(JPanel panel) {
		// Derived from methods above
		column = 0;
		symbolLabel = createLabel(" " + I18N.get("GUI").getString("UnitEditorControl.symbol.label") + " "); //$NON-NLS-1$   //$NON-NLS-2$
		constraints = LayoutUtilities.createSpanConstraints(column, ++row, 1, 1);
		constraints.anchor = GridBagConstraints.WEST;
		panel.add(symbolLabel, constraints);
		symbolField = createTextField();
		symbolField.setText("");
		symbolField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent FocusEvent) {
				// The symbol is cached on focus loss and on Enter; getSymbolText reads the field.
				symbolValue = symbolField.getText();
			}
		});
		symbolField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				symbolValue = symbolField.getText();
				// Pressing Enter in the symbol field saves at once, through the action the unit
				// editor tool registers.
				Action saveAction = screenState.getActionRegistry().getAction("UnitEditor.save");
				saveAction.actionPerformed(ev);
			}
		});
		constraints = LayoutUtilities.createSpanConstraints(++column, row, 1, 1);
		panel.add(symbolField, constraints);
		// Create the four buttons
		JPanel buttonPanel = new JPanel();
		ActionListener operateListener = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				String command = ev.getActionCommand();
				// The exponent button adds "**", the power form that UnitEditorTool.parseEquation
				// recognises. Clear empties the field, and the other buttons add their label text
				// as it is.
				if (I18N.get("GUI").getString("UnitEditorControl.expone.buttonlabel").equals(command)) {
					equationField.setText(equationField.getText() + "**");
				} else if (I18N.get("GUI").getString("UnitEditorControl.clear.ButtonLabel").equals(command)) {
					equationField.setText("");
				} else {
					equationField.setText(equationField.getText() + command);
				}
			}
		};
		//---
		// Using buttonPanel is a gimmic to get a reasonable layout
		//---
		multiplyButton = createButton(I18N.get("GUI").getString("UnitEditorControl.multiply.buttonlabel"));
		buttonPanel.add(multiplyButton);
		multiplyButton.addActionListener(operateListener);
		divideButton = createButton(I18N.get("GUI").getString("UnitEditorControl.divide.buttonlabel"));
		buttonPanel.add(divideButton);
		divideButton.addActionListener(operateListener);
		exponeButton = createButton(I18N.get("GUI").getString("UnitEditorControl.expone.buttonlabel"));
		buttonPanel.add(exponeButton);
		exponeButton.addActionListener(operateListener);
		constraints = LayoutUtilities.createSpanConstraints(++column, row, 1, 1);
		constraints.anchor = GridBagConstraints.EAST;
		panel.add(buttonPanel, constraints);
		// Skips one column, so the clear button sits apart from the operator buttons.
		++column;
		clearButton = createButton(I18N.get("GUI").getString("UnitEditorControl.clear.ButtonLabel"));
		constraints = LayoutUtilities.createSpanConstraints(++column, row, 1, 1);
		constraints.anchor = GridBagConstraints.EAST;
		panel.add(clearButton, constraints);
		clearButton.addActionListener(operateListener);
		addBlankComponent(++column, row, panel, constraints);
		return panel;
	}

	/**
	 * Third row contains a label and a textfield for entering an equation
	 *  
	 * @param panel
	 * @return
	 */
	private JPanel createThirdRow(JPanel panel) {
		// Derived from methods above
		column = 0;
		equationLabel = createLabel(" " + I18N.get("GUI").getString("UnitEditorControl.equation.label") + " "); //$NON-NLS-1$   //$NON-NLS-2$
		constraints = LayoutUtilities.createSpanConstraints(column, ++row, 1, 1);
		constraints.anchor = GridBagConstraints.WEST;
		panel.add(equationLabel, constraints);
		equationField = createTextField();
		equationField.setText("");
		// Spans four columns, so it lines up under the symbol field and the operator buttons.
		constraints = LayoutUtilities.createSpanConstraints(++column, row, 4, 1);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1;
		constraints.anchor = GridBagConstraints.EAST;
		panel.add(equationField, constraints);
		addBlankComponent(++column, row, panel, constraints);
		return panel;
	}

	/**
	 * Just create a simple label with a prespecified font and size
	 *  
	 * @param theText
	 * @return
	 */
	private DecisiveLabel createLabel(String theText) {
		DecisiveLabel label = new DecisiveLabel();
		label.setText(theText);
		return label;
	}

	private void addBlankComponent(int i, int j, JPanel panel, GridBagConstraints constraints) {
		panel.add(new DecisiveLabel(" "), LayoutUtilities.createSpanConstraints(i, j, 1, 1)); //$NON-NLS-1$
	}

	/**
	 * Create a new menu bar
	 * 
	 * @return
	 */
	private JMenuBar createmenuBar() {
		JMenuBar newMenuBar = new JMenuBar();
		newMenuBar.setEnabled(true);
		return newMenuBar;
	}

	/**
	 * Create a new button for the unit editor
	 * 
	 * @param lbl
	 * @return
	 */
	private JButton createButton(String lbl) {
		return new StyledButton(lbl);
	}

	/**
	 * Create a text field for the unit editor
	 * 
	 * @return
	 */
	private PlaceholderTextField createTextField() {
		PlaceholderTextField theField = new PlaceholderTextField(screenState);
		theField.setPreferredSize(new Dimension(100, 25));
		// the dialog may be narrower than the rows: the fields keep their width
		theField.setMinimumSize(new Dimension(60, 25));
		return theField;
	}

	/**
	 * Get the text entered in the symbol field
	 * 
	 * @return the symbol field as String
	 */
	public String getSymbolText() {
		return symbolField.getText();
	}

	/**
	 * get the text entered in the equation field
	 * 
	 * @return the text as String
	 */
	public String getEquationText() {
		// Can be called before the panel is built. It then returns an empty string, and a save
		// treats that as no equation.
		return equationField == null ? "" : equationField.getText();
	}

	/**
	 * set ui fields editable, according to the toggle between newUnit or
	 * knownUnit mode
	 */
	final void toggleWantsNewUnit() {
		if (newUnitMode) {
			newUnitButton.setText(I18N.get("GUI").getString("UnitEditorControl.knownUnit.buttonlabel"));
			nameField.setText("");
		} else {
			newUnitButton.setText(I18N.get("GUI").getString("UnitEditorControl.newUnit.buttonlabel"));
			symbolField.setText("");
			equationField.setText("");
		}
		symbolField.setEditable(newUnitMode);
		multiplyButton.setEnabled(newUnitMode);
		divideButton.setEnabled(newUnitMode);
		exponeButton.setEnabled(newUnitMode);
		clearButton.setEnabled(newUnitMode);
		equationField.setEditable(newUnitMode);
		symbolLabel.setEnabled(newUnitMode);
		equationLabel.setEnabled(newUnitMode);
	}

	// ----------------------------------------------- Over ridden methods ---------------------------------------------------------
	public Object getAbstraction() {
		return factor;
	}

	public void setAbstraction(Object abstraction) {
		factor = (Factor)abstraction;
	}

	public JComponent getPresentation() {
		if (panel == null) {
			panel = createPanel();
		}
		return panel;
	}

	public void dispose() {
	}

	public void refresh(Object object) {
		logger.fine("UnitEditorControl:refreshing");
		panel.revalidate();
		panel.repaint();
	}

	private void expandUserGroup(String unitGroup) {
		// The changed unit is added to the user category, and the menu is rebuilt from the whole
		// category.
		userUnits.addUnit(unitGroup, unitGroup);
		userMenu.removeAll();
		Iterator ii = userUnits.getUnits().keySet().iterator();
		while (ii.hasNext()) {
			String key = (String)ii.next();
			JMenuItem menuItem = new DecisiveMenuItem(key);
			menuItem.addActionListener(new UnitMenuListener(this, userUnits.getName()));
			userMenu.add(menuItem);
		}
		userMenu.setEnabled(true);
		// This relies on the user menu being the last menu in the bar, which the order in
		// fillmenuBar ensures.
		menuBar.remove(menuBar.getComponentCount() - 1);
		menuBar.add(userMenu);
	}

	public void propertyChange(PropertyChangeEvent ev) {
		// The event's new value must be the label of a unit the registry knows.
		String currentName = (String)ev.getNewValue();
		Unit unit = unitRegistry.getUnit(currentName);
		String unitGroup = unit.toString();
		// A dimensionless result is listed under its own label, since its string form would not
		// tell one such unit from another.
		if (unit.equals(UnitCollection.dimensionless)) {
			unitGroup = currentName;
		}
		expandUserGroup(unitGroup);
	}
}
