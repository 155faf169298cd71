/*
 * A text field that shows a placeholder while it is empty. The placeholderShown flag is shared by
 * the focus listener, setText and getText. While the flag is set, getText reports an empty string.
 * The placeholder words are written into the field only when the application frame is full-screen;
 * otherwise the field stays empty and only the italic placeholder color marks it. Gaining focus
 * clears the placeholder, and losing focus with empty text restores it.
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

/**
 * Text field editor with placeholder behavior where the placeholder is text drawn in light grey
 * <br/>
 */
public class PlaceholderTextField extends JTextField
{

    private IApplicationFrame frame;
    private boolean placeholderShown = true;
    private final Color foregroundColor = getForeground();
    private String placeholder = I18N.get("GUI").getString("DecisiveTextField.click_here_instruction_default");

    public PlaceholderTextField(ScreenState2 screenState)
    {
        this(null, null, 0, screenState);
    }

    public PlaceholderTextField(int columns, ScreenState2 screenState)
    {
        this(null, null, columns, screenState);
    }

    public PlaceholderTextField(String txt, ScreenState2 screenState)
    {
        this(null, txt, 0, screenState);
    }

    public PlaceholderTextField(Document doc, String txt, int columns, ScreenState2 screenState)
    {
        super(doc, null, columns);
        // The screen state argument must not be null; it is used to decide whether placeholder text is
        // shown.
        this.frame = screenState.getApplicationFrame();
        // Runs after frame is assigned, because a null or empty txt reaches showPlaceholder, which
        // reads frame.
        setText(txt);
        addFocusListener(new FocusListener()
        {

            @Override public void focusGained(FocusEvent e)
            {
                if (placeholderShown)
                {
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
        // When the check returns true, the content, font and placeholder flag are all left
        // unchanged.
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
            // Hides the placeholder words from callers, so focusLost sees empty text and keeps the
            // placeholder.
            return "";
        }
        else
        {
            return super.getText();
        }
    }

    private void showPlaceholder()
    {
        // In full-screen mode the placeholder text is visible; otherwise the field is blank with
        // only placeholder styling.
        if (frame.isFullScreen())
        {
            super.setText(placeholder);
        }
        else
        {
            super.setText("");
        }
        setFont(getFont().deriveFont(Font.ITALIC));
        setForeground(GuiUtilities.getPlaceholderColor());
        placeholderShown = true;
        // A focused field hands focus on to the next component once the placeholder is applied.
        if (hasFocus()){
            transferFocus();
        }
    }

    private void showText(String txt)
    {
        super.setText(txt);
        setFont(getFont().deriveFont(Font.PLAIN));
        setForeground(foregroundColor);
        placeholderShown = false;
    }

    /**
     * The new text is shown right away only if the placeholder is currently displayed; otherwise
     * it is used the next time showPlaceholder runs.
     */
    public void setPlaceholder(String newPlaceholder)
    {
        placeholder = newPlaceholder;
        refreshPlaceholder();
    }

    /** Update the placeholder text if the placeholder is currently shown. */
    public void refreshPlaceholder()
    {
        // Rewrites only the text; font, color and the flag stay as they are.
        if (placeholderShown)
        {
            if (frame.isFullScreen())
            {
                super.setText(placeholder);
            }
            else
            {
                super.setText("");
            }
        }
    }

}
