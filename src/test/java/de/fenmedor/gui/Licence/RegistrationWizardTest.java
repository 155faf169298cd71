package de.fenmedor.gui.Licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceClient;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.RegistrationFileCreator;
import de.fenmedor.methods.licence.util.licence.LicenceValidator;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.util.DefaultErrorHandler;
import de.fenmedor.util.LogConfigurator;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The registration wizard runs through its pages on the by-mail path; the registration file is
 * written, and a request to the licence server (nothing but a refusal at 127.0.0.1) is refused and
 * reported. The program stays the demo edition.
 */
public class RegistrationWizardTest {

	private LicenceWizard licenceWizard;

	@After
	public void tearDown() throws Exception {
		LogConfigurator.setErrorHandler(new DefaultErrorHandler());
		LicenceValidator.setSource("internet");
		ModelerSettings.saveLicence("", "", "");
		if (licenceWizard != null) {
			SwingUtilities.invokeAndWait(() -> licenceWizard.wizard.close(1));
		}
	}

	private void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static boolean showsText(Component c, String text) {
		if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().contains(text)) {
			return true;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				if (showsText(child, text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test(timeout = 60000)
	public void byMailPathRunsThroughThePagesAndTheServerRefuses() throws Exception {
		licenceWizard = new LicenceWizard((ScreenState2) ModelFixture.stub(ScreenState2.class));
		SwingUtilities.invokeLater(() -> licenceWizard.show());
		while (licenceWizard.wizard.getCurrentStep() == null) {
			Thread.sleep(50);
		}
		final Object[] id = new Object[1];
		onEdt(() -> {
			licenceWizard.wizard.next();
			id[0] = licenceWizard.wizard.getCurrentStep().getId();
		});
		assertEquals("GETTING USERINPUT_PANEL", id[0]);

		// Next follows the fields: a user name and an eight-digit serial number
		final UserInputPanel user = (UserInputPanel) licenceWizard.wizard.getCurrentStep();
		final boolean[] next = new boolean[2];
		onEdt(() -> {
			user.userInputPanel.setUsername("Ann Example");
			user.userInputPanel.setSerialNumber("1234-56");
			user.keyReleased(null);
			next[0] = licenceWizard.wizard.isNextEnabled();
			user.userInputPanel.setSerialNumber("1234-5678");
			user.keyReleased(null);
			next[1] = licenceWizard.wizard.isNextEnabled();
		});
		assertTrue(!next[0] && next[1]);

		onEdt(() -> {
			licenceWizard.wizard.next();
			// the e-mail button takes the focus
			LicenceValidator.setSource("email");
			licenceWizard.wizard.next();
			id[0] = licenceWizard.wizard.getCurrentStep().getId();
		});
		assertEquals("CREATE_ATTACHMENT_PANEL", id[0]);

		// the registration file for the mail
		File dir = Files.createTempDirectory("registration").toFile();
		assertTrue(RegistrationFileCreator.createRegistrationFile(dir.getPath() + File.separator));
		File file = new File(dir, "registration.dat");
		assertTrue(file.length() > 0);

		// the licence server refuses, and the user is told so
		final List<String> told = new ArrayList<String>();
		LogConfigurator.setErrorHandler(new DefaultErrorHandler() {
			@Override
			protected void printMessage(String msg) {
				told.add(msg);
			}
		});
		try {
			LicenceClient.checkLicence();
			fail("the licence server stand-in accepted the request");
		} catch (ConnectException expected) {
			// refused
		}
		assertEquals(I18N.get("Errors").getString("ClientInternetMain.no_connection_to_server"), told.get(0));

		onEdt(() -> {
			licenceWizard.wizard.next();
			id[0] = licenceWizard.wizard.getCurrentStep().getId();
		});
		assertEquals("FINISH_PANEL", id[0]);
		Component finish = licenceWizard.wizard.getCurrentStep().getPanel();
		assertTrue(showsText(finish, I18N.get("GUI").getString("LicenceWizard.Outro.Label2", "")));
		assertEquals("", ModelerSettings.getLicenceFenmedorKey());
		assertEquals(LicenceVersions.demoVersion, LicenceVersions.getVersion());
	}
}
