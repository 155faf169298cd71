package de.fenmedor.gui.layout;

import de.fenmedor.Identifiable;

import java.awt.event.KeyEvent;

import javax.swing.JMenuBar;

/**
 * an interface defining the feature set anticipated from the title menu
 */
public interface ITitleMenu extends Identifiable {
    
    /**
     * key code sequence
     */
    public final int[] keySequence={KeyEvent.VK_F,KeyEvent.VK_E,KeyEvent.VK_V,KeyEvent.VK_I,KeyEvent.VK_S,KeyEvent.VK_H};

    /**
     * title menu's menubar
     */
    public JMenuBar getMenuBar();

    /**
     * refresh the menu
     */
    public void refresh();
}
