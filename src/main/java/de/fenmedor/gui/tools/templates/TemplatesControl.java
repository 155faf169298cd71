/*
 * Edits a project's signature through a sheet with two password pairs, four workstep check boxes
 * and a template text area. setAbstraction loads the signature and fills the area and boxes. It
 * must run before any listener fires, because every handler writes through signature. Key releases
 * in the clearance field run the master check, which unlocks the hidden substitute pair, the
 * template area and the boxes. Focus loss on a repeat field compares a pair and stores the
 * password, and focus loss on the template area stores the template ID. Toggling a box rewrites
 * the stored list of deselected worksteps and enables or disables the matching registry actions.
 */
package de.fenmedor.gui.tools.templates;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderPasswordField;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.workflow.WorkstepAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Signature;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A sheet for copyright purposes. It allows users to specify an individual
 * password, and active workflow steps.
 */
class TemplatesControl extends AbstractSheet {

    /**
     * Set by setAbstraction and returned by getAbstraction; null until then.
     */
    private Project project;
    /**
     * Target of every write from the listeners and writeWorksteps; it is only assigned in
     * setAbstraction.
     */
    private Signature signature;
    private ScreenState2 appContext;
    private JComponent presentation;
    /**
     * Only check result 1 sets this, and nothing in this class clears it again; read through
     * masterPwEntered.
     */
    private boolean masterPasswordEntered = false;
    /**
     * The clearance pair is always visible; the substitute pair stays hidden until the master
     * check unlocks it.
     */
    private final JTextField clearanceField;
    private final JTextField clearanceRepeatField;
    private final JTextField substituteField;
    private final JTextField substituteRepeatField;
    /**
     * Its enabled state doubles as the unlock flag: writeTemplateID and the box unlocking in
     * keyReleased both test it.
     */
    private final JTextArea templateArea;

    private final JLabel roleLabel;
    private final JLabel passwordLabel;
    private final JLabel repeatLabel;
    private final JLabel templateLabel;

    /**
     * Box names equal the workstep keys, so one string serves as action key, stored value and
     * match in setAbstraction.
     */
    private final JCheckBox explorationBox;
    private final JCheckBox causalAnalysisBox;
    private final JCheckBox quantificationBox;
    private final JCheckBox simulationBox;

    /**
     * Checks the clearance field on every key release, so the role switch happens as soon as the
     * typed text passes the check.
     */
    private final KeyListener keyListener = new KeyListener() {

        public void keyPressed(final KeyEvent e) {
        }

        public void keyTyped(final KeyEvent e) {
            // do nothing
        }

        // Every password field carries this listener, but only the field named "clearancefield"
        // runs the check; the other fields fall through.
        public void keyReleased(final KeyEvent e) {
            final JTextField field = (JTextField) e.getSource();
            if (field.getName().equals("clearancefield")) {
                // The raw, untrimmed field text goes to the check.
                final String md5 = field.getText();
                // Result 2 and 1 unlock the same controls; only 1 sets masterPasswordEntered. The
                // check runs twice per key release, and once unlocked nothing here locks the
                // controls again.
                if (signature.masterPasswordCheck(md5) == 2) {

                    roleLabel.setText("Partner");
                    passwordLabel.setVisible(true);
                    substituteField.setVisible(true);
                    repeatLabel.setVisible(true);
                    substituteRepeatField.setVisible(true);
                    // Once unlocked, the clearance repeat field is disabled and the substitute
                    // pair is visible, so passwordListener from then on compares the substitute
                    // pair instead.
                    clearanceRepeatField.setEnabled(false);
                    templateArea.setEnabled(true);

                }

                if (signature.masterPasswordCheck(md5) == 1) {
                    roleLabel.setText("FENMEDOR OPTION");
                    passwordLabel.setVisible(true);
                    substituteField.setVisible(true);
                    repeatLabel.setVisible(true);
                    substituteRepeatField.setVisible(true);
                    clearanceRepeatField.setEnabled(false);
                    templateArea.setEnabled(true);
                    masterPasswordEntered = true;

                }

                // The workstep boxes are unlocked only after the template area was enabled by one
                // of the checks above.
                if (templateArea.isEnabled()) {
                    explorationBox.setEnabled(true);
                    causalAnalysisBox.setEnabled(true);
                    quantificationBox.setEnabled(true);
                    simulationBox.setEnabled(true);

                }

            }

        }

    };
    private final FocusListener templateIdListener = new FocusAdapter() {
        public void focusLost(final FocusEvent fe) {
            // Only the template area registers this listener; the name check keeps it to that
            // component.
            final JTextArea comp = (JTextArea) fe.getSource();

            if (comp.getName().equals("templateID")) {
                writeTemplateID();
            }
        }
    };

    /**
     * Both repeat fields share the name "repeat", so this handler runs when either loses focus;
     * which pair is compared depends on whether the substitute field is visible.
     */
    private final FocusListener passwordListener = new FocusAdapter() {

        public void focusLost(final FocusEvent fe) {
            final JTextField field = (JTextField) fe.getSource();
            // Focus loss on "clearancefield" or "substitute" does nothing; only leaving a repeat
            // field triggers the comparison.
            if (field.getName().equals("repeat")) {
                if (substituteField.isVisible()) {
                    // Comparison is on untrimmed text but the stored password is trimmed, so "a "
                    // and "a" differ here. A match with both empty removes the password. Both
                    // fields are cleared either way.
                    if (!substituteField.getText().equals(substituteRepeatField.getText())) {
                        LogConfigurator.getErrorHandler().userError("TemplatesControl.wrongPassword", (Object) null);
                        substituteField.setText("");
                        substituteRepeatField.setText("");
                    } else {
                        signature.setPassword(substituteField.getText().trim());
                        if (substituteField.getText().trim().equals("")) {
                            LogConfigurator.getErrorHandler().printMessage("TemplatesControl.passwordRemoved", (Object) null);
                        } else {
                            LogConfigurator.getErrorHandler().printMessage("TemplatesControl.passwordSet", (Object) null);
                        }
                        substituteField.setText("");
                        substituteRepeatField.setText("");
                    }
                } else {
                    // Before unlocking, the clearance pair is compared. For example "abc" in both
                    // fields stores "abc", reports the password set, and empties both fields.
                    if (!clearanceField.getText().equals(clearanceRepeatField.getText())) {
                        LogConfigurator.getErrorHandler().userError("TemplatesControl.wrongPassword", (Object) null);
                        clearanceField.setText("");
                        clearanceRepeatField.setText("");
                    } else {
                        signature.setPassword(clearanceField.getText().trim());
                        if (clearanceField.getText().trim().equals("")) {
                            LogConfigurator.getErrorHandler().printMessage("TemplatesControl.passwordRemoved", (Object) null);
                        } else {
                            LogConfigurator.getErrorHandler().printMessage("TemplatesControl.passwordSet", (Object) null);
                        }
                        clearanceField.setText("");
                        clearanceRepeatField.setText("");
                    }
                }

            }

        }
    };

    public TemplatesControl(final SheetTool argSheetTool, final ScreenState2 appContext) {
        super(argSheetTool);
        // Must be assigned before the fields are created, since createPasswordField and
        // createTextArea pass appContext to their components.
        this.appContext = appContext;

        // prepare components------------------------------------------------

        roleLabel = new DecisiveLabel(I18N.get("GUI").getString("TemplatesControl.password"));
        // The role label starts with the same text as this one; keyReleased later replaces the
        // role label's text after a successful check.
        passwordLabel = new DecisiveLabel(I18N.get("GUI").getString("TemplatesControl.password"));
        repeatLabel = new DecisiveLabel(I18N.get("GUI").getString("TemplatesControl.repeatPassword"));
        clearanceField = createPasswordField("clearancefield");
        // Same name as substituteRepeatField on purpose: passwordListener reacts to the name
        // "repeat".
        clearanceRepeatField = createPasswordField("repeat");
        substituteField = createPasswordField("substitute");
        substituteRepeatField = createPasswordField("repeat");

        // The box titles are taken from the names of the registered workstep actions.
        final IActionRegistry ctx = appContext.getActionRegistry();

        // Each box name must equal the workstep key used in writeWorksteps and setAbstraction,
        // e.g. "Causal_analysis".
        explorationBox = createWSCheckBox(ctx.getAction(WorkstepAction.actionKey("Exploration")).getName(), true,
                                          "Exploration");

        causalAnalysisBox = createWSCheckBox(ctx.getAction(WorkstepAction.actionKey("Causal_analysis")).getName(),
                                             true, "Causal_analysis");

        quantificationBox = createWSCheckBox(ctx.getAction(WorkstepAction.actionKey("Quantification")).getName(),
                                             true, "Quantification");

        simulationBox = createWSCheckBox(ctx.getAction(WorkstepAction.actionKey("Simulation")).getName(), true,
                                         "Simulation");

        templateLabel = new DecisiveLabel(I18N.get("GUI").getString("TemplatesControl.templateLabel"));

        templateArea = createTextArea("templateID");

        // Stays disabled until a master password check succeeds, so writeTemplateID writes nothing
        // before that.
        templateArea.setEnabled(false);

        // Built last, after every component exists, because createLayout places them all.
        presentation = createLayout();
    }

    private JComponent createLayout() {

        final String g = "7dlu"; // große Lücke
        final String s = "9dlu"; // Zeilenabstand
        final String kz = "3dlu"; // kleiner Zeilenabstand (zwischen Label und Rest, etc.)
        final String z = "14dlu"; // Zeilenhöhe
        // 5 columns and 23 rows; the last data row (22) grows and holds the template area.
        final FormLayout layout = new FormLayout(g
                + ", pref:grow , " + g + ", "
                + "120dlu , " + g, // 5 Spalten
                g + ", " + s + ", " + kz + ", " + z + ", "+
                g + ", " + s + ", " + kz + ", " + z + ", "+
                g + ", " + g + ", " + g + ", " 
                + s + ", " + kz + ", " + z + ", " + kz + ", " + z + ", "
                + g + ", " + g + ", " + g + ", "
                + s + ", " + kz + ", pref:grow, " + g
        );
        final CellConstraints cc = new CellConstraints();

        final PanelBuilder builder = new PanelBuilder(layout);
         
        // Column 2 holds the clearance pair and column 4 the substitute pair; content sits in even
        // rows, with odd rows as gaps.
        builder.add(roleLabel, cc.xy(2, 2));
        builder.add(passwordLabel, cc.xy(4, 2));
        
        final String repeatString = I18N.get("GUI").getString("TemplatesControl.repeatPassword");
        
        // This left label is a new, always visible one, while repeatLabel on the right is hidden
        // together with its field.
        builder.add(new DecisiveLabel(repeatString), cc.xy(2, 6));
        builder.add(repeatLabel, cc.xy(4, 6));
        


        builder.add(clearanceField, cc.xy(2, 4));
        builder.add(clearanceRepeatField, cc.xy(2, 8));
        

        builder.add(substituteField, cc.xy(4, 4));
        builder.add(substituteRepeatField, cc.xy(4, 8));
       
        // Hidden until the key listener shows them after a successful master check.
        passwordLabel.setVisible(false);
        substituteField.setVisible(false);
        repeatLabel.setVisible(false);
        substituteRepeatField.setVisible(false);
        
              
        // The separator spans all five columns, from the outer gap to the outer gap.
        builder.add(new JSeparator(), cc.xyw(1, 10, 5));
        
        final String headline = I18N.get("GUI").getString("TemplatesControl.showWorksteps");
        // Width 3 spans columns 2 to 4, across the middle gap.
        builder.add(new DecisiveLabel(headline), cc.xyw(2, 12, 3));
        
        builder.add(explorationBox, cc.xy(2, 14));
        builder.add(causalAnalysisBox, cc.xy(2, 16));
        builder.add(quantificationBox, cc.xy(4, 14));
        builder.add(simulationBox, cc.xy(4, 16));
        
        builder.add(new JSeparator(), cc.xyw(1, 18, 5));
        

        builder.add(templateLabel, cc.xyw(2, 20, 3));
        builder.add(templateArea, cc.xyw(2, 22, 3));
        
        return builder.getPanel();
    }

    /**
     * Any toggle rewrites the full workstep list, including toggles done in setAbstraction.
     */
    private JCheckBox createWSCheckBox(final String title, final boolean selected, final String name) {
        // The initial state is set before the listener is attached, so constructing the box fires
        // no writeWorksteps.
        final JCheckBox box = new DecisiveCheckBox(title, selected);
        box.setName(name);
        box.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent ie) {
                writeWorksteps();
            }
        });
        return box;
    }

    private JTextField createPasswordField(final String name) {

        final JPasswordField field = new PlaceholderPasswordField(appContext);
        field.addKeyListener(keyListener);
        // Both listeners act only on fields with matching names, so one shared instance serves all
        // four fields.
        field.addFocusListener(passwordListener);
        field.setName(name);
        
        return field;
    }

    private JTextArea createTextArea(final String name) {
        final DecisiveTextArea ta = new DecisiveTextArea(5, 0, appContext);
        ta.setName(name);
        // With DecisiveTextArea the placeholder is presumably not part of getText, so an untouched
        // area counts as empty.
        ta.setPlaceholder("Keine Angaben vorhanden");
        ta.setBorder(BorderFactory.createLoweredBevelBorder());
        // Leaving the area stores its text as the template ID.
        ta.addFocusListener(templateIdListener);
        return ta;
    }

    private void writeTemplateID() {
        // A disabled area writes nothing, so edits before unlocking are never stored.
        if (templateArea.isEnabled()) {
            String template = templateArea.getText().trim();
            // An empty template ID is stored as the literal "empty" rather than an empty string.
            if (template.equals("")) {
                template = "empty";
            }
            signature.setTemplateID(template);
        }
    }

    /**
     * The signature stores the deselected steps, not the selected ones; e.g. unticking only
     * Simulation stores ["Simulation"] and disables that action.
     */
    private void writeWorksteps() {
        // Capacity 4, one slot for each check box.
        final List<String> tmp = new ArrayList<String>(4);

        final IActionRegistry ctx = appContext.getActionRegistry();
        // Each box enables its workstep action when ticked; when unticked it disables the action
        // and records its name.
        if (explorationBox.isSelected()) {
            ctx.getAction(WorkstepAction.actionKey(explorationBox.getName())).setEnabled(true);
        } else {
            tmp.add(explorationBox.getName());
            ctx.getAction(WorkstepAction.actionKey(explorationBox.getName())).setEnabled(false);
        }
        if (causalAnalysisBox.isSelected()) {
            ctx.getAction(WorkstepAction.actionKey(causalAnalysisBox.getName())).setEnabled(true);
        } else {
            tmp.add(causalAnalysisBox.getName());
            ctx.getAction(WorkstepAction.actionKey(causalAnalysisBox.getName())).setEnabled(false);
        }
        if (quantificationBox.isSelected()) {
            ctx.getAction(WorkstepAction.actionKey(quantificationBox.getName())).setEnabled(true);
        } else {
            tmp.add(quantificationBox.getName());
            ctx.getAction(WorkstepAction.actionKey(quantificationBox.getName())).setEnabled(false);
        }
        if (simulationBox.isSelected()) {
            ctx.getAction(WorkstepAction.actionKey(simulationBox.getName())).setEnabled(true);
        } else {
            tmp.add(simulationBox.getName());
            ctx.getAction(WorkstepAction.actionKey(simulationBox.getName())).setEnabled(false);
        }

        // The array keeps box order: exploration, causal analysis, quantification, simulation.
        // Unticking Exploration and Simulation yields ["Exploration", "Simulation"].
        final String[] selection = new String[tmp.size()];
        for (int i = 0; i < selection.length; i++) {
            selection[i] = tmp.get(i);
        }
        signature.setWorksteps(selection);

    }

    /**
     * True only after a check returned 1, and it stays true for the life of this sheet.
     */
    public boolean masterPwEntered() {
        return masterPasswordEntered;
    }

    /**
     * This sheet has no selection; the selection methods and dispose do nothing.
     */
    public Object getSelection() {
        return null;
    }

    public void setSelection(final Object o) {

    }

    public void dispose() {

    }

    public Object getAbstraction() {
        return project;
    }

    public JComponent getPresentation() {
        return presentation;
    }

    /**
     * The argument is ignored; the whole panel is revalidated and repainted.
     */
    public void refresh(final Object o) {
        presentation.revalidate();
        presentation.repaint();
    }

    /**
     * Boxes start selected; a stored step unticks its box, which fires writeWorksteps and writes
     * the list back while it is still being applied.
     */
    public void setAbstraction(final Object o) {
        project = (Project) o;
        // From here on the listeners and writeWorksteps write into this signature.
        signature = project.getSignature();

        // initialize values
        final String template = signature.getCopyrightMessage();
        templateArea.setText(template);
        // A non-empty message locks all four boxes; a successful master check in keyReleased
        // enables them again.
        if (!template.equals("")) {
            explorationBox.setEnabled(false);
            causalAnalysisBox.setEnabled(false);
            quantificationBox.setEnabled(false);
            simulationBox.setEnabled(false);
        }
        final String[] selection = signature.getWorksteps();
        // All boxes are reset to ticked first, so only the stored steps end up unticked; a box
        // that is already ticked fires no event.
        explorationBox.setSelected(true);
        causalAnalysisBox.setSelected(true);
        quantificationBox.setSelected(true);
        simulationBox.setSelected(true);
        // Each untick fires writeWorksteps. For a stored ["Exploration", "Simulation"], the first
        // untick writes ["Exploration"] and the second writes the full list again. Unknown step
        // names are skipped.
        for (String step : selection) {
	        if (step.equals("Exploration")) {
	            explorationBox.setSelected(false);
	        }
	        if (step.equals("Causal_analysis")) {
	            causalAnalysisBox.setSelected(false);
	        }
	        if (step.equals("Quantification")) {
	            quantificationBox.setSelected(false);
	        }
	        if (step.equals("Simulation")) {
	            simulationBox.setSelected(false);
	        }
		}

    }


}
