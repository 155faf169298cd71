/*
 * Builds the "Options" tab of the preferences sheet, with four check boxes bound directly to
 * ModelerSettings. Each box is created with the current setting as its initial state. Each box's
 * listener writes the new value back to ModelerSettings immediately, with no separate apply step.
 * The boxes must be created before buildLayout runs, because the layout places them. The OS flags
 * decide which rows are shown.
 */
package de.fenmedor.gui.tools.preferences;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.LicenceStatus;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.LicenceClient;
import de.fenmedor.ModelerSettings;
import de.fenmedor.util.LogConfigurator;
import de.fenmedor.OsFlags;
import de.fenmedor.gui.ScreenState2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class OptionsTab {

    public static final String title = I18N.get("GUI").getString("Preferences.OptionTab");
    /**
     * Built once in the constructor from the already-initialized boxes.
     */
    private final JComponent panel;

    private JCheckBox relativeDirBox;
    private JCheckBox updateCheckBox;
    private JCheckBox olapBox;
    private JCheckBox processModelerBox;


    public OptionsTab(ScreenState2 screenState) {
        super();

        // The init calls must precede buildLayout, which adds these boxes to the panel and would
        // otherwise receive null components.
        initUpdateCheckBox();
        initRelativeDirBox();
        initOlapBox();
        initProcessModelerBox();

        panel = buildLayout();
    }

    private void initRelativeDirBox() {
        String relpathTitle = I18N.get("GUI").getString("PreferencesControl.RelativeDir.title");
        relativeDirBox = new DecisiveCheckBox(relpathTitle, ModelerSettings.isRelativeData());
        // An item listener also fires on programmatic selection changes, not only on user clicks.
        relativeDirBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                JCheckBox box = (JCheckBox) e.getSource();
                ModelerSettings.setRelativeData(box.isSelected());
            }
        });
    }

    private void initUpdateCheckBox() {
        String updateTitle = I18N.get("GUI").getString("PreferencesControl.UpdateCheck.title");
        updateCheckBox = new DecisiveCheckBox(updateTitle, ModelerSettings.isCheckForUpdates());

        // In the demo licence version the box is disabled, though it still shows the stored
        // setting.
        if(LicenceVersions.demoVersion == LicenceVersions.getVersion()) {
            updateCheckBox.setEnabled(false);
        }

        updateCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                JCheckBox box = (JCheckBox) e.getSource();
                if (box.isSelected()) {
                    ModelerSettings.setCheckForUpdates(true);

                    // also check for updates in this session
                    LicenceClient.checkForUpdates();
                } else {
                    ModelerSettings.setCheckForUpdates(false);
                }
            }
        });
    }

    private void initOlapBox() {
        String olapTitle = I18N.get("GUI").getString("PreferencesControl.showOlapFeature");
        olapBox = new JCheckBox(olapTitle, ModelerSettings.isShowOlapFeature());
        // The OLAP box is locked when the licence is an OLAP or process-OLAP type.
        boolean typeF = LicenceStatus.isOlap() || LicenceStatus.isProcessOlap();
        olapBox.setEnabled(!typeF);
        // An ActionListener fires only on user interaction. The restart notice is shown before the
        // setting is saved.
        olapBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                LogConfigurator.getErrorHandler().errorMessage("PreferencesControl.restartToTakeEffect");
                ModelerSettings.setShowOlapFeature(olapBox.isSelected());
            }
        });

    }

    private void initProcessModelerBox() {
        String modelerTitle = I18N.get("GUI").getString("PreferencesControl.showProcessModelerFeature");
        processModelerBox = new JCheckBox(modelerTitle, ModelerSettings.isShowProcessModelerFeature());
        // The process modeler box is locked when the licence is a process or process-OLAP type.
        boolean typeC = LicenceStatus.isProcess() || LicenceStatus.isProcessOlap();
        processModelerBox.setEnabled(!typeC);
        processModelerBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                LogConfigurator.getErrorHandler().errorMessage("PreferencesControl.restartToTakeEffect");
                ModelerSettings.setShowProcessModelerFeature(processModelerBox.isSelected());
            }
        });

    }

    private JComponent buildLayout() {

        final String topLargeGap = "7dlu";
        final String topSmallGap = "3dlu";
        final String tableRowHeight = "14dlu";

        // There are 9 columns: border, label, gap, field, spacer, label, gap, field, border. There
        // are 17 rows, grouped as four blocks of title plus box rows: 2/4 relative dir, 6/8
        // updates, 10/12 OLAP, 14/16 process modeler.
        FormLayout layout = new FormLayout(
                "" + topLargeGap + "," + // spacing border
                        "40dlu," +   // 1st lbl
                        "4dlu," +    // white spacing
                        "70dlu," +   // 1st tf
                        "49dlu," +   // spacing
                        "40dlu," +     // 2nd lbl
                        "10dlu," +   // white spacing
                        "74dlu," +     // 2nd tf
                        topLargeGap,  // spacing border

                "" + topLargeGap + "," + // spacing border
                        ("30dlu") + "," + // titles
                        "" + topSmallGap + "," + // white spacing
                        tableRowHeight + "," + // box
                        //
                        "" + topLargeGap + "," + // white spacing
                        ("30dlu") + "," + // titles
                        "" + topSmallGap + "," + // white spacing
                        tableRowHeight + "," + // box
                        //
                        "" + topLargeGap + "," + // white spacing
                        tableRowHeight + "," + // 1. olap label
                        "" + topSmallGap + "," + // white space
                        tableRowHeight + "," + // 1. olap box

                        ("" + topLargeGap + "," + // white spacing
                                tableRowHeight + "," + // 2. aggregate label
                                "" + topSmallGap + "," + // white space
                                tableRowHeight + "," + // 2. aggregate box
                                "10dlu"));  // spacing border


        CellConstraints cc = new CellConstraints();
        PanelBuilder panelBuilder = new PanelBuilder(layout);

        String relativeDirLabel = I18N.get("GUI").getString("PreferencesControl.relpath.title");
        String updateLabel = I18N.get("GUI").getString("PreferencesControl.update.title");
        String olapInfo = I18N.get("GUI").getString("PreferencesControl.olap.title");

        // The two branches place the first four components identically. Only the non-Vista/Seven
        // branch adds the OLAP label and box in rows 10 and 12.
        if(OsFlags.isVistaOrSeven) {
            panelBuilder.add(new DecisiveLabel(relativeDirLabel), cc.xyw(2, 2, 7)); //labelcolum
            panelBuilder.add(relativeDirBox, cc.xywh(2, 4, 4, 1)); //inputcolum
            // This label spans 8 columns (2 to 9), one more than the other labels, reaching into
            // the right border column.
            panelBuilder.add(new DecisiveLabel(updateLabel), cc.xyw(2, 6, 8));  //labelcolum
            panelBuilder.add(updateCheckBox, cc.xywh(2, 8, 4, 1)); //inputcolum
        }
        else {
            panelBuilder.add(new DecisiveLabel(relativeDirLabel), cc.xyw(2, 2, 7)); //labelcolum
            panelBuilder.add(relativeDirBox, cc.xywh(2, 4, 4, 1)); //inputcolum
            panelBuilder.add(new DecisiveLabel(updateLabel), cc.xyw(2, 6, 8)); //labelcolum
            panelBuilder.add(updateCheckBox, cc.xywh(2, 8, 4, 1)); //inputcolum
            panelBuilder.add(new DecisiveLabel(olapInfo), cc.xyw(2, 10, 7));
            panelBuilder.add(olapBox, cc.xywh(2, 12, 4, 1));
        }

        // The process modeler row is added only on systems that are not Unix-like. Otherwise rows
        // 14 and 16 stay empty.
        if (!OsFlags.isUnixLike) {
            String aggregateInfo = I18N.get("GUI").getString("PreferencesControl.aggregate.title");
            panelBuilder.add(new DecisiveLabel(aggregateInfo), cc.xyw(2, 14, 7));
            panelBuilder.add(processModelerBox, cc.xywh(2, 16, 4, 1));

        }


        return panelBuilder.getPanel();
    }

    public JComponent getPanel() {
        return panel;
    }
}
