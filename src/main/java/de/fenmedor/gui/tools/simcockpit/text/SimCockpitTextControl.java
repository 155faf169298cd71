/*
 * Shows one text label of a simulation cockpit as a wrapping text area with a drag strip below it.
 * Releasing Enter writes the text to the label's name, unless only Ctrl is held, which inserts a
 * line break instead; losing focus also writes it back. Dragging from the strip's left part moves
 * the label and dragging from its right 30 pixels resizes it, each applied on release as an undo
 * edit. Right-clicking the text or the strip opens a popup menu. setAbstraction must supply a
 * label before the focus and drag handlers run, since they use it directly.
 */
package de.fenmedor.gui.tools.simcockpit.text;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SimCockpitTextControl extends AbstractSheet {

    /**
     * Model element shown; null until setAbstraction is called.
     */
    Label label;
    private TextPopupMenu popupMenu;
    ScreenState2 screenState;
    private JPanel handlePanel;

    final JTextArea textArea;
    private final JComponent presentation;

    private final KeyListener keyListener = new KeyListener() {

        public void keyPressed(KeyEvent e) {
            // do nothing
        }

        public void keyReleased(KeyEvent e) {
            char keyChar = e.getKeyChar();
            int modifiers = e.getModifiers();
            // getModifiers must equal exactly CTRL_MASK, so Ctrl+Shift+Enter falls through to the
            // commit branch below instead of adding a line break.
            if (keyChar == '\n' && modifiers == KeyEvent.CTRL_MASK) {
                textArea.append("\n");
            }

            if (keyChar == '\n' && modifiers != KeyEvent.CTRL_MASK) {
                if (label == null) {
                    return;
                }
                // With no label, or a label without storage, Enter commits nothing.
                UndoStorage storage = label.getStorage();
                if (storage == null) {
                    return;
                }
                String undoString = I18N.get("Undo").getString(
                        "UndoableEdit.simCockpitTextControl.setName");
                UndoTransaction tx = storage.createEdit(
                        undoString, false);
                try {
                    label.setName(textArea.getText());
                } catch (Exception ex) {
                    tx.abort(ex, undoString);
                } finally {
                    tx.end();
                }
            }
        }

        public void keyTyped(KeyEvent e) {
            // do nothing
        }
    };

    private final DragHandler dragHandler = new DragHandler();

    private final MouseListener mouseListener = new MouseAdapter() {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Clicks are handled like presses, so a popup trigger reported on either event opens
            // the menu.
            mousePressed(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (MouseUtilities.isPopupOrRightClick(e)) {
                e.consume();
                popupMenu.show(textArea, e.getX(), e.getY());
            }
        }
    };
    private final FocusAdapter focusListener = new FocusAdapter() {

        @Override
        public void focusLost(FocusEvent e) {
            // Focus loss commits the text directly, without the undo transaction the Enter path
            // opens.
            label.setName(textArea.getText());
        }
    };

    public SimCockpitTextControl(SheetTool owner, ScreenState2 screenState) {
        super(owner);
        this.screenState = screenState;
        this.popupMenu = new TextPopupMenu(this);
        textArea = createTextArea();
        presentation = createLayout();
    }

    private JTextArea createTextArea() {
        JTextArea ta = new DecisiveTextArea(screenState);
        ta.setWrapStyleWord(true);
        ta.setLineWrap(true);
        // JTextArea-specific stuff
        int boxFontsize = screenState.getModel().getProject().getBoxFontsize();
        Font f = GuiUtilities.getDefaultFont();
        ta.setFont(new Font(f.getName(), Font.PLAIN, boxFontsize));
        ta.addKeyListener(keyListener);
        ta.addFocusListener(focusListener);
        ta.addMouseListener(mouseListener);
        return ta;
    }

    private JComponent createLayout() {
        handlePanel = new JPanel(new BorderLayout());
        JLabel dragLabel = new JLabel(Icons.DRAG_HANDLE);
        handlePanel.add(dragLabel, BorderLayout.EAST);

        JPanel textOuter = new JPanel(new BorderLayout());
        // Borrows a text field's border so the label looks like an input box.
        textOuter.setBorder(new JTextField().getBorder());
        JPanel textInner = new JPanel(new BorderLayout());
        // This white inner panel is what shows behind the text area when setAbstraction makes the
        // area transparent.
        textInner.setBackground(Color.WHITE);
        textInner.add(textArea, BorderLayout.CENTER);
        textOuter.add(textInner, BorderLayout.CENTER);
        textOuter.add(handlePanel, BorderLayout.SOUTH);

        handlePanel.addMouseListener(dragHandler);
        handlePanel.addMouseMotionListener(dragHandler);

        // The same mouse listener is added to the strip, so a right-click there opens the popup
        // menu too.
        handlePanel.addMouseListener(mouseListener);

        return textOuter;
    }

    @Override
    public Object getSelection() {
        return null;
    }

    @Override
    public void setSelection(Object selection) {
        // nothing to do here
    }

    @Override
    public void dispose() {
        if (textArea != null) {
            textArea.removeKeyListener(keyListener);
            textArea.removeFocusListener(focusListener);
            handlePanel.removeMouseListener(dragHandler);
            handlePanel.removeMouseMotionListener(dragHandler);
            textArea.removeMouseListener(mouseListener);
        }
    }

    @Override
    public Object getAbstraction() {
        return label;
    }

    @Override
    public JComponent getPresentation() {
        return presentation;
    }

    @Override
    public void refresh(Object subject) {
        presentation.revalidate();
        presentation.repaint();
    }

    @Override
    public void setAbstraction(Object abstraction) {
        label = (Label) abstraction;
        if (label != null) {
            // Presentation size follows the label's stored width and height.
            presentation.setSize(label.getWidth(), label.getHeight());
            String text = label.getName();
            textArea.setText(text);
            // A black label color means no background of its own: the text area turns transparent
            // and the white panel behind it shows through. Any other color is painted as the
            // area's background.
            if (DiagramUtilities.black.equals(label.getColor())) {
                textArea.setOpaque(false);
            } else {
                textArea.setBackground(label.getColor());
                textArea.setOpaque(true);
            }
            textArea.setForeground(label.getFontcolor());
            refresh(null);
        }
    }

    private boolean hitsResizeBounds(Point p) {
        // Resize zone is the rightmost strip, x strictly between width minus 30 and width; for
        // width 200 that is x from 171 to 199.
        return p.x < label.getWidth() && p.x > label.getWidth() - 30;
    }

    private boolean hitsMoveBounds(Point p) {
        // Move zone is x below width minus 31, so for width 200 it is x up to 168; x of 169 and
        // 170 fall in neither zone and get the default cursor.
        return p.x < label.getWidth() - 31;
    }

    /**
     * Tracks one press-release gesture on the strip. Nothing happens during the drag itself; all
     * changes are applied on release from the distance between the two points.
     */
    private class DragHandler extends MouseAdapter implements
            MouseMotionListener {

        private boolean resizing = false;
        private boolean moving = false;
        private Point pressPoint;
        private Point releasePoint;

        @Override
        public void mouseDragged(MouseEvent e) {
            // nothing to do
        }

        @Override
        public void mousePressed(MouseEvent e) {

            // The zone is decided at press time, so it does not matter where the release lands.
            pressPoint = e.getPoint();
            resizing = hitsResizeBounds(pressPoint);
            moving = hitsMoveBounds(pressPoint);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (!MouseUtilities.isPopupOrRightClick(e)) {

                releasePoint = e.getPoint();
                int diffX = pressPoint.x - releasePoint.x;
                int diffY = pressPoint.y - releasePoint.y;

                if (resizing) {
                    // Example: a 200 by 100 label pressed, then released 30 pixels left and 20 up,
                    // becomes 170 by 80; both sizes are floored at 40.
                    int deltaX = e.getX() - pressPoint.x;
                    int deltaY = e.getY() - pressPoint.y;
                    int new_width = label.getWidth() + deltaX;
                    int new_height = label.getHeight() + deltaY;
                    if (new_width <= 40) {
                        new_width = 40;
                    }
                    if (new_height < 40) {
                        new_height = 40;
                    }

                    UndoTransaction tx = label.getStorage().beginTransactionByKey(
                            "UndoableEdit.resizeChart", false);
                    try {
                        label.setWidth(new_width);
                        label.setHeight(new_height);
                    } catch (Throwable t) {
                        tx.abort(t, "ChartControl.resizeChart");
                    } finally {
                        tx.end();
                    }
                }
                if (moving) {
                    Coord coordinate = label.getCoord();
                    // diff is press minus release, so subtracting it adds the drag distance:
                    // pressed at x 10 and released at x 60 moves the label 50 pixels right.
                    int xPos = coordinate.getXpos() - diffX;
                    int yPos = coordinate.getYpos() - diffY;
                    UndoTransaction tx = label.getStorage().beginTransactionByKey(
                            "UndoableEdit.moveImage", false);
                    try {
                        coordinate.setXpos(xPos);
                        coordinate.setYpos(yPos);
                    } catch (Throwable t) {
                        tx.abort(t, "ChartControl.moveImage");
                    } finally {
                        tx.end();
                    }
                    // After a move, the label is taken out of the cockpit and put back at the
                    // index getFirstPositionOfClass reported for Label before removal, as a
                    // separate undo edit. Without a parent or storage the method returns here.
                    SimCockpit simCockpit = (SimCockpit) label
                            .getParentElement();
                    if (simCockpit == null) {
                        return;
                    }
                    UndoStorage storage = simCockpit.getStorage();
                    if (storage == null) {
                        return;
                    }
                    String undoString = "setTextToFront";
                    UndoTransaction warpTx = storage.beginTransactionByKey(
                            undoString, false);
                    try {
                        int behindCharts = simCockpit
                                .getFirstPositionOfClass(Label.class);
                        simCockpit.removeElement(label);
                        simCockpit.addElement(behindCharts, label);
                    } catch (Exception ex) {
                        warpTx.abort(ex, undoString);
                    } finally {
                        warpTx.end();
                    }
                }
            }
            // Flags are cleared so a later release without a fresh press cannot reuse this
            // gesture's mode.
            moving = false;
            resizing = false;
        }

        @Override
        public void mouseMoved(MouseEvent e) {

            // The cursor previews which action a press at this point would start.
            if (hitsResizeBounds(e.getPoint())) {
                handlePanel
                        .setCursor(GuiUtilities.getCursor(Cursor.SE_RESIZE_CURSOR));
            } else if (hitsMoveBounds(e.getPoint())) {
                handlePanel
                        .setCursor(GuiUtilities.getCursor(Cursor.MOVE_CURSOR));
            } else {
                handlePanel
                        .setCursor(GuiUtilities.getCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }
}
