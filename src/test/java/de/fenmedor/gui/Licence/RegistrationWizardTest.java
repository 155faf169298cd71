package de.fenmedor.gui.Licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.LicenceValidator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The registration wizard on the running program (started through Main, run under Xvfb), opened
 * from Help: on the by-mail path the wizard asks where to put the registration file and writes it
 * there; on the internet path the licence server (nothing but a refusal at 127.0.0.1) refuses and
 * the user is told. The program stays the demo edition.
 */
public class RegistrationWizardTest {

	private Dialog wizard;

	@Before
	public void startProgram() throws Exception {
		// The program starts once per JVM; later tests reuse the running window.
		if (ScreenState.getInstance() == null) {
			Main.main(new String[] { "-corporate", "-no_update" });
		}
		for (int i = 0; i < 600 && mainWindow() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull("no main window", mainWindow());
		// Leftover registration files are removed so each test starts unregistered.
		new File(ModelerSettings.getSettingsDirectory(), "registration.dat").delete();
		new File(ModelerSettings.getSettingsDirectory(), "requestAnswer.dat").delete();
	}

	@After
	public void closeDialogs() throws Exception {
		// Leftover dialogs are disposed so a failed test leaves no modal dialog for the next one.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog) {
					w.dispose();
				}
			}
		});
		// Source and stored licence are reset after each path.
		LicenceValidator.setSource("internet");
		ModelerSettings.saveLicence("", "", "");
	}

	private static JFrame mainWindow() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JFrame && w.isVisible() && ((JFrame) w).getJMenuBar() != null) {
				return (JFrame) w;
			}
		}
		return null;
	}

	private static <T> T onEdt(Callable<T> c) throws Exception {
		// The array carries the result out of the lambda. Checked exceptions are wrapped since a
		// Runnable cannot throw them, and invokeAndWait rethrows them wrapped again.
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	private static <T extends Component> T find(Component c, Class<T> type, String text) {
		// A null text matches any component of the type. Otherwise a button matches by action
		// command or label, a label by exact text; the first match in depth-first order wins.
		if (type.isInstance(c) && (text == null || (c instanceof AbstractButton
				? text.equals(((AbstractButton) c).getActionCommand()) || text.equals(((AbstractButton) c).getText())
				: c instanceof JLabel && text.equals(((JLabel) c).getText())))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean names(Component c, String text) {
		// valueOf turns a null text into "null" instead of failing; a part of the text is enough.
		if (c instanceof JLabel && String.valueOf(((JLabel) c).getText()).contains(text)) {
			return true;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				if (names(child, text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Waits for a shown dialog that holds a component of the type (and text). */
	private static <T extends Component> T await(Class<T> type, String text) throws Exception {
		// Up to 30 s. Only showing dialogs and showing components count, so hidden wizard pages
		// are skipped.
		for (int i = 0; i < 300; i++) {
			T found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing()) {
						T t = find(w, type, text);
						if (t != null && t.isShowing()) {
							return t;
						}
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not shown: " + type.getSimpleName() + " " + text);
	}

	/** Clicks a button as the user does; a modal dialog it opens does not hold the test. */
	private void click(String command) throws Exception {
		AbstractButton b = onEdt(() -> find(wizard, AbstractButton.class, command));
		// A disabled button ignores doClick, and the test would only time out later.
		assertTrue(command + " is enabled", onEdt(b::isEnabled));
		// Queued, so a modal dialog opened by the click blocks the event thread and not the test.
		SwingUtilities.invokeLater(b::doClick);
	}

	private void openWizardAndEnterUser() throws Exception {
		JFrame frame = mainWindow();
		// The item is found by its action, not its text, so the lookup does not depend on the
		// language.
		Object action = ScreenState.getInstance().getActionRegistry().getAction("LicenceTool.showWizard");
		JMenuItem item = onEdt(() -> {
			for (MenuElement menu : frame.getJMenuBar().getSubElements()) {
				for (MenuElement popup : menu.getSubElements()) {
					for (MenuElement e : popup.getSubElements()) {
						if (e instanceof JMenuItem && ((JMenuItem) e).getAction() == action) {
							return (JMenuItem) e;
						}
					}
				}
			}
			return null;
		});
		assertNotNull("Help offers the registration wizard", item);
		SwingUtilities.invokeLater(item::doClick);
		// The wizard is the dialog that holds the Next button.
		wizard = (Dialog) SwingUtilities.getWindowAncestor(await(AbstractButton.class, "NextButtonActionCommand"));

		click("NextButtonActionCommand");
		RegistrationDataPanel user = await(RegistrationDataPanel.class, null);
		onEdt(() -> {
			user.setUsername("Ann Example");
			user.setSerialNumber("1234-5678");
			JTextField field = find(user, JTextField.class, null);
			// Text set by code makes no key events, so the field's key listeners get a release of
			// '8' as if it were typed.
			for (KeyListener l : field.getKeyListeners()) {
				l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_8, '8'));
			}
			return null;
		});
		click("NextButtonActionCommand");
	}

	private void chooseRegistrationKind(String key) throws Exception {
		// The label comes from the resource bundle, so the lookup matches in any language.
		JRadioButton radio = await(JRadioButton.class,
				I18N.get("GUI").getString("LicenceWizard.ChooseRegistrationKind." + key));
		onEdt(() -> {
			radio.doClick();
			return null;
		});
		// the panel takes its source from the focused button; focus may arrive late and land on
		// the preselected button first, so keep asking until the chosen one has held it a while
		for (int i = 0, held = 0; i < 150 && held < 5; i++) {
			held = onEdt(radio::isFocusOwner) ? held + 1 : 0;
			if (held == 0) {
				SwingUtilities.invokeLater(radio::requestFocusInWindow);
			}
			Thread.sleep(100);
		}
	}

	/** Job: the by-mail path writes the registration file where the user chooses. */
	@Test(timeout = 240000)
	public void byMailPathWritesTheRegistrationFile() throws Exception {
		openWizardAndEnterUser();
		chooseRegistrationKind("RadioEmail");
		// The source follows the focused radio button, which is why focus was waited for.
		assertEquals("email", LicenceValidator.getSource());

		click("NextButtonActionCommand");
		File dir = Files.createTempDirectory("registration").toFile();
		JFileChooser chooser = await(JFileChooser.class, null);
		onEdt(() -> {
			chooser.setSelectedFile(new File(dir, "registration.dat"));
			// Accepts the file the way OK does, closing the chooser.
			chooser.approveSelection();
			return null;
		});
		EmailAnswerPanel page = await(EmailAnswerPanel.class, null);
		assertTrue(new File(dir, "registration.dat").length() > 0);
		// the page names the file where it was written
		String path = new File(dir, "registration.dat").getPath();
		assertTrue(onEdt(() -> names(page, path)));

		// no answer from the vendor yet: the wizard ends on its last page
		click("NextButtonActionCommand");
		JFileChooser answer = await(JFileChooser.class, null);
		onEdt(() -> {
			// Canceling stands for having no answer file from the vendor.
			answer.cancelSelection();
			return null;
		});
		await(LicenceOutroPanel.class, null);
		click("NextButtonActionCommand");
		// Up to 5 s for the wizard to be disposed.
		for (int i = 0; i < 50 && wizard.isDisplayable(); i++) {
			Thread.sleep(100);
		}
		assertFalse(wizard.isDisplayable());
		assertEquals(LicenceVersions.demoVersion, LicenceVersions.getVersion());
	}

	/** Job: on the internet path the licence server refuses, and the wizard says so. */
	@Test(timeout = 240000)
	public void serverPathIsRefusedAndTheUserIsTold() throws Exception {
		openWizardAndEnterUser();
		chooseRegistrationKind("RadioInternet");
		assertEquals("internet", LicenceValidator.getSource());

		click("NextButtonActionCommand");
		List<String> told = new ArrayList<String>();
		// Two messages in this order: first from the client, then from the wizard controller.
		for (int i = 0; i < 2; i++) {
			JOptionPane message = await(JOptionPane.class, null);
			told.add(onEdt(() -> {
				Object m = message.getMessage();
				// Setting the value closes the option pane's dialog. The message may be a label or
				// any other object.
				message.setValue(JOptionPane.OK_OPTION);
				return m instanceof JLabel ? ((JLabel) m).getText() : String.valueOf(m);
			}));
			// Waits for the dialog to close, so the next await does not find the same message
			// again.
			for (int j = 0; j < 50 && message.isShowing(); j++) {
				Thread.sleep(100);
			}
		}
		assertEquals(I18N.get("Errors").getString("ClientInternetMain.no_connection_to_server"), told.get(0));
		assertEquals(I18N.get("Errors").getString("DecisiveWizardController_no_connection_to_server"), told.get(1));
		for (int i = 0; i < 50 && wizard.isShowing(); i++) {
			Thread.sleep(100);
		}
		assertFalse("the wizard closes", wizard.isShowing());
		// The refusal must leave no licence key stored.
		assertEquals("", ModelerSettings.getLicenceFenmedorKey());
		assertEquals(LicenceVersions.demoVersion, LicenceVersions.getVersion());
	}
}
