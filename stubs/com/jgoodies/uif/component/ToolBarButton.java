// Stand-in for the JGoodies UIF library (com.jgoodies.uif): not served from Maven Central; only the members this program calls.
package com.jgoodies.uif.component;

import java.awt.Insets;

import javax.swing.AbstractButton;

/**
 * Makes a button look and behave like a tool bar button.
 */
public final class ToolBarButton {

    private static final Insets TOOL_BAR_MARGIN = new Insets(1, 1, 1, 1);

    private ToolBarButton() {
    }

    /**
     * @param button the button to configure
     * @param rolloverEnabled whether the button highlights while the mouse is over it
     * @param hideFocus whether the button takes no keyboard focus and paints none
     */
    public static void configureButton(AbstractButton button, boolean rolloverEnabled, boolean hideFocus) {
        button.setMargin(TOOL_BAR_MARGIN);
        button.setRolloverEnabled(rolloverEnabled);
        if (hideFocus) {
            button.setFocusable(false);
            button.setFocusPainted(false);
        }
    }
}
