/*
 * Shows a parameter list element as an editable panel on a cockpit sheet and writes edited values
 * back into the model. setAbstraction attaches a property listener to the list. refresh then
 * builds one name label and one text field per factor reference, and attaches the same listener to
 * each of those factors so any change rebuilds the rows. Pressing Enter in a field calls setValue,
 * which parses the text, stores it in one undo transaction and tells the cockpit tool about the
 * enclosing cockpit. Mouse handlers on the outer and header panels open the colour popup on a
 * right click and otherwise drag the panel, saving each new position through its own undo
 * transaction.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation.parameters;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.simcockpit.Cockpit;
import de.fenmedor.gui.tools.simcockpit.PopupMenuProvider;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Inputlist;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Shows a parameter list (Inputlist) on a cockpit: one row per referenced factor with its name and
 * its value. Entering a value sets the factor's manual formula (input factors) or its initial
 * value (levels) in one undo step and tells the cockpit tool, so the simulation follows.
 */
public class ParamlistControl extends AbstractSheet implements Cockpit {

    /**
     * Null until setAbstraction receives an Inputlist; the mouse handlers and refresh return early
     * while it is null.
     */
    Inputlist inputlist;
    private final ScreenState2 screenState;

    final JPanel mainPanel;
    JPanel headerPanel;
    JPanel listPanel;
    JPanel namePanel;
    JPanel tablePanel;
    JPanel sliderPanel;
    JPanel valuePanel;
    JPanel buttonPanel;
    JPanel footerPanel;
    JPanel handlePanel;
    JLabel titleLabel;
    JLabel nameLabel;

    private final ContextMenu contextMenu;
    private final ParamlistPopupMenu popupMenu;
    /**
     * Factors that currently carry the listener, kept so refresh and dispose can detach them
     * again.
     */
    private final List factorLabels = new ArrayList();
    /**
     * Press position within the pressed component, stored by mousePressed and used as the offset
     * for every following drag event.
     */
    private final Point dragOrigin = new Point(0, 0);

    /**
     * Shared by the list and all shown factors; any property change of any of them rebuilds the
     * whole view rather than one row.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            refresh(null);
        }
    };

    private final MouseAdapter mouseHandler = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            if (inputlist == null) {
                return;
            }
            if (MouseUtilities.isPopupOrRightClick(e)) {
                e.consume();
                // The popup gets the list as its selection and opens at the click point inside the
                // clicked component.
                popupMenu.setSelection(inputlist);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            } else {
                dragOrigin.x = e.getX();
                dragOrigin.y = e.getY();
            }
        }
    };

    private final MouseMotionAdapter mouseMotionHandler = new MouseMotionAdapter() {
        @Override
        public void mouseDragged(MouseEvent e) {
            // Right-button drags and lists outside any undo storage never move the panel.
            if (inputlist == null || inputlist.getStorage() == null || MouseUtilities.isPopupOrRightClick(e)) {
                return;
            }
            // New position is the stored position plus the mouse movement since the press: with
            // xpos 100, a press at x 10 and a drag event at x 25, newX is 115.
            int newX = inputlist.getXpos() + e.getX() - dragOrigin.x;
            int newY = inputlist.getYpos() + e.getY() - dragOrigin.y;
            // Each drag event opens and ends its own undo transaction, so one long drag produces
            // many position edits.
            UndoTransaction tx = inputlist.getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.changeManipulatorPosition"), true);
            try {
                // The Swing bounds and the model position change together; width and height are
                // taken unchanged from the model.
                mainPanel.setBounds(newX, newY, inputlist.getWidth(), inputlist.getHeight());
                inputlist.setXpos(newX);
                inputlist.setYpos(newY);
            } catch (Throwable t) {
                // A failure aborts the transaction; end still runs in finally, so the transaction
                // is closed either way.
                tx.abort(t, "ParamlistControl.changePosition");
            } finally {
                tx.end();
            }
        }
    };

    public ParamlistControl(SheetTool tool, ScreenState2 screenState) {
        super(tool);
        this.screenState = screenState;
        mainPanel = createPresentation();
        // Created after createPresentation, because ContextMenu reads mainPanel as its dialog
        // parent when it is constructed and would otherwise get null.
        contextMenu = new ContextMenu();
        popupMenu = new ParamlistPopupMenu(screenState, this);
        // The create methods build new items on each call, so this popup gets its own items beside
        // those the context menu added to itself.
        popupMenu.add(contextMenu.createBackgroundItem());
        popupMenu.add(contextMenu.createForegroundItem());
    }

    private JPanel createPresentation() {
        JPanel panel = new JPanel(new BorderLayout());
        headerPanel = new JPanel(new BorderLayout());
        // The title shows the generic list name; the element's own name goes into nameLabel on
        // refresh.
        titleLabel = new JLabel(I18N.get("Glossary").getString("Inputlist.defaultName"), SwingConstants.CENTER);
        titleLabel.setFont(GuiUtilities.getDefaultFont());
        nameLabel = new JLabel("", SwingConstants.CENTER);
        headerPanel.add(titleLabel, BorderLayout.NORTH);
        headerPanel.add(nameLabel, BorderLayout.SOUTH);
        panel.add(headerPanel, BorderLayout.NORTH);

        listPanel = new JPanel(new BorderLayout());
        // Name, slider and value columns are one-column grids with any number of rows, so they
        // line up only while each gets exactly one component per factor.
        namePanel = new JPanel(new GridLayout(0, 1));
        tablePanel = new JPanel(new BorderLayout());
        sliderPanel = new JPanel(new GridLayout(0, 1));
        valuePanel = new JPanel(new GridLayout(0, 1));
        tablePanel.add(sliderPanel, BorderLayout.CENTER);
        tablePanel.add(valuePanel, BorderLayout.EAST);
        listPanel.add(namePanel, BorderLayout.WEST);
        listPanel.add(tablePanel, BorderLayout.CENTER);
        panel.add(listPanel, BorderLayout.CENTER);

        footerPanel = new JPanel(new BorderLayout());
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        handlePanel = new JPanel();
        footerPanel.add(buttonPanel, BorderLayout.CENTER);
        footerPanel.add(handlePanel, BorderLayout.EAST);
        panel.add(footerPanel, BorderLayout.SOUTH);
        // Borrows a text field's border to frame the panel.
        panel.setBorder(new JTextField().getBorder());

        // Both the outer panel and the header get the press and drag handlers, so either can start
        // a move or open the popup.
        panel.addMouseListener(mouseHandler);
        panel.addMouseMotionListener(mouseMotionHandler);
        headerPanel.addMouseListener(mouseHandler);
        headerPanel.addMouseMotionListener(mouseMotionHandler);
        return panel;
    }

    public Object getAbstraction() {
        return inputlist;
    }

    /**
     * Detaches from the previous list first so its changes stop rebuilding this view; the new list
     * is not drawn until refresh is called.
     */
    public void setAbstraction(Object abstraction) {
        if (inputlist != null) {
            inputlist.removePropertyChangeListener(listener);
        }
        if (abstraction instanceof Inputlist) {
            inputlist = (Inputlist) abstraction;
            inputlist.addPropertyChangeListener(listener);
        }
    }

    /** Rebuilds one row per referenced factor. */
    public void refresh(Object parameter) {
        if (inputlist == null) {
            return;
        }
        nameLabel.setText(inputlist.getName());
        namePanel.removeAll();
        sliderPanel.removeAll();
        valuePanel.removeAll();
        // Old factors are detached before the list is cleared, since the loop below attaches the
        // listener again to each factor it shows; otherwise factors dropped from the list would
        // keep rebuilding this view.
        for (int i = 0; i < factorLabels.size(); i++) {
            ((Factor) factorLabels.get(i)).removePropertyChangeListener(listener);
        }
        factorLabels.clear();
        List refs = inputlist.getRefs();
        // A null reference list gives an empty table; references that are not factors get no row.
        for (int i = 0; refs != null && i < refs.size(); i++) {
            if (!(refs.get(i) instanceof Factor)) {
                continue;
            }
            final Factor factor = (Factor) refs.get(i);
            factor.addPropertyChangeListener(listener);
            factorLabels.add(factor);
            namePanel.add(new JLabel(factor.getNameForDisplay() + " [" + factor.getUnit() + "]"));
            // Empty placeholder keeps the slider column's row count equal to the name and value
            // columns.
            sliderPanel.add(new JLabel());
            // The field starts with getValue's text, eight columns wide; its action listener fires
            // when Enter is pressed.
            final JTextField field = new JTextField(getValue(factor), 8);
            field.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setValue(factor, field.getText());
                }
            });
            valuePanel.add(field);
        }
        setColors();
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    private String getValue(Factor factor) {
        // Levels show their initial value, so 2.5 appears as "2.5"; other factors show their
        // formula text, or an empty field when there is none.
        if ("level".equals(factor.getType())) {
            return Double.toString(factor.getInitialValue());
        }
        return factor.getFormulaText() == null ? "" : factor.getFormulaText();
    }

    /**
     * Stores the typed number in the factor as the manipulators do: levels get an initial value,
     * other factors a manual formula holding the number. Text that is no number is ignored.
     */
    void setValue(Factor factor, String text) {
        double value;
        try {
            // Leading and trailing blanks are allowed: " 2.5 " parses to 2.5.
            value = Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            // Unparsable text such as "abc" rebuilds the rows, which puts the stored value back
            // into the field.
            refresh(null);
            return;
        }
        UndoStorage storage = factor.getStorage();
        // A factor outside any undo storage is left unchanged, and the typed text stays in the
        // field.
        if (storage == null) {
            return;
        }
        String undoString = I18N.get("Undo").getString("UndoableEdit.alterValue");
        UndoTransaction tx = storage.createEdit(undoString, true);
        try {
            if ("level".equals(factor.getType())) {
                factor.setInitialValue(value);
            } else {
                // A non-level factor becomes a manual formula whose text is the number rewritten
                // by Double.toString, so typing "3" stores "3.0".
                factor.setFormulaType("manual");
                factor.setFormulaText(Double.toString(value));
            }
            // The cockpit tool is told inside the same transaction, and only when both the
            // enclosing cockpit and the tool are found.
            SimCockpit sc = (SimCockpit) inputlist.getAncestorByClass(SimCockpit.class);
            AbstractMultiSheetTool tool = (AbstractMultiSheetTool) screenState.getMethods().findTool("SimCockpitTool");
            if (sc != null && tool != null) {
                tool.elementChanged(sc);
            }
        } catch (Exception ex) {
            // Any failure, including one while telling the tool, aborts the whole edit; end runs
            // in finally either way.
            tx.abort(ex, undoString);
        } finally {
            tx.end();
        }
    }

    private void setColors() {
        // All ten panels take the list's background colour; a null colour leaves each current
        // background as it is.
        JComponent[] parts = { mainPanel, headerPanel, listPanel, namePanel, tablePanel,
                sliderPanel, valuePanel, buttonPanel, footerPanel, handlePanel };
        for (int i = 0; i < parts.length; i++) {
            if (inputlist.getColor() != null) {
                parts[i].setBackground(inputlist.getColor());
            }
        }
        // Only the title and name labels take the font colour; the row labels and fields keep
        // their own.
        if (inputlist.getFontcolor() != null) {
            titleLabel.setForeground(inputlist.getFontcolor());
            nameLabel.setForeground(inputlist.getFontcolor());
        }
    }

    public JComponent getPresentation() {
        return mainPanel;
    }

    /**
     * Detaches from the list and every listed factor, so their later changes no longer call
     * refresh on this view.
     */
    public void dispose() {
        if (inputlist != null) {
            inputlist.removePropertyChangeListener(listener);
        }
        for (int i = 0; i < factorLabels.size(); i++) {
            ((Factor) factorLabels.get(i)).removePropertyChangeListener(listener);
        }
    }

    public void setSelection(Object selection) {
        // The control has no sub-selection; both selection accessors throw on every call.
        throw new UnsupportedOperationException("Not available: " + getClass().getName() + " is a leaf");
    }

    public Object getSelection() {
        throw new UnsupportedOperationException("Not available: " + getClass().getName() + " is a leaf");
    }

    public PopupMenuProvider getPopupMenu() {
        // Returns the colour menu, not the right-click popup that carries the list as its
        // selection.
        return contextMenu;
    }

    /** Colour menu of the parameter list. */
    class ContextMenu extends JPopupMenu implements PopupMenuProvider {
        /**
         * State handed along with this menu to the colour actions: the owning control, the parent
         * component for dialogs and the chooser title.
         */
        final ParamlistControl owner = ParamlistControl.this;
        final Component dialogParent = mainPanel;
        final String title = I18N.get("GUI").getString("SimCockpitTextControl.colorChooserTitle");

        ContextMenu() {
            add(createBackgroundItem());
            add(createForegroundItem());
        }

        /**
         * Each call wraps a fresh action in a new item, so the same menu can supply items to
         * several menus.
         */
        public JMenuItem createBackgroundItem() {
            return new DecisiveMenuItem(new BackgroundColorAction(this, "SimCockpitTextControl.backgroundItem"));
        }

        public JMenuItem createForegroundItem() {
            return new DecisiveMenuItem(new FontColorAction(this, "SimCockpitTextControl.foregroundItem"));
        }
    }
}
