/*
 * Modal dialog that edits the CubeSelection registered in the Olap object for one cube. The
 * constructor builds two tabs and then fills them from that selection: a DimensionSelectionPanel
 * with the cube's dimensions split into unselected and selected ones, and a DimensionExplorerPanel
 * with per-dimension element flags. Apply and OK write the panel state back into the same
 * CubeSelection and mark it dirty, and OK also closes the dialog. Cancel, Escape and the window
 * close button only dispose it. showDialog blocks until the dialog is disposed and returns the
 * code of the last action.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.swing.AppLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapHelper;
import de.fenmedor.methods.olap.info.CubeSelection;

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

import org.jdesktop.swingx.util.WindowUtils;
import org.palo.api.Cube;
import org.palo.api.Dimension;
import org.palo.api.Element;

/**
 * A dialog that displays selector panels for time dimensions and default
 * cube elements.
 */
public class DimensionSettingsDialog
        extends JDialog {

    // 0: closed without applying, 1: applied, 2: confirmed with OK
    private int result = 0;

    /**
     * Created by createTimeDimensionsTab; its selected items become the cube selection's
     * dimensions when the settings are applied.
     */
    private DimensionSelectionPanel timeDimensionPanel;

    private DimensionExplorerPanel defaultElementPanel;

    /**
     * Per-dimension element arrays with parallel selected flags; stays null when populate finds no
     * cube selection or no dimensions, which makes applyElementSelections do nothing.
     */
    private DimensionTreePanel.DimensionSelection[] elementSelections;

    /**
     * Holds the cube-to-CubeSelection map that populate reads from and both apply methods write
     * to.
     */
    private final Olap olap;

    private final Cube cube;

    public DimensionSettingsDialog( final Frame owner, final String title, final Olap olap, final Cube cube ) {
        super( owner, title, true );
        this.cube = cube;
        this.olap = olap;
        // initLayout must run first, because it creates the two panel fields that populate fills.
        initLayout();
        populate();
    }

    private void populate() {
        final Dimension[] dims = OlapHelper.getCubeDimensions( cube );
        final CubeSelection cs = olap.getCubeSelections().get( cube );
        // Without a registered selection both tabs stay empty and elementSelections stays null.
        if ( cs == null ) {
            return;
        }
        // A cube without dimensions likewise leaves both tabs empty.
        if ( (dims == null) || (dims.length == 0) ) {
            return;
        }

        List<Dimension> timeDimensions = new ArrayList<Dimension>();
        final List<Dimension> selectedDims = new ArrayList<Dimension>( cs.selectedDimensions() );
        timeDimensions.addAll( Arrays.asList( dims ) );
        // The first list holds the cube's dimensions not yet in the selection, and the second
        // holds the selected ones; for dimensions A, B, C with B selected this gives [A, C] and
        // [B].
        timeDimensions.removeAll( selectedDims );
        timeDimensionPanel.setDimensions( timeDimensions, selectedDims );

        // populate dimension explorer panel for default elements
        final List<DimensionTreePanel.DimensionSelection> temp = new ArrayList<DimensionTreePanel.DimensionSelection>();
        for ( int i = 0; i < dims.length; i++ ) {
            final DimensionTreePanel.DimensionSelection dw = new DimensionTreePanel.DimensionSelection();
            temp.add( dw );
            dw.dimension = dims[i];
            dw.elements = dw.dimension.getElements();
            // The flags run parallel to the elements array and start out false.
            dw.selected = new boolean[dw.elements.length];
            List<Element> tempSel = cs.selectedElements( dw.dimension );
            // If the selection has no element list for this dimension, every flag stays false;
            // otherwise an element is flagged when that list contains it.
            for ( int x = 0; (tempSel != null) && (x < dw.selected.length); x++ ) {
                dw.selected[x] = tempSel.contains( dw.elements[x] );
            }
        }
        elementSelections = temp.toArray( new DimensionTreePanel.DimensionSelection[temp.size()] );
        // The array is handed to the panel, not copied here, and applyElementSelections later
        // reads its selected flags.
        defaultElementPanel.setDimensions( elementSelections, cs );
    }

    /**
     * Initializes the layout of this dialog.
     */
    private void initLayout() {
        setResizable( false );
        // Closing the window through its decoration disposes the dialog without touching result.
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        setLayout( new BorderLayout() );

        add( createTabs(), BorderLayout.CENTER );
        add( createButtonPanel(), BorderLayout.SOUTH );

        final KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        final ActionListener cancelListener = new ActionListener() {

            public void actionPerformed( final ActionEvent e ) {
                cancel();
            }
        };
        // Escape closes the dialog like Cancel whenever the dialog window has focus.
        this.getRootPane().registerKeyboardAction( cancelListener, escape, JPanel.WHEN_IN_FOCUSED_WINDOW );
    }

    /**
     * Creates the panel with the buttons used to confirm or cancel the dialog.
     */
    private JPanel createButtonPanel() {
        final JButton apply = new JButton( I18N.get( "GUI" ).getString( "GUI.Apply" ) );
        final JButton ok = new JButton( I18N.get( "GUI" ).getString( "DecisiveDialog.OK.buttontext" ) );
        final JButton cancel = new JButton( I18N.get( "GUI" ).getString( "DecisiveDialog.Cancel.ButtonLabel" ) );

        // Pressing Enter triggers OK, which applies the settings and closes the dialog.
        getRootPane().setDefaultButton( ok );

        apply.addActionListener( new ActionListener() {

            public void actionPerformed( final ActionEvent e ) {
                confirmApply();
            }
        } );

        ok.addActionListener( new ActionListener() {

            public void actionPerformed( final ActionEvent e ) {
                confirmOk();
            }
        } );

        cancel.addActionListener( new ActionListener() {

            public void actionPerformed( final ActionEvent e ) {
                cancel();
            }
        } );

        // OK and Cancel are widened to the larger of their two preferred widths, so 60 and 80
        // pixels both become 80; Apply keeps its own size.
        final int maxWidth = Math.max( cancel.getPreferredSize().width, ok.getPreferredSize().width );

        cancel.setPreferredSize( new java.awt.Dimension( maxWidth, ok.getPreferredSize().height ) );
        ok.setPreferredSize( new java.awt.Dimension( maxWidth, ok.getPreferredSize().height ) );

        final JPanel buttonPanel = new JPanel( new java.awt.GridBagLayout() );

        // A weight of 1.0 makes Apply's cell take up all extra width, and LINE_END then pushes the
        // three buttons to the right edge.
        buttonPanel.add( apply,
                new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                        new Insets( 17, 0, 11, 5 ), 0, 0 ) );

        buttonPanel.add( ok,
                new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                        new Insets( 17, 0, 11, 5 ), 0, 0 ) );

        buttonPanel.add( cancel,
                new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                        new Insets( 17, 0, 11, 2 ), 0, 0 ) );

        return buttonPanel;
    }

    /**
     * Creates the tab pane with the tabs "Time Dimensions" and "Default Elements".
     */
    private JTabbedPane createTabs() {
        final JTabbedPane tabs = new JTabbedPane();

        final Icon clockIcon = ResourceLoader.loadIcon( "clock.gif" );
        final JComponent timeDimensionTab = createTimeDimensionsTab();
        tabs.addTab( I18N.get( "GUI" ).getString( "Olap.TimeDimensions" ), clockIcon, timeDimensionTab, I18N.get(
                "GUI" ).getString( "OlapDatabasePropertiesDialog.SetTimeDimensions" ) );
        // The mnemonic indexes follow the addTab order, so reordering the tabs means changing 0
        // and 1 here.
        tabs.setMnemonicAt( 0, KeyEvent.VK_T );

        final JComponent defaultElementTab = createDefaultElementsTab();
        final Icon elementIcon = ResourceLoader.loadIcon( "palo/member.png" );
        tabs.addTab( I18N.get( "GUI" ).getString( "Olap.DefaultElements" ), elementIcon, defaultElementTab, I18N.get(
                "GUI" ).getString( "OlapDatabasePropertiesDialog.SetDefaultElements" ) );
        tabs.setMnemonicAt( 1, KeyEvent.VK_D );
        tabs.setTabLayoutPolicy( JTabbedPane.SCROLL_TAB_LAYOUT );
        return tabs;
    }

    private JComponent createDefaultElementsTab() {
        final JPanel tab = new JPanel( false );
        tab.setLayout( new BorderLayout() );

        // label
        final JLabel label = new AppLabel();
        label.setText( I18N.get( "GUI" ).getString( "OlapDatabasePropertiesDialog.SelectDefaultElements" ) );

        // content
        defaultElementPanel = new DimensionExplorerPanel();

        tab.add( label, BorderLayout.NORTH );
        tab.add( defaultElementPanel, BorderLayout.CENTER );

        return tab;
    }

    private JComponent createTimeDimensionsTab() {
        final JPanel tab = new JPanel( false );
        tab.setLayout( new BorderLayout() );

        // label
        final JLabel label = new AppLabel();
        label.setText( I18N.get( "GUI" ).getString( "OlapDatabasePropertiesDialog.SelectTimeDimensions" ) );

        timeDimensionPanel = new DimensionSelectionPanel();

        tab.add( label, BorderLayout.NORTH );
        tab.add( timeDimensionPanel, BorderLayout.CENTER );

        return tab;
    }

    /**
     * Shows the dialog. The method will block until the user leaves the dialog by
     * pressing the OK or cancel buttons.
     *
     * @return A value indicating the button the user pressed.
     */
    public int showDialog() {
        pack();
        setLocation( WindowUtils.getPointForCentering( this ) );
        // Because the dialog is modal, this call blocks until dispose is called by OK, Cancel,
        // Escape or the window close button.
        setVisible( true );
        // Returns 0 if nothing was applied, 1 if Apply was used last, and 2 after OK; Apply
        // followed by Cancel still returns 1, because cancel never resets result.
        return result;
    }

    /**
     * Called when the user presses the cancel button. Just closes the dialog.
     */
    private void cancel() {
        // Changes already written by an earlier Apply stay in the cube selection.
        dispose();
    }

    /**
     * Called when the user presses the apply button. Commits the settings and
     * leaves the dialog open.
     */
    private void confirmApply() {
        // result is set before applying, so an exception thrown while applying still leaves the
        // code at 1.
        result = 1;
        applyTimeDimensions();
        applyElementSelections();
    }

    /**
     * Called when the user presses the OK button. Commits the settings and
     * closes the dialog.
     */
    private void confirmOk() {
        result = 2;
        applyTimeDimensions();
        applyElementSelections();
        // Dispose comes last, so showDialog returns only after both settings have been written.
        dispose();
    }

    /**
     * Applies changed element selections.
     */
    private void applyElementSelections() {
        // Null or empty when populate returned early, in which case nothing is written.
        if ( (elementSelections != null) && (elementSelections.length != 0) ) {
            final CubeSelection cs = olap.getCubeSelections().get( cube );
            for ( int i = 0; i < elementSelections.length; i++ ) {
                final DimensionTreePanel.DimensionSelection e = elementSelections[i];
                final List<Element> eles = new ArrayList<Element>();
                // Collects the flagged elements in element order; elements x, y, z with flags
                // true, false, true give x, z.
                for ( int j = 0; j < e.elements.length; j++ ) {
                    if ( e.selected[j] ) {
                        eles.add( e.elements[j] );
                    }
                }
                // Every dimension's element list is overwritten and marked dirty, whether or not
                // the user changed it.
                cs.setElements( e.dimension, eles.toArray( new Element[eles.size()] ) );
                cs.setDirty( true );
            }
        }
    }

    /**
     * Applies changed time dimension selections.
     */
    private void applyTimeDimensions() {
        // Nothing is applied when no cube selection is registered for the cube.
        final CubeSelection cs = olap.getCubeSelections().get( cube );
        if ( cs == null ) {
            return;
        }
        final List<?> selection = timeDimensionPanel.getSelectedItems();
        final List<Dimension> dimensions = new ArrayList<Dimension>();
        // Only Dimension items are kept and anything else the panel returns is ignored; an empty
        // selection clears the cube selection's dimensions.
        for ( final Object object : selection ) {
            if ( object instanceof Dimension ) {
                dimensions.add( (Dimension)object );
            }
        }
        // Replaces the whole dimension list and marks the selection dirty even when nothing
        // changed.
        cs.setDimensions( dimensions.toArray( new Dimension[dimensions.size()] ) );
        cs.setDirty( true );
    }
}
