package de.fenmedor.gui.tools.sysdyn.support;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.tools.sysdyn.FormulaEditorControl;
import de.fenmedor.i18n.I18N;

import java.awt.Color;
import java.awt.Font;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Bearbeitet Formelstrings.
 * Semantik der Methoden ist wie folgt:
 * Position bedeutet Position des Cursors, der direkt vor
 * dem indizierten Zeichen steht.
 * Ranges mit Start und Endposition sind inklusiv-exklusiv,
 * das heisst, sie beziehen sich auf den String
 * SUBSTRING = getText().substring(start, end).
 */
public class FormulaTextArea extends DecisiveTextArea {

    /**
     * Currently highlighted text ranges will get this color.
     */
    private Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(Color.RED);
    private FormulaEditorControl formulaControl;

    /**
     * Looked up once when the class loads, so a later language switch does not change the
     * placeholder.
     */
    private static final String miniGuidance = I18N.get("GUI").getString("FormulaEditorControl.formulaMiniGuidance");

    public FormulaTextArea(FormulaEditorControl formulaControl, ScreenState2 state) {
        super(state);
        this.formulaControl = formulaControl;
        setEditable(true);
        setFocusable(true);
        setLineWrap(true);
        Font f = getFont();
        setFont(new Font(f.getName(), Font.PLAIN, f.getSize() + 2));
        setPlaceholder(miniGuidance);
    }

    /**
     * Tippt beliebigen String an der aktuellen Cursorposition.
     * Wenn es eine Selection gab, wird die erst geloescht.
     * @param str
     */
    public void typeText(String str, boolean clearSelection) {
        // A selection is removed first, so typed text replaces it instead of being inserted beside
        // it.
        if (clearSelection && getSelectedText() != null) {
            backspace();
        }
        insertText(str, getCaretPosition());
    }

    /**
     * Fuegt String an Position ein und setzt den Cursor
     * hinter den eingefuegten Text.
     * @param str
     * @param pos
     */
    public void insertText(String str, int pos) {
        // Negative positions are ignored without saving; positions past the end append the text.
        if (pos < 0) {
            return;
        }
        final String oldText = getText();
        // Every edit clears the red error highlights, since their offsets no longer match the new
        // text.
        FormulaTextArea.this.clearHighlights();
            if (pos >= oldText.length()) {
                String newText = oldText + str;
                setText(newText);
                setCaretPosition(newText.length());
            } else {
                setText(oldText.substring(0, pos) + str + oldText.substring(pos, oldText.length()));
                setCaretPosition(pos + str.length());
            }
        // Each insertion is reported to the control, including the no-op insertion of an empty
        // string.
        formulaControl.saveAction();
    }

    /**
     * Entfernt ein Range aus dem String und setzt Cursor-Position auf
     * Anfang dieses Ranges. Ungueltige Ranges werden ignoriert.
     * @param start
     * @param end
     */
    public void deleteRange(int start, int end) {
        final String oldText = getText();
        FormulaTextArea.this.clearHighlights();
            int len = oldText.length();
            // A range is accepted only when 0 <= start < end <= length; an empty range changes
            // nothing and nothing is saved.
            if (start < 0 || end < 0 || start > len || end > len || start >= end) {
                return;
            }

            setText(oldText.substring(0, start) + 
                                          oldText.substring(end, oldText.length()));
            setCaretPosition(start);
        formulaControl.saveAction();
    }

    /**
     * Entfernt die Selektion oder, wenn keine da ist, das Zeichen
     * links vom Cursor.
     */
    public void backspace() {
        final int selStart = getSelectionStart();
        final int selEnd = getSelectionEnd();

        // When no text is selected, start equals end and only the character before the caret is
        // removed.
        if (selStart == selEnd) {
            deleteBefore(getCaretPosition());
        } else {
            deleteRange(selStart, selEnd);
        }
    }

    /**
     * Loescht ein Zeichen, sofern <code>pos</code> exakt am Ende des Strings ist,
     * oder einen Buchstaben links vor pos. 
     * Bleibender Cursor ist stets direkt links vor ehemaligem pos.
     * @param pos
     */
    public void deleteBefore(int pos) {
        final String oldText = getText();
        FormulaTextArea.this.clearHighlights();
            int len = oldText.length();
            // On empty text or at position 0 no character is removed, but saveAction is still
            // called.
            if (pos == len && len != 0) {
                String newText = oldText.substring(0, len - 1);
                setText(newText);
                setCaretPosition(newText.length());
            } else if (pos > 0) {
                setText(oldText.substring(0, pos - 1) + oldText.substring(pos, len));
                setCaretPosition(pos - 1);
            }
        formulaControl.saveAction();
    }

    public void clearHighlights() {
        Highlighter highlighter = getHighlighter();
        Highlighter.Highlight[] hs = highlighter.getHighlights();
        for (int i = 0; i < hs.length; i++) {
            // Only highlights drawn with this painter are removed; highlights added by others
            // stay.
            if (hs[i].getPainter() == painter) {
                highlighter.removeHighlight(hs[i]);
            }
        }
    }

    public void highlightRange(int start, int end) {
        clearHighlights();
        try {
            // Out-of-range offsets are dropped silently, so a stale range shows no highlight.
            getHighlighter().addHighlight(start, end, painter);
        } catch (BadLocationException e) {
            // ignore
        }
    }

    public void moveCaret(int dist) {
        int caret = getCaretPosition();
        caret += dist;
        int len = getText().length();
        // Clamped to 0..length, e.g. caret 2 plus -5 gives 0 and caret 8 plus 3 on text of length
        // 9 gives 9.
        if (caret < 0) {
            setCaretPosition(0);
        } else if (caret >= len) {
            setCaretPosition(len);
        } else {
            setCaretPosition(caret);
        }
    }
}
