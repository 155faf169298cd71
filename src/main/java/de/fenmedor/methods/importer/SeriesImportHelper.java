package de.fenmedor.methods.importer;

import de.fenmedor.gui.EditorFrame;
import de.fenmedor.gui.tools.chart.data.DataSeries;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;

import java.awt.event.ActionEvent;

/**
 * Launches the series import for a data series by temporarily attaching it
 * to a factor in the current project.
 */
public class SeriesImportHelper
{
   /**
    * Creates a temporary hook for the series in order to use the existing import dialog
    * @param s current series 
    * @param name the proposed name
    * @param origin the window containing the series
    * @param e current action, used to fire the import action then
    */
   public static void launchSeriesImport(DataSeries s, String name, EditorFrame origin, ActionEvent e)
   {
      // The series is attached to a throwaway factor in the project only while the import action
      // runs. It is then detached, and the factor is removed and destroyed.
      Factor fa = new Factor();
      fa.addElement((Element2) s);
      Project pr = origin.getModel().getProject();
      pr.addElement(fa);
      origin.getActionRegistry().getAction("SeriesImportTool.open").withArguments(new Object[]{(Element2) s, name}).actionPerformed(e);
      fa.removeElement((Element2) s);
      pr.removeElement(fa);
      fa.destroy();
   }
}
