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

import javax.swing.JPasswordField;
import javax.swing.text.Document;

/**
 * Password field editor with placeholder behavior where the placeholder is text drawn in lighter grey
 * <br/>
 */
public class PlaceholderPasswordField extends JPasswordField
{

    private IApplicationFrame frame;
    private boolean placeholderShown = true;
    /**
     * Captured during construction, before any placeholder styling, so showText can restore the
     * original colour.
     */
    private final Color foregroundColor = getForeground();
    /** The echo character of the look and feel, which showText restores after the placeholder. */
    private final char echoChar = getEchoChar();
    private String placeholder = I18N.get("GUI").getString("DecisiveTextField.click_here_instruction_default");

    public PlaceholderPasswordField(ScreenState2 screenState)
    {
        this(null, null, 0, screenState);
    }

    public PlaceholderPasswordField(Document doc, String txt, int columns, ScreenState2 screenState)
    {
        // Null text is passed to super so that the setText override below applies the placeholder
        // logic.
        super(doc, null, columns);
        // The screen state argument must not be null; it is used to decide whether placeholder text is
        // shown.
        this.frame = screenState.getApplicationFrame();
        setText(txt);
        addFocusListener(new FocusListener()
        {

            @Override public void focusGained(FocusEvent e)
            {
                if (placeholderShown)
                {
                    // Focus clears the placeholder so the user starts typing in an empty field.
                    showText("");
                }
            }

            @Override public void focusLost(FocusEvent e)
            {
                if (ModelUtilities.isEmptyString(getText()))
                {
                    showPlaceholder();
                }
            }
        });
        setFont(GuiUtilities.getDefaultFont());
    }

    @Override public void setText(String txt)
    {
        if (GuiUtilities.checkInvalidCharacters(txt, true))
        {
            // the text is handled elsewhere; leave the field as it is
            return;
        }

        if (ModelUtilities.isEmptyString(txt))
        {
            showPlaceholder();
        }
        else
        {
            showText(txt);
        }
    }

    @Override
    public String getText()
    {
        if (placeholderShown)
        {
            // While the placeholder is shown, callers get an empty string, never the placeholder
            // text.
            return "";
        }
        else
        {
            // getPassword is used because JPasswordField.getText is deprecated; this creates a
            // String holding the secret.
            return new String(super.getPassword());
        }
    }

    private void showPlaceholder()
    {
        if (frame.isFullScreen())
        {
            // The placeholder is shown as readable text, not as echo characters.
            setEchoChar((char) 0);
            super.setText(placeholder);
        }
        else
        {
            super.setText("");
        }
        setFont(getFont().deriveFont(Font.ITALIC));
        setForeground(GuiUtilities.getPlaceholderColor());
        placeholderShown = true;
        // Moving focus away keeps focusGained from firing on this field immediately, which would
        // clear the placeholder again.
        if (hasFocus()){
            transferFocus();
        }
    }

    private void showText(String txt)
    {
        super.setText(txt);
        setEchoChar(echoChar);
        setFont(getFont().deriveFont(Font.PLAIN));
        setForeground(foregroundColor);
        placeholderShown = false;
    }

}
