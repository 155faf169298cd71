/*
 * Label that, on a double click, lays a JTextField over itself in the root pane's popup layer,
 * filled with its text and fully selected. Enter copies the field's text back to the label, Escape
 * discards it, and both remove the field. The editing flag ties openEditor and closeEditor
 * together, so closing does nothing unless an editor is open.
 */
package de.fenmedor.gui.swing;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This label lets the user enter the edit mode with double click on the element. If edit mode is turned on, the user
 * may change the text; the changes get committed after pressing enter and discarded after pressing escape.
 */
public class InlineEditor extends DecisiveLabel {

	private MouseListener clickListener = new MouseAdapter() {

		@Override
		public void mouseClicked(MouseEvent event) {
			// Only an exact double click opens the editor; a triple click reports count 3 and is
			// ignored.
			if (event.getClickCount() == 2) {
				openEditor();
			}
		}

	};

	private KeyListener keyListener = new KeyAdapter() {

		@Override
		public void keyReleased(KeyEvent event) {
			// One Enter or Escape press can reach closeEditor twice, once when typed and once when
			// released. The editing flag makes the second call return early.
			keyTyped(event);
		}

		@Override
		public void keyTyped(KeyEvent event) {
			char character = event.getKeyChar();

			if (character == '\n') {
				closeEditor(true);
			}

			if (character == '\u001B') {
				closeEditor(false);
			}
		}
	};

	/**
	 * A single field is reused for every edit session and sits in the layered pane only while
	 * editing is true.
	 */
	private JTextField editor = new JTextField();

	private boolean editing = false;

	public InlineEditor() {
		this("");
	}

	public InlineEditor(String text) {
		super(text);

		addMouseListener(clickListener);
		editor.addKeyListener(keyListener);
	}

	@Override
	public void invalidate() {
		// a pending edit is committed whenever the label is invalidated
		super.invalidate();
		closeEditor(true);
	}

	public void openEditor() {
		JLayeredPane overlay = SwingUtilities.getRootPane(this).getLayeredPane();

		editor.setText(getText());
		editor.setSize(getSize());
		editor.setFont(getFont());
		editor.setLocation(getScreenLocation());

		// POPUP_LAYER keeps the field above the regular content of the layered pane.
		overlay.add(editor, JLayeredPane.POPUP_LAYER);
		editor.requestFocusInWindow();
		editor.setSelectionStart(0);
		// Selecting all the text lets the first keystroke replace it.
		editor.setSelectionEnd(getText().length());
		editing = true;
	}

	public JTextField getEditor() {
		return editor;
	}

	private Point getScreenLocation() {
		// Adds up the label's location and each ancestor's location, stopping at a null parent, a
		// frame or a root pane. For example, a label at (5,5) in a panel at (10,20) gives (15,25).
		Point xy = new Point(this.getLocation());

		Container parent = this.getParent();
		while (isEmbeddable(parent)) {
			Point parentLocation = parent.getLocation();
			xy.x += parentLocation.x;
			xy.y += parentLocation.y;

			parent = parent.getParent();
		}

		return xy;
	}

	private boolean isEmbeddable(Container parent) {
		return parent != null //
				&& !(parent instanceof JFrame) //
				&& !(parent instanceof Frame) //
				&& !(parent instanceof JRootPane);
	}

	private void closeEditor(boolean save) {
		if (!editing) {
			return;
		}

		if (save) {
			// Discarding skips setText, so the label keeps its previous text.
			setText(editor.getText());
		}

		JRootPane rootPane = SwingUtilities.getRootPane(this);
		JLayeredPane overlay = rootPane.getLayeredPane();
		overlay.remove(editor);
		editing = false;
		// Repainting the root pane clears the area the removed field covered.
		rootPane.repaint();
	}

}
