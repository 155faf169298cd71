package de.fenmedor.gui.util;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

public final class FocusTraversal {

    private FocusTraversal() {
        super();
    }

    /**
     * Install a key binding which allows to switch the input focus with Tab and Shift-Tab instead of inserting a
     * tab character.
     */
    public static void installFocusTraversalKeys(JTextComponent component) {
        // Make Tab key codes move focus to next control
        Keymap keymap = component.getKeymap();
        // Modifier 0 means plain Tab with no Shift held down.
        KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        // The old binding is removed first so Tab stops inserting a tab character before the focus
        // action takes its place.
        keymap.removeKeyStrokeBinding(tab);
        // The keymap is often shared by all text components of the same type, so this may change
        // Tab for them too.
        keymap.addActionForKeyStroke(tab, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
            }
        });

        // Make shift-Tab key codes move focus to previous control
        KeyStroke shiftTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
        // Shift-Tab needs its own binding; the plain Tab stroke above does not match it because
        // the modifiers differ.
        keymap.removeKeyStrokeBinding(shiftTab);
        keymap.addActionForKeyStroke(shiftTab, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
            }
        });
    }

}
