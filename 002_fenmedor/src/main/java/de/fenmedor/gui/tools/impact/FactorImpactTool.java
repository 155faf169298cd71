/*
 * Opens a sheet showing the impacts of one factor and registers three actions: opening the impact
 * view, exporting the current sheet and editing its color properties. initialize() fetches the
 * loop analysis and context manager from the component factory and has to run before any action
 * executes, since the actions read those fields. Each sheet from createSheet wraps a new
 * FactorImpactControl that gets the shared loop analysis, the registry and this tool as host. The
 * properties action relies on that pairing when it casts the sheet back to SheetAdapter and its
 * control.
 */
package de.fenmedor.gui.tools.impact;

import de.fenmedor.actions.BaseDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.WindowUtil;
import de.fenmedor.gui.tools.AbstractSingleSheetPopupTool;
import de.fenmedor.gui.tools.GuiTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.diagrams.DiagramTool;
import de.fenmedor.gui.tools.impact.properties.FactorImpactConfiguration;
import de.fenmedor.gui.tools.impact.properties.ImpactColorPropertiesTab;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentFactory;
import de.fenmedor.methods.graph.LoopAnalysis2;
import de.fenmedor.methods.licence.LicenceManager;
import de.fenmedor.methods.licence.util.licence.LicenceUtil;
import de.fenmedor.model.ContextManager;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.FactorNames;
import de.fenmedor.util.ErrorReporter;
import de.norvovio.isp.krueger.export.ExportUI;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Tool showing the impacts of a factor.
 * 
 */
public class FactorImpactTool extends AbstractSingleSheetPopupTool implements FactorImpactHost
{
	/**
	 * Translated once when the class loads, not each time the dialog opens.
	 */
	private static final String propertiesDialogTitle = I18N.get( "GUI").getString(
			"FactorImpactTool.PropertiesDialog.Title");

	private LoopAnalysis2 loopAnalysis;
	private ContextManager contextManager;

	/**
	 * Shows the impacts of the given or selected factor.
	 **/
	private final IDecisiveAction showImpactsAction = new BaseDecisiveAction( "FactorImpactTool.showFactorImpacts")
	{
		@Override
		public void actionPerformed( ActionEvent e)
		{
			// The factor count limit applies only under the freeware licence: a model with 21
			// factors shows a message and stops, while 20 still passes.
			List factors_ = LicenceUtil.getFactors( ((ContextManager) components.get( "ContextManager")).getModel());
			if ( LicenceManager.FREEWARE.equals( LicenceManager.getLicenceType()))
			{
				FactorImpactTool.this.logger.log( Level.FINE, "FactorImpactTool:factors size = " + factors_.size());
				if ( factors_.size() > 20)
				{
					FactorImpactTool.this.logger.log( Level.FINEST, "Too many factors for freeware:" + factors_.size());
					ErrorReporter.getInstance().showMessage( "AbstractTool.too_many_factors_for_freeware_{0}",
							new Object[] { new Integer( factors_.size())});
					return;
				}
			}
			// An explicit factor argument takes priority; the selection is consulted only when it
			// is null.
			Factor fac = ( Factor) getArg( 0);
			// Process modeler models are rejected before any sheet is opened.
			if ( FactorNames.isProcessModeler( contextManager.getModelType()))
			{
				ErrorReporter.getInstance().showError( "IDecisiveAction.function_not_valid_for_ProcessModeler");
				return;
			}

			if ( fac == null)
			{
				Object selected = gui.getSelection();
				if ( selected instanceof Factor) fac = (Factor) selected;
				// A selected box is resolved to the factor it references; the cast assumes that
				// reference is a Factor.
				if ( selected instanceof Box) fac = (Factor) ((Box) selected).getRef();
			}
			// Opening a sheet can run out of memory on a large loop structure; that case is shown
			// as a too-many-loops error instead of propagating.
			try
			{
				if ( fac != null) openSheet( fac);
			}
			catch ( OutOfMemoryError oom)
			{
				ErrorReporter.getInstance().showError( "FactorImpactTool.OPEN_ACTION_tooManyLoops");
			}

		}

		@Override
		public void refreshState()
		{
			GuiTool tool = gui.getActiveTool();
			Object selected = gui.getSelection();
			String diagramName = contextManager.getCurrentDiagram().getName();
			// Enabled only when a diagram tool is active, a box or factor is selected, and the
			// current diagram is named Causal_analysis or Quantification.
			boolean active = ( ( tool instanceof DiagramTool) && selected != null && (selected instanceof Box || selected instanceof Factor) && ("Causal_analysis"
					.equals( diagramName) || "Quantification".equals( diagramName)));
			// A box referencing a subsystem disables the action even when every other condition
			// holds.
			if ( (selected instanceof Box) && (((Box) selected).getRef() instanceof Subsystem)) active = false;
			setEnabled( active);
		}

	};


	/**
	 * SaveAs action
	 */
	private final IDecisiveAction saveAsAction = new BaseDecisiveAction( "FactorImpactTool.saveAs")
	{
		@Override
		public void actionPerformed( ActionEvent actionevent)
		{
			Window activeWindow = WindowUtil.getActiveWindow();
			JComponent presentation_ = sheet.getPresentation();
			String abstraction_ = sheet.getAbstraction().toString();
			try
			{
				// Exports the sheet's Swing presentation, using the abstraction's string form as
				// its name; I/O failures are reported rather than thrown.
				ExportUI.exportDialog( presentation_, activeWindow, abstraction_);
			}
			catch ( IOException e)
			{
				ErrorReporter.getInstance().showException( "SAVEAS.ioerror", e);
			}
		}
	};

	/**
	 * Show properties action.
	 */
	private final IDecisiveAction showPropertiesAction = new BaseDecisiveAction( "FactorImpactTool.showProperties")
	{
		@Override
		public void actionPerformed( ActionEvent actionevent)
		{
			ISheet sheet_ = getCurrentSheet();
			if ( sheet_ == null) return;

			// These casts hold for sheets made by createSheet, which pairs a SheetAdapter with a
			// FactorImpactControl.
			FactorImpactControl control_ = (FactorImpactControl) ((SheetAdapter) sheet_).getControl();
			FactorImpactConfiguration config_ = control_.getConfiguration();
			ImpactColorPropertiesTab tab_ = new ImpactColorPropertiesTab( config_, gui);
			// The dialog edits the control's own configuration object through the color tab built
			// for it.
			propertiesDialogManager.showPropertiesDialog( tab_.getPanel(), propertiesDialogTitle, config_, null, null, true, true);
		}

	};

	/**
	 * Initializes the Tool
	 */
	@Override
	public void initialize()
	{
		super.initialize();
		initialized = true;
		ComponentFactory cf = gui.getComponentFactory();
		loopAnalysis = (LoopAnalysis2) cf.getComponent( "LoopAnalysis");
		contextManager = (ContextManager) cf.getComponent( "ContextManager");

		// Registration comes after the component lookups, so the actions are only reachable from
		// the registry once loopAnalysis and contextManager are set.
		actionRegistry.register( showImpactsAction);
		actionRegistry.register( saveAsAction);
		actionRegistry.register( showPropertiesAction);
	}

	/**
	 * Creates a new Sheet
	 */
	@Override
	protected ISheet createSheet( Object abstraction)
	{
		// Each sheet gets its own control, while the loop analysis and the registry are shared by
		// all sheets.
		SheetAdapter adapter = new SheetAdapter( this, new FactorImpactControl( loopAnalysis, actionRegistry, this));
		adapter.setAbstraction( abstraction);
		return adapter;
	}

	public void showPopup( ModelElement me, String abstractionname, String menuname, int x, int y)
	{}

	/**
	 * Returns a scroll pane with the presentation of the current sheet.
	 */
	public JScrollPane createScrollPane()
	{
		// Wraps the current sheet's presentation, so a sheet has to be open when this is called.
		return new JScrollPane( getCurrentSheet().getPresentation());
	}

	@Override
	public String getTitle()
	{
		// The abstraction's string form fills the {0} placeholder of the translated title.
		return I18N.get( "GUI").getString( "FactorImpactTool.title_for_{0}",
				this.getAbstraction().toString());
	}
}
