/*
 * Opens the series import tool for a chart series by wrapping the series in a throwaway Factor,
 * adding that Factor to the current project while the action runs, and detaching it afterwards.
 */
package de.fenmedor.methods.importer;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Project;

import java.awt.event.ActionEvent;

public class SeriesImportLauncher {

    public static void launch(ChartData chartData, String titleSuffix, ScreenState2 screenState, ActionEvent actionEvent){
        
        // Temporarily attach the series to the project while the import action runs
        Factor f = new Factor();
        f.addElement((Element2)chartData);
        Project project = screenState.getModel().getProject();
        project.addElement(f);
        
        screenState.getActionRegistry().getAction("SeriesImportTool.open")
                .withArguments(new Object[] { (Element2)chartData, titleSuffix }).actionPerformed(actionEvent);
        
        // Undoes the attachment in reverse order: the series comes out of the factor, the factor
        // comes out of the project, and then the factor is destroyed.
        f.removeElement((Element2)chartData);
        project.removeElement(f);
        f.destroy();
    }
    
}
