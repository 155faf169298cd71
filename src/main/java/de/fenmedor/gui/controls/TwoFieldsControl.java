/*
 * Lays out two labelled text fields, optionally under a bold title, and binds each one to a
 * property of a single shared Element2 through its own BeanControl on the "text" property.
 * Pressing Enter in a field writes only that field's control back to the model. Any property
 * change on the model refreshes both controls. setAbstraction moves this change listener from the
 * old model to the new one and hands the new model to both controls before refreshing.
 */
package de.fenmedor.gui.controls;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.model.elems.Element2;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TwoFieldsControl extends AbstractControl implements PropertyChangeListener {
	private final String title;

	private final String label1;

	private final String label2;

	private BeanControl firstControl;

	private BeanControl secondControl;

	private Element2 model;

	private final JComponent presentation;

	public TwoFieldsControl(final String newTitle, final String label1txt,
			final String id1, final JTextField tf1, final String label2txt,
			final String id2, final JTextField tf2, final ScreenState2 context) {
		this.title = newTitle;
		this.label1 = label1txt;
		this.label2 = label2txt;
		this.firstControl = new BeanControl(null, id1, tf1, "text", context);
		this.secondControl = new BeanControl(null, id2, tf2, "text", context);
		tf2.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				TwoFieldsControl.this.secondControl.write();
			}
		});
		tf1.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				TwoFieldsControl.this.firstControl.write();
			}
		});
		this.presentation = createPresentation();
	}

	private JComponent createPresentation() {
		// Seven columns hold label, field, label, field with 5dlu gaps; the five rows leave room
		// for a title at row 2 and the fields at row 4.
		final FormLayout layout = new FormLayout(
				"R:40dlu, 5dlu, 74dlu, 5dlu, R:15dlu, 5dlu, 74dlu",
				"2dlu, 20dlu, 2dlu, 20dlu, 2dlu");
		final CellConstraints cc = new CellConstraints();
		final PanelBuilder pb = new PanelBuilder(layout);
		int r=2;
		if (this.title != null) {
			final DecisiveLabel label = new DecisiveLabel(this.title);
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			// The title spans all 7 columns the layout declares.
			pb.add(label, cc.xywh(1, r, 7, 1));
			// With a title the fields drop to row 4; without one they sit in row 2 and row 4 stays
			// empty.
			r =4;
		}

		pb.add(new DecisiveLabel(this.label1), cc.xy(1, r));
		pb.add(this.firstControl.getPresentation(), cc.xy(3, r));
		pb.add(new DecisiveLabel(this.label2), cc.xy(5, r));

		pb.add(this.secondControl.getPresentation(), cc.xy(7, r));
		final JPanel p = pb.getPanel();
		p.setBackground(GuiUtilities.getLightBackground());
		return p;
	}

	/**
	 * Refreshes both field controls and the presentation.
	 * 
	 */
	public void refresh(final Object event) {
		this.firstControl.refresh(event);
		this.secondControl.refresh(event);
		this.presentation.revalidate();
		this.presentation.repaint();
	}

	public Object getAbstraction() {
		return this.model;
	}

	public void setAbstraction(final Object me) {
		// Detaching from the old model first keeps a replaced model from still refreshing this
		// control.
		if (this.model != null) {
			this.model.removePropertyChangeListener(this);
		}
		this.model = (Element2) me;
		this.firstControl.setAbstraction(this.model);
		this.secondControl.setAbstraction(this.model);
		if (this.model != null) {
			this.model.addPropertyChangeListener(this);
		}
		refresh();
	}

	public JComponent getPresentation() {
		return this.presentation;
	}

	public void dispose() {
		// setAbstraction(null) detaches the listener and passes null to both controls before they
		// are disposed.
		setAbstraction(null);
		this.firstControl.dispose();
		this.secondControl.dispose();
		if (this.model != null) {
			this.model.removePropertyChangeListener(this);
		}
	}

	/**
	 * Every change refreshes both fields, whatever property the event names.
	 */
	public void propertyChange(final PropertyChangeEvent evt) {
		refresh(null);
	}

	public List getBeanControls() {
		// A new list is built on each call, holding the first control and then the second.
		final List result = new ArrayList();
		result.add(this.firstControl);
		result.add(this.secondControl);
		return result;
	}

}
