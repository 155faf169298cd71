/*
 * Drives a step-based licence wizard from its Cancel, Back and Next buttons, moving between steps
 * by the ids that the current step returns. Before advancing, Next runs licence work for two
 * steps, depending on the licence source. For email it creates a registration file or reads a
 * request answer file, for a licence file it asks LicenceChecker for licence info, and otherwise
 * it contacts the licence server. Reaching the FINISH id notifies the steps and closes the wizard,
 * and updateButtons keeps Back, Next and the Next label in line with the current step.
 */
package de.fenmedor.gui.wizard;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.DialogFactory;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceChecker;
import de.fenmedor.methods.licence.LicenceServerClient;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.RegistrationFileCreator;
import de.fenmedor.methods.licence.RequestAnswerReader;
import de.fenmedor.methods.licence.util.licence.LicenceValidator;
import de.fenmedor.util.LogConfigurator;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class WizardController implements ActionListener
{
    private Wizard wizard;
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    public WizardController(Wizard wizard)
    {
        this.wizard = wizard;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Commands other than these three are ignored.
        if (e.getActionCommand().equals("CancelButtonActionCommand"))
        {
            this.cancel();
        }
        else if (e.getActionCommand().equals("BackButtonActionCommand"))
        {
            this.back();
        }
        else if (e.getActionCommand().equals("NextButtonActionCommand"))
        {
            this.next();
        }
    }

    private void cancel()
    {
        wizard.fireStepChanged("CANCEL");
        // The steps hear CANCEL before the wizard closes.
        wizard.close(1);
    }

    private void next()
    {
        WizardStep currentModel = wizard.getCurrentStep();
        if ("CHOOSE_REGISTRATION_KIND_PANEL".equals(currentModel.getId()))
        {
            // The source string chooses the branch; any value other than email or licencefile goes
            // to the server.
            if ("email".equals(LicenceValidator.getSource()))
            {
                // create registration-file if it doesn't exist
                File file = new File(ModelerSettings.getSettingsDirectory()
                        + File.separator + "registration.dat");
                // Runs only when no registration.dat exists in the settings directory; otherwise
                // nothing is created.
                if (!file.exists())
                {
                    // we have to create the registration file wherever the user wants to
                    ModelerSettings.setLastlyOpenedDirectory(System.getProperty("user.home"));
                    DialogFactory di = new DialogFactory(null);
                    String actualDir;
                    try
                    {
                        File selectedFile = di.showFileDialogWithExtension(new File("registration.dat"), JFileChooser.APPROVE_OPTION, ".dat", I18N.get("GUI").getString("LicenseWizard.emailsend") );
                        String absolutePathToFile = selectedFile.getAbsolutePath();
                        // Keeps the directory with its trailing separator:
                        // /home/u/docs/registration.dat gives /home/u/docs/.
                        actualDir = absolutePathToFile.substring(0, absolutePathToFile.lastIndexOf(File.separator) + 1);
                    }
                    catch (Exception ex)
                    {
                        // Any exception from the dialog, or from a null selection, leads to the
                        // home directory instead.
                        actualDir = System.getProperty("user.home") + File.separator;
                    }
                          
                    logger.log(Level.INFO, "Path = " + actualDir);
                    // A failed creation is only logged; the wizard still moves on to the next
                    // step.
                    if (!RegistrationFileCreator.createRegistrationFile(actualDir))
                    {
                        // could not create register-file
                        logger.log(Level.WARNING, "DecisiveWizardController: No register file could be created!");
                    }
                }
            }
            else if ("licencefile".equals(LicenceValidator.getSource()))
            {
                LicenceChecker.getLicenceInfo();
            }
            else
            {
                // check licence with the server
                try
                {
                    // Only a ConnectException is handled here.
                    LicenceServerClient.connect();
                }
                catch (java.net.ConnectException ex)
                {
                    // Without a connection an error is shown and the wizard's window hidden, but the
                    // wizard still moves to the next panel below.
                    Window ownerDialog = wizard.getWindow();
                    // With no window, no error is shown and nothing is hidden.
                    if (ownerDialog != null)
                    {
                        LogConfigurator.getErrorHandler().userError("DecisiveWizardController_no_connection_to_server", new Object[0]);
                        ownerDialog.setVisible(false);
                    }
                }
            }
        }

        if ("CREATE_ATTACHMENT_PANEL".equals(currentModel.getId())
         && "email".equals(LicenceValidator.getSource()))
        {
            String actualDir;
            // try to read registration file and get its content
            actualDir = ModelerSettings.getSettingsDirectory() + File.separator + "requestAnswer.dat";
            // When requestAnswer.dat exists in the settings directory, its full file path is
            // passed on. Otherwise the directory of the user's chosen file is used, or the home
            // directory if any exception occurs.
            if (!new File(actualDir).exists())
            {
                DialogFactory di = new DialogFactory(null);
                try
                {
                    File selectedFile = di.showFileDialogWithExtension(new File("requestAnswer.dat"), JFileChooser.APPROVE_OPTION, ".dat", I18N.get("GUI").getString("LicenseWizard.emailreceive") );
                    String absolutePathToFile = selectedFile.getAbsolutePath();
                    actualDir = absolutePathToFile.substring(0, absolutePathToFile.lastIndexOf(File.separator) + 1);
                }
                catch (Exception ex)
                {
                    actualDir = System.getProperty("user.home") + File.separator;
                }
            }
            if (!RequestAnswerReader.readRequestAnswer(actualDir))
            {
                // When reading fails and statusCode is not 10, both registration.dat and
                // requestAnswer.dat are quietly deleted from the settings directory. With 10 they
                // stay and only a warning is logged. A successful read deletes just
                // registration.dat.
                if (10 != LicenceVersions.statusCode)
                {
                    // no answer file could be read
                    org.apache.commons.io.FileUtils.deleteQuietly
                        (new File(ModelerSettings.getSettingsDirectory() + File.separator + "registration.dat"));
                    org.apache.commons.io.FileUtils.deleteQuietly
                        (new File(ModelerSettings.getSettingsDirectory() + File.separator + "requestAnswer.dat"));
                }
                else
                {
                    logger.log(Level.WARNING, "DecisiveWizardController: No answer file could be read!");
                }
            }
            else
            {
                // answer file could be read, so delete registration file
                org.apache.commons.io.FileUtils.deleteQuietly
                (new File(ModelerSettings.getSettingsDirectory() + File.separator + "registration.dat"));
            }
        }

        Object nextModelName = currentModel.getNextId();
        // FINISH marks the end: the steps hear FINISH and the dialog is closed with OK instead of
        // showing a panel.
        if ("FINISH".equals(nextModelName))
        {
            wizard.fireStepChanged("FINISH");
            wizard.close(JOptionPane.OK_OPTION);
        }
        else
        {
            // Any other id, including null, is passed straight to showPanel; updateButtons
            // disables Next when the next id is null.
            wizard.showPanel(nextModelName);
        }
    }

    private void back()
    {
        // Back does no licence work and shows the previous step directly; updateButtons disables
        // Back when that id is null.
        Object previousModelName = wizard.getCurrentStep().getPreviousId();
        wizard.showPanel(previousModelName);
    }

    /**
     * Derives the button states from the current step alone. Back and Next are enabled only when
     * their ids are non-null, and Next shows the finish text when the next id is FINISH.
     */
    void updateButtons()
    {
        Wizard w = wizard;
        WizardStep m = w.getCurrentStep();

        // activate or deactivate buttons
        if (m.getPreviousId() != null)
        {
            w.setBackEnabled(Boolean.TRUE);
        }
        else
        {
            w.setBackEnabled(Boolean.FALSE);
        }

        if (m.getNextId() != null)
        {
            w.setNextEnabled(Boolean.TRUE);
        }
        else
        {
            w.setNextEnabled(Boolean.FALSE);
        }

        // check now if the finish-button should be enabled
        if ("FINISH".equals(m.getNextId()))
        {
            w.setNextButtonText(Wizard.FINISH_TEXT);
        }
        else
        {
            w.setNextButtonText(Wizard.NEXT_TEXT);
        }
    }
}
