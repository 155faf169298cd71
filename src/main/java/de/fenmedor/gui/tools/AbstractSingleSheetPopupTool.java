package de.fenmedor.gui.tools;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.gui.util.MouseUtilities;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * A SheetTool with one sheet and a popup menu offering print and save actions.
 * 
 * 
 */
public abstract class AbstractSingleSheetPopupTool extends
        AbstractSingleSheetTool implements ScrollPaneHost {
    /**
     * The popup-menu offering some menu entries.
     */
    protected JPopupMenu popupMenu;
    
    /**
     * Looked up in initialize; createPopupMenu needs it, so the menu must not be built before
     * initialize.
     */
    protected IActionRegistry actionRegistry;
    
    /**
     * Instantiates the tool including a toolbar and a statusbar.
     */
    public AbstractSingleSheetPopupTool() {
        this(true, true);
    }

    /**
     * Instantiates the tool.
     * 
     * @param toolbar
     *            true, if the tool should display a toolbar
     * @param statusbar
     *            true, if the tool should display a statusbar
     */
    public AbstractSingleSheetPopupTool(final boolean toolbar,
                                        final boolean statusbar) {
        super(toolbar, statusbar);
    }

    @Override
    public void initialize() {
        super.initialize();

        actionRegistry = (IActionRegistry)children.get("ActionRegistry");
    }

    /**
     * Adds a mouse listener to the scrollpane that shows the popup-menu.
     */
    protected void addPopupListener() {
        // Menu is created lazily, on first use.
        if (popupMenu == null) {
            createPopupMenu();
        }
        JComponent pane = getScrollPane();
        // Without a scroll pane no listener is added and the popup is never shown.
        if (pane != null) {
            pane.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(final MouseEvent evt) {
                    // Checked on release only, so a popup trigger reported on press is not handled
                    // here.
                    if (MouseUtilities.isPopupOrRightClick(evt)) {
                        popupMenu.show(evt.getComponent(), evt.getX(), evt
                                .getY());
                    }
                }
            });

        } 
    }

    public JPopupMenu getPopupMenu() {

        if (popupMenu == null) {
            createPopupMenu();
        }
        return popupMenu;
    }

    /**
     * Creates the popup-menu.
     */
    protected void createPopupMenu() {
        IDecisiveAction action;
        popupMenu = new JPopupMenu();

        // The keys come from the "DiagramTool" role, not this tool's role, so all subclasses share
        // these two actions.
        final String printKey = LayoutUtilities.joinWithDot("DiagramTool","print");
		action = actionRegistry.getAction(printKey);
        // Print gets this tool's role as its argument, while Save As gets the tool itself.
        popupMenu.add(action.withArguments(new Object[]{getRole()}).asMenuItem());

        final String saveKey = LayoutUtilities.joinWithDot("DiagramTool","saveAs");
        action = actionRegistry.getAction(saveKey);
        popupMenu.add(action.withArguments(new Object[]{this}).asMenuItem());
    }
}
