/*
 * Deletes the elements behind the selected explorer nodes and then brings the diagrams back in
 * step. ExplorerContextMenu passes the current tree selection to updateEnabled, which stores the
 * paths and sets whether the action is enabled. actionPerformed later reads those stored paths and
 * gathers the Box elements the project finds by reference to each selected element. It hands them
 * all to the injected delete action, then refreshes every Diagram under the project's scenarios
 * and clears the diagram tool's selection.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

class DeleteElementAction extends AbstractDecisiveAction {
    /**
     * Set by updateEnabled; actionPerformed works on whatever was stored last.
     */
    private TreePath[] selectedPaths;
    private IDecisiveAction deleteAction;
    private ScreenState2 application;

    DeleteElementAction(ScreenState2 application, IDecisiveAction deleteAction) {
        super("DeleteModelElementAction.delete");
        this.application = application;
        this.deleteAction = deleteAction;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Project project = null;
        List<Element2> elements = new ArrayList<Element2>();
        for (TreePath selectedPath : selectedPaths) {
            ModelElementNode node = ((ModelElementNode) selectedPath.getLastPathComponent());
            if (node == null) {
                continue;
            }

            final Element2 elem = (Element2) node.getUserObject();
            // The project comes from the first selected element only and serves every later lookup
            // in the loop.
            if (project == null) {
                project = elem.getProject();
            }

            elements.addAll(project.findElementsByRef(elem, Box.class));
        }
        // All found elements go in as one array argument, so the delete action runs once for the
        // whole selection.
        deleteAction.withArguments(new Object[] { elements.toArray() }).actionPerformed(null);

        // Stays null only when no node held an element, and then no diagram is refreshed.
        if (project != null) {
            ComponentLookup methods = application.getMethods();
            SubsystemEditor se = (SubsystemEditor) methods.findComponent("SubsystemEditing");

            List<Diagram> diagrams = project.getScenarios().findElementsByClass(Diagram.class);
            for (int i = 0; i < diagrams.size(); i++) {
                se.refreshDiagram(diagrams.get(i));
            }

            methods.findTool("DiagramTool").select((Object) null);
        }
    }

    void updateEnabled(TreePath[] paths) {
        selectedPaths = paths;

        // An empty or missing selection disables the action, and so does a Model anywhere in the
        // selection, so a mixed selection that contains a Model cannot be deleted.
        if (paths == null || paths.length == 0) {
            setEnabled(false);
            return;
        }

        for (TreePath selectedPath : paths) {
            ModelElementNode mel = (ModelElementNode) selectedPath.getLastPathComponent();
            if (mel != null && mel.getUserObject() instanceof Model) {
                setEnabled(false);
                return;
            }
        }

        setEnabled(true);
    }
}
