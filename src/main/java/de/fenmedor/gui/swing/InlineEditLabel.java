/*
 * A label that is edited in place. A double click lays a JTextField over the label in the root
 * pane's popup layer, with the label's size, font and absolute position, and all text selected.
 * Enter copies the field's text into the label, and Esc discards it; both remove the field. The
 * editing flag makes stopEditing do nothing when no edit is open. invalidate commits any open
 * edit, so relayout never leaves a floating editor behind.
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
 * A label whose text can be edited after a double click. The editing
 * is confirmed with ENTER or cancelled by pressing ESC.
 *  
 * startEditing() starts the edit mode on this label.
 * 
 * getEditor() gives access to the text field used while editing.
 */
public class InlineEditLabel extends DecisiveLabel
{	
	
	private MouseListener clickListener = new MouseAdapter()
	{
		public void mouseClicked(MouseEvent e)
		{
			if (e.getClickCount() == 2) 
			{
				startEditing();
			}
		}
	};
	
	private KeyListener keyListener = new KeyAdapter()
	{
		@Override
		public void keyReleased(KeyEvent e)
		{
			// Released keys are also checked, so Enter or Esc may call stopEditing twice; the
			// second call returns early because editing is already false.
			keyTyped(e);
		}
	
		@Override
		public void keyTyped(KeyEvent e)
		{
			char keyChar = e.getKeyChar();
			// The key character is compared with the VK constants, which works because VK_ENTER
			// and VK_ESCAPE equal the newline and escape characters.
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
	
	private JTextField editor = new JTextField();
	private boolean editing = false;
	
	public InlineEditLabel()
	{
		this("");
	}
	
	public InlineEditLabel(String pText)
	{
		super(pText);
		addMouseListener(clickListener);
		editor.addKeyListener(keyListener);
	}
	
	@Override
	public void invalidate()
	{
		super.invalidate();
		stopEditing(true);
	}

	public void startEditing()
	{
		
		// The label must already be inside a root pane; the editor is placed in that root pane's
		// layered pane.
		JLayeredPane pane = SwingUtilities.getRootPane(this).getLayeredPane();

		// Scale editor to label bounds and reset its text
		editor.setText(getText());
		// The field takes the label's size and font so it covers the label exactly.
		editor.setSize(getSize());
		editor.setFont(getFont());
		editor.setLocation(getAbsoluteLocation());
		pane.add(editor, JLayeredPane.POPUP_LAYER);
		editor.requestFocusInWindow();
		editor.setSelectionStart(0);
		editor.setSelectionEnd(getText().length());
		editing = true;
	}
	
	public JTextField getEditor()
	{
		return editor;
	}
		
	/**
	 * Adds up the locations of the parent containers until it reaches a frame or root pane, which
	 * gives the label's position in layered-pane space. A label at (5,5) in a panel at (10,20)
	 * ends up at (15,25).
	 */
	private Point getAbsoluteLocation()
	{
		Point loc = new Point(getLocation());

		Container parent = getParent();
		while (isNonRootContainer(parent))
		{
			Point parentLoc = parent.getLocation();
			loc.x += parentLoc.x;
			loc.y += parentLoc.y;
			parent = parent.getParent();
		}
		return loc;
	}
	
	private boolean isNonRootContainer(Container c)
	{
		if (c != null && !(c instanceof JFrame) && !(c instanceof Frame) && !(c instanceof JRootPane))
		{
			return true;
		}
		
		return false;
	}

	private void stopEditing(boolean doSet)
	{
		if (!editing)
		{
			return;
		}
		
		if (doSet)
		{
			// Only a commit copies the text into the label; Esc leaves the label text unchanged.
			setText(editor.getText());	
		}
		
		JRootPane pane = SwingUtilities.getRootPane(this);

		pane.getLayeredPane().remove(editor);
		editing = false;
		pane.repaint();
	}
}
