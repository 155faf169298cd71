/*
 * Toggles whether the Palo database explorer is shown, keeping the stored setting and the frame's
 * layout in step. The initial toggle state comes from the setting. Each action flips the setting,
 * passes the new value to the frame and reapplies the layout, while refresh enables the action
 * only in two worksteps.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.ToggleAction;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.model.EditorContext;

import java.awt.event.ActionEvent;

public class ShowPaloExplorerAction extends ToggleAction {

	//==================================================================
	// Fields
	//==================================================================

	private IApplicationFrame frame;

	private EditorContext model;

	//==================================================================
	// Constructor
	//==================================================================

	/**
	 * Constructor.
	 *
	 * @param f
	 * @param model
	 */
	public ShowPaloExplorerAction(final IApplicationFrame f, final EditorContext model) {
		super("OlapExplorerTool.showPaloExplorer", ModelerSettings.isShowPaloDatabaseExplorer());
		frame = f;
		this.model = model;
	}

	//==================================================================
	// Instance Methods
	//==================================================================

	/* (non-Javadoc)
	 * @see de.fenmedor.actions.ToggleAction#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		// The setting is read after the superclass handles the toggle and is then inverted, so the
		// stored value and the frame get the same new value.
		final boolean state = ModelerSettings.isShowPaloDatabaseExplorer();
		ModelerSettings.setShowPaloDatabaseExplorer(!state);
		frame.setOlapExplorerEnabled(!state);
		frame.applyLayout();
	}

	@Override
	public void refresh() {
		final String wsName = model.getWorkstep().getName();
		if ("Causal_analysis".equals(wsName) || "Quantification".equals(wsName)) {
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}

}
