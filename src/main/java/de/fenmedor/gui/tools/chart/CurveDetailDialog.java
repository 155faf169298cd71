/*
 * Shows a modal, fixed-size dialog that lists every curve of one curve group as a small color
 * swatch beside its display name. The constructor only stores the group and title, and showDialog
 * then builds the list panel and wraps it in a dialog. The dialog also carries the button panel
 * supplied by ColorChooserDialog.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.swing.ColorChooserDialog;
import de.fenmedor.gui.tools.chart.data.DataSeries;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.util.ColorCodec;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;

class CurveDetailDialog extends ColorChooserDialog {
    /**
     * The same width and height size both the dialog and the list panel.
     */
    private int w=297;
    private int h=390;
	private String title;
	private CurveGroup curveGroup;
	final CurvePopupMenu outer;

	public CurveDetailDialog(CurvePopupMenu curvePopupMenu, Frame mainFrame, String myTitle, CurveGroup selectedGroup) {
		super(false,false);
		outer=curvePopupMenu;
        this.curveGroup=selectedGroup;
        title=myTitle;
	}

	public void showDialog() {
		createDialog(
				buildCurvePanel(),
				title
		);
	}
	private void createDialog(Object panel, String title){
		  Frame mainFrame = JOptionPane.getRootFrame();
          if(mainFrame instanceof Frame){
              // The dialog is modal, so setVisible at the end blocks until it is closed.
              dialog = new JDialog(
                      (Frame)mainFrame,
                      title,
                      true
              );
          }else{
              dialog = new JDialog(
                      (Dialog)(Object)mainFrame,
                      title,
                      true
              );
          }
		Container contentPane = dialog.getContentPane();
		// The buttons sit at the bottom, and the curve panel fills the remaining center area.
		contentPane.add(createButtonPanel(),BorderLayout.SOUTH);
		JComponent comp = (JComponent)panel;
		contentPane.add(comp);

		dialog.setSize(w,h);
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(mainFrame);
		dialog.setVisible(true);
	}
	private JComponent buildCurvePanel() {
		List refs = curveGroup.getRefs();
		// Null layout means every pane below needs explicit bounds.
		JPanel panel = new JPanel(null);
		panel.setSize(w,h);
		int y0=20; int x0=30;
		int wx = 247;
		// Row height follows the font. For example, a 12 pt font gives hx 17, so with the 5 px gap
		// rows start at y 20, 42, 64.
		int hx=panel.getFont().getSize()+5;
		for( int i=0; i<refs.size(); i++ ){
			// Each ref must be a Curve whose ref is a DataSeries, or these casts throw
			// ClassCastException.
			Curve curve = (Curve)refs.get(i);
			String text = ((DataSeries)curve.getRef()).getNameForDisplay();
			JTextPane colPane=new JTextPane();
			colPane.setEditable(false);
			colPane.setBackground(ColorCodec.parseColor(curve.getColor()));
			// The 10x10 swatch sits at x 13, 17 px left of the text, and 5 px lower to line up
			// with it.
			colPane.setBounds(x0-17,y0+5,10,10);
			panel.add(colPane);
			JTextPane txtPane = new JTextPane();
			txtPane.setBackground(panel.getBackground());
			txtPane.setEditable(false);
			txtPane.setText(
					text
			);
			txtPane.setBounds(x0,y0,wx,hx);
			panel.add(txtPane);

			y0+=hx+5;
		}
		return panel;
	}
}
