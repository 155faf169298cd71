package de.fenmedor.gui.layout;

import de.fenmedor.gui.ViewManager;

import javax.swing.JFrame;

/**
 * Window-level controls of the main frame; the setters change state that takes effect in the
 * layout once applyLayout runs.
 */
public interface IApplicationFrame extends ViewManager {

    JFrame getFrame();

    /** The main divider's position; the frame keeps it in the settings while it moves. */
    default double getMainDividerLocation() {
        return de.fenmedor.ModelerSettings.getLeftDividerLocation();
    }

    /** The side divider's position; the frame keeps it in the settings while it moves. */
    default double getSideDividerLocation() {
        return de.fenmedor.ModelerSettings.getRightDividerLocation();
    }

    /** Which panels are shown, as "setting=value;..." entries; kept when the program quits. */
    String getPanelLayout();

    /** Which bars are shown, as "setting=value;..." entries; kept when the program quits. */
    String getToolbarLayout();

    /** The view options, as "setting=value;..." entries; kept when the program quits. */
    String getViewOptions();

    boolean isIssuesEnabled();

    void setIssuesEnabled(boolean issuesEnabled);

    void setModelExplorerEnabled(boolean modelExplorerEnabled);

    void setOlapExplorerEnabled(boolean olapExplorerEnabled);

    void setSimCockpitEnabled(boolean simCockpitEnabled);

    void refreshTitleMenu();

    boolean isStatusBarVisible();

    void setStatusBarVisible(boolean statusBarVisible);

    boolean isMacMenuEnabled();

    void setMacMenuEnabled(boolean macMenuEnabled);

    boolean isModelExplorerEnabled();

    void setToolbarVisible(boolean toolbarVisible);

    boolean isFullScreen();

    void setFullScreen(boolean fullScreen);

    boolean isMiniGuidanceVisible();

    void setMiniGuidanceVisible(boolean miniGuidanceVisible);

    boolean isArrowLabelsShown();

    void setArrowLabelsShown(boolean arrowLabelsShown);

    boolean isAnnotationsShown();

    void setAnnotationsShown(boolean annotationsShown);

    boolean isDescriptionsShown();

    void setDescriptionsShown(boolean descriptionsShown);

    boolean quit();

    void applyLayout();

    /**
     * Both flags are still limited by the enabled states, and the layout is only marked dirty
     * here.
     */
    void setExplorersShown(boolean explorersShown, boolean issuesShown);

}
