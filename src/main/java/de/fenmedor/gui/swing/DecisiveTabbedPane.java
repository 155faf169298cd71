/*
 * Tabbed pane that uses the application default font, removes its own border, and sets two
 * JGoodies client properties from the contentBorder flag passed to either constructor.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.JTabbedPane;

public class DecisiveTabbedPane extends JTabbedPane {
	public DecisiveTabbedPane(boolean contentBorder) {
		applyTabStyle(contentBorder);
	}

	public DecisiveTabbedPane(boolean contentBorder, int tabPlacement) {
		super(tabPlacement);
		applyTabStyle(contentBorder);
	}

	private void applyTabStyle(boolean contentBorder) {
		setFont(GuiUtilities.getDefaultFont());
		setBorder(null);
		// Both keys always receive the same value, the opposite of contentBorder.
		if (contentBorder) {
			putClientProperty("jgoodies.noContentBorder", Boolean.FALSE);
			putClientProperty("jgoodies.embeddedTabs", Boolean.FALSE);
		} else {
			putClientProperty("jgoodies.noContentBorder", Boolean.TRUE);
			putClientProperty("jgoodies.embeddedTabs", Boolean.TRUE);
		}
	}
}
