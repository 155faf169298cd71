/*
 * Provides the formula text area that keypad and help panels edit through method calls rather than
 * typing alone. Every edit method rebuilds the whole text with substrings, calls setText, then
 * sets the caret explicitly, because setText alone does not place it where the edit happened. Each
 * edit also clears the red error highlights and reports the change to the owning
 * FormulaEditorControl through saveAction. highlightRange marks a single red range, and
 * clearHighlights removes only ranges drawn with this class's painter.
 */
package de.fenmedor.gui.tools.sysdyn.support;

import de.fenmedor.gui.GuiController;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.tools.sysdyn.FormulaEditorControl;
import de.fenmedor.i18n.I18N;

import java.awt.Color;
import java.awt.Font;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Text area for entering formulas, used by the FormulaEditorControl.
 */
public class FormulaTextEditor extends DecisiveTextArea {
	
    /**
     * One shared painter instance lets clearHighlights tell this class's red marks apart from
     * other highlights by identity.
     */
    private Highlighter.HighlightPainter highlightPainter =
                        new DefaultHighlighter.DefaultHighlightPainter(Color.RED);
    
    private FormulaEditorControl control;
    
	/**
	 * Static, so the hint text is read from the GUI bundle once for all instances.
	 */
	private static final String guidance = I18N.get("GUI").getString("FormulaEditorControl.formulaMiniGuidance"); 
    
    public FormulaTextEditor(FormulaEditorControl control, GuiController guiController) {
        super(guiController);
        this.control = control;
        setEditable(true);
        setFocusable(true); 
        setLineWrap(true);
        
        Font defaultFont = this.getFont();
        // Keeps the default face in plain style, two points larger.
        Font boldFont = new Font(defaultFont.getName(), Font.PLAIN, defaultFont.getSize() + 2);
        this.setFont(boldFont);
        
        setHintText(guidance);

    }
    
    public void insertText(String text, boolean allowReplacing) {
        if (allowReplacing) {
            String selectedText = getSelectedText();
            // A non-null selection makes deleteAtCaret remove the selected range, which leaves the
            // caret at the start of where the selection was.
            if (selectedText != null)
                deleteAtCaret();
        }
        
        int pos = getCaretPosition();
        insertTextAt(text, pos);
    }

    public void insertTextAt(String textToInsert, int targetPos) {
        // A negative position is ignored, so nothing changes and saveAction is not called.
        if (targetPos >= 0) {
            String oldContent = this.getText();
            
            clearHighlights();
            
            // A position at or past the end appends, so an oversized position cannot make
            // substring fail.
            if (targetPos >= oldContent.length()) {
                String newContent = oldContent + textToInsert;
                this.setText(newContent);
                this.setCaretPosition(newContent.length());
            } else {
                // For example, inserting "*" at 1 into "a+b" gives "a*+b" with the caret at 2,
                // just after the insert.
                String updatedContent = oldContent.substring(0, targetPos) + 
                                        textToInsert + 
                                        oldContent.substring(targetPos, oldContent.length());

                this.setText(updatedContent);
                this.setCaretPosition(targetPos + textToInsert.length());
            }
            
            control.saveAction();
        }
    }
    
    public void removeRange(int startPos, int endPos) {
        String oldContent = this.getText();
        
        clearHighlights();
        
        int size = oldContent.length();
        // Only a non-empty range inside the text is removed, so a reversed or out-of-bounds range
        // changes nothing and skips saveAction. Highlights are already cleared either way.
        if ((startPos >= 0 && endPos >= 0) && 
           (startPos <= size && endPos <= size) && 
           startPos < endPos){
            String updatedContent = oldContent.substring(0, startPos) + 
                                    oldContent.substring(endPos, oldContent.length());
            
            this.setText(updatedContent);
            this.setCaretPosition(startPos);

            control.saveAction();
        }
    }
    
    public void deleteAtCaret() {
        int start = this.getSelectionStart();
        int end = this.getSelectionEnd();

        // An empty selection deletes one character before the caret, like backspace.
        if (start == end) {
            int caretPos = getCaretPosition();
            deleteCharBefore(caretPos);
        } else {
            removeRange(start, end);
        }        
    }
    
    public void deleteCharBefore(int posBeforeChar) {
        String oldContent = this.getText();

        clearHighlights();
        
        int size = oldContent.length();
        // With the caret at the end, the last character is dropped. An empty text falls through
        // and is left unchanged.
        if (posBeforeChar == size && size != 0) {
            String updatedContent = oldContent.substring(0, size - 1);
            this.setText(updatedContent);
            this.setCaretPosition(updatedContent.length());
        } else if (posBeforeChar > 0) {
            // For example, "a+b" with the caret at 2 becomes "ab" with the caret at 1.
            String updatedContent = oldContent.substring(0, posBeforeChar - 1) +
                    oldContent.substring(posBeforeChar, size);
            this.setText(updatedContent);
            this.setCaretPosition(posBeforeChar - 1);
        }
        
        // This runs even when the caret is at 0 and nothing is removed.
        control.saveAction();
    }
    
    public void clearHighlights() {
        Highlighter hil = this.getHighlighter();
        Highlighter.Highlight[] hilites = hil.getHighlights();   
        for (int i = 0; i < hilites.length; i++) { 
            if (hilites[i].getPainter() == highlightPainter) { 
                hil.removeHighlight(hilites[i]); 
            }
        } 
    }
    
    public void highlightRange(int start, int end) {
	    
	    // Only one red range shows at a time.
	    clearHighlights(); 
	    
	    Highlighter hil = getHighlighter();
	    try { 
	        hil.addHighlight(start, end, highlightPainter);
	    } catch (BadLocationException e) { 
	        // invalid range: nothing is highlighted
	    }
    }

    /**
     * The new position is clamped to the range 0 to the text length. For example, in "a+b" with
     * the caret at 3, a move of +1 stays at 3.
     */
    public void moveCaret(int delta) {
        int newCaretPos = this.getCaretPosition() + delta;
        int size = getText().length();
        if (newCaretPos < 0) {
            setCaretPosition(0);
        } else if (newCaretPos >= size) {
            setCaretPosition(size);
        } else {
            setCaretPosition(newCaretPos);
        }
    }

}
