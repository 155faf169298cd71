/*
 * Shows a modal dialog with a checkbox tree of factors and Select all, Deselect all, OK and Cancel
 * buttons. The caller calls setFactors and then showDialog. showDialog blocks until the dialog is
 * disposed and returns 2 for OK, or 0 for Cancel, Escape or closing the window. The chosen checks
 * are not returned. FactorSelectionTree writes them into the selectionStates array the caller
 * passed to setFactors, so the caller reads that same array after showDialog returns.
 */
package de.fenmedor.gui.tools.olap.explorer;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Factor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.jdesktop.swingx.util.WindowUtils;

class FactorSelectionDialog extends JDialog {
    private FactorSelectionTree factorTree;
    // 0 when cancelled, 2 when confirmed with OK
    private int result = 0;

    /**
     * The third argument to super makes the dialog modal, so setVisible in showDialog does not
     * return until dispose is called.
     */
    public FactorSelectionDialog(Frame frame, String title) {
        super(frame, title, true);
        buildLayout();
    }

    /**
     * pack must come before centering, because getPointForCentering works from the packed size.
     * Only onOk sets result to 2, so closing through the window frame leaves the initial 0.
     */
    public int showDialog() {
        pack();
        Point location = WindowUtils.getPointForCentering(this);
        setLocation(location);
        this.setVisible(true);
        return result;
    }

    /**
     * The arrays are handed on without copying. The tree keeps the selectionStates reference and
     * updates it on every click and on select or deselect all.
     */
    public void setFactors(Factor[] factors, boolean[] selectionStates, boolean[] selectable) {
        factorTree.setFactors(factors, selectionStates, selectable);
    }

    private void buildLayout() {
        setResizable(false);
        // Closing the window disposes it without calling onCancel. showDialog still returns,
        // because dispose ends the modal wait.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        factorTree = new FactorSelectionTree();
        JPanel buttons = createButtonPanel();

        // Columns are a 5dlu margin, a 250dlu content column and a 5dlu margin. Rows are a margin,
        // the scrolling tree, the button panel and a margin. Both components go in column 2.
        final FormLayout layout = new FormLayout(
                "5dlu,250dlu,5dlu",
                "5dlu,pref,pref,5dlu");
        final CellConstraints constraints = new CellConstraints();
        PanelBuilder panelBuilder = new PanelBuilder(layout);
        panelBuilder.add(new JScrollPane(factorTree), constraints.xy(2, 2));
        panelBuilder.add(buttons, constraints.xy(2, 3));

        add(panelBuilder.getPanel());

        // Escape is registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so it cancels no
        // matter which child has focus.
        final KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        ActionListener cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        };
        getRootPane().registerKeyboardAction(cancelListener, esc, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private JPanel createButtonPanel() {
        JButton selectAll = new JButton(I18N.get("GUI").getString("GUI.SelectAll"));
        JButton deselectAll = new JButton(I18N.get("GUI").getString("GUI.DeselectAll"));
        JButton ok = new JButton(I18N.get("GUI").getString("DecisiveDialog.OK.buttontext"));
        JButton cancel = new JButton(I18N.get("GUI").getString("DecisiveDialog.Cancel.ButtonLabel"));

        // Enter anywhere in the dialog triggers OK through the default button.
        getRootPane().setDefaultButton(ok);

        selectAll.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onSelectAll();
                    }
                }
        );

        deselectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onDeselectAll();
            }
        });

        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });

        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        // OK and Cancel get the wider of their two preferred widths and OK's height. For example,
        // Cancel at 80 and OK at 50 both become 80 wide. The select buttons keep their natural
        // sizes.
        final int width = Math.max(cancel.getPreferredSize().width, ok.getPreferredSize().width);
        final int height = ok.getPreferredSize().height;

        cancel.setPreferredSize(new Dimension(width, height));
        ok.setPreferredSize(new Dimension(width, height));

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        // All four cells have weightx 1.0 and anchor LINE_END, so extra width is shared and each
        // button sits at the right of its cell. The insets are 17 top, 11 bottom and 5 right.
        buttonPanel.add(selectAll, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(17, 0, 11, 5), 0, 0));
        buttonPanel.add(deselectAll, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(17, 0, 11, 5), 0, 0));
        buttonPanel.add(ok, new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(17, 0, 11, 5), 0, 0));
        buttonPanel.add(cancel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(17, 0, 11, 5), 0, 0));
        return buttonPanel;
    }

    protected void onDeselectAll() {
        factorTree.deselectAll();
    }

    protected void onSelectAll() {
        factorTree.selectAll();
    }

    protected void onCancel() {
        // Setting result before dispose matters: dispose releases the blocked setVisible, and
        // showDialog then returns this value.
        result = 0;
        dispose();
    }

    protected void onOk() {
        result = 2;
        dispose();
    }
}
