/*
 * Popup menu for a cockpit manipulator whose items delegate to named actions from the context's
 * action registry: set range, delete, show description, optional colour items from the cockpit
 * tool, and an optional add-curve item. `setManipulator` must run before the menu is shown,
 * because it chooses which items are visible and supplies their target. The range and delete items
 * read the target from their action's `selectedManipulator` value. The description and add-curve
 * items read the `manipulator` field.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.simcockpit.Cockpit;
import de.fenmedor.gui.tools.simcockpit.SimCockpitToolSpec;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.SimCockpit;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ManipulatorPopupMenu extends JPopupMenu {

	private boolean curvesEnabled = false;
	private JMenuItem setRangeItem;
	private JMenuItem deleteItem;
	private JMenuItem addCurveItem;
	private InputManip manipulator;
	private Cockpit cockpitTool;

	private ScreenState2 context;

	public ManipulatorPopupMenu(final ScreenState2 context, final Cockpit cockpitTool,
			final boolean curvesEnabled) {
		super();
		this.context = context;
		this.cockpitTool = cockpitTool;
		this.curvesEnabled = curvesEnabled;
		buildMenu();
	}

	private void buildMenu() {
		add(this.setRangeItem = createSetRangeItem());
		add(this.deleteItem = createDeleteItem());
		add(createDescriptionItem());
		// The colour items are created by the cockpit tool's own popup menu. Without a cockpit
		// tool they are left out.
		if (this.cockpitTool != null) {
			add(this.cockpitTool.getPopupMenu().createBackgroundItem());
			add(this.cockpitTool.getPopupMenu().createForegroundItem());
		}
		if (this.curvesEnabled) {
			add(this.addCurveItem = createAddCurveItem());
		}
	}

	public void setManipulator(final InputManip manipulator) {
		// Null hides the range and delete items but keeps the previous `manipulator`, so the
		// description and add-curve items still target it.
		if (manipulator == null) {
			this.setRangeItem.setVisible(false);
			this.deleteItem.setVisible(false);
		}
		else {
			this.manipulator = manipulator;
			// Only manipulators of type "sliderType" get a range entry. Items hidden here are
			// made visible again when a matching manipulator is set.
			if (manipulator.getType().equals("sliderType")) {
				// The manipulator is stored on the action itself, which reads it back when
				// clicked.
				this.setRangeItem.getAction().putValue("selectedManipulator", manipulator);
				this.setRangeItem.setVisible(true);
			}
			else {
				this.setRangeItem.setVisible(false);
			}
			this.deleteItem.getAction().putValue("selectedManipulator", manipulator);
			this.deleteItem.setVisible(true);
		}
	}

	private JMenuItem createDescriptionItem() {
		final AbstractDecisiveAction action = new AbstractDecisiveAction(
				"SimcockpitDescriptionTool.showDescription") {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// The registry action is looked up at click time and called with the current
				// manipulator as its only argument.
				ManipulatorPopupMenu.this.context.getActionRegistry().getAction(
					"SimcockpitDescriptionTool.showDescription").withArguments(
					new Object[] { ManipulatorPopupMenu.this.manipulator }).actionPerformed(e);
			}

		};
		return action.asMenuItem();
	}

	private JMenuItem createAddCurveItem() {
		final IActionRegistry actionRegistry = this.context.getActionRegistry();
		final AbstractDecisiveAction action = new AbstractDecisiveAction(
				"ManipulatorPopup.AddCurve") {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// The target cockpit is the one behind the active sheet of the `SimCockpitTool`,
				// not the manipulator's own parent.
				final SimCockpitToolSpec spec = (SimCockpitToolSpec) ManipulatorPopupMenu.this.context.getMethods()
						.findTool("SimCockpitTool");
				final SimCockpit cockpit = (SimCockpit) spec.getActiveSheet().getAbstraction();
				actionRegistry.getAction("ManipulationChooserTool.addCurves").withArguments(
					new Object[] { ManipulatorPopupMenu.this.manipulator, cockpit }).actionPerformed(e);
			}
		};
		return action.asMenuItem();
	}

	private JMenuItem createSetRangeItem() {
		final IActionRegistry actionRegistry = this.context.getActionRegistry();
		final AbstractDecisiveAction action = new AbstractDecisiveAction(
				"ManipulatorPopup.SetRange") {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final InputManip manipulator = (InputManip) getValue("selectedManipulator");
				// Uses whatever manipulator `setManipulator` last stored on this action, which is
				// only set for `sliderType` manipulators.
				actionRegistry.getAction("ManipulatorTool.setRange").withArguments(new Object[] { manipulator }).actionPerformed(
					e);
			}
		};
		return action.asMenuItem();
	}

	private JMenuItem createDeleteItem() {
		final IActionRegistry actionRegistry = this.context.getActionRegistry();
		final AbstractDecisiveAction action = new AbstractDecisiveAction(
				"ManipulatorPopup.deleteManipulator") {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Reads the manipulator stored by the last non-null `setManipulator` call.
				final InputManip manipulator = (InputManip) getValue("selectedManipulator");
				actionRegistry.getAction("ManipulatorTool.deleteManipulator").withArguments(
					new Object[] { manipulator }).actionPerformed(e);
			}
		};
		return action.asMenuItem();
	}

}
