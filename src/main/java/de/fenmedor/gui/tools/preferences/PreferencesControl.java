/*
 * Provides the preferences sheet as three tabs (model, language, options) inside one tabbed pane.
 * The tabs are created once in the constructor and then laid out into the presentation.
 * setAbstraction stores the project and forwards it to the model and language tabs. The options
 * tab is never given the project; it reads its state from ModelerSettings.
 */
package de.fenmedor.gui.tools.preferences;

import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

class PreferencesControl extends AbstractSheet {

    /**
     * Set only through setAbstraction. getAbstraction returns null until that is called.
     */
    private Project project;


    private final JComponent presentation;

    //-------------- tabs ---------------------------
    private ModelTab modelTab = null;
    private LanguageTab languageTab = null;
    private OptionsTab optionsTab = null;


    public PreferencesControl(SheetTool tool, ScreenState2 screenState) {
        super(tool);

        modelTab = new ModelTab(screenState);
        languageTab = new LanguageTab(screenState);
        optionsTab = new OptionsTab(screenState);

        presentation = createLayout();

    }


    private JComponent createLayout() {

        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        // The mnemonic indices 0, 1 and 2 depend on this insertion order, so they must be updated
        // if tabs are added or reordered.
        tabbedPane.addTab(ModelTab.title, null, modelTab.getPanel(), I18N.get("GUI").getString("Preferences.ModelTabTooltip"));
        tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);
        tabbedPane.addTab(LanguageTab.title, null, languageTab.getPanel(), I18N.get("GUI").getString("Preferences.LanguageTabTooltip"));
        tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);
        tabbedPane.addTab(OptionsTab.title, null, optionsTab.getPanel(), I18N.get("GUI").getString("Preferences.OptionTabTooltip"));
        tabbedPane.setMnemonicAt(2, KeyEvent.VK_3);

        return tabbedPane;
    }


    public Object getSelection() {
        return null;
    }


    /**
     * This sheet keeps no selection, so setting one has no effect.
     */
    public void setSelection(Object selection) {
    }

    public void dispose() {
    }

    public Object getAbstraction() {
        return project;
    }


    public JComponent getPresentation() {
        return presentation;
    }


    /**
     * The argument is ignored; refreshing only re-validates and repaints the existing tab pane.
     */
    public void refresh(Object obj) {
        presentation.revalidate();
        presentation.repaint();
    }

    public void setAbstraction(Object obj) {
        this.project = (Project) obj;
        // The null guards only matter if setAbstraction runs before the constructor has assigned
        // the tabs.
        if (modelTab != null) {
            modelTab.loadProject(project);
        }
        if (languageTab != null) {
            languageTab.loadProject(project);
        }
    }
}
