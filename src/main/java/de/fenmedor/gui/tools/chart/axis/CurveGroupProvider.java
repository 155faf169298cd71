package de.fenmedor.gui.tools.chart.axis;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.model.elems.CurveGroup;

/**
 * Provider interface for {@link CurveGroup} delegation.
 */
public interface CurveGroupProvider extends SheetTool {
  
  /**
   * @return a {@link CurveGroup} instance.
   */
  public CurveGroup getCurveGroup();

}
