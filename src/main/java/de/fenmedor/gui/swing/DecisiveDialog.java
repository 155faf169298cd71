package de.fenmedor.gui.swing;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.gui.DialogFactory;
import de.fenmedor.i18n.I18N;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jdesktop.swingx.util.WindowUtils;

/**
 * Modal dialog with an OK button and, optionally, a Cancel button.
 */
public class DecisiveDialog {

	public static int RESULT_OK = 0;

	public static int RESULT_CANCEL = 1;

	protected JDialog dialog;

	private JButton okButton;

	private int result;

	private boolean showCancel;

	private boolean packDialog;

	private boolean resizable;

	/**
	 * This listener observes validations and enables the ok button
	 */
	private PropertyChangeListener validationListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			ValidationResultModel vmodel = (ValidationResultModel) e.getSource();
			okButton.setEnabled(!vmodel.hasErrors());
		}
	};

	/**
	 * Create a new, non-resizable dialog.
	 * 
	 * @param showCancelButton
	 * @param packDialog
	 */
	public DecisiveDialog(boolean showCancelButton, boolean packDialog) {
		this.showCancel = showCancelButton;
		this.packDialog = packDialog;
		this.resizable = false;
	}

	/**
	 * Constructor with a parameter for resizeable Dialogs
	 * 
	 * @param showCancelButton
	 * @param packDialog
	 * @param resizable
	 */
	public DecisiveDialog(boolean showCancelButton, boolean packDialog, boolean resizable) {
		this.showCancel = showCancelButton;
		this.packDialog = packDialog;
		this.resizable = resizable;
	}

	/**
	 * Creates a panel with buttons at the lower right corner.
	 * 
	 * @return the button panel
	 */
	protected JPanel createButtonPanel() {
		// With a Cancel button the first button reads OK, otherwise Close. Both set RESULT_OK.
		String okButtonText = (this.showCancel)
				? I18N.get("GUI").getString("DecisiveDialog.OK.buttontext")
				: I18N.get("GUI").getString("DecisiveDialog.Close.buttontext");

		okButton = new DecisiveButton(okButtonText);
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				DecisiveDialog.this.result = RESULT_OK;
				dialog.setVisible(false);
			}
		});

		JButton cancelButton = new DecisiveButton(I18N.get("GUI").getString("DecisiveDialog.Cancel.ButtonLabel"));
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				DecisiveDialog.this.result = RESULT_CANCEL;
				dialog.setVisible(false);
			}
		});

		JButton helpButton = new DecisiveButton("?");
		helpButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Toolkit.getDefaultToolkit().beep();
			}
		});

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		ButtonBarBuilder buttonBuilder = new ButtonBarBuilder();
		if (this.showCancel) {
			// Gridded buttons share one width.
			buttonBuilder.addGriddedButtons(new JButton[] { okButton, cancelButton });
		} else {
			buttonBuilder.addGriddedButtons(new JButton[] { okButton });
		}
		buttonPanel.add(buttonBuilder.getPanel());

		return buttonPanel;
	}

	/**
	 * Shows the content in a modal dialog. Closing the dialog without pressing OK yields RESULT_CANCEL.
	 * 
	 * @param content
	 * @param title
	 * @param model   optional validation model that enables or disables the ok button
	 * @return the result (RESULT_OK or Result_CANCEL, depending on the button pushed)
	 */
	public int showDialog(Object content, String title, ValidationResultModel model) {

		// The result is preset to cancel, so closing the window or pressing Escape yields
		// RESULT_CANCEL. Only the first button sets RESULT_OK.
		this.result = RESULT_CANCEL;
		Window parent = DialogFactory.currentWindow();

		// Any parent that is not a Frame is cast to Dialog. JDialog takes one of these two owner
		// types.
		if (parent instanceof Frame) {
			this.dialog = new JDialog((Frame) parent, title, true);
		} else {
			this.dialog = new JDialog((Dialog) parent, title, true);
		}

		Container contentPane = dialog.getContentPane();
		contentPane.add(this.createButtonPanel(), BorderLayout.SOUTH);
		// The content must be a JComponent. Added without a constraint, it fills the centre of the
		// BorderLayout content pane, above the buttons.
		contentPane.add((JComponent) content);
		if (this.packDialog) {
			this.dialog.pack();
		} else {
			// An unpacked dialog always gets a fixed size of 500 by 500.
			this.dialog.setSize(500, 500);
		}

		this.dialog.setResizable(this.resizable);
		// This must follow pack or setSize, since centring uses the dialog's size.
		this.dialog.setLocation(WindowUtils.getPointForCentering(dialog));

		KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		ActionListener actionListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				dialog.setVisible(false);
			}
		};
		// Escape only hides the dialog, so the result stays RESULT_CANCEL.
		this.dialog.getRootPane().registerKeyboardAction(actionListener, escape, JComponent.WHEN_IN_FOCUSED_WINDOW);

		if (model != null) {
			// The listener acts only on a change of the result, so OK stays enabled until the
			// model first reports one.
			model.addPropertyChangeListener("validationResult", validationListener);
		}

		// The dialog is pushed before it is shown, so dialogs opened from its content get it as
		// parent. The modal setVisible blocks until a button or Escape hides the dialog.
		DialogFactory.pushWindow(this.dialog);
		this.dialog.setVisible(true);

		this.dialog.dispose();
		// This pop matches the push above and runs only after the dialog is closed and disposed.
		DialogFactory.popWindow();

		if (model != null) {
			model.removePropertyChangeListener(validationListener);
		}

		return this.result;
	}
}
