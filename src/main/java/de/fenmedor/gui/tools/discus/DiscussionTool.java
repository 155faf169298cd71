/*
 * A single-sheet tool that opens a DiscussionControl for model elements. initialize pulls the
 * element factory and the screen state from the children map and registers the show-discussion
 * action. The action's refresh enables it only while a diagram tool is active and a suitable
 * element is selected. When run, the action opens a sheet for the action's argument, or else for
 * the element referenced by the selected Box or Arrow.
 */
package de.fenmedor.gui.tools.discus;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.ElementFactory;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.LoopLabel;

import java.awt.event.ActionEvent;

/**
 * <b>Tool for discussion sheets on model elements</b><br>
 */
public class DiscussionTool extends AbstractSingleSheetTool implements IDiscussionTool {

    /**
     * Set in initialize; sheets created before it would receive null.
     */
    private ElementFactory         editor;
    /**
     * Screen state from the children map. It is passed to each sheet and read by the action for
     * the current selection and tool.
     */
    private ScreenState2 screenState5;

    @Override
    public String getTitle() {
        return I18N.get("GUI").getString("DiscussionTool.title_for_{0}", super.getTitle());
    }

    @Override
    public void initialize() {
        super.initialize();
        // These collaborators are found under the fixed keys "ComponentFactory", "Screenstate" and
        // "ActionRegistry" in the children map.
        ComponentLookup lookup = (ComponentLookup) children.get("ComponentFactory");
        editor = (ElementFactory) lookup.findComponent("Editing");
        screenState5 = (ScreenState2) children.get("Screenstate");
        registerAction();
    }

    private void registerAction() {
        IActionRegistry reg = (IActionRegistry) children.get("ActionRegistry");
        reg.registerAction(showDiscussionAction);
    }

    @Override
    protected ISheet instantiateSheet(Object object) {
        // Only elements get a sheet. Any other object yields null.
        if (object instanceof Element2) {
            DiscussionControl disc = new DiscussionControl(this, editor, screenState5);
            disc.setAbstraction(object);
            return disc;
        }
        // if object can not be resolved a null is returned
        return null;
    }

    @Override
    public Object lookup(Object key) {
        // An element is its own key. Anything else has no sheet target.
        return (key instanceof Element2) ? key : null;
    }

    //////////////

    private final IDecisiveAction showDiscussionAction = new AbstractDecisiveAction("DiscussionTool.showDiscussion") {

        @Override
        public void actionPerformed(ActionEvent e) {
            DiagramKitFactory diagramTool = null;
            final IDiagramControl control;
            Object target = null;
            String projektname=((ContextManager2) children.get("ContextManager")).getProject().getName();
            ComponentLookup lookup = (ComponentLookup) children.get("ComponentFactory");
            // Every project uses the diagram tool's diagram control (it also shows the
            // brainstorming diagram of the Exploration step).
            if(("Exploration").equals(projektname)){
                diagramTool = (DiagramKitFactory) lookup.findTool("DiagramTool");
               control = (IDiagramControl) diagramTool.getActiveSheet();
            }else{
                diagramTool = (DiagramKitFactory) lookup.findTool("DiagramTool");
                control = (IDiagramControl) diagramTool.getActiveSheet();
             }

          // The action does nothing while the active diagram control reports that it is editing.
          if (!control.isEditing()) {
                // An argument attached to the action takes precedence over the screen-state
                // selection.
                Object argument = getArgument(0);
                // check screenstate when no target was supplied
                if (argument == null) {
                    Object sel = screenState5.getSelection();
                    // A Box or Arrow stands for the element it refers to. Any other selection
                    // leaves the argument null, and no sheet is opened.
                    if (sel instanceof Box) {
                        argument = ((Box) sel).getRef();
                    } else if (sel instanceof Arrow) {
                        argument = ((Arrow) sel).getRef();
                    }
                }
                // got a valid target to work on ?
                if (argument != null) {
                    // open the discussion sheet for the target
                    DiscussionTool.this.createSheetView(argument);
                }
            }
        }

        /**
         * enabled, wenn das aktive Tool ein Diagrammtool ist und ein Element
         * außer Label, LoopLabel oder Imagebox selektiert ist
         */
        @Override
        public void refresh() {
            // For example, with a diagram tool active and a Label selected, the action is
            // disabled. With any other non-null selection in a diagram tool it is enabled.
            SheetTool activeTool = screenState5.getToolPanel();
            Object selection = screenState5.getSelection();
            if (activeTool instanceof DiagramKitFactory) {
                if (selection != null && !(selection instanceof Label)&& !(selection instanceof LoopLabel)
                        && !(selection instanceof Imagebox)) {
                    setEnabled(true);
                } else {
                    setEnabled(false);
                }
            } else {
                setEnabled(false);
            }
        }
        @Override
                        public void setEnabled(boolean b) {
                            // Only delegates to the superclass.
                            super.setEnabled(b);
                        }
    };
}
