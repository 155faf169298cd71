/*
 * Provides a bug-report sheet tool that takes a feedback report from a BugReportControl and
 * delivers it in one of three ways: written to a file, sent over a TCP socket, or handed to a mail
 * client as a mailto link. initialize must run before any action is used. It pulls the context
 * manager, dialog handler, project storage and validator service from the children map, subscribes
 * a listener that logs semantic validation issues, and registers the open and error-log actions.
 * The send action is built by BugReportToolOwner around this tool and is reached only through
 * getSendButton. The project's path and exported text are offered so they can be attached to a
 * report.
 */
package de.fenmedor.gui.tools.bugs;

import components.OpenStart;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ProjectStorage;
import de.fenmedor.util.LogConfigurator;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

class BugReportTool extends AbstractSingleSheetTool implements BugReportSource {

	private static final String title = I18N.get("GUI").getString(
			"BugReportTool.TITLE");

	/**
	 * ASCII end-of-transmission character 0x04, the same byte value that sendFeedbackReport writes
	 * after a text report and looks for in the server's reply.
	 */
	static final String eotMarker = Character.toString((char) 0x00000004);

	/**
	 * The event source is the validator type name; only "semantics" issues are fetched, and a
	 * non-empty list is logged as SEVERE. The validator field is set in initialize before this
	 * listener is attached.
	 */
	private final ChangeListener validatorListener = new ChangeListener() {
		public void stateChanged(ChangeEvent event) {
			String type = (String) event.getSource();
			if ("semantics".equals(type)) {
				List issues = validationManager
						.getIssues("semantics");
				if (!issues.isEmpty()) {
					Logger aLog = Logger.getLogger(this.getClass()
							.getPackage().getName());
					aLog.log(Level.SEVERE, I18N.get("Errors").getString(
							"BugReportTool.validatorListener_showError_{0}",
							issues));
				}
			}
		}
	};

	private ContextManager2 contextManager;

	ConfirmDialog dialogHandler;

	private ProjectStorage projectFactory;

	private ValidatorService validationManager;

	/**
	 * The action's first argument becomes the sheet's abstraction; createSheetView builds the
	 * sheet through instantiateSheet.
	 */
	private IDecisiveAction openAction = new AbstractDecisiveAction(
			"BugReport.open") {

		public void actionPerformed(ActionEvent e) {
			Object abstraction = getArgument(0);
			createSheetView(abstraction);
		}
	};

	private IDecisiveAction sendAction = new BugReportToolOwner(this, "BugReport.send");

	/**
	 * Shows the whole current log text in a fixed 800 by 300 scrolled message dialog.
	 */
	private IDecisiveAction openErrorLogAction = new AbstractDecisiveAction(
			"BugReport.openErrorlog") {

		public void actionPerformed(ActionEvent e) {
			DecisiveTextArea logText = new DecisiveTextArea(LogConfigurator
					.getLogText(), screenState);
			try {
				// The last line's start offset puts the caret at the bottom, so the newest entries
				// are visible; on BadLocationException the caret keeps its default place.
				logText.setCaretPosition(logText.getLineStartOffset(logText
						.getLineCount() - 1));
			} catch (BadLocationException ex) {
				// caret stays where it is
			}
			JScrollPane scrollPane = new JScrollPane(logText);
			scrollPane.setPreferredSize(new Dimension(800, 300));
			dialogHandler.showMessage(scrollPane, I18N.get("GUI").getString(
					"BugReportTool.Error_log_window_title"));
		}
	};

	public BugReportTool() {
		super(false, true);
	}

	/**
	 * Each looked-up key must exist in children; a missing entry is cast as null and then fails
	 * with NullPointerException when first used, e.g. at addChangeListener.
	 */
	public void initialize() {
		super.initialize();
		contextManager = (ContextManager2) children.get("ContextManager");
		dialogHandler = ((ScreenState2) children.get("Screenstate"))
				.getDialogHandler();
		projectFactory = (ProjectStorage) children.get("ProjectFactory");
		validationManager = (ValidatorService) ((ComponentLookup) children
				.get("ComponentFactory")).findComponent("Validators");
		validationManager.addChangeListener(validatorListener);

		registerActions();
	}

	private void registerActions() {
		IActionRegistry reg = (IActionRegistry) children.get("ActionRegistry");
		reg.registerAction(openAction);
		reg.registerAction(openErrorLogAction);
	}

	/**
	 * Writes the full report, created with argument true, to the given file, creating the file
	 * first if needed. The result becomes false only when creating the file or opening it for
	 * output throws. A non-writable file is skipped without writing.
	 */
	public boolean saveReport(BugReportControl sheet, File reportFile) {
		boolean success = true;

		StringBuffer feedbackBuffer = sheet.createFeedbackReport(true);

		if (!reportFile.exists()) {
			try {
				reportFile.createNewFile();
			} catch (IOException ex) {
				success = false;
			}
		}
		if (reportFile.canWrite()) {
			// write detailed report to file
			try {
				new PrintStream(new FileOutputStream(reportFile.getPath()))
						.print(feedbackBuffer.toString());

				// The current dialog window is closed once the main report has been written.
				DialogFactory.currentWindow().dispose();

				// save a copy of the report if wanted
				if (sheet.wantsToSaveFeedbackReport()) {
					File shortReportFile = screenState.getDialogHandler()
							.showFileDialogWithExtension(reportFile,
									0, ".txt",
									I18N.get("GUI").getString(
											"BugReportTool.saveTitle"));
					if (shortReportFile != null) {
						try {
							shortReportFile.createNewFile();
							new PrintStream(new FileOutputStream(
									shortReportFile.getPath()))
									.print(feedbackBuffer.toString());
						} catch (IOException ex) {
							LogConfigurator
									.getErrorHandler()
									.userError(
											"BugReportTool.could_not_write_file_because_{0}",
											new Object[] { ex });
						}
					}
				}
			} catch (FileNotFoundException ex) {
				success = false;
			}
		}
		return success;
	}

	protected ISheet instantiateSheet(Object abstraction) {
		BugReportControl sheet = new BugReportControl(this, screenState);
		sheet.setAbstraction(abstraction);

		// Reports started from a text component get the standard description message prefilled.
		if (abstraction instanceof JTextComponent) {
			sheet.setMessage(I18N.get("GUI").getString(
					"BugReportTool.description"));
		}
		return sheet;
	}

	/**
	 * Sends the report to the bug report server and reads its reply; every exception ends the call
	 * with false, and no retry is made.
	 */
	public boolean sendFeedbackReport(BugReportControl sheet, File serverFile) {
		logger.log(Level.INFO, "starting connection to the bug report server");
		Socket clientSocket;
		BufferedOutputStream socketOutputStream;
		ByteArrayOutputStream os;
		BufferedReader socketInput;
		boolean successfulSent = true;
		try {
			// The report server's host and port come from the setting "bugReportServer" (host or
			// host:port), by default this machine.
			String server = System.getProperty("bugReportServer", "127.0.0.1");
			// The last colon splits host and port, e.g. "myhost:5000" gives host "myhost" and port
			// 5000; without a colon the port is 43434.
			int colon = server.lastIndexOf(':');
			clientSocket = colon < 0 ? new Socket(server, 43434)
					: new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
			int i = 0;
			// Fallback servers are tried only while the socket reports no connection, for at most
			// five passes; passes 0 and 4 use the default entry, and each failed attempt is logged
			// and ignored.
			while (!clientSocket.isConnected() && (i < 5)) {
				// try to connect to alternative servers
				try {
					switch (i) {
					case 1:
						clientSocket = new Socket(
								"bug.examplesoft.example", 43434);
						break;
					case 2:
						clientSocket = new Socket("203.0.113.10", 43434);
						break;
					case 3:
						clientSocket = new Socket("10.11.11.3", 43434);
						break;
					default:
						clientSocket = new Socket(
								"license.examplesoft.example", 43434);

					}
				} catch (Exception e) {
					logger.log(Level.INFO,
							"No connection possible trying local connection");
				}
				i++;
			}

			socketOutputStream = new BufferedOutputStream(clientSocket
					.getOutputStream());
			socketInput = new BufferedReader(new InputStreamReader(clientSocket
					.getInputStream()));
			
			// Without a file, the short report, created with argument false, is sent as UTF-8 text
			// followed by a single 0x04 byte so the server knows where the text ends.
			if (serverFile == null) { // send feedback as text

				String feedbackString = sheet.createFeedbackReport(false)
						.toString();
				socketOutputStream.write(feedbackString.getBytes("UTF-8"));
				// sende den Server das Signal für End of transmission (EOT)
				socketOutputStream.write(0x4);
				socketOutputStream.flush();
			} else { // send feedback as binary

				// With a file, the bytes are framed like a multipart form part: a boundary line
				// "--***0815tataa***", a Content-Disposition header naming the file, a blank line,
				// the file data, and the boundary again with a trailing "--".
				int COPY_SIZE = 1024 * 1024;

				// Open the stream to write onto the socket
				DataOutputStream dos = new DataOutputStream(clientSocket
						.getOutputStream());

				String delimiter = "0815tataa";
				String terminator = "***" + delimiter + "***";

				// write start markers
				dos.writeBytes("--" + terminator + "\r\n");
				dos.writeBytes(MessageFormat.format(
						"Content-Disposition: form-data; name=\"{0}\"; filename=\"{1}\"{2}",
						new Object[] { "feedbackReport", serverFile.getName(),
								"\r\n" }));
				dos.writeBytes("\r\n");

				// pipe the data from the file to the server
				FileInputStream fis = new FileInputStream(serverFile);
				// Copy only as much as is available, COPY_SIZE bytes max
				int dataSize = Math.min(fis.available(), COPY_SIZE);
				byte[] inputData = new byte[dataSize];
				int bytesRead = fis.read(inputData, 0, dataSize);
				while (bytesRead > 0) {
					// write the data to the socket
					dos.write(inputData, 0, dataSize);
					dataSize = Math.min(fis.available(), COPY_SIZE);
					bytesRead = fis.read(inputData, 0, dataSize);
				}

				// write delimiter
				dos.writeBytes("\r\n");
				// write end marker
				dos.writeBytes("--" + terminator + "--" + "\r\n");
				fis.close();
				dos.flush();
				dos.close();
			}

			// Warte auf Server-Antwort:
			// Hat es funktioniert?
			os = new ByteArrayOutputStream();
			// Characters are collected until the stream ends or a 0x04 appears; after each read
			// the whole buffer is rescanned from its end for that marker.
			int b = -1;
			byte[] osBuffer = {};
			int lastIndex = -1;
			do {
				b = socketInput.read();
				if (b != -1) {
					os.write(b);
				}
				osBuffer = os.toByteArray();
				lastIndex = -1;
				for (int j = osBuffer.length - 1; j >= 0; j--) {
					if (osBuffer[j] == 0x4) {
						lastIndex = j;
						break;
					}
				}
			} while (b != -1 && lastIndex == -1);

			osBuffer = os.toByteArray();
			String serverAnswer = null;
			// The reply text before the marker is decoded as UTF-8 and logged at INFO. A reply
			// without a marker is not logged, and the result still stays true.
			if (lastIndex != -1) {
				try {
					serverAnswer = new String(osBuffer, 0, lastIndex,
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace(); // eigentlich sollte hier NIE eine
					// UnsupportedEncodingException auftreten.

				}
				logger.log(Level.INFO, serverAnswer);
			}

			socketInput.close();
			socketOutputStream.close();
			clientSocket.close();
		} catch (UnknownHostException e) {
			LogConfigurator.getErrorHandler().info("ClientInternetMain.no_host");
			successfulSent = false;
			return successfulSent;
		} catch (ConnectException e) {
			successfulSent = false;
			LogConfigurator.getErrorHandler().info("ClientInternetMain.no_host");
			return successfulSent;
		} catch (Exception e) {
			logger.log(Level.WARNING,
					"ClientInternetMain:Connection to server,exception {0}",
					new Object[] { e });
			successfulSent = false;
			return successfulSent;
		}
		return successfulSent;
	}

	/**
	 * Builds a mailto link from the short report and opens it with the system launcher. The
	 * subject is the text before "AUTHOR NAME:", with CRLF turned into %20. The body runs from
	 * "DESCRIPTION/COMMENT" onward, with spaces and tabs turned into %20 and line breaks into
	 * %0D%0A. If either marker is missing, indexOf returns -1 and substring throws, so the method
	 * returns false. An empty report opens a link with an empty subject.
	 */
	public boolean openMailClient(BugReportControl sheet) {
		boolean successful = false;

		try {
			String report = sheet.createFeedbackReport(false).toString();
			String adress = "mailto:bugs@examplesoft.example?subject=";
			if (report.length() > 0) {
				int index = report.indexOf("AUTHOR NAME:");
				String subject = report.substring(0, index);
				subject = subject.replace("\r\n", "%20");
				index = report.indexOf("DESCRIPTION/COMMENT");
				String body = report.substring(index);
				body = body.replace(" ", "%20");
				body = body.replace("\r\n", "%0D%0A");
				body = body.replace("\n", "%0D%0A");
				body = body.replace("\t", "%20");

				adress = adress.concat(subject.concat("&body=".concat(body)));
				// The link is cut to at most 2010 characters.
				adress = adress.substring(0, Math.min(2010, adress.length()));
			}
			OpenStart.Launch(adress);
			successful = true;
		} catch (Exception e) {
			// nothing to do
		}
		return successful;
	}

	public String getTitle() {
		return title;
	}

	public String getProjectFileName() {
		return projectFactory.getPath();
	}

	/**
	 * Exports the current project into a memory buffer and decodes it with the platform default
	 * charset. The catch branch only replaces the result with an error text.
	 */
	public String getProjectFileContents() {
		String result = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		projectFactory.export(contextManager.getProject(), stream);
		try {
			stream.close();
			result = stream.toString();
		} catch (IOException ex) {
			result = "Unable to get projectfile: " + ex;
		}

		return result;
	}

	/**
	 * The send action's button is cast to JButton, so asButton must return a JButton or this
	 * throws ClassCastException.
	 */
	public JButton getSendButton() {
		return (JButton) sendAction.asButton();
	}

}
