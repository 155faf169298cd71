package de.fenmedor.gui.controls;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledTabbedPane;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 *  "Schaltbarer" Wrapper um mehrere Controls
 *
 */

public class TabbedControl extends AbstractControl {

    protected Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
	private final List controls;
	private JTabbedPane tabPane;
	protected JPanel panel;
	protected Object abstraction;
	
	
	/**
	 * Constructor
	 */
	public TabbedControl() {
		controls = new ArrayList();
		tabPane = createTabPane();
		panel = createPanel(tabPane);
	}

	protected JPanel createPanel(JTabbedPane tabPane) {
		JPanel panel = new JPanel(new BorderLayout());
		// Empty panels on three sides add spacing around the tab pane.
		panel.add(BorderLayout.EAST, new JPanel());
		panel.add(BorderLayout.WEST, new JPanel());
		panel.add(BorderLayout.NORTH, new JPanel());		
		panel.add(BorderLayout.CENTER, tabPane);
		
		return panel;
	}
	
	protected JTabbedPane createTabPane() {
        return new StyledTabbedPane(true,JTabbedPane.TOP);
	}
	
	/**
	 * Fügt ein Tab mit dem uebergebenen Namen an das Ende der Liste hinzu.
     * <p />
     * Ist der uebergebene Control null und enabled false, so wird einfach ein neuer Tab
     * mit Namen title erzeugt.
     * </p>
	 * @param title der Titel des Tabs
	 * @param control der Control, der dieses Panel mit Leben fuellt
	 */
	
	public void addTab(String title, Control control, boolean enabled) {
		// Only tabs with a control go into controls; placeholder tabs do not, so tab indices and
		// list indices may differ.
		if ( control != null) {
			controls.add(control);
			tabPane.addTab(title, control.getPresentation());
			tabPane.setEnabledAt(tabPane.getTabCount()-1,enabled);
		} else if ( enabled == false){
			tabPane.addTab(title, new DecisiveLabel(title));
			tabPane.setEnabledAt(tabPane.getTabCount()-1,enabled);
		}		
		refresh();
	}
	/**
	 * Entfernt den uebergebenen Control aus dem Composite.
	 * @param control der zu entfernende Control.
	 */
	public void removeTab(Control control) {
		controls.remove(control);
		tabPane.remove(control.getPresentation());
		// Selects the first tab even after removal; this fails if no tab remains.
		tabPane.setSelectedIndex(0);
		refresh();
	}
	/**
	 * Delegiert this.abstraction an alle Controls dieses Composites.
	 */
	public void setAbstraction(Object o) {
		abstraction = o;
		// Controls added later do not receive the current abstraction.
		for (Iterator it = controls.iterator(); it.hasNext(); )
			((Control)it.next()).setAbstraction(o);
	}
	
	public void setSelectedTab(String name) {
		int index = tabPane.indexOfTab(name);

		if ( index >= 0) 
			tabPane.setSelectedIndex(index);
	}
	
	public void enableSelectedControl(boolean value) {
		int index = tabPane.getSelectedIndex();
		tabPane.setEnabledAt(index, value);
		
	}
	
	public final  Control getSelectedControl() {
		// Looks up the control by its presentation, since placeholder tabs have no entry in controls.
		Object selected = tabPane.getSelectedComponent();
		for (Iterator it = controls.iterator(); it.hasNext(); ) {
			Control control = (Control) it.next();
			if (selected != null && control.getPresentation() == selected)
				return control;
		}
		return null;
	}
	
	/**
	 * @return abstraction
	 */
	public final Object getAbstraction() {
		return abstraction;
	}

	/**
	 * @return presentation
	 */
	public final JComponent getPresentation() {
		return panel;
	}

	/**
	 * Holt dispose-Message an alle Controls dieses Composites weiter und 
	 * leert anschliessend die Liste mit den eigenen Controls und nullt den 
	 * Verweis auf abstraction.
	 */
	public void dispose() {
		// Each child is disposed before the list is cleared, so children can release their
		// listeners.
		for (Iterator it = controls.iterator(); it.hasNext(); )
			((Control) it.next()).dispose();
		controls.clear();
		abstraction = null;
	}

	/**
	 * Delegiert refresh() an alle dieses Composite haltenden Controls weiter.
	 * @param model das geupdatete Model
	 */
	public void refresh(Object model) {
		for (Iterator it = controls.iterator(); it.hasNext(); )
			((Control)it.next()).refresh(model);
        panel.revalidate();
	  	panel.repaint();
	}
}
