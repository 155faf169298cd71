/*
 * Text area that shows a placeholder in italic mid-gray while it is empty and unfocused. The
 * placeholderActive flag records which mode is shown. showPlaceholder and showText switch the
 * text, font style, colour and flag together. getText returns "" while the flag is set, so callers
 * never receive the placeholder. Gaining focus clears the placeholder, and losing focus with empty
 * text restores it. The placeholder string is only shown while the frame reports mini guidance
 * visible; otherwise the area stays blank but remains in placeholder mode.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.util.FocusTraversal;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Standard text area with an optional placeholder which appears while the
 * text is empty and the area does not have the keyboard focus.
 *
 */
public class DecisiveTextArea extends JTextArea {
	private static final Border scrollBorder = new JTextField().getBorder();

	private IApplicationFrame frame;
	private final Color foregroundColor;
	private boolean placeholderActive;
	private String placeholder;


	public DecisiveTextArea(ScreenState2 screenState) {
		this(null, 0, 0, screenState);
	}


	public DecisiveTextArea(String text, ScreenState2 screenState) {
		this(text, 0, 0, screenState);
	}


	public DecisiveTextArea(int rows, int columns, ScreenState2 screenState) {
		this(null, rows, columns, screenState);
	}


	public DecisiveTextArea(String text, int rows, int columns, ScreenState2 screenState) {
		super(null, rows, columns);

		placeholderActive = true;
		frame = screenState.getApplicationFrame();
		placeholder = I18N.get("GUI").getString("DecisiveTextArea.click_here_instruction_default");
		// Captured before any placeholder styling, so showText can restore the original colour.
		foregroundColor = getForeground();

		// Runs the overriding setText, which chooses placeholder or plain mode for the initial
		// text.
		setText(text);
		setLineWrap(true);
		setWrapStyleWord(true);
		setCaretColor(Color.BLACK);

		// use same margin as in our text fields
		setMargin(new JTextField().getMargin());

		addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				if (placeholderActive) {
					// showText also restores the plain font and colour and clears the flag, so
					// typing starts in an empty, normally styled area.
					showText("");
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				// getText is the override, so an area still in placeholder mode also counts as
				// empty here.
				if (ModelUtilities.isEmptyString(getText())) {
					showPlaceholder();
				}
			}
		});

		FocusTraversal.installFocusTraversalKeys(this);
		setFont(GuiUtilities.getDefaultFont());
	}


	@Override
	public void setText(String text) {
		// When this check returns true, the call is ignored and the current text and mode are
		// kept.
		if (GuiUtilities.checkInvalidCharacters(text, true)) {
			return;
		}

		if (ModelUtilities.isEmptyString(text)) {
			showPlaceholder();
		}
		else {
			showText(text);
		}
	}


	public JComponent createScrollPane() {
		JScrollPane scrollPane = new JScrollPane(this);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(scrollBorder);

		// The scroll bar is not focusable, so focus traversal skips it.
		scrollPane.getVerticalScrollBar().setFocusable(false);

		return scrollPane;
	}


	/**
	 * If a placeholder is displayed, return empty string instead of
	 * placeholder.
	 */
	@Override
	public String getText() {
		if (placeholderActive) {
			return "";
		}

		return super.getText();
	}


	private void showPlaceholder() {
		if (frame.isMiniGuidanceVisible()) {
			super.setText(placeholder);
			setCaretPosition(0);
		}
		else {
			super.setText("");
		}

		setFont(getFont().deriveFont(Font.ITALIC));
		setForeground(GuiUtilities.getMidGray());

		placeholderActive = true;
	}


	private void showText(String text) {
		// Calls the superclass directly, skipping the override's check and its placeholder
		// handling.
		super.setText(text);

		setFont(getFont().deriveFont(Font.PLAIN));
		setForeground(foregroundColor);

		placeholderActive = false;
	}


	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;

		refreshPlaceholder();
	}


	/**
	 * Redoes only the guidance-dependent text choice. It does nothing when real text is shown and
	 * leaves font and colour as they are.
	 */
	public void refreshPlaceholder() {
		if (placeholderActive) {
			if (frame.isMiniGuidanceVisible()) {
				super.setText(placeholder);
				setCaretPosition(0);
			}
			else {
				super.setText("");
			}
		}
	}

}
