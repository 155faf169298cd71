package de.fenmedor.gui.tools.sysdyn;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.AbstractionHolder;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.controls.TableControl;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.HeaderTooltipTable;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.tools.cld.DependenciesTableModel;
import de.fenmedor.gui.tools.sysdyn.support.FormulaKeyListener;
import de.fenmedor.gui.tools.sysdyn.support.FormulaKeyPanel;
import de.fenmedor.gui.tools.sysdyn.support.FormulaPopupMenu;
import de.fenmedor.gui.tools.sysdyn.support.FormulaTextArea;
import de.fenmedor.gui.tools.sysdyn.support.TermBrowserPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.term.ConstTerm;
import de.fenmedor.methods.term.ErrorTerm;
import de.fenmedor.methods.term.Term;
import de.fenmedor.methods.term.grammar.FormulaParseException;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.StringUtil2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * An editor for a factor's formula.
 * Input is supported by a keyboard panel and a function browser.
 * The editor lists the factors that influence the edited factor and
 * shows an initial value field when the factor belongs to a
 * NonlevelResource.
 * Shortly after each edit the formula is compiled; the result is shown
 * below the input field, in <em>red</em> if the formula is not correct.
 */
public class FormulaEditorControl
    extends AbstractControl
    implements DocumentListener, PropertyChangeListener {

    /**
     * Shared by all editors; compile() compares statusText against this text to decide whether the
     * graphical edit button is enabled.
     */
    private static final String
        goodFormulaText
        = I18N.get("GUI").getString("FormulaEditorControl.good_formula");

    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    /**
     * Listens on both the factor and the project model. Every event refreshes the dependency list,
     * and a "formulaText" change is copied into the field only when it differs from the current
     * text. That check stops a write-back from resetting the field and its caret.
     */
    private final PropertyChangeListener formulaListener
        = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateDependencies(evt);
                String what = evt.getPropertyName();
                if (what != null
                    && formulaField != null
                    && "formulaText".equals(what)
                    && ! (formulaField.getText().equals(evt.getNewValue()))) {
                    formulaField.setText((String) evt.getNewValue());
                }
            }
        };
    private final de.fenmedor.methods.term.FormulaGrammar termParser;
    private Factor factor;
    private final JPanel presentation;
    private JPanel contentPanel;
    private JPanel initialValuePanel;
    private FormulaKeyPanel keyboardPanel;
    private TermBrowserPanel functionPanel;
    private final FormulaTextArea formulaField;
    private final PlaceholderTextField messageField;
    private JList dependencyList;
    /**
     * The timer of this editor; each editor creates its own and stops it in dispose.
     */
    private Timer timer;
    /** The term of the last timer-triggered compilation, used for validation. */
    private Term term;
    private String statusText = "";
    private boolean dirty = false;
    private long lastEditTime;
    private final TableControl factorTable;
    private final HeaderTooltipTable table;
    private final ScreenState2 window;
    private boolean editable;
    private boolean inputFlag;
    private JButton graphicalButton;
    /** Field for the initial value, shown when the edited factor
     *  belongs to a NonlevelResource. */
    private BeanControl initialValueControl;

	/** Completion popup for the formula field. */
	private FormulaPopupMenu completionHelper;

    private final AbstractionHolder formulaValidator
        = new AbstractionHolder() {
            public Object getAbstraction() {
            return getClass().getName();
            }

            public void setAbstraction(Object abstraction) {
            }

            // A null term counts as an error only when the status is neither the empty-formula nor
            // the bad-formula message. An ErrorTerm always counts as an error.
            public ValidationResult validate() {
                ValidationResult result
                    = new ValidationResult();
                if (term == null
                    && !I18N.get("GUI")
                    .getString("FormulaEditorControl.empty_formula")
                    .equals(statusText)
                    && !I18N.get("GUI")
                    .getString("FormulaEditorControl.bad_formula")
                    .equals(statusText)) {
                    result.addError("NullTerm");
                }
                if (term instanceof ErrorTerm) {
                    result.addError("NullTerm");
                }
                return result;
            }
        };

	/**
	* @param aTermParser parser for the formula text
	* @param aWindow screen state giving access to actions, the model
	*              and dialogs
	* @param isEditable whether the graphical edit button is initially enabled
	* @param isInputFlag whether the factor is edited as an input series
	*/
	public FormulaEditorControl
        (de.fenmedor.methods.term.FormulaGrammar aTermParser,
         ScreenState2 aWindow,
		 boolean isEditable,
		 boolean isInputFlag) {
		super();
        this.termParser = aTermParser;
        window = aWindow;
        editable = isEditable;
        inputFlag = isInputFlag;
        factorTable = new TableControl();
        table = factorTable.getTable();

        // A double click on the first column inserts the factor name as "[name]", prefixed by "-"
        // when the model marks the influence as negative, and then saves at once.
        table.addMouseListener
            (new MouseAdapter() {
                    public void mouseClicked(MouseEvent me) {
                        Object source = me.getSource();
                        if (source instanceof JTable) {
                            JTable tabx = (JTable) source;
                            int selectedRow = tabx.getSelectionModel()
                                .getLeadSelectionIndex();
                            int selectedColumn = tabx.getColumnModel()
                                .getSelectionModel()
                                .getLeadSelectionIndex();
                            // The lead selection indexes can be -1 when nothing is selected; the
                            // click count and column checks run before the model is read.
                            if (me.getClickCount() == 2 && selectedColumn == 0) {
                                String markedCellValue = (String) tabx
                                    .getModel()
                                    .getValueAt(selectedRow, 0);
                                String mySign
                                    = getSign(selectedRow, tabx);
                                formulaField.insertText
                                    (mySign + "[" + markedCellValue + "]",
                                     formulaField.getCaretPosition());
                                saveAction();
                            }
                        }
                    }

                });


        // Die Methode mouseMoved() realisiert den MouseMotionListener.
        // Ausgeloest wird diese Methode durch das Bewegen der Maus.
        // Achtung: Bei staendigen Aufrufen der repaint()-Methode, z.B. in der
        // Methode paint(), kann sich ein Tooltip nicht lange anzeigen lassen.
        table.addMouseMotionListener(new MouseMotionAdapter() {
                // A new renderer is installed on column 0 for every mouse move over a non-empty
                // row, so each row shows its own name as a tooltip.
                public void mouseMoved(MouseEvent me) {
                    JTable ttip = (JTable)(me.getSource());// nur JTable feuert solches Event ab!
                    int rowx = ttip.rowAtPoint(me.getPoint());// gibt die Zeile zurueck, ueber der die Maus steht
                    JLabel label1 = new DefaultTableCellRenderer();
                    // rowAtPoint returns -1 outside any row, and this read happens before the rowx
                    // >= 0 test.
                    String value = (String) ttip.getModel().getValueAt(rowx,0);

                    if (rowx >= 0){
                        if (value != null && !value.trim().equals("")){

                            label1.setToolTipText(value);
                            // Der Renderer wird ueber den Spaltenindex aktiviert
                            ttip.getColumnModel().getColumn(0).setCellRenderer((TableCellRenderer) label1);
                        }
                    }
                }
            });

        // This must be created before the timer starts, because the timer callback writes the
        // "formula" result into this model.
        validationModel = new CompositeValidationResultModel();
        initialValueControl = new BeanControl
            (this,
             "initialValue",
             new PlaceholderTextField(20, aWindow),
             "text");
        // Field listeners are attached here; saving on focus loss writes the text back even when
        // the timer has not fired yet.
        formulaField = new FormulaTextArea(this, aWindow);
        formulaField.getDocument().addDocumentListener(this);
		formulaField.addFocusListener
			(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					saveAction();
				}

			});
		completionHelper = new FormulaPopupMenu(formulaField, termParser);
		formulaField.addKeyListener
			(new FormulaKeyListener(completionHelper, formulaField));
        messageField = createTextField();
        presentation = createPanel();

        // each editor owns its timer
        timer = createTimer();
        timer.start();

        // the initial refresh runs inside an undo transaction
        UndoTransaction x = aWindow.getModel().getProject().getStorage().createEdit(I18N.get("Undo").getString(getClass().getName()), true);
        try
        {
            refresh();
        }
        catch(Throwable ex) {
            x.abort(ex, getClass().getName());
        } finally {
            x.end();
        }

    }


    /**
     * Compiles the current text and stores both the text and the parsed term on the factor. The
     * stored term may be null or an ErrorTerm, so invalid formulas are saved as well.
     */
    public void saveAction()
    {
        String formulaText = formulaField.getText();

        Term parsed=compile();
        writeBack(parsed, formulaText);
        restartTimer();
    }

	/**
	 * Builds the panel of the editor.
	 * @return a composite that holds interactive, explanatory GUI parts
	 * for the FormulaEditor.
	 */
	private JPanel createPanel() {
        keyboardPanel = new FormulaKeyPanel(formulaField);
        functionPanel = new TermBrowserPanel(formulaField, termParser);

		final String columnSpacer1  = "7dlu";
		final String columnSpacer2 = "7dlu";
		String columnSpacer3 = "3dlu";
		String columnSpacer4= "9dlu";
		String columnSpacer6 = "14dlu";
		String columnSpacer8 = "15dlu";

		  // specify the columns and rows using a compact String-based notation
		  FormLayout layout = new FormLayout(
			  columnSpacer2+", 160dlu, 12dlu, pref, 5dlu, pref, pref:grow, "+columnSpacer1  , // columns
			  "7dlu,bottom:pref,"+columnSpacer3+", fill:min(100dlu;pref):grow, "+columnSpacer1+", 50dlu,7dlu,14dlu,7dlu,"+columnSpacer1+",top:pref"); // rows

			  // To add a component to a cell, use the CellConstraints object.
			  CellConstraints cc = new CellConstraints();
			  // Create a builder that assists in adding components to the container.
			  PanelBuilder builder = new PanelBuilder(layout);
			  DecisiveLabel fLabel = new  DecisiveLabel
				  (I18N.get("GUI").getString("FormulaEditorControl.Inputs.label"));
			  fLabel.setFocusable(false);
			  builder.add(fLabel,  cc.xy(2, 2));
			  builder.add(factorTable.getPresentation(), cc.xy(2, 4));

			  IDecisiveAction graphLauncherAction = window.getActionRegistry ().
				  createAction("BoxProperties.equationOrChart", "inputSeries", new Boolean(inputFlag));
	          ButtonBarBuilder tbb = new ButtonBarBuilder();
              JToggleButton showFunctions = new JToggleButton
                  (new AbstractDecisiveAction("FormulaEditorControl.showFunctions"){
                          public void actionPerformed(ActionEvent e) {
                              // The two toggle buttons share contentPanel and swap its single
                              // child; validate and repaint are needed because the panel's content
                              // changes after layout.
                              contentPanel.removeAll();
                              contentPanel.add(functionPanel.getPanel());
                              contentPanel.validate();
                              contentPanel.repaint();
                          }
                      });
              JToggleButton showKeyboard = new JToggleButton
                  (new AbstractDecisiveAction("FormulaEditorControl.showKeyboard"){
                          public void actionPerformed(ActionEvent e) {
                              contentPanel.removeAll();
                              contentPanel.add(keyboardPanel);
                              contentPanel.validate();
                              contentPanel.repaint();
                          }
                      });
              ButtonGroup bg = new ButtonGroup();
              bg.add(showFunctions);
              bg.add(showKeyboard);
              // The keyboard starts selected, matching the panel added to contentPanel below.
              bg.setSelected(showKeyboard.getModel(), true);
              builder.add(showFunctions,  cc.xy(4, 2));
              builder.add(showKeyboard,  cc.xy(6, 2));
              contentPanel = new JPanel(new BorderLayout());
              contentPanel.add(keyboardPanel);
              builder.add(contentPanel, cc.xywh(4, 4, 4 , 1));
		      FormLayout editorLayout = new FormLayout
			  ("pref,7dlu,pref:grow", "pref, pref:grow, pref");
    		  PanelBuilder editorBuilder = new PanelBuilder(editorLayout);
			  DecisiveLabel editorLabel = new DecisiveLabel(I18N.get("GUI").getString(
													"FormulaEditorControl.formula.label"));
			  editorLabel.setFocusable(false);
			  editorBuilder.add(editorLabel,  cc.xy(1, 1));
			  editorBuilder.add(new JScrollPane(formulaField,
                                                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
								cc.xywh(3, 1, 1, 2));
			  editorBuilder.add(messageField, cc.xy(3, 3));

              FormLayout initialValueLayout = new FormLayout
                  ("pref,7dlu,pref:grow", "pref");
              PanelBuilder initialValueBuilder = new PanelBuilder
                  (initialValueLayout);
              String initialValueLabelContent = I18N.get("GUI")
                  .getString("BoxDescriptionControl.Inival.label");
              initialValueBuilder.add(new DecisiveLabel(initialValueLabelContent),
                                      cc.xy(1, 1));
              initialValueBuilder.add(initialValueControl.getPresentation(),
                                      cc.xy(3, 1));
              initialValuePanel = initialValueBuilder.getPanel();
			  builder.add(editorBuilder.getPanel(), cc.xywh(2, 6, 6 , 3));

              graphicalButton = (JButton) graphLauncherAction.asButton();
			  String graphicalText = I18N.get("GUI")
				  .getString("FormulaEditorControl.graphical.buttonlabel");
			  // Input factors get a different label on the same button.
			  if (inputFlag)
				  {
					  graphicalText = I18N.get("GUI")
						  .getString("FormulaEditorControl.graphical.buttonlabel_input");
				  }
			  graphicalButton.setText(graphicalText);
			  graphicalButton.setEnabled(editable);
			  builder.add(graphicalButton, cc.xywh(2, 11, 1 , 1));
              builder.add(initialValuePanel, cc.xywh(4, 11, 4 , 1));

		  final JPanel result = builder.getPanel();
		  result.addFocusListener(new FocusAdapter() {
				  public void focusGained(FocusEvent fe) {
					  restartTimer();
				  }
			  });
		  return result;
	}


	/**
	 * Returns each dependency's source name wrapped in brackets, e.g. "[Price]", in dependency
	 * order. An empty dependency list gives an empty array.
	 */
	private Object[] processPredecessors(Factor factor) {
		List edges  = factor.getDependencies();
		// Array size matches the list, so the running index never overruns.
		Object[] result = new Object[edges.size()];
		Iterator iterator = edges.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			IEdge next = (IEdge) iterator.next();
			String src  = next.getFrom().getName();
			result[i++] = "[" + src + "]";
		}
		return result;

	}

	/**
	* Creates and returns a PlaceholderTextField formatted for displaying
	* the result of formula input.
	* @return a message field with an enlarged font for highlighting the
	* basic result of user formula input: Valid or invalid syntax
	*/
	private PlaceholderTextField createTextField() {
		PlaceholderTextField result = new PlaceholderTextField(window);
		result.setEditable(false);
		result.setFocusable(false);
		result.setPreferredSize(new Dimension(400, 20));
		Font original = result.getFont();
		Font modified = new Font
			(original.getName(),
			 Font.PLAIN,
			 original.getSize() + 2);
		result.setFont(modified);
		result.setPlaceholder("");
		return result;
	}

	/**
	 * Tries to compile the current formula into a term and
	 * provides assistance messages if the user has typed in
	 * incorrect syntax.
	 * After parsing, the term is checked for predecessors of the
	 * factor that it does not use and for factor names that are
	 * not among the predecessors.
     * For non-input factors the graphical edit button is enabled
     * only while the formula is good.
	 *
	 * @return a parsed Term (if the given user formula is syntactically valid)
	 * or null if the formula could not be parsed.
	 */
	private Term compile() {
		String formulaText = formulaField.getText();

		this.statusText = goodFormulaText;
		Term result = null;
		Color resultColor = Color.BLACK;
		try {
			result = termParser.parseFormula(factor, formulaText);
		 // A constant term whose text contains a comma is treated as a value list and rejected.
		 // For example, "1,2" sets the result to null and marks the status red.
		 if (result instanceof ConstTerm
			&& formulaText.indexOf(',') >= 0) {
			 // apparently a comma-separated vector of values,
			 // which is rejected
			 result = null;
			 statusText =
				 I18N.get("GUI")
				 .getString("FormulaEditorControl.invalid_formula_{0}",
                            formulaText);
			 resultColor = Color.RED;
		 }
		} catch (FormulaParseException e) {
			if (formulaText.trim().length() == 0) {
				statusText = I18N.get("GUI")
					.getString("FormulaEditorControl.empty_formula");
			} else {
				statusText = e.getMessage();
			}
			resultColor = Color.RED;
			if (e.position != null) {
		      // Parser columns are 1-based and the highlight is 0-based, so column 3 becomes
		      // offset 2. The length is capped at the text length.
		      int pos    = e.position.column - 1;
		      int len    = e.position.length;
              if (len > formulaField.getText().length()) {
                  len = formulaField.getText().length();
              }
		      formulaField.highlightRange(pos, len);
			} else {
				logger.fine("Dubious FormulaParsingException (pos+length of error longer than Term)");
			}
		}
		// Checks that run only on a parsed term: every predecessor must appear in the term, and
		// every bracketed name must be a predecessor. When several checks fail, the later message
		// wins.
		if (result != null) {
			formulaField.clearHighlights();
			List unused = new ArrayList();
			List dependencies = factor.getDependencies();
			int depNumber = dependencies.size();
			for (int dep = 0; dep < depNumber; dep++) {
				Factor pred = (Factor) ((Interaction)dependencies.get(dep)).getFrom();
				if (!result.dependsOn(pred)) {
					unused.add(pred);
				}
			}
			int unusedSize = unused.size();
			if (!unused.isEmpty()) {
				StringBuffer buf = new StringBuffer();
				for (int f = 0; f < unusedSize; f++) {
					buf.append(((Factor) unused.get(f)).getName());
					// Joins names with ", " and no trailing separator, e.g. "A, B".
					if (f < unusedSize - 1) { buf.append(", "); }
				}
				if (unused.size() == 1) {

					statusText =
						I18N.get("GUI")
						.getString
						("FormulaEditorControl.factor_{0}_does_not_appear",
								buf.toString()) ;
				} else {
					statusText =
						I18N.get("GUI")
						.getString
						("FormulaEditorControl.factors_{0}_do_not_appear",
								buf.toString()) ;
				}
				resultColor = Color.RED;
			}
			// An ErrorTerm ends the method early. It updates the message, button and term itself,
			// because the bracket-name check below would overwrite the error tag.
			if (result instanceof ErrorTerm) {
				resultColor = Color.RED;
				statusText = result.getTag();
                messageField.setText(statusText);
                messageField.setForeground(resultColor);
                if (factor != null) {
                    if (!factor.isInput() ) {
                        graphicalButton.setEnabled(goodFormulaText.equals(statusText));
                    }
                }

                // Only this branch stores the term directly; the normal path returns the term and
                // lets the timer callback assign it.
                this.term = result;

				restartTimer();
				return result;
			}

			// apparently, a fully syntax-correct term is present in result now
			// we must check if otherwise correct factor names have been mistyped
			StringTokenizer st = new StringTokenizer(formulaText, "[");
			int counter = 0;
			while (st.hasMoreTokens()) {
                String nextToken = st.nextToken();
				if (counter == 0 && !formulaText.startsWith("[")) {
					// skip the first token if the expression does not start
					// with a '[' factor reference
					counter++;
					continue;
				}
				String nextParsedFactor =
                    new StringTokenizer(nextToken, "]")
					.nextToken();
				logger.log(Level.FINE, "FormulaEditorControl.nextParsedFactor " +
                                       nextParsedFactor);
				boolean found = false;
				int predsNumber = dependencies.size();
				for (int pred = 0; pred < predsNumber; pred++) {
					Factor predec =
						(Factor) ((Interaction)dependencies.get(pred)).getFrom();
					if (nextParsedFactor.equals(predec.getName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					String msg = I18N.get("GUI")
						.getString("FormulaEditorControl.factor_{0}_not_in_model",
								   nextParsedFactor) ;
					statusText = msg;
					resultColor = Color.RED;
				}
				counter++;
			}
		}
        //update/refresh the field showing the status of our computed equation
		if (factor != null) {
			if (!factor.isInput() ) {
				graphicalButton.setEnabled(goodFormulaText.equals(statusText));
			}
		}
		messageField.setText(statusText);
		messageField.setForeground(resultColor);
		restartTimer();
		return result;
	}

	/**
	 * The text is set before the term, so listeners reacting to "formulaText" see the text first.
	 */
	private void writeBack(Term parsed, String formulaText) {
        factor.setFormulaText(formulaText);
		factor.setTerm(parsed);
	}


	private void updateDependencies(PropertyChangeEvent ev) {
		logger.finest("updateDependencies with " + ev);
		Object[] names = processPredecessors(factor);
		if (dependencyList != null) {
			dependencyList.setListData(names);
			dependencyList.revalidate();
			dependencyList.repaint();
		}
	}



    public void insertUpdate(DocumentEvent ev) {
        dirtify();
    }

    public void removeUpdate(DocumentEvent ev) {
        dirtify();
    }
    public void changedUpdate(DocumentEvent ev) {
        dirtify();
    }

    /**
     * Only the first edit of a burst records the time. The timer therefore compiles about one
     * second after that first edit, not after the last keystroke.
     */
    private void dirtify () {
        if (!dirty) {
            lastEditTime = System.currentTimeMillis();
            dirty = true;
        }
    }

    /**
     * Creates the timer that compiles and validates the formula
     * after it has been edited.
     *
     * @return the new, not yet started timer.
     */
    private Timer createTimer() {
        logger.finer("FEPres.startTimer()");
        // Starting dirty makes the first tick compile the formula loaded during construction.
        dirty = true;
        // The timer polls every 200 ms. For example, with an edit at t=0 the compile runs at the
        // first tick after t=1000, roughly 1000 to 1200 ms.
        Timer t = new Timer(200, new ActionListener() {
                public void actionPerformed(ActionEvent even) {
                	// compile once a second has passed since the first unprocessed modification
                    long time = System.currentTimeMillis();
                    if (dirty && time - lastEditTime > 1000)
					{
						term = compile();
                        formulaValidator.validate();

                        if (FormulaEditorControl.this.validationModel != null) {
                            validationModel.putResult
                                ("formula",
                                 formulaValidator.validate());
                        }
                        dirty = false;
                    }
                }
            });
        t.setRepeats(true);
        t.setCoalesce(true);
        return t;
    }



    /**
     * restart() runs only when the timer is stopped, so a running timer keeps its tick phase.
     */
    private void restartTimer() {
        if (!timer.isRunning()) {
            timer.restart();
        }
    }

    /**
     * Detects the sign of a specific factor in the user formula
     * in order to simplify decoding the meaning of highlighted identifiers.
     * @param row to detect the sign for (tells the factor in the row)
     * @param table the table which contains Factors
     * @return the negative sign symbol if the factor influences the edited
     * 	 factor negatively according to the model, otherwise an empty string
     */
    private String getSign(int row, JTable table) {
        // Reads column 1 of the table; only an exact negative symbol after stripping leading
        // spaces produces a sign.
        String result = (String) table.getModel().getValueAt(row,1);
		result = StringUtil2.stripLeadingSpaces(result);
		if (!Interaction.negativeSymbol.equals(result)) {
			result = "";
		}
        return result;
    }


    /* --------------------- PropertyChangeListener ---------------------*/

    /** PropertyChangeListener Interface */
    public void propertyChange(PropertyChangeEvent e) {
        updateDependencies(e);
    }


    /* ----------------- Abstraction -----------------*/
    public Object getAbstraction() {
        return factor;
    }

    /**
     * @param abstraction the Factor or Box to manipulate the formula for
     */
    public void setAbstraction(Object abstraction) {
		// Listeners from the previous factor are removed before switching, so events from a factor
		// no longer edited do not reach this editor.
		ContextManager2 cm = window.getModel();

        if (factor != null) {
            factor.removePropertyChangeListener(formulaListener);
            cm.getScenario().getModel().removePropertyChangeListener(formulaListener);
        }

        // A Box is unwrapped to its referenced factor. Any other type leaves the previous factor
        // in place.
        if (abstraction instanceof Box) {
            Box box = (Box) abstraction;
            factor = (Factor) box.getRef();
        } else {
            if (abstraction instanceof Factor) {
                factor = (Factor) abstraction;
            }
        }
        if (factor != null) {
            Element2 container = factor.getParentElement();
            // The initial value edits the level factor of the enclosing NonlevelResource and is
            // hidden for any other container.
            if (container instanceof NonlevelResource) {
                NonlevelResource resource = (NonlevelResource) container;
                Object level = resource.getLevelFactor();
                initialValueControl.setAbstraction(level);
                initialValuePanel.setVisible(true);
            } else {
                initialValuePanel.setVisible(false);
            }
        }

        completionHelper.setFactor(factor);
		// A new table model is built for every factor set here; the listeners are added back
		// before refresh so the loaded text is kept in sync.
		if (factor != null) {
			DependenciesTableModel dtm =
                new DependenciesTableModel
                (factor, getCurrentWorkstep(), cm);

			table.setModel(dtm);

			factor.addPropertyChangeListener(formulaListener);
			cm.getScenario().getModel().addPropertyChangeListener(formulaListener);
			refresh();
		}
	}


	private String getCurrentWorkstep() {
		return window.getModel().getCurrentWorkstep().getName();
	}

	public JComponent getPresentation() {
		return presentation;
	}

	/**
	 * Stops this editor's timer. The table model
	 * cast assumes setAbstraction installed a DependenciesTableModel.
	 */
	public void dispose() {
		if (timer != null) {
			timer.stop();
		}
		if (factor != null) {
			factor.removePropertyChangeListener(formulaListener);
			window.getModel().getScenario().getModel().removePropertyChangeListener(formulaListener);
			if (table != null) {
				TableModel model = table.getModel();
				((DependenciesTableModel)model).detach();
			}
		}
	}
	/**
	 * Reloads the formula text from the factor and updates the
	 * displayed dependencies.
	 */

	public void refresh(Object item) {
		logger.fine(getClass().getName() + ": refreshing");
		if (factor != null) {
			// Setting the text fires document events, marking the editor dirty so the timer
			// recompiles the formula.
			formulaField.setText(factor.getFormulaText());
            updateDependencies(null);
        }
		presentation.revalidate();
		presentation.repaint();
	}

    public ValidationResultModel getValidationResultModel() {
        return validationModel;
    }
}
