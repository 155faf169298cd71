package de.fenmedor.gui.tools.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.fenmedor.ModelerSettings;
import de.fenmedor.Log;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;
import de.fenmedor.util.DefaultErrorHandler;
import de.fenmedor.util.LogConfigurator;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Preferences: an option changed in the options tab is still set after the settings are read
 * again, as on the next start; opening the language tab keeps the stored language.
 */
public class OptionsTabTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * The real home is read when the test object is made, before startWithNewSettings points
     * user.home at the temporary folder, so tearDown can put it back.
     */
    private final String userHome = System.getProperty("user.home");

    /**
     * The handler in place before the test, put back in tearDown so later tests show their
     * messages as before.
     */
    private final Log errorHandler = LogConfigurator.getErrorHandler();

    /** Messages the program shows the user; here kept instead of shown in a modal dialog. */
    private final List<String> shown = new ArrayList<String>();

    @After
    public void tearDown() {
        LogConfigurator.setErrorHandler(errorHandler);
        System.setProperty("user.home", userHome);
        // Reads the settings again from the real home, so later tests in the same JVM do not run
        // on the temporary folder's settings.
        ModelerSettings.loadOrCreateSettings(false);
    }

    private static JCheckBox findBox(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof JCheckBox && text.equals(((JCheckBox) c).getText())) {
                return (JCheckBox) c;
            }
            if (c instanceof Container) {
                JCheckBox found = findBox((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Settings made new in an empty home; messages for the user are kept in shown. */
    private void startWithNewSettings() {
        LogConfigurator.setErrorHandler(new DefaultErrorHandler() {
            @Override
            protected void printMessage(String msg) {
                shown.add(msg);
            }
        });
        // user.home is set before loading, so the settings are made new in the empty folder and
        // the user's own settings file is not used.
        System.setProperty("user.home", home.getRoot().getPath());
        ModelerSettings.loadOrCreateSettings(true);
    }

    /** Job: change a preference and it is kept after a restart. */
    @Test
    public void aChangedOptionIsKeptAfterARestart() {
        startWithNewSettings();
        boolean before = ModelerSettings.isShowProcessModelerFeature();

        OptionsTab tab = new OptionsTab(null);
        JCheckBox box = findBox((Container) tab.getPanel(),
                I18N.get("GUI").getString("PreferencesControl.showProcessModelerFeature"));
        assertNotNull(box);
        box.doClick();
        // Changing the option shows exactly one message; it lands in shown instead of a modal
        // dialog that would block the test.
        assertEquals(1, shown.size());

        // Reading the settings again from the temporary home acts as the next start; the option
        // must have been written there.
        ModelerSettings.loadOrCreateSettings(true);
        assertEquals(!before, ModelerSettings.isShowProcessModelerFeature());
    }

    /** Job: open the preferences with Danish stored, a language the tab offers no button for. */
    @Test
    public void openingTheLanguageTabKeepsTheStoredLanguage() {
        startWithNewSettings();
        LanguageTab tab = new LanguageTab(null);
        // The language is stored after the tab is built, so loadProject is what reads it; it must
        // neither replace "da" nor show a message.
        ModelerSettings.setUserLanguage("da");

        tab.loadProject(new Project());
        assertEquals("da", ModelerSettings.getUserLanguage());
        assertEquals(0, shown.size());
    }
}
