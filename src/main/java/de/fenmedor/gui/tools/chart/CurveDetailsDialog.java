/*
 * Shows a modal, fixed-size window that lists every curve of one curve group as a row with a small
 * colour swatch and the curve's display name, above the button panel that OkCancelDialog supplies.
 * The constructor only stores the group and title, and showDialog then builds the panel and the
 * window in one step. Because the window is modal, showDialog returns only after the user closes
 * it.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.util.ColorCodec;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;

class CurveDetailsDialog extends OkCancelDialog {

	/**
	 * Pixel size used for both the window and the curve panel; the panel has no scroll pane, so
	 * rows past this height are cut off.
	 */
	private int dialogWidth = 297;

	private int dialogHeight = 390;

	private String title;

	private CurveGroup curveGroup;

	final private CurvePopupMenu curvePopupMenu;

	public CurveDetailsDialog(CurvePopupMenu curvePopupMenu,
			Frame initialFrame, String dialogTitle, CurveGroup curvegroup) {
		super(false, false);
		this.curvePopupMenu = curvePopupMenu;
		curveGroup = curvegroup;
		title = dialogTitle;

	}

	public void showDialog() {
		buildDialog(buildCurvePanel(), title);
	}

	private void buildDialog(Object panel, String title) {
		// The window is parented to the shared option-pane root frame rather than the frame passed
		// to the constructor.
		Frame initialFrame = JOptionPane.getRootFrame();
		if (initialFrame instanceof Frame) {
			dialog = new JDialog(initialFrame, title, true);
		} else {
			dialog = new JDialog((Dialog) (Object) initialFrame, title, true);
		}
		final Container contentPane = dialog.getContentPane();
		contentPane.add(createButtonPanel(), BorderLayout.SOUTH);
		contentPane.add((JComponent) panel);
		dialog.setSize(dialogWidth, dialogHeight);
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(initialFrame);
		dialog.setVisible(true);
	}

	private JComponent buildCurvePanel() {

		List curves = curveGroup.getRefs();
		// A null layout means every child must get explicit bounds, which the loop below sets per
		// row.
		JPanel panel = new JPanel(null);
		panel.setSize(dialogWidth, dialogHeight);
		int yNext = 20;
		int xStart = 30;
		int width = 247;
		// Row height follows the panel font: with a 12-point font yStep is 17, so rows start at y
		// = 20, 42, 64 (each step adds yStep + 5).
		int yStep = panel.getFont().getSize() + 5;
		Iterator iter = curves.iterator();
		while (iter.hasNext()) {
			Curve curve = (Curve) iter.next();
			String curveName = ((ChartData) curve.getRef()).getNameForDisplay();
			JTextPane colorBox = new JTextPane();
			colorBox.setEditable(false);
			colorBox.setBackground(ColorCodec.parseColor(curve.getColor()));
			// Swatch is 10 by 10 pixels at x = 13, shifted 5 pixels down so it sits beside the
			// name text.
			colorBox.setBounds(13, yNext + 5, 10, 10);
			panel.add(colorBox);
			JTextPane textPane = new JTextPane();
			textPane.setBackground(panel.getBackground());
			textPane.setEditable(false);
			textPane.setText(curveName);
			textPane.setBounds(xStart, yNext, width, yStep);
			panel.add(textPane);
			yNext = yNext + yStep + 5;

		}

		return panel;
	}

}
