/*
 * Builds the Swing panel for editing a producer's resource formula: a label, "and" and "or"
 * buttons, the formula field and a read-only status line. The formula is compiled on a 200 ms
 * repeating timer, after each button click, when the field loses focus, and when the first column
 * of an attached resources table is clicked; a click there inserts the clicked name in brackets at
 * the caret. Every handler except the timer writes the field's text back to the producer when the
 * parser reports it valid. setAbstraction binds the producer and fills the field. dispose stops
 * the timer and detaches the table listener.
 */
package de.fenmedor.gui.tools.aggregate;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.term.FormulaException;
import de.fenmedor.methods.term.ProducerFormulaParser;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.util.AggregateUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 This class produces a set of interactive panel components for the Resources-page of the producer properties editor.
 */
public class ResourcesUseControl extends AbstractControl {
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    private ScreenState2 screenState = null;

    /**
     The abstraction object is the box whose referenced producer is edited.
     */
    private Element2 abstraction = null;
    /**
     * The producer referenced by the abstraction box. It is null until setAbstraction runs, and
     * each write-back handler checks for that.
     */
    private Producer producer = null;
    /** String cache for last compile result */
    private String lastResult = "";
    /** String cache for last compile formula */
    private String lastGoodFormula = "";
    /**
     * Looked up by component name from the screen state's methods, so every compile and validity
     * check goes through that shared parser.
     */
    private final ProducerFormulaParser formulaParser;
    /**
     * Starts as an empty list and is replaced by the producer's resources in setAbstraction. It is
     * used only to build a default formula.
     */
    private List resources = Collections.EMPTY_LIST;
    private final JComponent presentation;
    private final JButton andButton;
    private final JButton orButton;
    private final JTextField formulaField;
    private final PlaceholderTextField statusLine;
    /**
     * Kept in a field so that dispose can remove the same instance from the table it was added to.
     */
    private final MouseAdapter resourcesMouseListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            JTable rTable = (JTable) e.getSource();
            // The lead selection of rows and columns is read, so the click acts on the cell
            // selected last.
            int selectRow = rTable.getSelectionModel().getLeadSelectionIndex();
            int selectCol = rTable.getColumnModel().getSelectionModel().getLeadSelectionIndex();
            // only react if column 0 is selected
            if (selectCol == 0 && selectRow >= 0) {
                // The name is read from the table model at the lead row and cast to String.
                String selectedName = (String) rTable.getModel().
                    getValueAt(rTable.getSelectionModel().getLeadSelectionIndex(), 0);
                // only if the formula field is != null 
                if (formulaField != null) {
                    // Example: with the field at "and()" and the caret at 4, clicking resource A
                    // gives "and([A])" with the caret at 7.
                    insertAt("[" + selectedName + "]", formulaField.getCaretPosition());
                    compile();
                    // immediately write valid formulas back to producer
                    if (producer != null && formulaParser.isValid()) {
                        producer.setFormulaText(formulaField.getText());
                    }
                }
            }
        }
    };
    /**
     The timer for compiling the formula periodically.
     */
    private final Timer timer;
    private JTable resourcesTable;
    // layout stuff...
    private final String gapSize = "7dlu";
    private final String textRowHeight = "15dlu";
    private final String buttonWidth = "40dlu";
    private final String labelRowHeight = "14dlu";

    /**
     Constructor.
     @param screenState
     */
    public ResourcesUseControl(ScreenState2 screenState) {
        super();
        this.screenState = screenState;
        formulaParser = (ProducerFormulaParser) screenState.getMethods().findComponent("ProducerFormulaParsing");

        andButton = createAndButton();
        orButton = createOrButton();
        formulaField = createFormulaTextField();
        statusLine = createStatusLineTextField();
        presentation = createPresentation();
        // The timer is created after the formula field and status line because its compile
        // callback reads both. It starts at once, so the status line follows typing.
        timer = createTimer();
        timer.start();
    }

    public void setResourcesTable(JTable table) {
        // A null table is stored, but no listener is added to it.
        resourcesTable = table;
        if (resourcesTable != null) {
            resourcesTable.addMouseListener(resourcesMouseListener);
        }
    }

    private Timer createTimer() {
        logger.finer("FEPres.startTimer()");
        // Each tick recompiles the current text. compile regenerates formulas only when a new good
        // text appears, so ticks on unchanged text only refresh the status line.
        Timer timer = new Timer(200, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                compile();
            }
        });
        timer.setRepeats(true);
        // Coalescing merges ticks queued while the event thread is busy, so slow compiles do not
        // pile up.
        timer.setCoalesce(true);
        return timer;
    }

    /**
     * Only a stopped timer is restarted, because restarting a running one would reset its delay on
     * every compile.
     */
    private void restartTimer() {
        if (!timer.isRunning()) {
            timer.restart();
        }
    }

    private JButton createAndButton() {
        JButton button = new StyledButton();
        button.setText(I18N.get("GUI").getString("ResourceUseControl.andButtonLabel"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The action is chosen by comparing the button text with both localized labels, so
                // both buttons share identical handler code. Text matching neither label inserts
                // nothing but still compiles.
                String cmd = ((JButton) e.getSource()).getText();
                if (I18N.get("GUI").getString("ResourceUseControl.andButtonLabel").equals(cmd)) {
                    insertAt("and()", formulaField.getCaretPosition());
                } else if (I18N.get("GUI").getString("ResourceUseControl.orButtonLabel").equals(cmd)) {
                    insertAt("or()", formulaField.getCaretPosition());
                }
                compile();
                // immediately accept valid formula
                if (producer != null && formulaParser.isValid()) {
                    producer.setFormulaText(formulaField.getText());
                }
            }
        });
        return button;
    }

    private JButton createOrButton() {
        JButton button = new StyledButton();
        button.setText(I18N.get("GUI").getString("ResourceUseControl.orButtonLabel"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String cmd = ((JButton) e.getSource()).getText();
                if (I18N.get("GUI").getString("ResourceUseControl.andButtonLabel").equals(cmd)) {
                    insertAt("and()", formulaField.getCaretPosition());
                } else if (I18N.get("GUI").getString("ResourceUseControl.orButtonLabel").equals(cmd)) {
                    insertAt("or()", formulaField.getCaretPosition());
                }
                compile();
                // immediately accept valid formula
                if (producer != null && formulaParser.isValid()) {
                    producer.setFormulaText(formulaField.getText());
                }
            }
        });
        return button;
    }

    private JTextField createFormulaTextField() {
        PlaceholderTextField field = new PlaceholderTextField(screenState);
        // Compiling on focus loss stores a valid formula typed by hand, since the timer only
        // compiles and never writes to the producer.
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                compile();
                // immediately accept valid formula
                if (producer != null && formulaParser.isValid()) {
                    producer.setFormulaText(formulaField.getText());
                }
            }
        });
        return field;
    }

    private PlaceholderTextField createStatusLineTextField() {
        PlaceholderTextField field = new PlaceholderTextField(screenState);
        // The status line only shows compile results: it cannot be edited or focused, and it stays
        // red until a good formula turns it black.
        field.setEditable(false);
        field.setFocusable(false);
        field.setForeground(Color.RED);
        return field;
    }

    /**
     This method creates the content of the resources page
     */
    private JComponent createPresentation() {
        // Seven columns: gaps around a 293dlu label column and two button columns. Seven rows: a
        // text row and two label rows, each between gaps.
        FormLayout layout = new FormLayout(gapSize + ",293dlu," + gapSize + "," + buttonWidth + ","
            + gapSize + "," + buttonWidth + "," + gapSize, gapSize + "," + textRowHeight + "," + gapSize + ","
            + labelRowHeight + "," + gapSize + "," + labelRowHeight + "," + gapSize);

        // Create a builder that assists in adding components to the container.
        CellConstraints cc = new CellConstraints();
        PanelBuilder builder = new PanelBuilder(layout);

        // row 1
        String labelText = I18N.get("GUI").getString("ResourcesUseControl.label");
        // Cell coordinates count the gap columns and rows, so content starts at (2,2), and the
        // field and status line span columns 2 to 6.
        builder.add(new DecisiveLabel(labelText), cc.xy(2, 2));
        builder.add(andButton, cc.xy(4, 2));
        builder.add(orButton, cc.xy(6, 2));
        // row 2
        builder.add(formulaField, cc.xyw(2, 4, 5));
        // row 3
        builder.add(statusLine, cc.xyw(2, 6, 5));

        return builder.getPanel();
    }

    public Object getAbstraction() {
        return abstraction;
    }

    public void setAbstraction(Object ref) {
        this.abstraction = (Element2) ref;
        // ref must be a Box whose reference is a Producer; otherwise these casts throw
        // ClassCastException.
        this.producer = (Producer) ((Box) abstraction).getRef();
        resources = producer.getResources();
        String text = producer.getFormulaText();
        // Only an exactly empty formula text gets a default built from the resources. It is stored
        // at once, so the producer and the field agree.
        if ("".equals(text)) {
            text = AggregateUtilities.buildResourceFormula(resources);
            // instantly write it to producer
            producer.setFormulaText(text);
            formulaField.setText(text);
        } else {
            formulaField.setText(text);
        }
        refresh();
    }

    public JComponent getPresentation() {
        return presentation;
    }

    public void dispose() {
        // Stopping the timer ends periodic compiles for the discarded control.
        timer.stop();
        if (resourcesTable != null) {
            resourcesTable.removeMouseListener(resourcesMouseListener);
        }
    }

    /**
     * The argument is ignored; the panel is only relaid out and repainted.
     */
    public void refresh(Object inst) {
        presentation.revalidate();
        presentation.repaint();
    }

    /**
     Do the formula compilation.
     */
    private void compile() {
        String compileResultText = "";
        String toCompile = formulaField.getText();
        String goodFormula = I18N.get("GUI").getString("FormulaEditorControl.good_formula");
        try {
            // Blank or whitespace-only text shows the empty-formula message without calling the
            // parser.
            if (toCompile.trim().length() == 0) {
                // "" formula
                compileResultText = I18N.get("GUI").getString("FormulaEditorControl.empty_formula");
            } else {
                compileResultText = formulaParser.parseFormula(producer, toCompile, false, false);
                if (!lastResult.equals(compileResultText) && !"".equals(lastResult)) {
                    List props = formulaParser.getResourceGroups();
                    producer.generateAllFormulas(props);
                    logger.log(Level.INFO, "we generate all formulas for " + producer);
                    lastResult = compileResultText;
                }

                // Example: the timer compiles "and([A])" every 200 ms. The first good result
                // generates all formulas and caches the text; later ticks on the same text skip
                // regeneration until the text changes.
                if (compileResultText.equals(goodFormula) && !toCompile.equals(lastGoodFormula)) {
                    List props = formulaParser.getResourceGroups();
                    producer.generateAllFormulas(props);
                    lastGoodFormula = toCompile;
                }
            }
        } catch (FormulaException e) {
            // An error of length zero gets the generic empty or bad message. Otherwise the message
            // includes the error's position and length.
            if (e.getLength() == 0) {
                if (toCompile.trim().length() == 0) {
                    compileResultText = I18N.get("GUI").getString("FormulaEditorControl.empty_formula");
                } else {
                    compileResultText = I18N.get("GUI").getString("FormulaEditorControl.bad_formula");
                }
            } else {
                compileResultText =
                    I18N.get("GUI").getString("FormulaEditorControl.{0}_at_position_{1}_length_{2}", e.getMessage(), 
                        e.getPosition() + "", e.getLength() + "");
            }
            // if needed e.getPosition()+e.getLength() is the first unmatched character
            if (e.getLength() + e.getPosition() > formulaField.getText().length()) {
                // not realy, it can happen
                logger.fine("Dubious FormulaParsingException (pos+length of error longer than Term)");
            }
        }
        // Every compile restarts a stopped timer, so periodic compiling resumes from any compile
        // path.
        restartTimer();
        statusLine.setText(compileResultText);
        // Only the exact good-formula message turns the status black; every other message is red.
        if (I18N.get("GUI").getString("FormulaEditorControl.good_formula").equals(compileResultText)) {
            statusLine.setForeground(Color.BLACK);
        } else {
            statusLine.setForeground(Color.RED);
        }
    }

    /**
     inserts a term into the term at a given position.
     Expects that str is a complete identifier, number or unit, not part of one!
     */
    private void insertAt(String str, int pos) {
        // A negative caret position leaves the field unchanged.
        if (pos < 0) {
            return;
        }
        String termString = formulaField.getText();
        // A position at or past the end appends the term and moves the caret to the new end.
        if (pos >= termString.length()) {
            String newString = termString + str;
            formulaField.setText(newString);
            formulaField.setCaretPosition(newString.length());
        } else {
            // Example: "and()" with the term "[A]" at position 4 becomes "and([A])", and the caret
            // moves to 4 + 3 = 7.
            formulaField.setText(termString.substring(0, pos) + str + termString.substring(pos, termString.length()));
            // set the edit cursor one behind str
            formulaField.setCaretPosition(pos + str.length());
        }
    }
}
