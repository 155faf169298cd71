/*
 * Text field that shows a hint in italic mid-gray while it holds no real text, and the user's text
 * in plain style otherwise. The showingHint flag picks the mode: getText reports an empty string
 * while the hint is shown, and a focus listener clears the hint when focus is gained and restores
 * it when focus is lost on an empty field. The hint text itself appears only while the
 * controller's application frame is full screen; otherwise the field is left blank but still
 * styled as a hint.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class DecisiveTextField extends JTextField {
    private IApplicationFrame frame;
    private boolean showingHint = true;
    /**
     * Captured during field initialisation, before any hint styling is applied, so showText can
     * restore the original colour.
     */
    private final Color defaultForeground = getForeground();
    private String hintText = I18N.get("GUI").getString("DecisiveTextField.click_here_instruction_default");

    public DecisiveTextField(ScreenState2 controller) {
        this(null, null, 0, controller);
    }

    public DecisiveTextField(int columns, ScreenState2 controller) {
        this(null, null, columns, controller);
    }

    public DecisiveTextField(String text, ScreenState2 controller) {
        this(null, text, 0, controller);
    }

    public DecisiveTextField(Document doc, String text, int columns, ScreenState2 controller) {
        super(doc, null, columns);
        // The controller must be non-null, and frame must be set before setText, because showHint
        // reads it.
        frame = controller.getApplicationFrame();
        this.setText(text);

        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent arg0) {
                if (showingHint) {
                    showText("");
                }
            }

            public void focusLost(FocusEvent arg0) {
                if (ModelUtilities.isEmptyString(getText())) {
                    showHint();
                }
            }
        });
        setFont(GuiUtilities.getDefaultFont());
    }

    public void setText(String text) {
    	// When checkInvalidCharacters returns true, the text is dropped and the field keeps its
    	// current content and mode.
    	if (GuiUtilities.checkInvalidCharacters(text, true)){
    		return;
    	}
        if (ModelUtilities.isEmptyString(text))
            showHint();
        else {
            showText(text);
        }
    }

    public String getText() {
        if (showingHint) {
            return "";
        } else {
            return super.getText();
        }
    }

    private void showHint() {
        if (frame.isFullScreen())
            super.setText(hintText);
        else
            super.setText("");
        // Undone in showText with Font.PLAIN.
        setFont(getFont().deriveFont(Font.ITALIC));
        setForeground(GuiUtilities.getMidGray());
        showingHint = true;
        if (this.hasFocus())
            this.transferFocus();
    }

    private void showText(String text) {
        super.setText(text);
        setFont(getFont().deriveFont(Font.PLAIN));
        setForeground(defaultForeground);
        showingHint = false;
    }

    public void setHintText(String text) {
        hintText = text;
        refreshHint();
    }

    // re-applies the hint text depending on the frame's full screen state
    public void refreshHint() {
        // Only a displayed hint is replaced; user text is never touched.
        if (showingHint) {
            if (frame.isFullScreen())
                super.setText(hintText);
            else
                super.setText("");
        }
    }

}
