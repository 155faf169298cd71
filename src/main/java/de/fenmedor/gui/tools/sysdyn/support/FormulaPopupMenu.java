/*
 * Context menu for a formula text area that offers variables and formula terms for insertion. The
 * constructor adds a variable submenu followed by one submenu per term category. setFactor fills
 * the variable menu from the factor's dependencies and must come before a show with a non-blank
 * word before the caret, because the suggestions read those dependencies too. Each show rebuilds
 * suggestions above the variable menu: bracketed variables and terms with empty brackets whose
 * names start with the word before the caret, which replace that word. Every item is an action
 * that edits the text area directly.
 */
package de.fenmedor.gui.tools.sysdyn.support;

import de.fenmedor.actions.LocalizedMenu;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.term.FormulaGrammar;
import de.fenmedor.methods.term.support.TermDescriptionFactory;
import de.fenmedor.methods.term.support.TermDescriptor;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.util.StringUtil2;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

public class FormulaPopupMenu extends JPopupMenu {

    private Factor factor;
    private JTextArea textArea;
    private JMenu variableMenu;
    /**
     * Maps each category name to the submenu built for it.
     */
    private Map termMenus;
    private TermDescriptionFactory terms;

    /**
     * Creates a new popup menu for the given formula text area.
     *
     * @param textArea the edited text area
     * @param grammar the formula grammar providing the terms
     */
    public FormulaPopupMenu(final JTextArea textArea, FormulaGrammar grammar) {
        this.textArea = textArea;
        this.terms = grammar.getLookup();
        termMenus = new HashMap();
        buildVariableMenu();
    }

    private void buildVariableMenu() {
        variableMenu = new LocalizedMenu(I18N.get("GUI").getString("FormulaEditorControl.variable"));
        add(variableMenu);
        String[] categories = terms.getCategories();
        // skip the first category
        for (int i = 1; i < categories.length; i++) {
            String catName = categories[i];
            String catKey = terms.getDescription(catName);
            LocalizedMenu submenu = new LocalizedMenu(catKey);
            // Category submenus are added after the variable menu, so the variable menu's index
            // counts only the suggestions inserted above it.
            add(submenu);
            for (TermDescriptor d : (List<TermDescriptor>) terms.getDescriptorsByCategory(catName)) {
                String term = d.getName();
                // Term items move the caret back one place after insertion, so for a signature
                // such as "max()" the caret ends up between the brackets.
                addItem(d.getSignature(), true, term, submenu);
            }
            termMenus.put(catName, submenu);
        }
    }

    /**
     * Stellt die Faktorliste ein.
     * @param factor
     */
    public void setFactor(Factor factor) {
        this.factor = factor;
        fillVariableMenu();
    }

    public void show(Component invoker, int x, int y) {
        // Suggestions depend on the caret and text at the moment of showing, so they are rebuilt
        // on every show.
        refreshMenu();
        super.show(invoker, x, y);
    }

    private void refreshMenu() {
        clearSuggestions();
        addSuggestions();
    }

    private void addSuggestions() {
        // The word before the caret is the prefix, compared case-insensitively against variable
        // and term names.
        String wordBeforeCaret = StringUtil2.getWordBefore(textArea.getText(), textArea.getCaretPosition());
        // Counts the inserted suggestions so they occupy positions 0 to n-1, with variables first
        // and terms after them, all above the variable menu.
        int index = 0;
        if (!StringUtil2.isBlank(wordBeforeCaret)) {
            Interaction i;
            for (Iterator iter = factor.getDependencies().iterator(); iter.hasNext();) {
                i = (Interaction) iter.next();
                String variableName = ((Factor) i.getFrom()).getName();
                if (variableName.toLowerCase().startsWith(wordBeforeCaret.toLowerCase())) {
                    // replaceLength is the prefix length, so typing "po" and choosing variable
                    // Population replaces "po" with "[Population]".
                    add(createItem("[" + variableName + "]", false, wordBeforeCaret.length(), variableName), index++);
                }
            }
            for (TermDescriptor d : (List<TermDescriptor>) terms.getDescriptors()) {
                String termName = d.getName();
                if (termName.toLowerCase().startsWith(wordBeforeCaret.toLowerCase())) {
                    // Term suggestions get empty brackets and moveCaretBack, leaving the caret
                    // inside the brackets.
                    add(createItem(termName + "(" + ")", true, wordBeforeCaret.length(), termName), index++);
                }
            }
        }
    }

    /**
     * Alles vor dem alten Variablenmenu loeschen.
     */
    private void clearSuggestions() {
        // Suggestions are always inserted at the front, so the variable menu's index equals the
        // number left from the last show; removing index 0 that many times clears them. On the
        // first show the index is 0 and nothing is removed.
        int varmenuIndex = getComponentIndex(variableMenu);
        for (int i = 0; i < varmenuIndex; i++) {
            remove(0);
        }
    }

    /**
     * Fuellt Variablenmenu neu.
     */
    private void fillVariableMenu() {
        // Emptying first keeps a repeated setFactor from duplicating variable entries.
        variableMenu.removeAll();
        Interaction i;
        for (Iterator iter = factor.getDependencies().iterator(); iter.hasNext();) {
            i = (Interaction) iter.next();
            String variableName = ((Factor) i.getFrom()).getName();
            // replaceLength 0 makes these plain insertions at the caret without replacing typed
            // characters.
            addItem("[" + variableName + "]", false, variableName, variableMenu);
        }
    }

    /**
     * Erzeugt einen Men&uuml;eintrag, der den Text an der
     * Cursorposition einfuegt oder die letzten Zeichen vor
     * dem Cursor durch ihn ersetzt.
     * @param text
     * @param moveCaretBack
     * @param replaceLength
     * @param label
     */
    private JMenuItem createItem(final String text, final boolean moveCaretBack, final int replaceLength, String label) {
        AbstractAction aa =
            new AbstractAction(label) {
                public void actionPerformed(ActionEvent ae) {
                    int currentCaretPosition = textArea.getCaretPosition();
                    //Copy actual textArea for manipulation
                    String textareacontent = textArea.getText();

                    if (replaceLength > 0) {
                        // Selects the replaceLength characters just before the caret, so
                        // replaceSelection swaps the typed prefix for the full text.
                        textArea.select(currentCaretPosition - replaceLength, currentCaretPosition);
                        textArea.replaceSelection(text);
                    } else {
                        // A caret past the text end appends via setText; otherwise the text is
                        // inserted at the caret.
                        if (currentCaretPosition > textareacontent.length()) {
                            textareacontent += text;
                            textArea.setText(textareacontent);
                        } else {
                            textArea.insert(text, currentCaretPosition);
                        }
                    }

                    if (moveCaretBack) {
                        // Reads the caret after the edit, when it follows the inserted text, and
                        // steps back one, for example from after "()" to between the brackets.
                        currentCaretPosition = textArea.getCaretPosition();
                        textArea.setCaretPosition(currentCaretPosition - 1);
                    }
                }
            };

        return new DecisiveMenuItem(aa);
    }

    private void addItem(final String text, final boolean moveCaretBack, String label, JMenu intoMenu) {
        // Menu entries always use replaceLength 0, unlike suggestions, which replace the typed
        // prefix.
        intoMenu.add(createItem(text, moveCaretBack, 0, label));
    }
}
