/*
 * Shows an Imagebox's picture in a label inside a bordered panel and lets the user move or resize
 * it with the mouse. A right-click opens a popup whose single item forwards to the registered
 * remove action, passing the current imagebox. On a press, the drag handler records the point and
 * whether it falls in the bottom-right resize corner or the move area. On release it applies the
 * resize or the move in its own undo transaction. After a move, the imagebox is re-inserted at the
 * first Imagebox position in its parent SimCockpit. Mouse motion switches the panel cursor to
 * match the region under the pointer.
 */
package de.fenmedor.gui.tools.simcockpit.image;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class SimCockpitImageControl extends AbstractSheet {
	private final ImageDragListener dragHandler= new ImageDragListener();
	private final MouseListener clickListener = new MouseAdapter() {

		@Override
		public void mouseClicked(MouseEvent aEvent) {
			// Clicks reuse the press logic, so a popup trigger that arrives as a click also opens
			// the menu.
			mousePressed(aEvent);
		}
		@Override
		public void mousePressed(MouseEvent event) {
			if ( MouseUtilities.isPopupOrRightClick(event) ) {
				event.consume();
				popupMenu.show(imageLabel, event.getX(), event.getY());
			}
		}
	};
	private final JLabel imageLabel;
	private final JComponent panel;
	private Imagebox imagebox;
	private ScreenState screenState;
	private JPopupMenu popupMenu;
	
	public SimCockpitImageControl(SheetTool t, ScreenState screenState) {
		super(t);
		// screenState must be set before the popup is built: its initializer creates the menu
		// item, which reads the action registry from screenState.
		this.screenState = screenState;
		popupMenu = new JPopupMenu() {
			{
				addRemoveItem();
			}

			private void addRemoveItem() {
				add(createRemoveImageMenuItem());
			}
		};
		imageLabel = createImagebox();
		panel = createLayout();
	}

	private JLabel createImagebox() {
		JLabel imagebox = new JLabel();
		imagebox.addMouseListener(clickListener);
		// The drag handler is added both as a motion listener and as a press/release listener, on
		// the label and again on the panel.
		imagebox.addMouseMotionListener(dragHandler);
		imagebox.addMouseListener(dragHandler);
		return imagebox;
	}

	private JComponent createLayout() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder (new JTextField().getBorder());
		panel.add(imageLabel, BorderLayout.CENTER);
		panel.addMouseMotionListener(dragHandler);
		panel.addMouseListener(dragHandler);
		return panel;
	}

	public Object getSelection() {
		return null;
	}

	public void setSelection(Object element) {
		
	}

	public void dispose() {
		if ( imageLabel != null ) {
			imageLabel.removeMouseListener(clickListener);
		}
	}

	public Object getAbstraction() {
		return imagebox;
	}

	public JComponent getPresentation() {
		return panel;
	}

	public void refresh(Object parameter) {
		panel.revalidate();
		panel.repaint();
	}

	public void setAbstraction(Object element) {
		imagebox= (Imagebox) element;
		if ( imagebox == null ) {
			return;
		}
		// The first value is the imagebox width and the second its height, matching the width,
		// height order of setSize and getScaledInstance.
		int height = imagebox.getWidth();
		int width = imagebox.getHeight();
		panel.setSize(height, width);
		// The path is the abstract path and the filename joined with no separator. When no project
		// is open, the tool stores an empty abstract path and the full file path.
		Image image = new ImageIcon(imagebox.getAbstractpath()+imagebox.getFilename()).getImage();
		image = image.getScaledInstance(height , width , Image.SCALE_AREA_AVERAGING);
		imageLabel.setIcon(new ImageIcon(image));
		refresh(null);
	}

	private class ImageDragListener extends MouseAdapter implements MouseMotionListener {

		private boolean resizing = false;
		private boolean moving = false;
		private Point pressPoint;
		private Point releasePoint;

		@Override
		public void mouseDragged(MouseEvent aEvent) {
		}

		@Override
		public void mousePressed(MouseEvent event) {
			pressPoint= event.getPoint();
			// The two regions never overlap (see hitsMoveBounds), so at most one of the flags is
			// true.
			resizing = hitsResizeBounds(pressPoint);
			moving = hitsMoveBounds(pressPoint);
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			if ( !MouseUtilities.isPopupOrRightClick(event) ) {
				releasePoint= event.getPoint();
				// The deltas are press minus release. The new position, old minus delta, therefore
				// follows the pointer: press (50,40), release (80,30) gives delta (-30,10), so x
				// grows by 30 and y shrinks by 10.
				int deltaX= pressPoint.x - releasePoint.x;
				int deltaY= pressPoint.y - releasePoint.y;
				if ( resizing  ) {
					// The horizontal drag changes the imagebox width and the vertical drag its
					// height. Each result is clamped to at least 40: width 200 dragged by -180
					// gives 20, which becomes 40.
					int changeHeight = event.getX() - pressPoint.x ;
					int changewidth = event.getY() - pressPoint.y ;
					int height = imagebox.getWidth() + changeHeight ;
					int width = imagebox.getHeight() + changewidth ;
					if ( height <=40 ) {
						height = 40;
					}
					if ( width < 40 ) {
						width = 40;
					}
					UndoTransaction transaction= imagebox.getStorage().beginTransactionByKey("UndoableEdit.resizeChart", false);
					try {
						imagebox.setWidth(height);
						imagebox.setHeight(width);
					} catch (Throwable aException) {
						transaction.abort(aException, "ChartControl.resizeChart");
					} finally {
						transaction.end();
					}
				}
				if ( moving ) {
					Coord coord = imagebox.getCoord();
					int translateX= coord.getXpos() - deltaX;
					int translateY= coord.getYpos() - deltaY;
					UndoTransaction transaction= imagebox.getStorage().beginTransactionByKey("UndoableEdit.moveImage", false);
					try {
						coord.setXpos(translateX);
						coord.setYpos(translateY);
					} catch (Throwable aException) {
						transaction.abort(aException, "ChartControl.moveImage");
					} finally {
						transaction.end();
					}
					// The parent must be a SimCockpit, or the cast fails. Without a parent or a
					// storage, the reorder is skipped.
					SimCockpit sim= (SimCockpit) imagebox.getParentElement();
					if ( sim == null ) {
						return;
					}
					UndoStorage dbStorage = sim.getStorage();
					if ( dbStorage == null ) {
						return;
					}
					String name= "setTextToFront";
					UndoTransaction trans2= dbStorage.beginTransactionByKey(name, false);
					try {
						// The position is read before the removal, then the imagebox is
						// re-inserted there, ahead of the other images.
						int position = sim.getFirstPositionOfClass(Imagebox.class);
						sim.removeElement(imagebox);
						sim.addElement(position, imagebox);
					} 
					catch (Exception ex) {
						trans2.abort(ex, name);
					} finally {
						trans2.end();
					}
				}
			}
			moving= false;
			resizing= false;
		}

		@Override
		public void mouseMoved(MouseEvent aEvent) {
			if (hitsResizeBounds(aEvent.getPoint())) {
				panel.setCursor(GuiUtilities.getCursor(Cursor.SE_RESIZE_CURSOR));
			} else if (hitsMoveBounds(aEvent.getPoint())) {
				panel.setCursor(GuiUtilities.getCursor(Cursor.MOVE_CURSOR));
			} else {
				panel.setCursor(GuiUtilities.getCursor(Cursor.DEFAULT_CURSOR));
			}
		}
		
	}
	
	
	private boolean hitsResizeBounds(Point aPoint) {
		// The resize corner is strictly within 30 pixels of the bottom-right edge: for a 200x100
		// box, x runs from 171 to 199 and y from 71 to 99.
		return aPoint.x < imagebox.getWidth() && aPoint.x > imagebox.getWidth() - 30
				&& aPoint.y < imagebox.getHeight() && aPoint.y > imagebox.getHeight() - 30 ;
	}
	
	private boolean hitsMoveBounds(Point aPoint) {
		// A point is in the move area if x < w-31 or y < h-31. For 200x100 that is x ≤ 168 or y ≤
		// 68. A point such as (170,80) falls in neither region.
		return (aPoint.x < imagebox.getWidth() -31)
				|| (aPoint.y < imagebox.getHeight()-31);
	}

	private JMenuItem createRemoveImageMenuItem() {
		// remove image
		final IActionRegistry actionRegistry= screenState.getActionRegistry();
		DecisiveAction action= new DecisiveAction("SimCockpitImageControl.remove") {
			@Override
			public void actionPerformed(ActionEvent aEvent) {
				// imagebox is read when the item fires, so the current abstraction is removed
				// rather than the one present when the menu was built.
				actionRegistry.getAction("SimCockpitImageTool.remove").withArguments(new Object[] {imagebox}).actionPerformed(aEvent);
			}
		};
		return action.asMenuItem();
	}
}
