/*
 * Shows a modal two-tab dialog for one OLAP cube: one tab picks which of the cube's dimensions
 * count as time dimensions, and the other picks default elements for each dimension. The
 * constructor builds the tabs and buttons first and then fills them from the cube's CubeInfo held
 * by the explorer, so the panel fields exist before loadSettings uses them. Apply and OK copy both
 * selections back into that same CubeInfo and mark it changed. showDialog blocks until the dialog
 * is disposed and then returns a code telling which button was last used.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.methods.olap.info.CubeInfo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.util.WindowUtils;
import org.palo.api.Cube;
import org.palo.api.Dimension;
import org.palo.api.Element;

public class CubeSettingsDialog extends JDialog {

    /**
     * Return code of showDialog. It stays 0 if the dialog is only closed, becomes 1 after Apply
     * and 2 after OK. Cancel and Escape do not reset it, so Apply followed by Cancel still returns
     * 1.
     */
    private int result = 0;
    private OlapExplorerPanel timeDimensionsPanel;
    private DimensionTreePanel defaultElementsPanel;
    /**
     * Holds one entry per cube dimension. loadSettings builds it, defaultElementsPanel edits the
     * flags in place, and saveDefaultElements reads them back. It stays null when loadSettings
     * returns early.
     */
    private DimensionTreePanel.DimensionSelection[] dimensionSelections;
    private final Olap olap;
    private final Cube cube;

    public CubeSettingsDialog(Frame owner, String title, Olap olap, Cube cube) {
        super(owner, title, true);
        this.cube = cube;
        this.olap = olap;
        initLayout();
        loadSettings();
    }

    /**
     * Fills both tabs from the cube's CubeInfo. Nothing is loaded when that info is missing or the
     * cube has no dimensions, which leaves both panels empty.
     */
    private void loadSettings() {
        Dimension[] dims = OlapUtils.getCubeDimensions(cube);
       	CubeInfo info = olap.getExplorer().getCubeInfo( cube );
        if( info == null || null == dims ||  0 == dims.length ) {
            return;
        }

        // loading Time Dimensions
        List avail = new ArrayList();
        // Time dimensions already stored in the info form the chosen list, and the available list
        // is every cube dimension minus those. For dimensions A, B and C with B stored, available
        // is A, C and chosen is B.
        List chosen = new ArrayList( info.getDimensions() );
        avail.addAll( Arrays.asList(dims) );
        avail.removeAll(chosen);
        timeDimensionsPanel.setDimensions( avail, chosen );


        // loading default members
        final List<DimensionTreePanel.DimensionSelection> sels = new ArrayList<DimensionTreePanel.DimensionSelection>();
        // Builds a selection for each dimension with one flag per element, in the same order as
        // the element array, so index j of selected matches index j of elements.
        for (int i = 0; i < dims.length; i++) {
            DimensionTreePanel.DimensionSelection s = new DimensionTreePanel.DimensionSelection();
            sels.add(s);
            s.dimension = dims[i];
            s.elements = s.dimension.getElements();
            s.selected = new boolean[s.elements.length];
            List<Element> selected = info.getElementsFor( s.dimension );

            // When a dimension has no stored elements the loop is skipped, and every flag keeps
            // its default value of false.
            for (int j = 0; selected != null && j < s.selected.length; ++j ) {
                s.selected[j] = selected.contains(s.elements[j]);
            }
        }
        dimensionSelections = sels.toArray( new DimensionTreePanel.DimensionSelection[sels.size()] );
        defaultElementsPanel.showElements( dimensionSelections, info );
    }

    private void initLayout() {

        // fill container with tabs and button panel
        setResizable(false);
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        setLayout(new BorderLayout());
        add( createTabs(), BorderLayout.CENTER );

        // creating buttonPanel
        add( createButtonPanel(), BorderLayout.SOUTH );

        // Escape closes the dialog like Cancel, whichever component inside the window has focus.
        KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                closeDialog();
            }
        };
        this.getRootPane().registerKeyboardAction(actionListener, esc, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Builds the Apply, OK and Cancel row. OK is also the root pane's default button, so Enter
     * triggers it.
     */
    private JPanel createButtonPanel() {
        JButton apply = new JButton( I18N.get("GUI").getString("GUI.Apply") );
        JButton ok = new JButton( I18N.get("GUI").getString("DecisiveDialog.OK.buttontext") );
        JButton cancel = new JButton( I18N.get("GUI").getString("DecisiveDialog.Cancel.ButtonLabel") );

        this.getRootPane().setDefaultButton( ok );
        apply.addActionListener(new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                onApply();
            }
        });
        ok.addActionListener(new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                onOk();
            }
        });
        cancel.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                closeDialog();
            }
        });

        // setting same preferred size of both ok and cancel button 
        int maxWidth = Math.max(cancel.getPreferredSize().width, ok.getPreferredSize().width);
        cancel.setPreferredSize( new java.awt.Dimension(maxWidth, ok.getPreferredSize().height) );
        ok.setPreferredSize( new java.awt.Dimension(maxWidth, ok.getPreferredSize().height) );

        JPanel buttonPanel2 = new JPanel(new GridBagLayout());
        // Only Apply has horizontal weight, so it takes the spare width. Because it is anchored at
        // its line end, it pushes all three buttons to the right edge.
        buttonPanel2.add(apply, new GridBagConstraints(
                0, 0, 1, 1, 1, 0,
                GridBagConstraints.LINE_END,
                GridBagConstraints.NONE,
                new Insets(17, 0, 11, 5), 0, 0));

        buttonPanel2.add(ok, new GridBagConstraints(
                1, 0, 1, 1, 0, 0,
                GridBagConstraints.LINE_END,
                GridBagConstraints.NONE,
                new Insets(17, 0, 11, 5), 0, 0));
        buttonPanel2.add(cancel, new GridBagConstraints(
                2, 0, 1, 1, 0, 0,
                GridBagConstraints.LINE_END,
                GridBagConstraints.NONE,
                new Insets(17, 0, 11, 2), 0, 0));
        return buttonPanel2;
    }

    private JTabbedPane createTabs() {
        JTabbedPane tabbedPane = new JTabbedPane();
        Icon timeDimensionsIcon = ResourceLoader.loadIcon( "clock.gif" ); // NO PACKAGE
        JComponent panel1 = createTimeDimensionsPanel();
        tabbedPane.addTab( I18N.get("GUI").getString("Olap.TimeDimensions"), timeDimensionsIcon, panel1,
                          I18N.get("GUI").getString("OlapDatabasePropertiesDialog.SetTimeDimensions"));
        tabbedPane.setMnemonicAt(0, KeyEvent.VK_T);

        JComponent panel2 = createDefaultElementsPanel();
        Icon defaultElementsIcon = ResourceLoader.loadIcon("palo/member.png");
        tabbedPane.addTab( I18N.get("GUI").getString("Olap.DefaultElements"), defaultElementsIcon, panel2,
                          I18N.get("GUI").getString("OlapDatabasePropertiesDialog.SetDefaultElements"));
        tabbedPane.setMnemonicAt(1, KeyEvent.VK_D);
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        return tabbedPane;
    }

    private JComponent createDefaultElementsPanel() {
        JPanel panel = new JPanel(false);
        panel.setLayout(new BorderLayout());
        JLabel label = new DecisiveLabel();
        label.setText( I18N.get("GUI").getString("OlapDatabasePropertiesDialog.SelectDefaultElements") );
        defaultElementsPanel = new DimensionTreePanel();
        panel.add(label, BorderLayout.NORTH);
        panel.add(defaultElementsPanel, BorderLayout.CENTER);
        return panel;
    }

    private JComponent createTimeDimensionsPanel() {
        JPanel panel = new JPanel(false);
        panel.setLayout(new BorderLayout());

        JLabel label = new DecisiveLabel();
        label.setText( I18N.get("GUI").getString("OlapDatabasePropertiesDialog.SelectTimeDimensions") );
        timeDimensionsPanel = new OlapExplorerPanel();

        panel.add(label, BorderLayout.NORTH);
        panel.add(timeDimensionsPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Because the dialog is modal, setVisible blocks until dispose is called by OK, Cancel, Escape
     * or the window close. Only then is the result read.
     */
    public int showDialog() {
        this.pack();
        this.setLocation( WindowUtils.getPointForCentering(this) );
        this.setVisible(true);
        return result;
    }

    private void closeDialog() {
        dispose();
    }

    /**
     * Saves both tabs and keeps the dialog open for further edits.
     */
    private void onApply() {
        result = 1;
        saveTimeDimensions();
        saveDefaultElements();
    }

    /**
     * Does the same saves as Apply and then closes. Result 2 tells the caller that OK was used.
     */
    private void onOk() {
        result = 2;
        saveTimeDimensions();
        saveDefaultElements();
        dispose();
    }

    /**
     * Rewrites the default elements of each dimension from the flags. For elements x, y and z with
     * flags false, true and true, the info gets y and z. Each dimension's list is replaced, so
     * clearing every flag stores an empty array.
     */
    private void saveDefaultElements() {

        if( dimensionSelections == null || dimensionSelections.length == 0 ) return;
        CubeInfo info = olap.getExplorer().getCubeInfo( cube );
        for (int i = 0; i < dimensionSelections.length; i++) {
            DimensionTreePanel.DimensionSelection s = dimensionSelections[i];
            List elements = new ArrayList();
            for( int j = 0; j < s.elements.length; ++j ) {
                if( s.selected[j] )
                    elements.add( s.elements[j] );
            }
            info.setElementsFor( s.dimension, (Element[]) elements.toArray(new Element[elements.size()]) );
            info.setChanged( true );
        }
    }

    private void saveTimeDimensions() {
        // This runs even when loadSettings returned early. A missing cube info means nothing is
        // written here.
        CubeInfo info = olap.getExplorer().getCubeInfo( cube );
        if( info == null ) return;
        List sel = timeDimensionsPanel.getSelectedDimensions();
        List timeDims = new ArrayList();
        for (Object anSel : sel) {
            if (anSel instanceof Dimension) {
                timeDims.add(anSel);
            }
        }
        // Only Dimension objects from the panel's selection are stored, and they replace the
        // previous time dimensions.
        info.setDimensions( (Dimension[]) timeDims.toArray(new Dimension[timeDims.size()]) );
        info.setChanged( true );
    }
}
