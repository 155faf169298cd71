/*
 * Issue element that brings the element it concerns into view when selected. selectContext chooses
 * a route by the type of the context or of its parent. Path contexts and loop-label refs are
 * handed to their own selectContext inside an undo transaction. Elements under a Diagram,
 * Subsystem or Aggregate are shown in the matching diagram and selected there. Issues without a
 * context select nothing.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.methods.graph.GraphLayout;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.util.List;

public class DefaultIssueElement extends IssueElement
{
  private Element2 context;
  private ContextManager2 modelSource;
  
  public DefaultIssueElement(String name, Element2 context, ContextManager2 modelSource, String message)
  {
    super(name, message);
    this.context = context;
    this.modelSource = modelSource;
  }

  
  /**
   * Passes message, name and level to the superclass in that order and leaves context null, so
   * selectContext does nothing for issues built this way.
   */
  public DefaultIssueElement(String message, String level, String name, ContextManager2 modelSource)
  {
    super(message, name, level);
    this.modelSource = modelSource;
  }

  @Override
  public Element2 getContext()
  {
    return context;
  }
  
  @Override
  public void selectContext(ScreenState2 currentScreen)
  {
    if (context instanceof IPath) {
      delegateTo((IPath)context, currentScreen);
    }
    else if (context instanceof LoopLabel) {
      LoopLabel loopLabel = (LoopLabel)context;
      // The loop label's ref is cast to IPath and selected; the label itself is not.
      delegateTo((IPath)loopLabel.getRef(), currentScreen);
    }
    else {
      if (context == null) {
        // an unbound issue -- do not select / attach to anything
      }
      else if (context.getParentElement() instanceof Diagram) {
        Diagram focus = (Diagram)context.getParentElement();
        currentScreen.showDiagram(focus);
        currentScreen.setSelection(context);
      }      
      // Element has "abstract" ausfolding element as parent
      // a) maybe it's a arrow
      // b) maybe it's a zoomed box
      else if (context.getParentElement() instanceof Subsystem) {
        // Shows the first diagram whose "ref" property is the parent subsystem, then selects the
        // Box or Arrow there that references the context; any other context type leaves the
        // selection null. Loop labels are refreshed through the editor controller of the active
        // DiagramTool sheet. Without such a diagram the issue is ignored.
        Diagram focus = null;
        Subsystem subsys = (Subsystem)context.getParentElement();
        List diagrams = modelSource.getProject().findElementsByClassAndProperty(Diagram.class, "ref", subsys, 0);
        if (!diagrams.isEmpty()) {
          // found place to select
          focus = (Diagram)diagrams.get(0);
        }
 
        if (focus != null) {
          // if a box is selected, zooming into the subdiagram makes sense ....
          Element2 toSelect = null;
          if (context instanceof Factor || context instanceof Aggregate) {
            toSelect = ModelUtilities.findReferenceOfClass(context, focus, Box.class);
          }
          else if (context instanceof Interaction) {
            toSelect = ModelUtilities.findReferenceOfClass(context, focus, Arrow.class);
          }
          currentScreen.showDiagram(focus);
          currentScreen.setSelection(toSelect);
          IDiagramControl diagramControl = (IDiagramControl)currentScreen.getMethods().findTool("DiagramTool").getActiveSheet();
          GraphLayout.updateLoopLabels(focus, diagramControl.getKit().getEditorController());
        }
        else {
          // zooming level is kind of deep ....
          // we ignore this issue 
        }
      }
      
      // Element has "abstract" ausfolding element as parent
      // a) maybe it's a arrow as a part of an acare flow
      else if (context.getParentElement() instanceof Aggregate) {
        Diagram focus = null;
        // Same steps as the Subsystem case, but the diagram is found through the aggregate's
        // parent subsystem, and the Box or Arrow looked up is the one referencing the aggregate
        // rather than the context.
        Aggregate aggregate = (Aggregate)context.getParentElement();
        Subsystem subsys = aggregate.getParentSubsystem();
        List diagrams = modelSource.getProject().findElementsByClassAndProperty(Diagram.class, "ref", subsys, 0);
        if (!diagrams.isEmpty()) {
          focus = (Diagram)diagrams.get(0);
        }
        if (focus != null) {
          Element2 toSelect = null;
          if (context instanceof Factor || context instanceof Aggregate) {
            toSelect = ModelUtilities.findReferenceOfClass(aggregate, focus, Box.class);
          }
          else if (context instanceof Interaction) {
            toSelect = ModelUtilities.findReferenceOfClass(aggregate, focus, Arrow.class);
          }
          currentScreen.showDiagram(focus);
          currentScreen.setSelection(toSelect);
          IDiagramControl diagramControl = (IDiagramControl)currentScreen.getMethods().findTool("DiagramTool").getActiveSheet();
          GraphLayout.updateLoopLabels(focus, diagramControl.getKit().getEditorController());
        }
        else {
          // zooming level is kind of deep ....
          // we ignore this issue 
        }
      }
    }
  }

  private void delegateTo(IIssueElement issueElement, ScreenState2 currentScreen)
  {
    // Wraps the delegated selection in an undo transaction labelled with the issue name. Any
    // Throwable rolls the transaction back and is swallowed, and the finally block ends the
    // transaction on both paths.
    UndoStorage storage = issueElement.getStorage();
    String undoSpec = I18N.get("Undo").getString("UndoableEdit.select_issue_{0}", issueElement.getName());
    UndoTransaction trans = storage.beginTransaction(undoSpec, true, false);
    try {
      issueElement.selectContext(currentScreen);
    } catch (Throwable e) {
      trans.rollback(e, "UndoableEdit.select_issue_{0}");
      return;
    } finally {
      trans.end();
    }
  }

  /**
   * The type is ignored and nothing is stored.
   */
  public void setType(String type)
  {
    // no-op
  }
  
}
