/*
 * Builds a sheet that shows an issue element's name in a read-only text area and, below it, a
 * scrollable list of that element's quick fix actions. The constructor lays out only the name
 * field. setAbstraction stores the element, builds the action list from getQuickFixActions and
 * then refreshes the name. The list holds one check box when the element offers exactly one
 * action, and a group of radio buttons when it offers more. When a checked button loses the focus,
 * the shared focus listener finds the action by the button's text, stores it as the selection and
 * hands it to the screen state's dialog handler.
 */
package de.fenmedor.gui.tools.quickfixes;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.IIssueElement;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class QuickfixControl extends AbstractSheet {

    /**
     * Element whose name and actions are shown. It stays null until setAbstraction runs, and the
     * focus listener and refresh skip their work while it is null.
     */
    private IIssueElement issueElement;

    /**
     * Action last chosen through the buttons or through setSelection; getSelection returns it.
     */
    private Action selectedAction;

    /**
     * Builder of the outer form. createLayout creates it, and addScrollPane reuses it to place the
     * action list.
     */
    private PanelBuilder mainPanelBuilder;

    /**
     * Builder of the action list; createButtonPanel replaces it each time the list is rebuilt.
     */
    private PanelBuilder actionPanelBuilder;

    private final ScreenState2 screenState;

    /**
     * Selects the quick fix action whose button lost the focus and passes it
     * on to the screen state.
     */
    private final FocusAdapter focusListener = new FocusAdapter() {

        @Override
        public void focusLost(FocusEvent event) {
            JComponent component = (JComponent) event.getSource();
            String actionText = "";

            if (component instanceof JRadioButton) {
                final JRadioButton radioButton = (JRadioButton) component;
                // A radio button that loses the focus while unselected selects nothing, so the
                // checked button keeps the selection.
                if (!radioButton.isSelected()) {
                    return;
                }
                actionText = radioButton.getText();
            } else if (component instanceof JCheckBox) {
                final JCheckBox checkBox = (JCheckBox) component;
                if (!checkBox.isSelected()) {
                    return;
                }
                actionText = checkBox.getText();
            }

            if (issueElement != null) {

                final Action[] quickFixActions = issueElement.getQuickFixActions();

                // Matching is by text: the first action whose name equals the button's label wins,
                // so two actions with the same name always resolve to the earlier one.
                for (int i = 0; i < quickFixActions.length; i++) {
                    final IDecisiveAction action = (IDecisiveAction) quickFixActions[i];
                    if (actionText.equals(action.getName())) {
                        setSelection(action);
                        // The dialog handler gets the same action that getSelection now returns.
                        screenState.getDialogHandler().setDecisiveAction(action);
                        return;
                    }
                }

            }
        }
    };

    /**
     * Shared by every placement in this sheet. In JGoodies Forms, xy sets this one object and
     * returns it, so each result is passed straight to add.
     */
    private final CellConstraints cellConstraints = new CellConstraints();

    /**
     * Outer panel returned by getPresentation; it is built once and later gains the action scroll
     * pane.
     */
    private final JComponent presentationPanel;

    /**
     * Shows the name of the issue element; it is not editable.
     */
    private final DecisiveTextArea nameField;

    // =========================================================================
    // CONSTRUCTORS
    // =========================================================================

    public QuickfixControl(SheetTool quickfixTool, ScreenState2 screenState) {
        super(quickfixTool);
        this.screenState = screenState;
        // The name field must exist before createLayout runs, because createLayout adds it to the
        // form.
        nameField = createNameField();
        presentationPanel = createLayout();
    }

    // =========================================================================
    // PRIVATE METHODS
    // =========================================================================

    private DecisiveTextArea createNameField() {
        DecisiveTextArea nameField = new DecisiveTextArea(10, 30, screenState);
        nameField.setEditable(false);

        return nameField;
    }

    private JComponent createLayout() {
        // Three columns with the content in the middle one; row 2 holds the name field and row 4
        // is kept for the action scroll pane.
        String columnSpec = "10dlu, 170dlu, 10dlu";
        String rowSpec = "10dlu, 70dlu, 10dlu, 126dlu";

        FormLayout layout = new FormLayout(columnSpec, rowSpec);

        mainPanelBuilder = new PanelBuilder(layout);
        mainPanelBuilder.add(nameField, cellConstraints.xy(2, 2));

        return mainPanelBuilder.getPanel();
    }

    
    /**
     * Requires a non-null issueElement, since it calls getQuickFixActions on it. A null array or
     * an empty one leaves the sheet without an action list.
     */
    private void updateActionPanel() {
        final Action[] quickFixActions = issueElement.getQuickFixActions();
        if (quickFixActions == null) {
            return;
        }

        switch (quickFixActions.length) {
        case 0:
            break;
        // A single action becomes a check box in row 4 of the action panel, the first PREF row
        // after the title.
        case 1:
            createButtonPanel(quickFixActions);
            final IDecisiveAction action = (IDecisiveAction) quickFixActions[0];
            final JCheckBox checkBox = new DecisiveCheckBox(action.getName());
            checkBox.addFocusListener(focusListener);
            actionPanelBuilder.getPanel().add(checkBox,
                    cellConstraints.xy(2, 4));

            addScrollPane();
            break;
        default:
            // The button group lets only one radio button be selected at a time. With rows 5dlu,
            // 10dlu, 5dlu followed by PREF, 10dlu per action, the PREF rows fall at 4 + 2 * i, so
            // three actions land in rows 4, 6 and 8.
            final ButtonGroup buttonGroup = new ButtonGroup();
            createButtonPanel(quickFixActions);
            for (int i = 0; i < quickFixActions.length; i++) {
                final IDecisiveAction myAction = (IDecisiveAction) quickFixActions[i];
                final JRadioButton button = new FontRadioButton(myAction.getName());
                button.addFocusListener(focusListener);
                buttonGroup.add(button);
                actionPanelBuilder.add(button, cellConstraints.xy(2,
                        4 + 2 * i));
            }

            addScrollPane();
            break;
        }

    }

    /**
     * Wraps the current action panel in a scroll pane that scrolls only vertically and puts it in
     * row 4 of the outer form. It must run after createButtonPanel and after the buttons have been
     * added.
     */
    private void addScrollPane() {
        final JScrollPane scrollPane = new JScrollPane(actionPanelBuilder
                .getPanel());
        scrollPane.setPreferredSize(new Dimension(237, 284));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        mainPanelBuilder.add(scrollPane, cellConstraints.xy(2, 4));
    }

    /**
     * Builds a fresh action panel with one PREF row and one spacer row per action after the title
     * rows. For two actions the row spec becomes "5dlu, 10dlu, 5dlu,PREF, 10dlu,PREF, 10dlu". The
     * localized bold title goes into row 2.
     */
    private void createButtonPanel(Action[] quickFixActions) {
        final int length = quickFixActions.length;
        final StringBuffer ks = new StringBuffer();
        for (int i = 0; i < length; i++) {
            ks.append(",PREF, 10dlu");
        }
        final String columnSpec = "10dlu, 170dlu, 10dlu";
        final String rowSpec = "5dlu, 10dlu, 5dlu" + ks.toString();

        FormLayout layout = new FormLayout(columnSpec, rowSpec);

        actionPanelBuilder = new PanelBuilder(layout);
        JLabel actionPanelTitle = new DecisiveLabel(I18N.get("GUI").getString(
                "QuickfixControl.actionPanel.title"));
        actionPanelTitle.setFont(GuiUtilities.getDefaultFont().deriveFont(
                Font.BOLD));
        actionPanelBuilder.getPanel().add(actionPanelTitle,
                cellConstraints.xy(2, 2));

    }

    // =========================================================================
    // PUBLIC METHODS
    // =========================================================================

    public void dispose() {
    }

    /**
     * Any argument that is not an Action fails the cast with a ClassCastException; null clears the
     * selection.
     */
    public void setSelection(Object selection) {
        selectedAction = (Action) selection;
    }

    public Object getSelection() {
        return selectedAction;
    }

    public Object getAbstraction() {
        return issueElement;
    }

    /**
     * The argument must be an IIssueElement. The action list is rebuilt from the new element's
     * actions before the view is refreshed.
     */
    public void setAbstraction(Object abstraction) {
        issueElement = (IIssueElement) abstraction;

        updateActionPanel();
        refresh();
    }

    public JComponent getPresentation() {
        return presentationPanel;
    }

    /**
     * The argument is not used. The name field shows issueElement's toString, and revalidate plus
     * repaint make newly added components appear.
     */
    public void refresh(Object object) {
        if (issueElement != null) {
            nameField.setText(issueElement.toString());
        }

        presentationPanel.revalidate();
        presentationPanel.repaint();
    }
}
