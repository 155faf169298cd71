/*
 * Shows a SimCockpit as a free-layout Swing panel inside a scroll pane, placing the sheet views of
 * its charts, tables, labels, image boxes, manipulators and parameter lists at the positions and
 * sizes stored in the model. setAbstraction moves two property-change listeners from the old
 * cockpit and its Scenario ancestor to the new ones and then rebuilds the panel; dispose detaches
 * them again. Both listeners act only while the current workstep is named "Simulation": the
 * cockpit listener rebuilds the panel, and the scenario listener also tracks state values, closes
 * the wait dialog and re-creates the tool's sheet view. refresh builds every child view through
 * tools looked up by name, corrects manipulator types against their factors, reports wrong curves
 * and shows a guidance text area when the cockpit holds none of six element kinds.
 */
package de.fenmedor.gui.tools.simcockpit;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.chart.IChartControl;
import de.fenmedor.gui.tools.simcockpit.image.SimCockpitImageControl;
import de.fenmedor.gui.tools.simcockpit.image.SimCockpitImageToolApi;
import de.fenmedor.gui.tools.simcockpit.manipulation.InputManipGraphControl;
import de.fenmedor.gui.tools.simcockpit.manipulation.InputManipSliderControl;
import de.fenmedor.gui.tools.simcockpit.manipulation.InputManipTableControl;
import de.fenmedor.gui.tools.simcockpit.manipulation.ManipulationTool;
import de.fenmedor.gui.tools.simcockpit.manipulation.MultipleManipTableControl;
import de.fenmedor.gui.tools.simcockpit.manipulation.parameters.ParamlistControl;
import de.fenmedor.gui.tools.simcockpit.manipulation.parameters.ParamlistToolContract;
import de.fenmedor.gui.tools.simcockpit.text.ISimCockpitTextTool;
import de.fenmedor.gui.tools.simcockpit.text.SimCockpitTextControl;
import de.fenmedor.gui.tools.table.TableControl;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.sysdyn.SolverFactory;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Inputlist;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.MultipleManip;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is responsible for handling all user interaction with a SimCockpit
 * element. This includes visual presentation and structural synchronization.
 */
public class SimCockpitControl extends AbstractSheet implements ChangeListener {

	/**
	 * Logger named after the package, so logging settings made for the whole package apply here.
	 */
	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * Built by createPanel with no layout manager, so every child must be given explicit bounds
	 * with setBounds or it keeps a zero size.
	 */
	private final JPanel panel;
	/**
	 * Wraps panel; both getPresentation and getSaveablePresentation return this same scroll pane.
	 */
	private final JScrollPane scrollPane;
	/**
	 * Created inside createPresentation as a side effect; setAbstraction later hands it the
	 * current cockpit.
	 */
	private SimCockpitPopupMenu popupMenu;


	private MouseAdapter panelMouseListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Treat clicks like presses so the popup trigger is seen on either event
			mousePressed(e);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Marks the event consumed and shows the menu at the click point in panel coordinates.
			if (MouseUtilities.isPopupOrRightClick(e)) {
				e.consume();
				popupMenu.show(panel, e.getX(), e.getY());
			}
		}
	};

	/**
	 * Lets a right click on the guidance text both dismiss it and open the panel popup in one
	 * gesture.
	 */
	private MouseAdapter guidanceMouseListener = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			if (MouseUtilities.isPopupOrRightClick(e)) {
				// The flag is reset together with the removal so a later showMiniGuidance adds the
				// area again instead of skipping it.
				panel.remove(miniGuidanceArea);
				miniGuidanceShown = false;
				if (panelMouseListener != null) {
					// Forward the event so the panel's popup menu opens
					panelMouseListener.mousePressed(e);
				}
				// This is the inherited no-argument refresh, not the refresh(Object) overload
				// defined in this class.
				refresh();
			}
		}
	};

	/**
	 * Reads guiContext and tool only when an event arrives; by then the constructor has assigned
	 * both, although field initializers run before the constructor body.
	 */
	private final PropertyChangeListener simulationListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			if (!"Simulation".equals(guiContext.getModel().getCurrentWorkstep().getName())) {
				return;
			}
			// Events with a null property name are skipped here; the scenario listener handles
			// exactly those as structural changes.
			if (e.getPropertyName() != null) {
				refresh(null);
				// a chart, table or manipulator added to the cockpit is simulated at once
				tool.followSimulation();
			}
		}
	};

	private final PropertyChangeListener scenarioListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent e) {

			ContextManager2 gm = guiContext.getModel();
			if (!"Simulation".equals(gm.getCurrentWorkstep().getName())) {
				return;
			}

			String property = e.getPropertyName();
			Object newValue = e.getNewValue();
			// State events must carry an Integer new value, since it is cast unchecked; value 3
			// arms simulationFinished so the next refresh reports wrong curves once.
			if ("state".equals(property)
				&& ((Integer) newValue).intValue() == 3) {
				simulationFinished = true;
			}

			// Only the first simulation of the project decides the closing rule, so the list must
			// be non-empty whenever a wait dialog is open and a state event arrives; Monte Carlo
			// closes only on state 4, others on 3 or 4.
			if (guiContext.getWaitDialog() != null
				&& "state".equals(property)) {
				List<Simulation> siList = ProjectQueries.listSimulations(gm.getProject());
				Simulation si = siList.get(0);
				if (SolverFactory.isMonteCarlo(si)) {
					if ((((Integer) newValue).intValue() == 4)) {
						guiContext.getWaitDialog().destroy();
					} 
				} else {
					if ((((Integer) newValue).intValue() == 3)
							|| (((Integer) newValue).intValue() == 4)) {
						guiContext.getWaitDialog().destroy();
					}
				}
			}

			if (property == null) {
				// correct dead linkage
				boolean exists = false;
				// Linear scan comparing each sheet's abstraction with the tool's element by
				// equals; if no sheet matches, the tool's element is reset to null.
				ISheet[] sheetArray = tool.getSheets();
				for (int i = 0; i < sheetArray.length; i++) {
					if (((Element2) sheetArray[i].getAbstraction())
							.equals(tool.getElement())) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					tool.elementChanged((Element2) null);
				}

				logger.log(Level.FINER,
					"SimCockpitControl.ScenarioPCListener.propertyChanged:tool.getSelectedAbstraction() = "
						+ tool.getElement());
				// Steps run in order: re-create the element's sheet view, rebuild this panel, then
				// re-add the tool to its parent screen when it has one.
				if (tool.getElement() != null) {
					tool.createSheetView(tool.getElement());
				}

				refresh(null);
				
				ToolScreen sc = tool.getParentPane();
				if (sc != null) {
					sc.addTool(tool);
				}
				
			}
		}
	};

	/**
	 * Null until setAbstraction receives a SimCockpit; while null, refresh returns at once.
	 */
	private SimCockpit simCockpit;

	/**
	 * Holds only Chart objects, because setSelection ignores anything else; stays null until a
	 * chart is selected.
	 */
	private Object selection;

	private ScreenState2 guiContext;

	private IActionRegistry actionRegistry;

	/**
	 * Set by the scenario listener on state 3 and cleared by showWrongCurves after it reports, so
	 * one such event yields at most one report.
	 */
	private boolean simulationFinished = false;

	private SimCockpitTool tool;

	/**
	 * Created once and added to or removed from panel; miniGuidanceShown records whether it is
	 * currently a child.
	 */
	private final JComponent miniGuidanceArea;

	private final String miniGuidanceText;

	private boolean miniGuidanceShown = false;

	public SimCockpitControl(SheetTool tool, ScreenState2 guiContext) {
		super(tool);
		// The cast requires the passed tool to be a SimCockpitTool, otherwise construction throws
		// ClassCastException.
		this.tool = (SimCockpitTool) tool; // SheetTool -> SimCockpitTool
		this.guiContext = guiContext;
		// createPanel must run before createPresentation, because the scroll pane wraps the panel
		// field.
		panel = createPanel();
		scrollPane = (JScrollPane) createPresentation(guiContext);

		actionRegistry = guiContext.getActionRegistry();

		// Read before createMiniGuidanceTextArea, which uses it as placeholder; the resource key
		// is the tool role followed by ".miniGuidanceText".
		miniGuidanceText = I18N.get("GUI")
			.getString(tool.getRole() + ".miniGuidanceText");
		miniGuidanceArea = createMiniGuidanceTextArea();
	}

	private JComponent createMiniGuidanceTextArea() {
		// Sized to its own preferred size for 23 rows and 70 columns and placed at 50,50, since
		// the null-layout panel will not size or place it.
		DecisiveTextArea area = new DecisiveTextArea(23, 70, guiContext);
		area.setPlaceholder(miniGuidanceText);
		area.setEditable(false);
		area.setFocusable(false);
		area.setSize(area.getPreferredSize());
		area.setBackground(Color.WHITE);
		area.setLocation(50, 50);
		Border border = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		// Gray line outside with a 5-pixel empty inset inside.
		area.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(GuiUtilities.getMidGray()), border));

		area.setText("");
		area.addMouseListener(guidanceMouseListener);
		return area;
	}

	/*
	* Set properties which don't change
	*/
	private JPanel createPanel() {
		JPanel newPanel = new JPanel(null);
		newPanel.setBackground(Color.WHITE);

		newPanel.addMouseListener(panelMouseListener);
		return newPanel;
	}

	private JComponent createPresentation(ScreenState2 gc) {
		popupMenu = new SimCockpitPopupMenu(gc);

		return new JScrollPane(panel);
	}

	/**
	 * Notification that a JComponent has changed state
	 *
	 * @param stateChangeEvent The change event
	 */
	public void stateChanged(ChangeEvent stateChangeEvent) {
		logger.log(Level.FINE, "stateChanged...");
	}

	/**
	 * Sets the selection attribute of the SimCockpitControl object; only charts are accepted
	 *
	 * @param selected The new selection value
	 */
	public void setSelection(Object selected) {
		// Non-chart values are ignored and the previous selection is kept.
		if (selected instanceof Chart) {
			selection = selected;
		}
	}

	/**
	 * Gets the selection attribute of the SimCockpitControl object
	 *
	 * @return The selection value
	 */
	public Object getSelection() {
		return selection;
	}

	/**
	 * Gets the abstraction attribute of the SimCockpitControl object
	 *
	 * @return The abstraction value
	 */
	public Object getAbstraction() {
		return simCockpit;
	}

	/**
	 * Sets the abstraction attribute of the SimCockpitControl object
	 *
	 * @param abstraction The new abstraction value
	 */
	public void setAbstraction(Object abstraction) {
		// Detaches from the old cockpit and its scenario first, so changes to a cockpit no longer
		// shown cannot trigger a refresh of this panel.
		if (simCockpit != null) {
			simCockpit.removePropertyChangeListener(simulationListener);
			Scenario sc = (Scenario) simCockpit.getAncestorByClass(Scenario.class);
			if (sc != null) {
				sc.removePropertyChangeListener(scenarioListener);
			}
		}

		removeMiniGuidance();

		if (abstraction instanceof SimCockpit) {
			simCockpit = (SimCockpit) abstraction;
			popupMenu.setCockpit(simCockpit);
			simCockpit.addPropertyChangeListener(simulationListener);

			Scenario sc = (Scenario) simCockpit.getAncestorByClass(Scenario.class);
			if (sc != null) {
				sc.addPropertyChangeListener(scenarioListener);
			}
		}
		// Always rebuilds at the end; with no cockpit set, refresh returns immediately.
		refresh(null);
	}

	private void honorMiniGuidance() {
		// Guidance appears only for a non-null cockpit that is empty and while the application
		// frame reports mini guidance as visible.
		if (simCockpit == null || !isEmpty()) {
			removeMiniGuidance();
			return;
		}
		if (guiContext.getApplicationFrame().isMiniGuidanceVisible()) {
			showMiniGuidance();
		} else {
			removeMiniGuidance();
		}
	}

	private boolean isEmpty() {
		boolean isEmpty = true;
		// Only these six element classes count; a cockpit holding other kinds of elements still
		// counts as empty.
		if ((simCockpit != null)
			&& (
			(simCockpit.getElementsByClass(Chart.class).size() > 0)
				||
				(simCockpit.getElementsByClass(InputManip.class).size() > 0)
				|| (simCockpit.getElementsByClass(Table.class).size() > 0)
				|| (simCockpit.getElementsByClass(Imagebox.class).size() > 0)
				|| (simCockpit.getElementsByClass(Label.class).size() > 0)
				|| (simCockpit.getElementsByClass(Inputlist.class).size() > 0))) {
			isEmpty = false;
		}
		return isEmpty;
	}

	private void removeMiniGuidance() {
		// The flag keeps add and remove idempotent, so repeated calls never add the area twice or
		// remove it when absent.
		if (miniGuidanceShown) {
			miniGuidanceShown = false;
			panel.remove(miniGuidanceArea);
		}
	}

	private void showMiniGuidance() {
		if (!miniGuidanceShown) {
			miniGuidanceShown = true;
			panel.add(miniGuidanceArea);
		}
	}

	/**
	 * Gets the presentation of this control
	 *
	 * @return The presentation value
	 */
	public JComponent getPresentation() {
		return scrollPane;
	}

	public JScrollPane getSaveablePresentation() {
		return scrollPane;
	}

	/** Detaches the listeners from the cockpit and its scenario. */
	public void dispose() {
		if (simCockpit != null) {
			simCockpit.removePropertyChangeListener(simulationListener);
			Scenario sc = (Scenario) simCockpit.getAncestorByClass(Scenario.class);
			// Falls back to the model's scenario when the cockpit has no Scenario ancestor.
			if (sc == null) {
				sc = guiContext.getModel().getScenario();
			}
			if (sc != null) {
				sc.removePropertyChangeListener(scenarioListener);
			}
		}
	}

	/**
	 * Called when something is changed -> Method is called by model through a property change listener
	 */
	public void refresh(Object friend) {
		if (simCockpit == null) {
			return;
		}
		// Tools are looked up by name on every refresh; each cast requires the registered tool to
		// implement the listed type.
		ComponentLookup methods = guiContext.getMethods();
		AbstractMultiSheetTool chartTool = (AbstractMultiSheetTool) methods.findTool("ChartTool");
		AbstractMultiSheetTool tableTool = (AbstractMultiSheetTool) methods.findTool("TableTool");
		ManipulationTool manipulationTool = (ManipulationTool) methods.findTool("ManipulatorTool");
		ISimCockpitTextTool simCockpitTextTool = (ISimCockpitTextTool) methods.findTool("SimCockpitTextTool");
		SimCockpitImageToolApi simCockpitImageTool = (SimCockpitImageToolApi) methods.findTool("SimCockpitImageTool");
		ParamlistToolContract paramListTool = (ParamlistToolContract) methods.findTool("ParamlistTool");

		// removeAll also drops the guidance area, so the flag is reset to match before
		// honorMiniGuidance decides again.
		panel.removeAll();
		miniGuidanceShown = false;

		// Collects distinct wrong curves over all charts; a curve reported by two charts is listed
		// once.
		List wrongCurves = new ArrayList();

		List<Chart> chartList = simCockpit.getElementsByClass(Chart.class);
		for (Iterator<Chart> it = chartList.iterator(); it.hasNext();) {
			Chart chart = it.next();
			IChartControl chartControl = (IChartControl) chartTool.createSheetView(chart);

			List<Curve> wcList = chartControl.getWrongCurves();
			for (int i = 0; i < wcList.size(); i++) {
				Curve curve = wcList.get(i);
				if (!wrongCurves.contains(curve)) {
					wrongCurves.add(curve);
				}
			}

			JComponent ec = chartControl.getPresentation();

			int width = chart.getWidth();
			int height = chart.getHeight();
			// Chart, table and manipulator views take position and size from getters on the
			// element itself.
			ec.setBounds(chart.getXpos(), chart.getYpos(), width, height);
			panel.add(ec);
			
		}
		showWrongCurves(wrongCurves);

		List<Table> tableList = simCockpit.getElementsByClass(Table.class);
		for (Table table : tableList) {
			int width = table.getWidth();
			int height = table.getHeight();

			int xpos = table.getXpos();
			int ypos = table.getYpos();

			TableControl tableControl = (TableControl) tableTool.createSheetView(table);
			JComponent tc = tableControl.getPresentation();
			tc.setBounds(xpos, ypos, width, height);
			panel.add(tc);
		}

		List<Label> simLabels = simCockpit.getElementsByClass(Label.class);
		for (Label simLabel : simLabels) {
			int width = simLabel.getWidth();
			int height = (simLabel.getHeight());
			// Labels and image boxes take their position from a Coord object instead.
			Coord coord = simLabel.getCoord();
			int xpos = coord.getXpos();
			int ypos = coord.getYpos();

			SimCockpitTextControl simCockpitTextControl = (SimCockpitTextControl) simCockpitTextTool.createSheetView(simLabel);
			JComponent st = simCockpitTextControl.getPresentation();
			st.setBounds(xpos, ypos, width, height);
			panel.add(st);
		}

		List<Imagebox> imageBoxList = simCockpit.getElementsByClass(Imagebox.class);
		for (Imagebox imageBox : imageBoxList) {
			int width = imageBox.getWidth();
			int height = imageBox.getHeight();
			Coord coord = imageBox.getCoord();
			int xpos = coord.getXpos();
			int ypos = coord.getYpos();

			SimCockpitImageControl simCockpitImageControl = (SimCockpitImageControl) simCockpitImageTool.createSheetView(imageBox);
			JComponent st = simCockpitImageControl.getPresentation();
			st.setBounds(xpos, ypos, width, height);
			panel.add(st);
		}

		// Make each manipulator's type fit the factor it references
		List<InputManip> manipulatorList =
			simCockpit.getElementsByClass(InputManip.class);
		// Trace: a manual factor with text "2.5" shown as graphType becomes sliderType; a
		// non-manual factor shown as sliderType becomes graphType; a manual, non-numeric,
		// non-level factor shown as sliderType gets no new type and its manipulator is deleted.
		for (int i = 0; i < manipulatorList.size(); i++) {
			InputManip m = manipulatorList.get(i);
			Element2 ref = m.getRef();
			if (ref instanceof Factor) {
				Factor f = (Factor) ref;
				boolean isManual =
					"manual".equals(f.getFormulaType());
				Double doubleValue = null;
				if (isManual) {
					try {
						// Any parse failure, including text that is not a number, leaves
						// doubleValue null.
						doubleValue = Double.parseDouble(f.getFormulaText());
					} catch (Exception e) {; // not a number, doubleValue stays null
					}
				}
				boolean isConstLevel =
					"level".equals(f.getType());
				if ((
					(isManual
						&& (doubleValue != null)
						&& m.getType().equals("sliderType"))
						|| (isManual
							&& isConstLevel
							&& m.getType().equals("sliderType"))
						|| (!isManual
							&& m.getType().equals("graphType"))
						|| (!isManual
							&&	m.getType().equals("tableType"))
				)) {
					//ok
				} else {
					String lastType = null;
					if ((isManual && (doubleValue != null))
						|| isConstLevel) {
						lastType = "sliderType";
					} else if (!isManual) {
						lastType = "graphType";
					}

					if (lastType != null) {
						// Changes go through the registered actions with a null event, so they run
						// as the user actions of those names do.
						actionRegistry.getAction("ManipulatorTool.changeManipulator")
							.withArguments(new Object[] { m, lastType })
							.actionPerformed(null);
					} else { // else delete
						actionRegistry.getAction("ManipulatorTool.deleteManipulator")
							.withArguments(new Object[] { m })
							.actionPerformed(null);
					}
				}
			}
		}

		// Fetched again so the list reflects the type changes and deletions just performed.
		List<InputManip> ims = simCockpit.getElementsByClass(InputManip.class);
		for (InputManip inputManipulator : ims) {
			JComponent ec = null;
			// Manipulators without a project are skipped and get no view.
			if (inputManipulator.getProject() == null) {
				continue;
			}
			if (inputManipulator instanceof MultipleManip) {
				ec = ((MultipleManipTableControl) manipulationTool.createSheet(inputManipulator)).getPresentation();
				// A MultipleManip with no references gets a view created but not added to the
				// panel.
				if (((MultipleManip) inputManipulator).getRefs().size() == 0) {
					continue;
				}
			} else if (inputManipulator.getType().equals("sliderType")) {
				ec = ((InputManipSliderControl) manipulationTool.createSheet(inputManipulator)).getPresentation();
			} else if (inputManipulator.getType().equals("tableType")) {
				ec = ((InputManipTableControl) manipulationTool.createSheet(inputManipulator)).getPresentation();
			} else if (inputManipulator.getType().equals("graphType")) {
				ec = ((InputManipGraphControl) manipulationTool.createSheet(inputManipulator)).getPresentation();
			}
			ec.setBounds(
				inputManipulator.getXpos(),
				inputManipulator.getYpos(),
				inputManipulator.getWidth(),
				inputManipulator.getHeight());
			panel.add(ec);
		}

		List<Inputlist> lists = simCockpit.getElementsByClass(Inputlist.class);
		for (int i = 0; i < lists.size(); i++) {
			Inputlist paramList = lists.get(i);
			if (paramList.getProject() == null) {
				continue;
			}
			ParamlistControl paramListControl = (ParamlistControl) paramListTool.createSheetView(paramList);

			JComponent ec = paramListControl.getPresentation();

			ec.setBounds(paramList.getXpos(),
				paramList.getYpos(), paramList.getWidth(),
				paramList.getHeight());
			panel.add(ec);
		}

		// With no layout manager the panel cannot compute its own preferred size, so it is set
		// from the cockpit extent to let the scroll pane scroll to every child.
		Dimension dimension = SimCockpitUtil.computeCockpitDimension(this.simCockpit);
		panel.setPreferredSize(dimension);

		// Runs after all children are placed; revalidate and repaint are needed because the
		// panel's child set changed.
		honorMiniGuidance();
		panel.revalidate();
		panel.repaint();
	}

	@Override
	public String getLabel() {
		String name = simCockpit.getName();
		// A blank name, such as "  ", is replaced by the localized default plus " 1" inside an
		// undo transaction; on an exception it is rolled back and the blank name is returned, and
		// finally ends the transaction in either case.
		if ("".equals(name.trim())) {
			String label = "defaultName";
			UndoStorage s = simCockpit.getStorage();
			UndoTransaction ta = s.createEdit(label, true);
			try {
				// set default name
				simCockpit.setName(I18N.get("GUI").getString("SimCockpit.name")+" 1");
				return simCockpit.getName();
			} catch (Exception e) {
				ta.rollback(e, label);
			} finally {
				ta.end();
			}
		}
		return name;
	}

	@Override
	public Icon getIcon() {
		return Icons.SIM_COCKPIT;
	}

	/**
	 * Reports the curves with invalid values once after a finished simulation.
	 * @param wrongCurves the curves to report
	 */
	private void showWrongCurves(List wrongCurves) {
		ContextManager2 gm = guiContext.getModel();
		// Reports only when the tool auto-refreshes, a state-3 event was seen, the workstep is
		// "Simulation" and at least one curve is wrong.
		if (tool.autoRefresh
			&& simulationFinished
			&& "Simulation".equals(gm.getCurrentWorkstep().getName())
			&& wrongCurves.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < wrongCurves.size(); i++) {
				Curve curve = (Curve) wrongCurves.get(i);
				// Names are joined with commas and no trailing comma, e.g. curves of A and B give
				// "A,B".
				sb.append(curve.getRelatedElement().getName());
				if (i < wrongCurves.size() - 1) {
					sb.append(",");
				}
			}
			LogConfigurator.getErrorHandler().userError("EditableChartPanel.wrongCurveVals_{0}", sb.toString());
			// Cleared so later refreshes do not repeat the same report.
			simulationFinished = false;
		}
	}
	
}
