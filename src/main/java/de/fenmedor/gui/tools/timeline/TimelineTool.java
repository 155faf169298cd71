/*
 * Provides a single-sheet tool that shows timelines. initialize reads the screen state and action
 * registry from the inherited children under fixed keys, then registers an open action. That
 * action resolves its first argument through lookup and opens a sheet view for the result. lookup
 * returns a Timeline as is, or, for a Chart, its first Timeline or a new one added inside an undo
 * edit. instantiateSheet binds a TimelineControl to the resolved object and the screen state, so
 * sheets made before initialize get a null screen state.
 */
package de.fenmedor.gui.tools.timeline;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Timeline;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.util.List;

public class TimelineTool extends AbstractSingleSheetTool implements
      ITimelineTool {

   /** Reference to the open action. */
   private IDecisiveAction openAction;

   /** Communication infrastructure for our user input panel. */
   private ScreenState2 screenContext;

   private IDecisiveAction createOpenAction() {

      return new DecisiveAction(translate("openTimelineTool")) {
         @Override
         public void actionPerformed(ActionEvent e) {

            // A null result means the argument was neither a Timeline nor a Chart, or creating a
            // timeline failed, so no sheet opens.
            Object abstraction = TimelineTool.this.lookup(getArgument(0));
            if (abstraction != null) {
               TimelineTool.this.createSheetView(abstraction);
            }
         }
      };
   }

   public TimelineTool() {

      super();
   }

   public TimelineTool(boolean allowAutoSelect, boolean allowSequencer) {

      super(allowAutoSelect, allowSequencer);
   }

   @Override
   public void initialize()  {

      super.initialize();
      // Both entries must exist under these exact keys; the casts fail if they hold other types.
      screenContext = (ScreenState2) children.get("Screenstate");
      IActionRegistry registry = (IActionRegistry) children.get("ActionRegistry");

      // action which opens that tool
      this.openAction = createOpenAction();
      // Each call to initialize creates and registers another action.
      registry.registerAction(openAction);

   }

   @Override
   public String getTitle() {

      return I18N.get("GUI").getString("TimelineTool.title");
   }

   @Override
   protected ISheet instantiateSheet(Object abstraction) {

      ISheet sheet = new TimelineControl(this, screenContext);
      sheet.setAbstraction(abstraction);
      return sheet;
   }

   @Override
   public Object lookup(Object abstraction) {

      if (abstraction instanceof Timeline) {
         return abstraction;
      } else if (abstraction instanceof Chart) {

         // we lookup the first possessed Timeline and, if it exists, return it,
         // otherwise we create it.
         Chart chart = (Chart) abstraction;
         // List order decides the result: a chart holding two timelines yields the one listed
         // first.
         List timelines = chart.getElementsByClass(Timeline.class);
         if (!timelines.isEmpty()) {
            return timelines.get(0);
         }
         // Adding the timeline inside an edit lets the addition be undone as one step.
         UndoTransaction ut = chart.getStorage().createEdit("TimelineTool.lookupAbstraction", true);
         try {
            Timeline timeline = new Timeline();
            chart.addElement(timeline);
            return timeline;
         } catch (Exception e) {

            // The catch has no return, so after rollback control falls through to return null.
            ut.rollback(e, "TimelineTool.lookupAbstraction");
         } finally {

            // Runs on success and on failure, closing the edit after the return value is fixed.
            ut.end();
         }
      }
      // Reached for null, for any type other than Timeline or Chart, and after a failed creation.
      return null; // unknown
   }

}
