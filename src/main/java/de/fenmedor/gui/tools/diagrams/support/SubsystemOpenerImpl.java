/*
 * Opens the diagram of a subsystem, either the one above the shown diagram or the one behind the
 * selected box. Both paths resolve a Subsystem and pass it to openSubsystem. openSubsystem finds
 * the subsystem's diagram and immediately fires a registry action named from the tool's role and
 * "openDiagram". With no abstraction, no parent subsystem, no selected box, or a box that is not a
 * subsystem, nothing happens.
 */
package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.GuiContext;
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

public class SubsystemOpenerImpl implements SubsystemOpener {
    private JGraph graph;
    private IDiagramControl control;
    private GuiContext actions;

    public SubsystemOpenerImpl(JGraph graph, IDiagramControl control, GuiContext actions) {
        this.graph = graph;
        this.control = control;
        this.actions = actions;
    }

    public void openParentSubsystem() {
        Diagram abstraction = (Diagram) control.getAbstraction();
        if (abstraction != null) {
            // The cast assumes the shown diagram's reference is a Subsystem; any other type fails
            // here with a ClassCastException.
            Subsystem subsystem = (Subsystem) abstraction.getRef();

            final Element2 parentElement = subsystem.getParentElement();
            // When the parent is not a Subsystem, nothing is opened.
            if (parentElement instanceof Subsystem) {
                openSubsystem((Subsystem) parentElement);
            }
        }
    }

    public void openSelectedSubsystem() {
        Box box = DiagramUtilities.getSelectedBox(graph);
        if (box != null) {
            if (box.isSubsystem()) {
                openSubsystem((Subsystem) box.getRef());
            }
        }
    }


    private void openSubsystem(Subsystem subsystem) {
        Diagram subsystemDiagram = EditingUtilities.findDiagram(subsystem);
        // The action name joins the tool's role and "openDiagram" with a dot.
        String actionName = LayoutUtilities.joinWithDot(control.getTool().getRole(), "openDiagram");
        // The action is created for the found diagram and performed at once with id 0 and the
        // action name as its command.
        actions.getActionRegistry().createAction(actionName, subsystemDiagram)
                .actionPerformed(new ActionEvent(this, 0, actionName));
    }

}
