/*
 * Routes the error, warning, message, prompt, choice and progress callbacks of DefaultErrorHandler
 * to the GUI. Most callbacks log the message to the package logger and then hand it to the dialog
 * handler taken from screenState. A failure while showing the dialog is logged as a double fault
 * through log, or printed to standard output when log is null, instead of being thrown on. System
 * errors whose message ends with a listed text are logged only, and progress updates drive the
 * wait dialog until it reaches 100 percent.
 */
package de.fenmedor.gui;

import de.fenmedor.AppUtils;
import de.fenmedor.Log;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.util.DefaultErrorHandler;

import java.awt.GridLayout;
import java.awt.Toolkit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class GuiErrorHandler extends DefaultErrorHandler {
	private final Log log;
	private final ScreenState2 screenState;
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	/**
	 * Message endings of system errors that are logged but not shown to the user.
	 */
	private String[] ignoredErrors = new String[] {"XOR Mode is not supported by Graphics2D SVG Generator"};

	public GuiErrorHandler(ScreenState2 screenState, Log log) {
		this.screenState = screenState;
		this.log = log;
	}

	@Override
	protected void exitWithError(String message, Throwable throwable) {
			logger.severe(message);
			if (throwable != null) {
				logger.log(Level.SEVERE, "caused by", throwable); //$NON-NLS-1$
			}
			try {
				// Shows the message through the bug report sheet; nothing in this method ends the
				// process.
				screenState.getDialogHandler().reportComponent(new DecisiveLabel(message), true);
			}
			catch (Throwable e1) {
				if (log != null) log.warnWithCause("double-fault", e1); //$NON-NLS-1$
				else {
					e1.printStackTrace(System.out);
				}
			}
		}

		@Override
		protected void reportSystemError(String message, Throwable throwable) {
			logger.severe(message);
			if (throwable != null) {
				logger.log(Level.SEVERE, "caused by", throwable); //$NON-NLS-1$
			}
			try {
				ConfirmDialog cf = screenState.getDialogHandler();
				for (int i = 0; i < ignoredErrors.length; i++) {
					String ignoredError = ignoredErrors[i];
					// Uses endsWith, so any prefix in front of the listed text still matches.
					if(message.endsWith(ignoredError)){
						logger.log(Level.FINE, "GuiErrorHandler.systemError:found no bugreport string "+ message); //$NON-NLS-1$
						return;
					}
				}
				// A text field instead of a label lets the user select and copy the message text.
				cf.reportComponent(new JTextField(message), false);

			}
			catch (Throwable e) {
				if (log != null) log.warnWithCause("double-fault", e); //$NON-NLS-1$
				else {
					e.printStackTrace(System.out);
				}
			}
		}

		@Override
		protected void reportUserError(String message) {
			logger.severe(message);
			try {
				screenState.getDialogHandler().showMessage(new DecisiveLabel(message), I18N.get("GUI").getString("GuiErrorHandler.userError")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch (Throwable e3) {
				if (log != null) log.warnWithCause("double-fault", e3); //$NON-NLS-1$
				else {
					e3.printStackTrace(System.out);
				}
			}
		}

		@Override
		protected void reportWarning(String message) {
			logger.warning(message);
			try {
				screenState.getDialogHandler().showMessage(new DecisiveLabel(message), I18N.get("GUI").getString("GuiErrorHandler.userWarning")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch (Throwable e3) {
				if (log != null) log.warnWithCause("double-fault", e3); //$NON-NLS-1$
				else {
					e3.printStackTrace(System.out);
				}
			}
		}

		@Override
		protected void printMessage(String message) {
			logger.info(message);
			try {
				screenState.getDialogHandler().showTextMessage(message);
			}
			catch (Throwable e3) {
				if (log != null) log.warnWithCause("double-fault", e3); //$NON-NLS-1$
				else {
					e3.printStackTrace(System.out);
				}
			}
		}

		@Override
		protected int showPrompt(String message, boolean blocking) {
			logger.info(message);
			try {
				return screenState.getDialogHandler().showConfirmMessage(message, blocking);
			}
			catch (Throwable e3) {
				if (log != null) log.warnWithCause("double-fault", e3); //$NON-NLS-1$
				else {
					e3.printStackTrace(System.out);
				}
				// A prompt that fails to show counts as YES.
				return JOptionPane.YES_OPTION;
			}
		}

		@Override
		protected void printPlainMessage(String message) {
			// Only beeps; the message is neither shown nor logged.
			Toolkit.getDefaultToolkit().beep();
		}

		@Override
		public int choose(String first, String second) {
			// Six rows: heading, blank, two explanation lines, blank, and the remember checkbox.
			JPanel dialog = new JPanel(new GridLayout(6,0));
			dialog.add(new DecisiveLabel(I18N.get("GUI").getString(
						"GuiErrorHandler.handleDoubleNames_{0}_{1}.text", //$NON-NLS-1$
						second, first)));
			dialog.add(new DecisiveLabel());
			dialog.add(new DecisiveLabel(I18N.get("GUI").getString(
						"GuiErrorHandler.handleDoubleNames.text1", //$NON-NLS-1$
						second, first)));
			dialog.add(new DecisiveLabel(I18N.get("GUI").getString(
						"GuiErrorHandler.handleDoubleNames.text2", //$NON-NLS-1$
						second, first)));
			dialog.add(new DecisiveLabel());

			JCheckBox rememberBox = new DecisiveCheckBox();

			rememberBox.setText(I18N.get("GUI").getString("GuiErrorHandler.handleDoubleNames.rememberBox.text")); //$NON-NLS-1$
			dialog.add(rememberBox);

			int option = JOptionPane.showConfirmDialog(null, dialog,
					I18N.get("GUI").getString("GuiErrorHandler.handleDoubleNames.title"), //$NON-NLS-1$
					JOptionPane.YES_NO_OPTION);

			/* return choice:
			 * 1 for yes, 0 for no, plus 2 when the choice is to be remembered;
			 * -1 when the dialog was closed otherwise
			 */
			if (option == JOptionPane.YES_OPTION) {
				return rememberBox.isSelected() ? 3 : 1;
			} else if (option == JOptionPane.NO_OPTION) {
				return rememberBox.isSelected() ? 2 : 0;
			}

			// Reached when the dialog is closed without pressing Yes or No.
			return -1;
		}
		
		@Override
		public void updateProgress(int progress) {
			super.updateProgress(progress);
			// Percent done, capped at 100: progress 45 of a total of 60 gives 4500 / 60 = 75;
			// progressTotal must not be zero, or the integer division throws ArithmeticException.
			int amountOfSimulation = (100 * progress) / progressTotal;
			if (amountOfSimulation > 100) amountOfSimulation = 100;

			WaitDialogThread progressDialog = screenState.getWaitDialog();
			if (progressDialog != null) {
				if (!AppUtils.silentMode) {
					progressDialog
							.updateMessage(I18N.get("GUI").getString("GuiErrorHandler.amountOfSimulation_{0}", amountOfSimulation)); //$NON-NLS-1$ //$NON-NLS-2$
					// Reaching 100 destroys the wait dialog; in silent mode it is neither updated
					// nor destroyed.
					if (amountOfSimulation == 100) progressDialog.destroy();
				}
			}
		}
	}
