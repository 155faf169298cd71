/*
 * Shows one InputManip of a simulation cockpit as a titled slider with a range axis and a typed
 * value field, and writes the chosen number into the model element the manipulator references: an
 * input factor's formula text, a level factor's initial value, or an interaction's delay. The
 * slider works in hundredths of model units, so the value 12.5 sits at slider position 1250.
 * setAbstraction binds a manipulator, registers one shared property listener on it, on its element
 * and on any interaction ends, and derives the range. Property events and refresh then re-read all
 * values through setSliderValues. Value edits, moves and resizes each run inside an undo
 * transaction, and value edits also notify the cockpit tool.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.layout.NumberField;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.simcockpit.Cockpit;
import de.fenmedor.gui.tools.simcockpit.PopupMenuProvider;
import de.fenmedor.gui.tools.simcockpit.SimCockpitUtil;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class InputManipSliderControl extends AbstractSheet implements
		ChangeListener, Cockpit {

	/**
	 * Suffixes are resolved once, when the class loads, from the Glossary bundle; they are
	 * appended to the title to tell an input, a level and an interaction apart.
	 */
	private static final String inputSuffix = " (" + I18N.get("Glossary").getString("Input") + ")";
	private static final String levelSuffix = " (" + I18N.get("Glossary").getString("Level") + ")";
	private static final String interactionSuffix = " (" + I18N.get("Glossary").getString("Interaction") + ")";

	/**
	 * Root panel returned by getPresentation; its parent is the sheet panel whose preferred size
	 * mouseReleased recomputes.
	 */
	private final JPanel presentation;
	JPanel footerPanel;
	JLabel titleLabel;
	JSlider slider;
	private NumberField valueField;
	private JLabel valueLabel;
	AxisPanel rangeBar;
	/**
	 * Bound by setAbstraction; its min and max hold the stored range, and its position and size
	 * are what dragging edits.
	 */
	InputManip manipulator;
	/**
	 * Element referenced by the manipulator; every value read and write goes to it.
	 */
	private Element2 element;
	private ColorPopupMenu popupMenu;
	private final ManipulatorPopupMenu contextMenu;
	/**
	 * Range in model units, mirrored below in slider ticks of one hundredth each, e.g. -10..10
	 * becomes -1000..1000.
	 */
	private double minValue;
	private double maxValue;
	private int sliderMin;
	private int sliderMax;
	/**
	 * Current value in model units; the slider shows it times 100, and the field shows it as
	 * Double.toString.
	 */
	private double value;
	/**
	 * Shared by the manipulator, its element and both ends of an interaction, so the event source
	 * may be any of them; every event ends by reloading the slider and refreshing.
	 */
	private final PropertyChangeListener propertyListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent propertyCHangeEvent) {
			
			if ( propertyCHangeEvent.getSource() instanceof Factor ) {
				final String incoming = "incoming";
				final String outgoing = "outgoing";
				String propertyName = propertyCHangeEvent.getPropertyName();
				// A null new value under "incoming" or "outgoing" marks a removed relation on the
				// factor; the control then detaches its listeners and destroys its manipulator
				// instead of re-reading the value.
				if (propertyCHangeEvent.getNewValue() == null
						&& (propertyName != null && (propertyName.equals(incoming) || propertyName
								.equals(outgoing)))) {
					// wenn am Factor eine verbundene Beziehung weggelöscht ist, wird das auch
					// am Input entsprechend reflektiert und der Manipulator zerstört
					dispose();
					manipulator.destroy();
				} else {
					// Any other factor change re-reads the value, which may widen the stored
					// range, and rebuilds the title from the current name and unit.
					getValues();
					setTitle();
				}
			}
			//set the colors on the slider
			if ((propertyCHangeEvent.getSource() instanceof InputManip) && 
							("color".equals(propertyCHangeEvent.getPropertyName()) ||
							"fontcolor".equals(propertyCHangeEvent.getPropertyName()))) {
				// Only the manipulator's "color" and "fontcolor" properties restyle the panels.
				setColors();
				presentation.revalidate();
				presentation.repaint();
			}
			setTooltipText();
			setSliderValues(manipulator);
			refresh(null);
		}

	};

	private final MouseAdapter mouseListener = new MouseAdapter() {

		// Opened on a press on the slider and ended in mouseReleased, so one value drag forms a
		// single undoable edit.
		UndoTransaction transaction;

		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double click hands the first Box found for the element to the screen state; a
			// single click, or any click when no box was found, is treated like a press.
			if ( box != null && e.getClickCount() > 1 ) {
				context.addModelElement(box);
			} else {
				mousePressed(e);
			}
		}

		public void mousePressed(MouseEvent mouseEvent) {
			// Each press first reorders the manipulator within its cockpit, in a separate undo
			// transaction.
			setSliderToFront(manipulator);
			if (MouseUtilities.isPopupOrRightClick(mouseEvent)) {
				contextMenu.setManipulator(manipulator);
				mouseEvent.consume();
				// JPopupMenu.show throws IllegalComponentStateException when the invoker is not
				// showing on screen; in that case the menu is simply not shown.
				try {
					contextMenu.show(presentation, mouseEvent.getX(),
							mouseEvent.getY());
				} catch ( IllegalComponentStateException icse ) {
					
				}
			} else {
				// A press in the 30-pixel bottom-right grip turns the next drag into a resize; the
				// press point is kept as the drag origin for moving either way.
				if (hitsResizeBounds(mouseEvent.getPoint()))
					setResizable(true);
				dragOrigin.x = mouseEvent.getX();
				dragOrigin.y = mouseEvent.getY();
			}
			// An exact class test: only a plain JSlider source opens the value transaction that
			// mouseReleased later ends.
			if (mouseEvent.getSource().getClass() == JSlider.class) {
				UndoStorage storage = manipulator.getStorage();
				if (storage != null) {
					transaction = storage.createEdit(
							I18N.get("Undo").getString("UndoableEdit.alterValue"),
							true);
				}
			}
		}

		public void mouseReleased(MouseEvent event) {
			if (event.getSource() instanceof JSlider) { 
				try {
					// Slider ticks are converted back to model units, e.g. position 1250 gives
					// 12.5, then written into the element and sent to the cockpit tool.
					value = (double)((JSlider)event.getSource()).getValue()/100;
					setValues();
					cockpitChanged();
				} catch (Throwable e) {
					// Any failure in writing or simulating rolls back the whole edit; end runs in
					// every case to close the transaction opened on press.
					transaction.rollback(e,
							"InputManipSliderControl.alterValue");
				} finally {
					transaction.end();
				}
			}
			refresh(null);
			setResizable(false);
			// A move or resize can extend the cockpit, so the sheet's preferred size is recomputed
			// from it after every release.
			SimCockpit cockpit = (SimCockpit) manipulator.getParentElement();
			JPanel sheetPresentation = (JPanel) presentation.getParent();
			sheetPresentation.setPreferredSize(SimCockpitUtil
					.computeCockpitDimension(cockpit));
		}

	};

	private final MouseMotionAdapter mouseMotionListener  = new MouseMotionAdapter () {

		public void mouseDragged(MouseEvent event) {
			super.mouseDragged(event);
			setDragged(true);
			// Resizing takes the mouse position inside the panel as the new width and height, each
			// clamped to at least 100; e.g. dragging to (60, 240) sets 100 by 240.
			if (isResizable() ) {
				int x = event.getX();
				int y = event.getY();
				if ( x < 100 )
					x = 100;
				if ( y < 100 )
					y = 100;
				UndoTransaction xt = manipulator.getStorage().createEdit(
						("UndoableEdit.resizeSlideManipulator"), false);
				try {
					manipulator.setWidth(x);
					manipulator.setHeight(y);
				} catch ( Throwable t ) {
					xt.rollback(t, "InputManipSliderControl.resizeSlideManipulator");
				} finally {
					// Clearing dragged here keeps the move branch below from also running for the
					// same event.
					setDragged(false);
					xt.end();
				}
			}
			if (! MouseUtilities.isPopupOrRightClick(event) && isDragged() ) {
				// New position equals stored position plus the mouse's distance from the press
				// point, which keeps the pressed spot under the cursor; e.g. xpos 200, origin x 10
				// and event x 25 give 215.
				int xAbsolute = (int)(manipulator.getXpos()+event.getX()-dragOrigin.getX());
				int yAbsolute = (int)(manipulator.getYpos()+event.getY()-dragOrigin.getY());
				// Each drag event is recorded as its own undoable edit.
				UndoTransaction tx = manipulator.getStorage().createEdit(
						I18N.get("Undo").getString("UndoableEdit.changeManipulatorPosition"), true);
				try {
					// The panel bounds are set directly so it follows the mouse at once; the
					// position is also stored in the manipulator.
					presentation.setBounds(xAbsolute, yAbsolute, manipulator.getWidth(),manipulator.getHeight());
					manipulator.setXpos(xAbsolute);
					manipulator.setYpos(yAbsolute);
				} catch ( Throwable t ) {
					tx.rollback(t, "InputManipSliderControl.changeSliderPosition");
				} finally {
					tx.end();
				}
			}
		}		

		public void mouseMoved(MouseEvent event) {
			super.mouseMoved(event);
			// Shows the south-east resize cursor over the same grip area that mousePressed checks.
			if ( hitsResizeBounds(event.getPoint()) ) {
				presentation.setCursor(GuiUtilities.getCursor(Cursor.SE_RESIZE_CURSOR));
			} else {
				presentation.setCursor(GuiUtilities.getCursor(Cursor.DEFAULT_CURSOR));
			}
		}

	};
	private boolean dragged = false;
	private boolean resizable = false;
	private Point dragOrigin = new Point(0,0);

	private Scenario scenario;

	private ScreenState2 context;

	private Box box;

	public InputManipSliderControl(SheetTool sheetTool, ScreenState2 screenState) {
		super(sheetTool);
		// context must be set before createPresentation, whose NumberField takes it; the scenario
		// is looked up once and later searched for boxes.
		context = screenState;
		popupMenu = new ColorPopupMenu();
		contextMenu = new ManipulatorPopupMenu(screenState, this, false);
		presentation = createPresentation();
		scenario = context.getModel().getScenario();
	}

	/** Hands the new value on to the cockpit tool, which simulates again. */
	private void cockpitChanged() {
		// The tool is looked up by name on each change; nothing is notified when the manipulator
		// has no SimCockpit ancestor.
		AbstractMultiSheetTool tool = (AbstractMultiSheetTool) context.getMethods().findTool("SimCockpitTool");
		SimCockpit sc = (SimCockpit) manipulator.getAncestorByClass(SimCockpit.class);
		if ( sc != null ) 
			tool.elementChanged(sc);					
	}

	/**
	 * Builds the widget tree: title, slider and axis in three equal rows, plus a right-aligned
	 * footer holding the value label, the number field, a spacer and the resize grip icon.
	 */
	private JPanel createPresentation () {
		titleLabel = new JLabel("", JLabel.CENTER);
		titleLabel.setFont(GuiUtilities.getDefaultFont());
		slider = new JSlider();
		slider.setFocusable(false);
		valueField = new NumberField(context);
		// Pressing Enter in the field writes the typed number just as a slider release does;
		// unparsable text only reports an error and leaves both value and model unchanged.
		valueField.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent actionEvent) {
				String newValue = valueField.getText();
				try {
					value = Double.parseDouble(newValue);
					setValues();
					// a typed value reaches the cockpit tool as a slider move does
					cockpitChanged();
					refresh();
				} catch ( NumberFormatException nfe ) {
					LogConfigurator.getErrorHandler().errorMessage("InputManipSliderControl.ValueFieldListener.wrongValue");
				}
			}
		});
		rangeBar = new AxisPanel();
		// The slider gets only the click listener, which drives the value transaction; moving and
		// resizing listen on the panel.
		slider.addMouseListener(mouseListener);
		JPanel sliderPanel = new JPanel(new GridLayout(3,1));
		sliderPanel.add(titleLabel);
		sliderPanel.add(slider);
		sliderPanel.add(rangeBar);
		
		valueLabel = new DecisiveLabel(I18N.get("GUI").getString("InputManipSliderControl.valueLabel"));
		footerPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		footerPanel.add(valueLabel);
		footerPanel.add(valueField);
		footerPanel.add(new JLabel("            "));
		footerPanel.add(new JLabel(Icons.RESIZE_GRIP));
		
		JPanel presentation = new JPanel(new BorderLayout());
		// Borrows a text field's border so the panel is framed like an input.
		presentation.setBorder((new JTextField()).getBorder());
		presentation.add(sliderPanel, BorderLayout.CENTER);
		presentation.add(footerPanel, BorderLayout.SOUTH);
		presentation.addMouseListener(mouseListener);
		presentation.addMouseMotionListener(mouseMotionListener);
		return presentation;
	}// createPresentation

	public Object getAbstraction() {
		return manipulator;
	}

	
	/**
	 * Listeners come off the old manipulator and its current element first, so events from a
	 * previous binding stop arriving. For an InputManip, the value and range are derived, a range
	 * still at 0..0 is stored, and a Box referencing the element is kept for double clicks. Any
	 * other argument leaves the old manipulator in place, but without its listeners.
	 */
	public void setAbstraction(Object abstraction) {
		if (manipulator != null) {
			removeListeners(manipulator.getRef());
		}
		if (abstraction instanceof InputManip) {
			this.manipulator = (InputManip) abstraction;
			this.setTooltipText();
			manipulator.addPropertyChangeListener(propertyListener);
			element = ((InputManip)abstraction).getRef();
			if ( element != null ) {
				element.addPropertyChangeListener(propertyListener);
				if ( element instanceof Interaction ) {
					Interaction interaction = (Interaction) element;
					interaction.getFrom().addPropertyChangeListener(propertyListener);
					interaction.getTo().addPropertyChangeListener(propertyListener);					
				}
			}
			if ( slider == null ) {
				createPresentation();
			}
			configureManipulator(element);
			if (notInitalized()) {
				manipulator.setMin(minValue);
				manipulator.setMax(maxValue);
			}
			// Only the first matching Box is used; when there is none, box keeps its earlier
			// value.
			List boxen = scenario.findElementsByRef(element, Box.class);
			if ( boxen != null && boxen.size() > 0 ) {
				box = (Box) boxen.get(0);
			}
			setColors();
		}
		refresh(null);
	}// setAbstraction
	
	/**
	 * Newlines in the description become <br> inside an html tooltip, because a Swing tooltip
	 * breaks lines only when given HTML.
	 */
	private void setTooltipText() {
		String descrip = manipulator.getDescription();
		StringBuffer sb = new StringBuffer("<html>");
		sb.append(descrip.replace("\n", "<br>"));
		sb.append("</html>");
		presentation.setToolTipText(sb.toString());
	}

	/**
	 * initSlider must run first, since it sets the value and both ranges that the following lines
	 * push into the slider, axis and field.
	 */
	private void configureManipulator(Element2 element) {
		initSlider(element);
		slider.setMinimum(sliderMin);
		slider.setMaximum(sliderMax);
		slider.setValue((int)(value*100));
		setTitle();
		rangeBar.setMinimum(minValue);
		rangeBar.setMaximum(maxValue);
		valueField.setText((new Double(value)).toString());
		setTooltipText();
	}// configureManipulator

	private void setTitle() {
		if (element instanceof Factor) {
			Factor factor = (Factor) element;
			if (factor.isInput()) {
				titleLabel.setText(factor.getNameForDisplay() + " [" + factor.getUnit() + "]" + inputSuffix);
			} else if (factor.getType().equals("level")) {
				titleLabel.setText(factor.getNameForDisplay() + " [" + factor.getUnit() + "]" + levelSuffix);
			}
		} else if (element instanceof Interaction) {
			Interaction inter = (Interaction)element;
			Factor source = (Factor) inter.getFrom();
			Factor sink = (Factor) inter.getTo();
			if ( source != null && sink != null )
				titleLabel.setText(source.getNameForDisplay() + " [" + source.getUnit() + "] --> "+ sink.getNameForDisplay() + " [" + sink.getUnit() + "]" + interactionSuffix );
		}
	}

	/**
	 * An uninitialized manipulator gets a range derived from the element's current value, and that
	 * range is stored back; an initialized one keeps its stored range, and only the value is
	 * re-read.
	 */
	private void initSlider(Element2 element) {
		if (notInitalized()) {
			if (element instanceof Factor) {
				Factor factor = (Factor) element;
				if (factor != null) {
					if ((factor.isInput()) && !factor.getFormulaText().equals("")) {
						value = Double.parseDouble(factor.getFormulaText());
					} else if ("level".equals(factor.getType())) {
						value = factor.getInitialValue();
					}
				}
			} else if ( element instanceof Interaction ) {
				value = ((Interaction)element).getDelay();
			}
			// Values strictly between -10 and 10 get the fixed range -10..10; from 10 upwards the
			// range spans about ten percent on either side plus 9, e.g. 100 gives 81..119.
			if (value < 10 && value > -10) {
				minValue = -10;
				maxValue = 10;
			} else if (value >= 0) {
				minValue = Math.floor(value * 0.9) - 9;
				maxValue = Math.ceil(value * 1.1) + 9;
			} else {
				// For negative values the 1.1 factor yields the smaller bound, so the factors are
				// swapped against the positive branch: -100 gives min -120 and max -81.
				minValue = Math.floor(value * 1.1) - 9;
				maxValue = Math.ceil(value * 0.9) + 9;
			}
			// The cast applies before the multiplication; the bounds above are whole numbers, so
			// e.g. 81 becomes 8100.
			sliderMin = (int) minValue * 100;
			sliderMax = (int) maxValue * 100;
			// the range is stored before the value is written back; each change event reads the
			// range back from the manipulator, so the maximum is kept aside first
			double max = maxValue;
			manipulator.setMin(minValue);
			manipulator.setMax(max);
			// Also writes the value back to the element, so an input factor's formula is rewritten
			// as a manual number.
			setValues();
		} else {
			minValue = manipulator.getMin();
			maxValue = manipulator.getMax();
			sliderMin = (int) minValue * 100;
			sliderMax = (int) maxValue * 100;
			if (element instanceof Factor) {
				Factor factor = (Factor) element;
				if ((factor.isInput()) && (factor.getFormulaText().length() > 0)) {
					value = new Double(factor.getFormulaText());
				} else if ("level".equals(factor.getType())) {
					value = factor.getInitialValue();
				} else {
					// Integer arithmetic: ticks 0..1500 give 750 / 100 = 7.
					value = (sliderMin + sliderMax) / 2 / 100;
				}
			} else if ( element instanceof Interaction ) {
				value = ((Interaction)element).getDelay();
			}
		}
	}
	
	/**
	 * Übernimmt Min- und Maxwert des Manipulators sowie den aktuellen Wert
	 * des referenzierten Elements in den Slider.
	 * @param inputManip
	 */
	private void setSliderValues(InputManip inputManip) {
		// Runs on every property event and every refresh: the range comes from the manipulator,
		// the value from the element, and all widgets are reset from them.
		minValue = inputManip.getMin();
		maxValue = inputManip.getMax();
		if ( element instanceof Factor ) {
			Factor factor = (Factor) element;
			if ((factor != null) && factor.getFormulaText().length() != 0) {
				String formula = factor.getFormulaText();
				// A formula that is not a plain number leaves the previous value in place.
				try {
					value = new Double(formula);
				} catch (Exception e) {
					// leave value...
				}
			} else if ("level".equals(factor.getType())) {
				value = factor.getInitialValue();
			} else {
				// With no formula and no level type, the slider sits mid-range, e.g. 0..20 gives
				// 10.
				value = minValue + ((maxValue - minValue) / 2);
			}
		} else if ( element instanceof Interaction ) {
			value = ((Interaction)element).getDelay();
			// An interaction's delay is shown on a range starting at 0, whatever minimum the
			// manipulator holds; this is local and not stored.
			minValue = 0;
		}
		// Here the product is cast, so fractional bounds keep their hundredths, e.g. 2.5 gives
		// 250.
		sliderMin = (int) (minValue*100);
		sliderMax = (int) (maxValue*100);
		rangeBar.setMinimum(minValue);
		rangeBar.setMaximum(maxValue);
		slider.setValue((int) (value*100));
		valueField.setText((new Double(value)).toString());
		slider.setMinimum(sliderMin);
		slider.setMaximum(sliderMax);
	}
	
	/**
	 * A manipulator counts as uninitialized while its min and max are both 0, and a missing
	 * manipulator counts too; a real 0..0 range would be recomputed each time.
	 */
	private boolean notInitalized() {
		int defaultZeroValue = 0;
		return manipulator == null || (
				(manipulator.getMin() == manipulator
				.getMax()) && (manipulator.getMin() == defaultZeroValue));

	}

	public JComponent getPresentation() {
		return presentation;
	}
	
	/**
	 * Only the listeners are removed; the widgets stay as they are.
	 */
	public void dispose() {
		removeListeners(element);
	}

	/** Removes the listener from the manipulator, the referenced element and both interaction ends. */
	private void removeListeners(Element2 referencedElement) {
		if ( manipulator != null )
			manipulator.removePropertyChangeListener(propertyListener);
		if ( referencedElement != null ) {
			referencedElement.removePropertyChangeListener(propertyListener);
			if ( referencedElement instanceof Interaction ) {
				Interaction interaction = (Interaction) referencedElement;
				interaction.getFrom().removePropertyChangeListener(propertyListener);
				interaction.getTo().removePropertyChangeListener(propertyListener);
			}
		}
	}

	/**
	 * The argument is ignored, and every refresh reloads values from the model. When the axis
	 * reports compact, the title shrinks to size 9 and the value label is hidden.
	 */
	public void refresh(Object abstraction) {
		if ( presentation != null ) {
			setSliderValues(manipulator);
			if ( rangeBar.isCompact() ) {
				titleLabel.setFont(GuiUtilities.deriveFontSize(9));
				valueLabel.setVisible(false);
			} else {
				titleLabel.setFont(GuiUtilities.getDefaultFont());
				valueLabel.setVisible(true);
			}
			presentation.revalidate();
			presentation.repaint();
		}
	}

	/**
	 * Moves the manipulator to the index where the cockpit's first InputManip sits, placing it
	 * before the others of its class. It returns silently when there is no parent cockpit or no
	 * undo storage, and a failure is rolled back.
	 */
	private void setSliderToFront (InputManip manipulator2) {
		SimCockpit cockpit = (SimCockpit) manipulator2.getParentElement();
		if ( cockpit == null )
			return;
		UndoStorage storage = cockpit.getStorage();
		if ( storage == null )
			return;
		String message = "setSliderToFront";
		UndoTransaction transaction = storage.createEdit(message, false);
		try {
			int firstInputManipPos = cockpit.getFirstPositionOfClass(InputManip.class);
			cockpit.removeElement(manipulator2);
			cockpit.addElement(firstInputManipPos,manipulator2);
		} catch ( Exception e ) {
			transaction.rollback(e, message);
			e.printStackTrace();
		} finally {
			transaction.end();
		}
	}
	
	/**
	 * True only strictly inside the last 30 pixels of both width and height, e.g. width 200
	 * accepts x from 171 to 199.
	 */
	private boolean hitsResizeBounds (Point p) {
		return p.x < manipulator.getWidth() && 
		p.x > manipulator.getWidth() - 30 && 
		p.y < manipulator.getHeight() &&
		p.y > manipulator.getHeight() - 30;
	}

	/**
	 * The reverse of getValues: an input factor gets a manual formula holding the number as text,
	 * e.g. 12.5 becomes "12.5"; a level factor gets its initial value, and an interaction its
	 * delay. Other factors are left unchanged.
	 */
	private void setValues() { 
		if  (element instanceof Factor) {
			Factor factor = (Factor) element;
			if (factor.isInput()) {
				String stext = (new Double(value)).toString();
				factor.setFormulaType("manual");
				factor.setFormulaText(stext);
			} else if ("level".equals(factor.getType())) {
				factor.setInitialValue(value);
			}
		} else if ( element instanceof Interaction ) {
			((Interaction)element).setDelay(value);
		}
	}

	/**
	 * Pulls the value from the element after a model change. For a factor, a value outside the
	 * stored range widens one bound to it, e.g. max 10 and value 15 set max to 15. For an
	 * interaction, the stored minimum is reset to 0.
	 */
	private void getValues() {
		try {
			if (element instanceof Factor) {
				Factor baseFactor = (Factor) element;
				if (baseFactor.isInput()) {
					value = Double.valueOf(baseFactor.getFormulaText());
				} else if ("level".equals(baseFactor.getType())) {
					value = baseFactor.getInitialValue();
				}
				if (value > manipulator.getMax()) {
					 manipulator.setMax(value);
				} else if (value < manipulator.getMin()) {
					manipulator.setMin(value);
				}
				slider.setValue((int)(value*100));
			} else if ( element instanceof Interaction ) {
				value = ((Interaction)element).getDelay();
				manipulator.setMin(0d);
			}
		} catch (NumberFormatException nfe) {
			// An empty or non-numeric input formula falls back to the slider's middle, e.g.
			// -1000..1000 gives 0.
			value = (sliderMin + sliderMax) / 2 / 100 ;
			slider.setValue((sliderMin + sliderMax) / 2);
		}
	}// getValues

	public boolean isDragged () {
		return dragged;
	}

	public void setDragged (boolean d) {
		dragged = d;
	}

	public boolean isResizable() {
		return resizable;
	}

	public void setResizable(boolean x) {
		resizable = x;
	}

	/**
	 * This and the two selection methods throw UnsupportedOperationException, because the control
	 * is a leaf.
	 */
	public void stateChanged(ChangeEvent changeEvent) {
		throw new UnsupportedOperationException("Not available: " + this.getClass().getName() + " is a leaf");
	}

	public void setSelection(Object selectedValue) {
		throw new UnsupportedOperationException("Not available: " + this.getClass().getName() + " is a leaf");
	}

	public Object getSelection() {
		throw new UnsupportedOperationException("Not available: " + this.getClass().getName() + " is a leaf");
	}

	/**
	 * Returns the color menu, not the context menu that a right click shows.
	 */
	public PopupMenuProvider getPopupMenu() {
		return popupMenu;
	}
	
	/**
	 * A black background means no fill, and the parts turn transparent; any other color fills
	 * title, slider, axis and footer. Only the title takes the font color.
	 */
	private void setColors() {
		if ( DiagramUtilities.black.equals(manipulator.getColor()) ) {
			titleLabel.setOpaque(false);
			slider.setOpaque(false);
			rangeBar.setOpaque(false);
			footerPanel.setOpaque(false);
		} else {
			titleLabel.setBackground(manipulator.getColor());
			slider.setBackground(manipulator.getColor());
			rangeBar.setBackground(manipulator.getColor());
			footerPanel.setBackground(manipulator.getColor());
			titleLabel.setOpaque(true);
			slider.setOpaque(true);
			rangeBar.setOpaque(true);
			footerPanel.setOpaque(true);
		}
		titleLabel.setForeground(manipulator.getFontcolor());
	}

	/**
	 * Popup with one background-color item and one font-color item, whose actions each receive
	 * this menu; the control field holds the enclosing slider control.
	 */
	protected class ColorPopupMenu extends JPopupMenu implements PopupMenuProvider {
		final InputManipSliderControl control = InputManipSliderControl.this;
		String title = I18N.get("GUI").getString(
				"SimCockpitTextControl.colorChooserTitle");

		Component component;

		public ColorPopupMenu() {
			super();
			buildMenu();
		}

		private void buildMenu() {
			this.add(createBackgroundItem());
			this.add(createForegroundItem());
		}

		public JMenuItem createBackgroundItem( ) {
			return new DecisiveMenuItem(new SliderBackgroundColorAction(this, "SimCockpitTextControl.backgroundItem"));
		}

		public JMenuItem createForegroundItem( ) {
			return new DecisiveMenuItem(new FontColorAction(this, "SimCockpitTextControl.foregroundItem"));
		}
	}
}// InputManipSlider
