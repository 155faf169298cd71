/*
 * Registers two UI actions that build and run a system dynamics simulation for the current
 * scenario, using collaborators looked up in initialize, which has to run before either action
 * fires. Running first rejects projects with validation errors. Then, inside one undo transaction,
 * it generates the simulation and passes it to doUpdateSimulation. That method can push factors to
 * OLAP, checks memory, waits for the formula parser, stops on error-level issues, parses manual
 * formulas and refreshes. In state 2 the simulation runnable and a cockpit refresh are queued on
 * the decisive thread, and the run action then queues the switch to the Simulation workstep.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.AbstractComponent;
import de.fenmedor.LicenceStatus;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.thread.RunnableQueue;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.term.ErrorTerm;
import de.fenmedor.methods.term.FormulaGrammar;
import de.fenmedor.methods.term.grammar.FormulaParseException;
import de.fenmedor.methods.validation.ValidatorStateListener;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;
import de.fenmedor.util.HeapStats;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class SystemDynamics extends AbstractComponent implements Quantifier
{
   Logger logger = Logger.getLogger(getClass().getPackage().getName());
   private ValidatorService validators;
   private Olap olap;
   ScreenState2 screenState;
   private IActionRegistry actionRegistry;
   ContextManager2 contextManager;
   private ComponentLookup componentFactory;
   private FormulaGrammar formulaParser;

   RunnableQueue decisiveThread;

   private ConfirmDialog view;

   private IDecisiveAction runSimulationAction = new AbstractDecisiveAction(
         "SystemDynamics.runSimulation")
   {

      /**
       * After updating and programming the simulation, the app will switch to simulation
       * view.
       */
      @Override
      public void actionPerformed(ActionEvent ev)
      {
         boolean showErrors = true;
         boolean updateOlap = true;
         // Optional arguments: the first sets showErrors and the second updateOlap, both Boolean
         // and both true when absent; a non-Boolean argument fails the cast.
         if (arguments != null && arguments.length >= 1)
         {
            showErrors = ((Boolean) getArgument(0)).booleanValue();
            if (arguments.length >= 2)
            {
               updateOlap = ((Boolean) getArgument(1)).booleanValue();
            }
         }

         // The wait dialog is shown before validation and closed both on the early return and in
         // finally.
         WaitDialogThread progressDialog = new WaitDialogThread();
         screenState.setWaitDialog(progressDialog);
         progressDialog.start();

         // Validators is looked up again here instead of using the field set in initialize.
         ValidatorService validators = (ValidatorService) screenState.getMethods()
               .findComponent("Validators");
         if (!validators.hasNoErrors())
         {
            JOptionPane.showMessageDialog(null, I18N.get("Errors").getString(
                  "WorkstepAction.invalidateProject"), I18N.get("Errors").getString(
                  "WorkstepAction.invalidateProjectTitle"), JOptionPane.WARNING_MESSAGE);
            screenState.setDirty(false);
            progressDialog.destroy();
            return;
         }
         Subsystem scenarioSystem = contextManager.getScenario().getModel();
         // The undo transaction spans generation and update; any Throwable rolls it back and ends
         // the action, and end runs in every case.
         UndoTransaction trans = scenarioSystem.getStorage().createEdit(
               I18N.get("Undo").getString("UndoableEdit.runAction"), true);
         try
         {
            ISimulation sim = scenarioSystem.generateSimulation();

            logger.fine("Run simulation of system \"" + scenarioSystem + "\": state was "
                  + sim.getState());

            // The workstep switch is queued only when the update reports it can continue, so it
            // lands on the queue after the simulation runnable that runUpdate may have queued.
            if (doUpdateSimulation(sim, showErrors, updateOlap))
            {
               // show the simulationview afterwards
               decisiveThread.enqueue(new Runnable()
               {
                  public void run()
                  {
                     contextManager.setWorkstep("Simulation");
                  }
               });
            }
         }
         catch (final Throwable ex)
         {
            trans.rollback(ex, "SystemDynamics.runSimulation");
            return;
         }
         finally
         {
            trans.end();
            progressDialog.destroy();
         }
      }

      // The action is enabled exactly when the context manager reports no "Simulation" workstep.
      @Override
      public void refresh()
      {
         // Disabled while the project's signature leaves out the simulation step.
         setEnabled(!contextManager.hasWorkstep("Simulation"));
      }
   };

   private IDecisiveAction simulationDetailsAction = new AbstractDecisiveAction(
         "SystemDynamics.simulationDetails")
   {

      @Override
      public void actionPerformed(ActionEvent ev)
      {
         // The generated simulation is only added to the screen state as a model element, not run.
         Scenario scenario = (Scenario) getArgument(0);
         if (scenario == null)
         {
            // use the first scenario, or the current one if there is none
            List scenarios = contextManager.getProject().getScenarios().getElementsByClass(
                  Scenario.class);
            if (scenarios.isEmpty())
               scenario = contextManager.getScenario();
            else
               scenario = (Scenario) scenarios.get(0);
         }
         ISimulation secondSim = scenario.generateSimulation();
         screenState.addModelElement(secondSim);
      }

   };

   public SystemDynamics()
   {}

   /**
    * initialize callbacks
    */
   @Override
   public void initialize()
   {
      // children supplies the screen state, registry, context manager and component factory; the
      // factory must be set before the Olap, parser, queue and validator lookups below.
      super.initialize();
      screenState = (ScreenState2) children.get("Screenstate");
      actionRegistry = (IActionRegistry) children.get("ActionRegistry");
      contextManager = (ContextManager2) children.get("ContextManager");
      componentFactory = (ComponentLookup) children.get("ComponentFactory");

      olap = (Olap) componentFactory.findComponent("Olap");

      formulaParser = (FormulaGrammar) componentFactory.findComponent("FormulaParsing");
      decisiveThread = (RunnableQueue) componentFactory.findComponent("DecisiveThread");
      validators = (ValidatorService) componentFactory.findComponent("Validators");

      view = screenState.getDialogHandler();

      actionRegistry.registerAction(runSimulationAction);
      actionRegistry.registerAction(simulationDetailsAction);
      ValidatorStateListener xVal = new ValidatorStateListener(actionRegistry, validators);
      validators.addChangeListener(xVal);
   }

   /**
    * parses simple and advanced formula defined formulas and converts them to Term
    * objects
    */
   private void parseManualFormulas(ISimulation sim)
   {
      // The simulation must be a Simulation whose reference is a Subsystem, or the casts fail.
      Subsystem subSys = (Subsystem) (((Simulation) sim).getRef());
      Iterator iter = subSys.getFactors().iterator();
      while (iter.hasNext())
      {
         // A manual factor without a term is parsed unless it is a non-input level factor, so a
         // level input, a rate or any other type qualifies. A parse failure stores an ErrorTerm
         // with the message, so the factor has a term and is not parsed again on the next update.
         Factor currentFactor = (Factor) iter.next();
         // create a Term Structure
         if ("manual".equals(currentFactor.getFormulaType()) && currentFactor.getTerm() == null
               && ((currentFactor.isInput() && !"rate".equals(currentFactor.getType())) || !"level"
                     .equals(currentFactor.getType())))
         {
            try
            {
               currentFactor.setTerm(formulaParser.parseFormula(currentFactor, currentFactor
                     .getFormulaText()));
            }
            catch (FormulaParseException fpe)
            {
               currentFactor.setTerm(new ErrorTerm(fpe.getMessage()));
            }
         }
         // Every factor with a term, freshly parsed or kept from before, is reset before the
         // refresh.
         if (currentFactor.getTerm() != null)
            currentFactor.getTerm().reset();
      }
   }

   /*
    * helper method - returns first error-key of validator/marker but checks only
    * contained keys in constant TYPES
    */
   private String findFirstErrorKey()
   {
      // Keys are checked in TYPES order and the first key with any issue of type "error" wins;
      // keys without an issue list are skipped, and null means no errors.
      for (int i = 0; i < TYPES.length; i++)
      {
         String key = TYPES[i];
         List issues = validators.getIssues(key);
         if (issues != null)
         {

            int listsize = issues.size();
            for (int k = 0; k < listsize; k++)
            {
               IIssueElement issue = (IIssueElement) issues.get(k);
               // Compared by value, so any equal type string matches.
               if ("error".equals(issue.getType()))
               {
                  return key;
               }
            }
         }
      }
      return null;
   }

   /**
    * Parses all formulas and updates the simulation
    */
   public void quantify(ISimulation simulation, boolean showErrors)
   {
      // Always passes updateOlap as true.
      doUpdateSimulation(simulation, showErrors, true);
   }

   private boolean checkMemory(ISimulation sim, boolean askOnMemory)
   {
      // clean up and check memory
      sim.cleanUp(askOnMemory);
      System.gc();
      // Free heap must be strictly larger than the expected need. With 150 MB free and 200 MB
      // needed the user is asked, and an interrupted dialog counts as no.
      long needMem = sim.getExpectedMemory();
      if (HeapStats.freeHeapBytes() > needMem)
         return true;

      boolean confirmed = false;
      String msg = I18N.get("GUI").getString("Simulation.notEnoughMemory");
      try
      {
         confirmed = view.showYesNoCancel(msg, null, false, false);
      }
      catch (InterruptedException ignore)
      {
         confirmed = false;
      }
      return confirmed;
   }

   /**
    * Parses all formulas and updates the simulation.
    */
   protected boolean doUpdateSimulation(ISimulation simulation, boolean showErrors,
         boolean updateOlap)
   {
      logger.fine(getRole() + ": updateSimulation(\"" + simulation + "\")");

      // Factors are pushed to OLAP only when the licence status is restricted and the caller asked
      // for it.
      if (LicenceStatus.isRestricted() && updateOlap)
      {
         // Update cubes
         olap.updateAllFactors(contextManager.getProject());
      }
      Scenario currentScenario = contextManager.getScenario();
      boolean analysedFactorsAvailable = ModelUtilities.hasAnalysedFactors(currentScenario);
      boolean askMemory = true;
      boolean canContinue = true;
      // With analysed factors the update runs twice, both times without asking about memory, the
      // second time with startThread set; only the second pass's result is returned.
      if (analysedFactorsAvailable)
      {
         // if analysed factors are available we do not ask about memory and run the
         // update twice, the second time with a started simulation thread
         canContinue = runUpdate(simulation, showErrors, false, false);
         askMemory = false;
         canContinue = runUpdate(simulation, showErrors, askMemory, true);
      }
      else
      {
         // Otherwise a single pass may ask about memory and does not set startThread.
         canContinue = runUpdate(simulation, showErrors, true, false);
      }
      return canContinue;
   }

   /**
    * Checks memory and issues, refreshes the simulation and queues its run.
    */
   private boolean runUpdate(ISimulation simulation, boolean showErrors, boolean askOnMemory,
         boolean startThread)
   {
      if (checkMemory(simulation, askOnMemory) == false)
         return false;
      // Polls every 500 ms until the parser leaves strict mode; interruptions are swallowed and
      // the wait goes on.
      while (formulaParser.isStrict())
      {
         try
         {
            Thread.sleep(500);
         }
         catch (InterruptedException ignore)
         {}
      }

      String firstErrorKey = findFirstErrorKey();
      if (firstErrorKey != null)
      {
         // With showErrors off, a blocking issue still stops the update, just silently.
         if (showErrors)
            LogConfigurator.getErrorHandler().userError(
                  "SystemDynamics.unable_to_run_simulation_due_to_issues_in_{0}",
                  new Object[] { firstErrorKey });

         return false;
      }

      simulation.getState();

      UndoTransaction trans = simulation.getStorage().createEdit(
            I18N.get("Undo").getString("UndoableEdit.updateSimulation"), true);
      try
      {

         // first time parse of manually entered formulas occurs here
         parseManualFormulas(simulation);
         // An Exception here rolls the edit back but does not return, so the state check below
         // still runs and the method can return true.
         simulation.refresh(0);
      }
      catch (Exception ex)
      {
         trans.rollback(ex, "update simulation");
      }
      catch (OutOfMemoryError ex)
      {
         // this really shouldnt happen
         if (showErrors)
            LogConfigurator.getErrorHandler().printMessage("SystemDynamics.not_enough_memory", (Object) null);
         // Out of memory is rolled back with no cause and ends the update with false.
         trans.rollback(null, "not enough memory");
         return false;
      }
      finally
      {
         trans.end();
      }
      // check the state of the simulation
      int stateAfter = simulation.getState();
      // With integer states this holds only for state 2; any other state leaves nothing queued and
      // still returns true.
      if ((2 <= stateAfter) && (stateAfter < 3))
      {
         // startThread comes from doUpdateSimulation and is set only on the second pass with
         // analysed factors.
         Thread simulationThread = simulation.createSimulationRunnable(startThread);
         decisiveThread.enqueue(simulationThread);
         final Boolean visible = new Boolean(showErrors);
         decisiveThread.enqueue(new Runnable()
         {
            public void run()
            {
               // be sure the SimCockpit is initialised
               componentFactory.findTool("SimCockpitTool").refresh();
            }
         });
      }
      else
      {
         logger.info(I18N.get("Errors").getString("SystemDynamics.Model_has_not_changed"));
      }
      return true;
   }
}
