package de.fenmedor.gui.tools.workflow;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.TextIcon;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Workstep;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * Sheet showing a button for each workstep of the workflow.
 */
class WorkflowControl extends AbstractSheet {

    /**
     * The logger is named after the package, so all workflow classes share one.
     */
    protected Logger logger = Logger.getLogger(getClass().getPackage().getName());

    /**
     * Supplies the model, the action registry and the layout state; set once in the constructor.
     */
    protected final ScreenState2 screenState;
    protected JComponent panel;

    /** The selected "Workstep" */
    protected Workstep selection;
    /* The current "Project" */
    protected Object abstraction;

    /** The root workstep; its elements are the worksteps of the workflow. */
    protected final Workstep workstep;

    /** the GUI buttons */
    private final List buttons = new ArrayList(5);

    /** enabled state of buttons */
    private static ArrayList buttonStates = new ArrayList(5);

    /** highlight color */
    private final Color highlightColor = new Color(255, 250, 205);

    /** the default background (no highlight) */
    private Color defaultBackground;

    /** Constructs a workflow tool. */
    public WorkflowControl(SheetTool tool, ScreenState2 ss, Workstep workflow) {
        // init() below needs tool, screenState, workstep and panel, so every field is set before
        // it runs.
        super(tool);
        screenState = ss;
        workstep = workflow;
        panel = GuiUtilities.createToolBar();
        init();
    }

    /**
     * Updates the button highlights for the current workstep.
     */
    public void refresh(Object context) {
        // get current workstep, use to update button style
        selection = screenState.getModel().getCurrentWorkstep();
        // update button highlights
        for (Iterator it = buttons.iterator(); it.hasNext();) {
            // Buttons are hidden rather than removed while their action is disabled, so the list
            // keeps its order.
            JButton b = (JButton) it.next();
            WorkstepAction a = (WorkstepAction) b.getAction();
            // Compared by identity, so only the very Workstep instance held by the action counts
            // as selected.
            boolean isSelected = a.getWorkstep() == selection;
            b.setVisible(a.isEnabled());
            a.setRunning(isSelected);
            b.setSelected(isSelected);
            if (b.isSelected()) {
                // selected button to orange/yellow
                b.setBackground(highlightColor);
            } else {
                // default background
                b.setBackground(defaultBackground);
            }
        }
        // finally, repaint the button panel
        panel.repaint();
    }

    /** Initialize all buttons, etc... */
    protected void init() {
        // init() can be called again; the panel, button list and states are cleared first so
        // buttons are not duplicated.
        panel.removeAll();
        // glue in front of the buttons
        panel.add(Box.createHorizontalGlue());
        buttons.clear();
        // buttonStates is static, so a second WorkflowControl clears the states of the first.
        buttonStates.clear();
        // add a button for each workstep
        for (int i = 0; i < workstep.getElementCount(); i++) {
            Workstep w = (Workstep) workstep.getElementAt(i);
            // The key is built the same way as WorkstepAction.actionKey, so it finds the action
            // WorkflowTool registered for this workstep; a missing registration gives a null
            // action here.
            WorkstepAction a = (WorkstepAction) screenState.getActionRegistry().getAction(
                            LayoutUtilities.joinWithDot("Workflow", "setWorkstep" + w.getName()));
            WorkflowButton wb = new WorkflowButton(a);
            JButton b = wb.getButton();
            panel.add(b);
            buttons.add(b);
            buttonStates.add(Boolean.TRUE);
            // remember the background of the first button as default
            if (this.defaultBackground == null) {
                // Only the first button's background is kept and reused to clear the highlight on
                // every button.
                this.defaultBackground = b.getBackground();
            }
        }
        // The cast requires GuiUtilities.createToolBar() to return a JToolBar.
        screenState.getLayoutState().setRightToolBar((JToolBar) panel);
    }

    // methods from ISheet

    public final JComponent getPresentation() {
        return panel;
    }

    public Object getSelection() {
        return selection;
    }

    public final Object getAbstraction() {
        return abstraction;
    }

    public void dispose() {
    }

    /**
     * Accepts only projects and selects the first workstep.
     */
    public final void setAbstraction(Object project) {
        if (project instanceof Project) {
            abstraction = project;
            // select first workstep
            setSelection(workstep.getElementCount() > 0 ? workstep.getElementAt(0) : workstep);
        }
    }

    /**
     * Sets the selected workstep and refreshes the buttons.
     */
    public final void setSelection(Object newWorkstep) {
        // Anything that is not a Workstep, including null, is ignored and the old selection stays.
        if (workstep != null && newWorkstep instanceof Workstep) {
            selection = (Workstep) newWorkstep;
            // refresh reads the current workstep from the model again, so this selection is
            // overwritten by it.
            this.refresh(null);
        }
    }

    // ----------------------------------------------------------------------------------
    // misc ..

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        return tool.getTitle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icon getIcon() {
        return new TextIcon("?");
    }

}
