/*
 * Toggles the OLAP database explorer panel in the application frame and keeps the stored setting
 * in step with it. The action is usable only in certain worksteps. The action key and the current
 * setting are passed to BaseAction at construction. Each invocation flips the setting and then
 * applies the new state to the frame.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.BaseAction;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.ModelerSettings;

import java.awt.event.ActionEvent;

public class OlapExplorerAction extends BaseAction {

  private IApplicationFrame frame;
  private ContextManager2 context;

  public OlapExplorerAction(IApplicationFrame frame, ContextManager2 context) {
    super("OlapExplorerTool.showPaloExplorer", ModelerSettings.isShowPaloDatabaseExplorer());
    this.frame = frame;
    this.context = context;
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    super.actionPerformed(actionEvent);
    // Read the setting fresh each time rather than caching it, so the toggle always inverts
    // whatever is currently stored.
    boolean state = ModelerSettings.isShowPaloDatabaseExplorer();
    ModelerSettings.setShowPaloDatabaseExplorer(!state);
    frame.setOlapExplorerEnabled(!state);
    // The frame must re-run its layout after the explorer flag changes, or the panel would not
    // appear or disappear.
    frame.applyLayout();
  }

  @Override
  public void refresh() {
	  String currentDiagramType = context.getCurrentWorkstep().getName();
	  // The action is enabled only when the current workstep name is exactly "Causal_analysis" or
	  // "Quantification". Every other workstep disables it.
	  if("Causal_analysis".equals(currentDiagramType)||"Quantification".equals(currentDiagramType)) {
		  setEnabled(true);
	  } else {
		  setEnabled(false);
	  }

  }

}
