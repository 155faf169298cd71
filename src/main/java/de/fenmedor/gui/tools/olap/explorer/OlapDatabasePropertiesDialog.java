/*
 * Modal dialog for editing a database's OLAP info in two tabs: which dimensions are time
 * dimensions, and which elements of each dimension are defaults. The constructor builds the
 * widgets and then fills them from the cached OlapInfo. Apply and OK write both tabs back to the
 * same OlapInfo and mark it modified, and OK also closes. showDialog blocks until the dialog is
 * disposed and returns 0 if nothing was applied, 1 if Apply was the last write, and 2 after OK.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.Resources;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapHelper;
import de.fenmedor.methods.olap.info.OlapInfo;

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
import java.util.Iterator;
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
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;

public class OlapDatabasePropertiesDialog extends JDialog {

  /**
   * Never reset: pressing Apply and then Cancel or Escape still returns 1.
   */
  private int result = 0;
  private Database database;
  private DimensionSelectorPanel timeDimensionPanel;
  private DefaultElementsPanel defaultElementsPanel;
  private Olap olap;
  /**
   * Null when the database has no dimensions; applyElements checks for this.
   */
  private DimensionElementState[] dimensionStates;


  /**
   * Creates a new instance of this dialog.
   */
  public OlapDatabasePropertiesDialog(Frame parent, String title, Olap olap, Database database) {
    super(parent, title, true);
    this.database = database;
    this.olap = olap;

    // Order matters: buildLayout creates the two panels that loadDimensions fills.
    buildLayout();
    loadDimensions();
  }

  /**
   * Load the dimensions of the database to be displayed.
   */
  private void loadDimensions() {
    Dimension[] dims = OlapHelper.getDimensions(database);
    OlapInfo info = olap.getInfoCache().getInfo(database);
    // With no dimensions both tabs stay empty and dimensionStates stays null.
    if (dims == null || dims.length == 0) {
      return;
    }

    // All dimensions minus the time ones: for dims A, B, C with time dimension B, the left list
    // gets A and C and the right list gets B.
    List excludeDims = new ArrayList();
    List timeDims = new ArrayList(info.getTimeDimensions());
    excludeDims.addAll(Arrays.asList(dims));
    excludeDims.removeAll(timeDims);
    timeDimensionPanel.setTreeContents(excludeDims, timeDims);

    // The default elements
    dimensionStates = new DimensionElementState[dims.length];
    for (int i = 0; i < dimensionStates.length; i++) {
      DimensionElementState state = new DimensionElementState();
      dimensionStates[i] = state;
      state.dimension = dims[i];
      state.elements = state.dimension.getElements();
      // Flags default to false, so an element counts as selected only if it is found in the stored
      // defaults.
      state.selected = new boolean[state.elements.length];

      // Mark the stored default elements as selected
      List serialized = info.getDefaultElements(state.dimension);
      // A null stored list leaves every flag false; matching uses the list's contains, i.e.
      // equals.
      for (int j = 0; serialized != null && j < state.selected.length; j++) {
        state.selected[j] = serialized.contains(state.elements[j]);
      }
    }
    defaultElementsPanel.setDimensions(dimensionStates, info);
  }

  private void buildLayout() {
    setResizable(false);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setLayout(new BorderLayout());

    // Main area tab pane 1st time dimensions, 2nd elements
    add(createTabs(), BorderLayout.CENTER);
    add(createButtonPanel(), BorderLayout.SOUTH);

    // Escape closes without writing anything, like Cancel.
    KeyStroke escKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    ActionListener escapeExecutor = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeDialog();
      }
    };
    getRootPane().registerKeyboardAction(escapeExecutor, escKey, JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  private JPanel createButtonPanel() {
    JButton apply = new JButton(I18N.get("GUI").getString("GUI.Apply"));
    JButton ok = new JButton(I18N.get("GUI").getString("DecisiveDialog.OK.buttontext"));
    JButton cancel = new JButton(I18N.get("GUI").getString("DecisiveDialog.Cancel.ButtonLabel"));
    // Enter triggers OK, which applies and closes.
    getRootPane().setDefaultButton(ok);
    apply.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onApply();
      }
    });

    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onOk();
      }
    });
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeDialog();
      }
    });

    // OK and Cancel share the wider of their two preferred widths; Apply keeps its own size.
    int bwidth = Math.max(cancel.getPreferredSize().width, ok.getPreferredSize().width);
    cancel.setPreferredSize(new java.awt.Dimension(bwidth, ok.getPreferredSize().height));
    ok.setPreferredSize(new java.awt.Dimension(bwidth, ok.getPreferredSize().height));
    JPanel bpanel = new JPanel(new GridBagLayout());
    Insets insets = new Insets(17, 0, 11, 5);
    // Apply's weightx of 1.0 makes its cell absorb all spare width, and with LINE_END anchoring
    // this pushes the three buttons to the trailing edge.
    bpanel.add(apply, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
    bpanel.add(ok, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
    insets = new Insets(17, 0, 11, 2);
    bpanel.add(cancel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
    return bpanel;
  }

  private JTabbedPane createTabs() {
    JTabbedPane tabPane = new JTabbedPane();
    Icon dimIcon = Resources.getIcon("clock.gif");
    JComponent panel = createTimeDimensionsPanel();
    tabPane.addTab(
        I18N.get("GUI").getString("Olap.TimeDimensions"),
        dimIcon,
        panel,
        I18N.get("GUI").getString("OlapDatabasePropertiesDialog.SetTimeDimensions"));
    // Mnemonic indexes 0 and 1 follow the order in which the tabs are added.
    tabPane.setMnemonicAt(0, KeyEvent.VK_T);
    panel = createDefaultElementsPanel();
    Icon elemsIcon = Resources.getIcon("ball.gif");
    tabPane.addTab(
        I18N.get("GUI").getString("Olap.DefaultElements"),
        elemsIcon,
        panel,
        I18N.get("GUI").getString("OlapDatabasePropertiesDialog.SetDefaultElements"));
    tabPane.setMnemonicAt(1, KeyEvent.VK_D);
    tabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    return tabPane;
  }

  private JComponent createDefaultElementsPanel() {
    JPanel panel = new JPanel(false);
    panel.setLayout(new BorderLayout());
    JLabel label = new DecisiveLabel();
    label.setText(I18N.get("GUI").getString("OlapDatabasePropertiesDialog.SelectDefaultElements"));
    defaultElementsPanel = new DefaultElementsPanel();
    panel.add(label, BorderLayout.NORTH);
    panel.add(defaultElementsPanel, BorderLayout.CENTER);
    return panel;
  }

  private JComponent createTimeDimensionsPanel() {
    JPanel panel = new JPanel(false);
    panel.setLayout(new BorderLayout());
    JLabel label = new DecisiveLabel();
    label.setText(I18N.get("GUI").getString("OlapDatabasePropertiesDialog.SelectTimeDimensions"));
    timeDimensionPanel = new DimensionSelectorPanel();
    panel.add(label, BorderLayout.NORTH);
    panel.add(timeDimensionPanel, BorderLayout.CENTER);
    return panel;
  }

  public int showDialog() {
    pack();
    java.awt.Point loc = WindowUtils.getPointForCentering(this);
    setLocation(loc);
    // The dialog is modal, so this call returns only after dispose, and result then holds the last
    // action.
    setVisible(true);
    return result;
  }

  private void closeDialog() {
    dispose();
  }

  private void onApply() {
    result = 1;
    // Both tabs are written and the dialog stays open.
    applyDimensions();
    applyElements();
  }

  private void onOk() {
    result = 2;
    applyDimensions();
    applyElements();
    closeDialog();
  }

  /**
   * Applies the selected default elements.
   */
  private void applyElements() {
    if (dimensionStates == null || dimensionStates.length == 0) {
      return;
    }
    OlapInfo info = olap.getInfoCache().getInfo(database);
    // Every dimension's defaults are overwritten, so a dimension with no marked elements gets an
    // empty array.
    for (int i = 0; i < dimensionStates.length; i++) {
      DimensionElementState state = dimensionStates[i];
      List l = new ArrayList();
      for (int j = 0; j < state.elements.length; j++) {
        // Only add the marked elements
        if (state.selected[j]) {
          l.add(state.elements[j]);
        }
      }
      info.setDefaultElements(state.dimension, (Element[]) l.toArray(new Element[l.size()]));
      info.setModified(true);
    }
  }

  private void applyDimensions() {
    OlapInfo info = olap.getInfoCache().getInfo(database);
    List l = timeDimensionPanel.getSelectedDimensions();
    List timeDims = new ArrayList();
    // Entries that are not Dimension objects are dropped; an empty selection stores an empty
    // time-dimension array.
    for (Iterator it = l.iterator(); it.hasNext();) {
      Object o = it.next();
      if (o instanceof Dimension) {
        timeDims.add((Dimension) o);
      }
    }
    info.setTimeDimensions((Dimension[]) timeDims.toArray(new Dimension[timeDims.size()]));
    info.setModified(true);
  }

}
