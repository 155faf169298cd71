/*
 * Creates, opens and removes text labels on a sim cockpit sheet. initialize registers the open and
 * remove actions by key and fetches the screen state that open relies on. Other code calls these
 * actions through the registry with positional arguments. Both actions change the cockpit's
 * element list inside an undo transaction taken from the cockpit's storage. Sheet creation wraps a
 * Label in a SimCockpitTextControl and gives the label the scenario storage when it has none.
 */
package de.fenmedor.gui.tools.simcockpit.text;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.diagrams.views.CardVertexView;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

public class SimCockpitTextTool
    extends AbstractMultiSheetTool
    implements ISimCockpitTextTool
{

    /**
     * Set only in initialize and read by openAction and createControl, so initialize must run
     * before either of them.
     */
    private ScreenState2 screenState;

    /**
     * Expects argument 0 as the x position and argument 1 as the y position, both Integer; any
     * other type fails at the cast.
     */
    private IDecisiveAction openAction = new AbstractDecisiveAction("SimCockpitTextTool.open")
    {
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            de.fenmedor.model.elems.Label label = new de.fenmedor.model.elems.Label();
            label.setHeight(CardVertexView.DEFAULT_HEIGHT);
            label.setWidth(CardVertexView.DEFAULT_WIDTH);

            Coord coord = new Coord();
            Integer x = (Integer) getArgument(0);
            Integer y = (Integer) getArgument(1);

            coord.setXpos(x);
            coord.setYpos(y);

            label.addElement(coord);

            // The cockpit that receives the label is the abstraction of the SimCockpitTool's
            // active sheet, so a sheet must be active there.
            SimCockpit simulationView = (SimCockpit) screenState
                .getMethods()
                .findTool("SimCockpitTool")
                .getActiveSheet()
                .getAbstraction();

            AbstractMultiSheetTool simulationTool = (AbstractMultiSheetTool) componentFactory
                .findTool("SimCockpitTool");

            simulationTool.createSheetView(simulationView);

            int startLabelIndex = simulationView.getFirstPositionOfClass(de.fenmedor.model.elems.Label.class);
            final String editName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabel");
            // Only the insert runs inside the transaction; building the label and opening the
            // cockpit sheet happen before it.
            UndoTransaction trans = simulationView.getStorage().createEdit(editName, true);
            try
            {
                simulationView.addElement(startLabelIndex, label);
            }
            catch (Exception ex)
            {
                trans.rollback(ex, editName);
            }
            finally
            {
                trans.end();
            }

            // The label's own sheet opens only after the transaction has ended, whether or not the
            // insert succeeded.
            createSheetView(label);
        }

    };

    /**
     * Expects argument 0 to be a Label whose parent element is a SimCockpit. The cockpit's sheet
     * view is opened before the label is removed in an undo edit.
     */
    private IDecisiveAction removeAction = new AbstractDecisiveAction("SimCockpitTextTool.remove")
    {
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            de.fenmedor.model.elems.Label label = (de.fenmedor.model.elems.Label) getArgument(0);
            SimCockpit simulation = (SimCockpit) label.getParentElement();

            AbstractMultiSheetTool simulationTool = (AbstractMultiSheetTool) componentFactory
                .findTool("SimCockpitTool");
            simulationTool.createSheetView(simulation);

            final String editName = I18N.get("Undo").getString("UndoableEdit.removeSimulationText");
            UndoTransaction trans = simulation.getStorage().createEdit(editName, true);
            try
            {
                simulation.removeElement(label);
            }
            catch (Exception ex)
            {
                trans.rollback(ex, editName);
                // Besides the rollback, the exception is printed to standard error and is not
                // rethrown.
                ex.printStackTrace();
            }
            finally
            {
                trans.end();
            }
        }
    };

    @Override
    public void initialize()
    {
        super.initialize();
        // Both child components must be present once super.initialize() has run; the actions are
        // registered by their key strings.
        screenState = (ScreenState2) children.get("Screenstate");

        IActionRegistry registry = (IActionRegistry) children.get("ActionRegistry");
        registry.registerAction(openAction);
        registry.registerAction(removeAction);
    }

    /**
     * Each call builds a new control bound to this tool and the screen state; the abstraction is
     * set here without a type check.
     */
    protected ISheet createControl(Object anAbstraction)
    {
        SimCockpitTextControl control = new SimCockpitTextControl(this, screenState);
        control.setAbstraction(anAbstraction);
        return control;
    }

    @Override
    public ISheet createSheetView(Object anAbstraction)
    {
        ISheet controller = null;
        // Only Label abstractions produce a sheet; anything else returns null and leaves
        // currentSheet unchanged.
        if (anAbstraction instanceof de.fenmedor.model.elems.Label)
        {
            de.fenmedor.model.elems.Label label = (de.fenmedor.model.elems.Label) anAbstraction;
            if (label != null)
            {
                controller = createSheet(label);
            }
            else
            {
                LogConfigurator
                    .getErrorHandler()
                    .systemError(
                        "SimCockpitTextTool.open.dont.know.what.to.do.with.{0}.{1}",
                        new Object[] { anAbstraction.getClass().getName(), anAbstraction }, null);
            }

            logger.log(Level.FINE, "activateSheet, chart : {0}", label);
            this.currentSheet = controller;
        }
        return controller;
    }

    @Override
    public ISheet createSheet(Object anAbstraction)
    {
        SimCockpitTextControl control = (SimCockpitTextControl) createControl(anAbstraction);
        if (control != null)
        {
            // The cast assumes the abstraction is a Label. createSheetView checks this, but direct
            // callers must ensure it themselves.
            de.fenmedor.model.elems.Label label = (de.fenmedor.model.elems.Label) control.getAbstraction();
            // A label without storage gets the scenario model's storage, which the color actions
            // use through getStorage().createEdit for their undo edits.
            if (label.getStorage() == null)
            {
                logger.fine("Table without IStorage !");
                label.setStorage(contextManager.getScenario().getModel().getStorage());
            }
        }
        return control;
    }
}
