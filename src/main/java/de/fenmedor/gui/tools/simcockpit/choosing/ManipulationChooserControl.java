/*
 * Shows a checkable tree of model elements, built by the owning ManipulationChooserTool, above a
 * validation report list, and returns the checked factors as the chosen items. The tool creates
 * the control, and setAbstraction then rebuilds the tree and panel for the chosen mode. The inner
 * validator computes errors on demand. While validating is on, it also listens to the tree model
 * and recomputes errors after structure changes, until dispose unhooks it.
 */
package de.fenmedor.gui.tools.simcockpit.choosing;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.AbstractionHolder;
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.chart.choosing.ChooserNode;
import de.fenmedor.gui.trees.ChooserTree;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Inputlist;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Element2;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;

public class ManipulationChooserControl extends AbstractControl {
	private ScreenState2 toolContext;
	private ChooserTree tree;
	private ChooserNode rootNode;
	private JComponent presentation;
	private final SheetTool host;
	/**
	 * Written by getSelection and by the tree listener; in the shown code it is read only by the
	 * listener's log message.
	 */
	private int selectionCount = 0;
	/**
	 * Stays true until setAbstraction decides; input-list choosing turns it off, which skips
	 * validation in getSelection and leaves the tree model without a listener.
	 */
	private boolean validating = true;
	private DefaultTreeModel treeModel;
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	/**
	 * One instance serves as both validator and tree-model listener, so dispose removes exactly
	 * the listener that setAbstraction added.
	 */
	private final AbstractionHolder validator = new ManipulationChooserValidator();

	public ManipulationChooserControl(final SheetTool host, ScreenState2 toolContext) {
		this.host = host;
		this.toolContext = toolContext;
		validationModel = new CompositeValidationResultModel();
		initialize();
	}

	/**
	 * The constructor calls this while rootNode is still null, and setAbstraction calls it again,
	 * so the tree and panel are replaced; getPresentation returns the real view only after
	 * setAbstraction.
	 */
	protected void initialize() {
		initComponents();
		presentation = createPresentation();
	}

	private void initComponents() {
		tree = new ChooserTree(I18N.get("GUI").getString("ChartChooserControl.header"), rootNode);
		tree.setFont(GuiUtilities.getDefaultFont());
	}

	private JComponent createPresentation() {
		final BorderLayout layout = new BorderLayout();
		JPanel panel = new JPanel(layout);
		panel.add(tree.getView(), BorderLayout.CENTER);
		panel.add(ValidationResultViewFactory.createReportList(validationModel), BorderLayout.SOUTH);
		return panel;
	}

	public Object getAbstraction() { return rootNode; }

	public void setAbstraction(Object abstraction) {
		// The host must be a ManipulationChooserTool; buildTree returns the scenario node that
		// becomes rootNode and also records the mode on the tool.
		rootNode = (ChooserNode) ((ManipulationChooserTool) host).buildTree(abstraction);
		validator.setAbstraction(abstraction);
		// Rebuilds the tree and panel around the new root; the tree model must be read after this,
		// or the listener would attach to the discarded tree.
		initialize();
		treeModel = tree.getTreeModel();
		// Calling equals on the literal works for an abstraction of any type; both the input-list
		// key and a concrete Inputlist disable validation.
		validating = !"inputlistType".equals(abstraction) && !(abstraction instanceof Inputlist);
		if (validating) {
			ManipulationChooserValidator validatorCopy = (ManipulationChooserValidator)validator;
			validationModel.setValidationResult(validatorCopy.validate());
			treeModel.addTreeModelListener(validatorCopy);
		}
	}

	/**
	 * Also recounts the checked factors and, except for input-list choosing, revalidates, so the
	 * report list matches what is returned.
	 */
	public Object getSelection() {
		final List list = tree.getCheckedFactors();
		selectionCount = list.size();
		if (validating) {
			validationModel.setValidationResult(validator.validate());
		}
		return list;
	}

	/**
	 * Each element must be a Factor or the cast throws; every factor is wrapped in a new
	 * ChooserNode before the list goes to the tree.
	 */
	public void setSelection(List selection) {
		List newSelection = new ArrayList();
		for (int i = 0; i < selection.size(); i++) {
			Factor factor = (Factor)selection.get(i);
			ChooserNode node = new ChooserNode(factor);
			newSelection.add(node);
		}
		tree.setSelection(newSelection);
	}

	public JComponent getPresentation() {
		return presentation;
	}

	/**
	 * Does nothing until setAbstraction has stored a tree model; the cast holds because validator
	 * is always a ManipulationChooserValidator.
	 */
	public void dispose() {
		if (treeModel != null) {
			treeModel.removeTreeModelListener((ManipulationChooserValidator)validator);
		}
	}
	/**
	 * The validator calls this with null after every validation, so the tree and report list
	 * redraw.
	 */
	public void refresh(Object data) {
		tree.update(data);
		presentation.revalidate();
		presentation.repaint();
	}

	private class ManipulationChooserValidator implements AbstractionHolder, TreeModelListener {

		/**
		 * Returns the class name as a fixed identifier; setAbstraction ignores its input because
		 * the validator reads the enclosing control's fields directly.
		 */
		public Object getAbstraction() {
			return this.getClass().getName();
		}

		public void setAbstraction(Object abstraction) {
		}

		public ValidationResult validate() {
			final ValidationResult result = new ValidationResult();
			// Needs rootNode, so validation only works after setAbstraction; the check looks at
			// the top of the tree that holds rootNode.
			if (rootNode.getRoot().getChildCount() == 0) {
				result.addError(I18N.get("GUI").getString("ManipulationChooserControl.nothingToSelect"));
			}
			// Adds at most one error of this kind, and the lookup runs a second time to fetch the
			// message.
			if (findExistingError() != null) {
				result.addError(findExistingError());
			}
			refresh(null);
			return result;
		}

		/**
		 * Needs SimCockpitTool to have an active sheet holding a SimCockpit; when several selected
		 * factors already have manipulators, the message names the last match in the list that
		 * findElementsByClass returns.
		 */
		private String findExistingError() {
			String existingError = null;
			final SimCockpit cockpit = (SimCockpit) toolContext.getMethods().findTool("SimCockpitTool").getActiveSheet().getAbstraction();
			final List manips = cockpit.findElementsByClass(InputManip.class);
			final List refs = (List) tree.getSelection();
			if (manips != null && manips.size() > 0) {
				for (int i = 0; i < manips.size(); i++) {
					final InputManip manip = (InputManip) manips.get(i);
					final Element2 ref = manip.getRef();
					if (isRefSelected(refs, ref)) {
						existingError = I18N.get("GUI").getString("ManipulationChooserControl.existsInSimCockpit{0}", ref.getName());
					}
				}
			}
			return existingError;
		}

		/**
		 * Tree selection entries are ChooserNodes compared by user object; a manipulator without a
		 * ref never matches.
		 */
		private boolean isRefSelected(List refs, Element2 ref) {
			if (ref != null) {
				for (int i = 0; i < refs.size(); i++) {
					if (ref.equals(((ChooserNode)refs.get(i)).getUserObject()))
						return true;
				}
			}
			return false;
		}

		public void treeStructureChanged(TreeModelEvent e) {
			// Recounts from the tree selection, not from the checked factors that getSelection
			// uses.
			selectionCount = ((List) tree.getSelection()).size();
			logger.log(Level.FINER, "ManipulationChooserValidator, treeStructureChanged, curvesToAdd {0}: ", new Integer(selectionCount));
			if ((validationModel != null) && (validator != null)) {
				// Stored under a fixed key in the composite model, whereas setAbstraction and
				// getSelection replace the whole result.
				validationModel.putResult("manipulationChooser", validate());
			}
		}

		/**
		 * Node edits, insertions and removals are ignored; only structure changes trigger
		 * revalidation.
		 */
		public void treeNodesChanged(TreeModelEvent e) {
		}

		public void treeNodesInserted(TreeModelEvent e) {
		}

		public void treeNodesRemoved(TreeModelEvent e) {
		}
	}
}
