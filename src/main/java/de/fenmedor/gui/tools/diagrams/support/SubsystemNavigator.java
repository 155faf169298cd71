package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Subsystem;

import java.awt.event.ActionEvent;

import org.jgraph.JGraph;

/**
 * Allows forward and backwards navigation through instances of subsystem boxes. For a selected subsystem box it will open its corresponding diagram, for the current diagram it will open the diagram of the
 * parent subsystem.
 */
public class SubsystemNavigator implements ArrangeController
{
    private JGraph graph;
    private IDiagramControl control;
    private ScreenState2 window;

    public SubsystemNavigator(JGraph graph, IDiagramControl control,
                              ScreenState2 window)
    {
        this.graph = graph;
        this.control = control;
        this.window = window;
    }

    /**
     * Assumes the diagram's ref is a Subsystem; nothing happens at the top level, where the parent
     * is not a Subsystem.
     */
    public void openParentDiagram()
    {
        // Get environment
        Diagram diagr = (Diagram) control.getAbstraction();
        if (diagr == null)
        {
            return;
        }
        Subsystem currentSystem = (Subsystem) diagr.getRef();
        Element2 newSystem = currentSystem.getParentElement();
        if (newSystem instanceof Subsystem)
        {
            openSubsystemDiagram((Subsystem) newSystem);
        }
    }

    public void openSelectedDiagram()
    {
        // Get environment
        Box selectedBox = DiagramUtilities.getSelectedBox(graph);
        // Selection must be a single subsystem box; otherwise the request is ignored.
        if (selectedBox == null || !selectedBox.isSubsystem())
        {
            return;
        }
        openSubsystemDiagram((Subsystem) selectedBox.getRef());
    }

    private void openSubsystemDiagram(Subsystem su)
    {
        // Find a corresponding diagram and open it
        Diagram di = EditingUtilities.findDiagram(su);
        // Open action for the diagram - must be registered
        final String dname = LayoutUtilities.joinWithDot(control.getTool().getRole(),
                                                     "openDiagram");
        window.getActionRegistry().createAction(dname, di).actionPerformed(new ActionEvent(this, 0, dname));
    }
}
