/*
 * Edits a label in place: a double click overlays a JTextField, positioned over the label, on the
 * popup layer of the root pane's layered pane. Enter copies the edited text into the label, Escape
 * discards it, and any invalidate also commits the edit. The editing flag makes stopEditing act
 * only while the overlay is present.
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
 * An inline edit-enabled label, similar to the rename behavior in Windows Explorer.
 * When started, editing activates a JTextField located over the label. The editor
 * JTextField is added to the layeredPane of the parent frame.
 */
public class InlineEditableLabel extends DecisiveLabel
{
	private MouseListener mouseListener;
	private KeyListener keyListener;
	private JTextField editor;
	/**
	 * Only affects the editor font here: when false, the editor uses defaultFontSize - 2.
	 */
	private boolean editable = true;

	private boolean editing = false;
	
	// base size from which the editor font of a non-editable label is derived
	public static float defaultFontSize = 11;

	public InlineEditableLabel(boolean editable)
	{
		this("", editable);
	}
	
	private InlineEditableLabel(String txt, boolean editable)
	{
		super(txt);
		this.editable = editable;

		mouseListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent me)
			{
				if (me.getClickCount() == 2)
				{
					startEditing();
				}
			}
		};
		keyListener = new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				// Handles Enter and Escape on both typed and released events. Repeated stopEditing
				// calls are harmless because editing is cleared by the first one.
				keyTyped(e);
			}
			
			@Override
			public void keyTyped(KeyEvent e)
			{
				char keyChar = e.getKeyChar();
				if (keyChar == KeyEvent.VK_ENTER)
				{
					stopEditing(true);
				}
				if (keyChar == KeyEvent.VK_ESCAPE)
				{
					stopEditing(false);
				}
			}
		};

		editor = new JTextField();
		addMouseListener(mouseListener);
		editor.addKeyListener(keyListener);
	}

	@Override
	public void invalidate()
	{
		super.invalidate();
		// Any invalidation, such as a layout or size change, ends editing and keeps the typed
		// text.
		stopEditing(true);
	}

	public void startEditing()
	{
		// The label must be inside a root pane; otherwise getRootPane returns null and this line
		// fails.
		JLayeredPane layeredPane = SwingUtilities.getRootPane(this).getLayeredPane();
		editor.setText(getText());
		editor.setSize(getSize());
		editor.setFont(getFont());
		
		if (!editable)
		{
			// With the default size of 11, the editor font becomes 9 points.
			editor.setFont(editor.getFont().deriveFont(defaultFontSize - 2));
		}

		// The editor is placed using offsets summed up to the root pane, so the field covers the
		// label.
		editor.setLocation(getAbsoluteLocation());
		layeredPane.add(editor, JLayeredPane.POPUP_LAYER);
		editor.requestFocusInWindow();

		// The whole text is selected so typing replaces it.
		editor.setSelectionStart(0);
		editor.setSelectionEnd(getText().length());
		editing = true;
	}
	
	public JTextField getEditor()
	{
		return editor;
	}

	private Point getAbsoluteLocation()
	{
		// Adds the location of every ancestor up to the first frame or root pane to the label's
		// own location.
		Point pt = new Point(getLocation());
		Container parent = getParent();
		while (isIntermediateContainer(parent))
		{
			Point parentLoc = parent.getLocation();
			pt.x += parentLoc.x;
			pt.y += parentLoc.y;
			parent = parent.getParent();
		}
		return pt;
	}

	private boolean isIntermediateContainer(Container c)
	{
		return c != null && !(c instanceof JFrame || c instanceof Frame || c instanceof JRootPane);
	}

	public void stopEditing(boolean saveContent)
	{
		if (!editing)
			return;
		if (saveContent)
		{
			setText(editor.getText());
		}
		JRootPane root = SwingUtilities.getRootPane(this);
		// The editor is removed before repainting the root, so the area it covered is redrawn.
		root.getLayeredPane().remove(editor);
		editing = false;
		root.repaint();
	}

}
