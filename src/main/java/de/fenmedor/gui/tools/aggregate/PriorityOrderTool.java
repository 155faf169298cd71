package de.fenmedor.gui.tools.aggregate;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.ProducerGroup;

import java.awt.event.ActionEvent;

import javax.swing.table.TableModel;

/**
 * Tool that shows the priority order sheet.
 * 
 */
public class PriorityOrderTool extends AbstractSingleSheetTool implements
    ProducerResourcesTool {

  private TableModel tableModel;

  public PriorityOrderTool() {
    super(false, true);
  }

  @Override
  public void initialize() {
    // The action registry is looked up among children, which must be filled in by the time
    // super.initialize returns.
    super.initialize();
    registerAction();
  }

  private void registerAction() {
    IActionRegistry registry = (IActionRegistry) children
        .get("ActionRegistry");
    registry.registerAction(listAction);
  }

  @Override
  protected ISheet instantiateSheet(Object abstraction) {
    PriorityOrderControl sheet = new PriorityOrderControl(
        this, (ScreenState2) children
            .get("Screenstate"));
    // The table model must be set before setAbstraction, which reads it.
    sheet.setPriorityTableModel(tableModel);
    sheet.setAbstraction(abstraction);
    return sheet;
  }

  @Override
  public String getTitle() {
    return I18N.get("GUI").getString("PriorityOrderTool.title");
  }

  /** Opens the priority sheet with the table model passed as first argument. */
  private final IDecisiveAction listAction = new AbstractDecisiveAction(
      "PriorityOrderTool.listPriorities") {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Argument 0 must be a PriorityOrderTableModel; it is kept for every sheet created after
      // this, not only this one.
      tableModel = (PriorityOrderTableModel) getArgument(0);
      ContextManager2 contextTool = (ContextManager2) children
          .get("ContextManager");
      // The sheet always shows the whole project model, not the selected element.
      createSheetView(contextTool.getScenario().getModel());
    }

    @Override
    public void refresh() {
      ContextManager2 manager = ((ContextManager2) children
          .get("ContextManager"));
      // The action is enabled only when the current model holds exactly one ProducerGroup.
      if (manager.getScenario().getModel().findElementsByClass(
          ProducerGroup.class).size() == 1) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }

  };

}
