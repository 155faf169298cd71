package de.fenmedor.gui.tools.description;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.controls.TwoFieldsControl;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Boundary;
import de.fenmedor.model.elems.Description;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Objective;
import de.fenmedor.model.elems.Problem;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Controller to edit the description ({@link Description}). The description is
 * a composition of editable attributes of different beans, e.g. name of the
 * project from {@link de.fenmedor.model.elems.Project}.
 *
 *
 */
public class DescriptionControl extends AbstractControl {
    /**
     * Composite editor for a Description: each field edits a property of a different bean.
     */
    private final ScreenState2 context;

    private Control projectControl;

    private Control problemControl;

    private Control objectiveControl;

    private UnitTimeControl unitTimeControl;

    private TwoFieldsControl compareControl;

    private Control boundariesControl;

    private DecisiveTextArea problemField;

    private DecisiveTextArea objectiveField;

    private DecisiveTextArea boundariesField;

    private Description description;

    private JComponent presentation;

    /**
     * Create a new controller.
     *
     * @param context current client state
     */
    public DescriptionControl(final ScreenState2 context) {
        this.context = context;
        // Controls must exist before createPresentation, which reads their fields and
        // presentations.
        createControls();
        presentation = createPresentation();
    }

    /** Create all controls. */
    private void createControls() {
        // One undo key listener is shared by every text field.
        final KeyListener kl = GuiUtilities.createUndoKeyListener(context);
        createProjectControl(kl);
        createProblemControl(kl);
        createObjectiveControl(kl);
        unitTimeControl();
        createCompareControl();
        createBoundariesControl(kl);
    }

    /** Create control for manually entered boundaries. */
    private void createBoundariesControl(final KeyListener kl) {
        boundariesField = new DecisiveTextArea(context);
        boundariesField.addKeyListener(kl);
        boundariesField.setPlaceholder(I18N.get("GUI").
                                       getString("DescriptionControl.DefaultBoundaries"));

        // The bean is null until setAbstraction supplies a Boundary element.
        boundariesControl = new BeanControl(null, "name", boundariesField, "text", context);
    }

    /** Create control of the compare period. */
    private void createCompareControl() {
        final String labelStart = I18N.get("GUI").
                                  getString("DescriptionControl.CompareStarttime.label");
        final String labelEnd = I18N.get("GUI").getString("DescriptionControl.CompareEndtime.label");

        compareControl = new TwoFieldsControl(null, labelStart, "compareStartTime",
                                              new PlaceholderTextField(context), labelEnd, "compareEndTime",
                                              new PlaceholderTextField(context), context);
    }

    /** Create control of unit time simulation period. */
    private void unitTimeControl() {
        unitTimeControl = new UnitTimeControl(context);
    }

    /** Create control to enter the objective. */
    private void createObjectiveControl(final KeyListener kl) {
        objectiveField = new DecisiveTextArea(context);
        objectiveField.addKeyListener(kl);
        objectiveField.setPlaceholder(I18N.get("GUI").getString("DescriptionControl.DefaultObjectives"));

        objectiveControl = new BeanControl(null, "name", objectiveField, "text", context);
    }

    /** Create control of the problem description. */
    private void createProblemControl(final KeyListener kl) {
        problemField = new DecisiveTextArea(context);
        problemField.addKeyListener(kl);
        problemField.setPlaceholder(I18N.get("GUI").getString("DescriptionControl.DefaultProblem"));

        problemControl = new BeanControl(null, "name", problemField, "text", context);
    }

    /** Create control of project description. */
    private void createProjectControl(final KeyListener kl) {
        final PlaceholderTextField projectTitleField = new PlaceholderTextField(context);
        projectTitleField.addKeyListener(kl);
        projectTitleField.setPlaceholder(I18N.get("GUI").
                                         getString("DescriptionControl.DefaultProjectTitle"));

        projectControl = new BeanControl(null, "name", projectTitleField, "text", context);
    }

    /** Create a JPanel layouted with JGoodies Forms. */
    private JComponent createPresentation() {

        // Two content columns (2 and 4) separated by a 20dlu gap, with 5dlu margins in columns 1
        // and 5; each is as wide as its rows need at least and they share the rest of the width
        // (the wrapped text areas would report their last width as preferred one). Rows 2 and 4
        // hold the project name; 6 to 12 hold problem, simulation time and compare period; 14 to
        // 18 hold objectives and boundaries.
        final FormLayout layout = new FormLayout(
            "5dlu, fill:min:grow, 20dlu, fill:min:grow, 5dlu",
            "10dlu, default, 2dlu, default, 10dlu, default, 2, default, 10,default, 2, 120, 10, default, 2, fill:min(120dlu;pref):grow, default, default, 10");

        final CellConstraints cc = new CellConstraints();
        final PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        // Empty labels in columns 1 and 5 occupy the margin columns so their widths take effect.
        builder.add(new DecisiveLabel(""), cc.xy(1, 1));
        addProjectName(cc, builder);
        addProblems(cc, builder);
        addObjectives(cc, builder);

        addSimControl(cc, builder);
        addCompareControl(cc, builder);
        addBoundaries(cc, builder);
        builder.add(new DecisiveLabel(""), cc.xy(5, 1));

        final JPanel panel = builder.getPanel();
        // The default dialog border is cleared again here, so the panel ends up with no border.
        panel.setBorder(null);
        panel.setBackground(GuiUtilities.getLightBackground());
        // Scrolled where its pane is narrower than the form, e.g. the Exploration side pane; a
        // wider pane still stretches it.
        return new JScrollPane(panel);
    }

    /** Create and add a label to the view. */
    private void addLabel(final CellConstraints cc, final PanelBuilder builder, final String key,
                          final int col, final int row) {
        final DecisiveLabel problemLabel = new DecisiveLabel(I18N.get("GUI").getString(key));
        problemLabel.setFont(problemLabel.getFont().deriveFont(Font.BOLD));

        builder.add(problemLabel, cc.xy(col, row));
    }

    /** Add label and component of project and title. */
    private void addProjectName(final CellConstraints cc, final PanelBuilder builder) {
        addLabel(cc, builder, "DescriptionControl.Projectname.label", 2, 2);
        builder.add(projectControl.getPresentation(), cc.xy(2, 4));
    }

    /** Add label and string field to enter problem description. */
    private void addProblems(final CellConstraints cc, final PanelBuilder builder) {
        addLabel(cc, builder, "DescriptionControl.ProblemDescription.label", 2, 6);

        final Component problemArea = problemField.createScrollPane();
        // The problem area spans rows 8 to 12, the same height as the simulation and compare
        // controls beside it.
        builder.add(problemArea, cc.xywh(2, 8, 1, 5));
    }

    /** Add label and string field to enter objectives. */
    private void addObjectives(final CellConstraints cc, final PanelBuilder builder) {
        addLabel(cc, builder, "DescriptionControl.Objectives.label", 2, 14);

        final Component objectiveArea = objectiveField.createScrollPane();
        // Spans the growing row 16 plus rows 17 and 18, so it takes the extra vertical space.
        builder.add(objectiveArea, cc.xywh(2, 16, 1, 3));
    }

    /** Add label and simulation time subscription. */
    private void addSimControl(final CellConstraints cc, final PanelBuilder builder) {
        addLabel(cc, builder, "DescriptionControl.SimSubscription.label", 4, 6);
        builder.add(unitTimeControl.getPresentation(), cc.xy(4, 8));
    }

    /** Add label and compare period control. */
    private void addCompareControl(final CellConstraints cc, final PanelBuilder builder) {
        addLabel(cc, builder, "DescriptionControl.CompareSubscription.label", 4, 10);
        builder.add(compareControl.getPresentation(), cc.xy(4, 12));
    }

    /** Add label and textview to enter user defined boundaries. */
    private void addBoundaries(final CellConstraints cc, final PanelBuilder builder) {
        addLabel(cc, builder, "DescriptionControl.Boundaries.label", 4, 14);

        final Component boundaryArea = boundariesField.createScrollPane();
        // Same rows as the objectives area so the two text areas line up side by side.
        builder.add(boundaryArea, cc.xywh(4, 16, 1, 3));
    }

    /** {@inheritDoc}. */
	@Override
    public void refresh(final Object info) {
        projectControl.refresh(info);
        problemControl.refresh(info);
        objectiveControl.refresh(info);
        unitTimeControl.refresh(info);
        compareControl.refresh(info);
        boundariesControl.refresh(info);
        // Placeholders are refreshed after the bean controls, so they reflect the text just
        // loaded.
        problemField.refreshPlaceholder();
        objectiveField.refreshPlaceholder();
        boundariesField.refreshPlaceholder();

    }

    /** {@inheritDoc}. */
	@Override
    public Object getAbstraction() {
        return description;
    }

    /** {@inheritDoc}. */
	@Override
    public void setAbstraction(final Object abstraction) {
        // Null detaches every sub-control from its bean.
        description = (Description) abstraction;
        if (description == null) {
            projectControl.setAbstraction(null);
            problemControl.setAbstraction(null);
            objectiveControl.setAbstraction(null);
            boundariesControl.setAbstraction(null);
            unitTimeControl.setAbstraction(null);
            compareControl.setAbstraction(null);
        } else {
            projectControl.setAbstraction(description.getProject());
            final List problems = description.getElementsByClass(Problem.class);
            // A missing Problem detaches the problem control. Objective and Boundary have no
            // such check and throw when their list is empty.
            if (problems.size() > 0) {
                problemControl.setAbstraction(problems.get(0));
            } else {
                problemControl.setAbstraction(null);
            }
            objectiveControl.setAbstraction(description.getElementsByClass(Objective.class).get(0));
            boundariesControl.setAbstraction(description.getElementsByClass(Boundary.class).get(0));
            // Unit time is edited on the current scenario's model, not on the description.
            final Model model = context.getModel().getScenario().getModel();
            unitTimeControl.setAbstraction(model);
            compareControl.setAbstraction(description);
        }
    }

    /** {@inheritDoc}. */
	@Override
    public JComponent getPresentation() {
        return presentation;
    }

    /** {@inheritDoc}. */
	@Override
    public void dispose() {
        // Detaching first makes sub-controls release their beans before they are disposed.
        setAbstraction(null);
        projectControl.dispose();
        problemControl.dispose();
        objectiveControl.dispose();
        boundariesControl.dispose();
        unitTimeControl.dispose();
        compareControl.dispose();
    }

    /** Write all registered values to the application core model. */
    public void writeAll() {
        // Unit time and compare controls contribute several bean controls each, so they are
        // flattened into one list.
        final List controls = new ArrayList();
        controls.add(projectControl);
        controls.add(problemControl);
        controls.add(objectiveControl);
        controls.addAll(unitTimeControl.getBeanControls());
        controls.addAll(compareControl.getBeanControls());
        controls.add(boundariesControl);
        BeanControl.writeAll(controls);
    }

}
