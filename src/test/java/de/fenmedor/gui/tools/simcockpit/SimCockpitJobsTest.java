package de.fenmedor.gui.tools.simcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.NumberField;
import de.fenmedor.gui.tools.chart.ChartControl;
import de.fenmedor.gui.tools.chart.EditableChartPanel;
import de.fenmedor.gui.tools.explorer.ExplorerJobsTest;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Inputlist;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Table;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jfree.chart.plot.XYPlot;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The simulation cockpit on the running program (started through Main, run under Xvfb): a stock
 * fed by an inflow that takes a price; the cockpit gets a slider and a parameter list for the
 * price, a text and a chart of the stock, and the simulation and the chart follow the slider.
 */
public class SimCockpitJobsTest {

    private ScreenState2 screen;

    private ContextManager2 context;

    private Factor price;

    private Factor stock;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startProgramAndBuildModel() throws Exception {
        if (ScreenState.getInstance() == null) {
            Main.main(new String[] { "-corporate", "-no_update" });
        }
        for (int i = 0; i < 600 && (ScreenState.getInstance() == null
                || ScreenState.getInstance().getModel().getScenario() == null); i++) {
            Thread.sleep(100);
        }
        screen = ScreenState.getInstance();
        context = screen.getModel();
        // File > New, in this window: the cockpit is built on a new project
        final Object before = context.getProject();
        perform("FileDialogue.new");
        SwingUtilities.invokeAndWait(() -> {
            for (AbstractButton b : shown(AbstractButton.class)) {
                if (b.getParent() != null && SwingUtilities.getWindowAncestor(b) instanceof Dialog
                        && UIManager.getString("OptionPane.noButtonText").equals(b.getText())) {
                    b.doClick();
                }
            }
        });
        for (int i = 0; i < 100 && context.getProject() == before; i++) {
            Thread.sleep(100);
        }
        final Diagram diagram = ExplorerJobsTest.diagramOf(context);
        SwingUtilities.invokeAndWait(() -> {
            Subsystem model = context.getScenario().getModel();
            UndoTransaction t = context.getProject().getStorage().createEdit("model", true);
            try {
                price = factor(model, diagram, "Price", "auxiliary", "5");
                Factor inflow = factor(model, diagram, "Inflow", "rate", "[Price]");
                stock = factor(model, diagram, "Stock", "level", null);
                stock.setInitialValue(100);
                link(model, price, inflow);
                link(model, inflow, stock);
                Simulation sim = (Simulation) model.generateSimulation();
                sim.setStartTime(0);
                sim.setEndTime(4);
                sim.setStepSize(1);
            } finally {
                t.end();
            }
        });
    }

    @After
    public void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isVisible()) {
                    w.dispose();
                }
            }
        });
    }

    /** A factor of the model with its box in the diagram, as the diagram editor makes it. */
    private static Factor factor(Subsystem model, Diagram diagram, String name, String type, String formula) {
        Factor f = new Factor();
        model.addElement(f);
        f.setName(name);
        f.setType(type);
        if (formula != null) {
            f.setFormulaText(formula);
        }
        Box box = new Box();
        diagram.addElement(box);
        box.setRef(f);
        Coord coord = new Coord();
        coord.setXpos(50 + 150 * diagram.getElementCount());
        coord.setYpos(50);
        box.addElement(coord);
        return f;
    }

    private static void link(Subsystem model, Factor from, Factor to) {
        Interaction i = new Interaction();
        model.addElement(i);
        i.setFrom(from);
        i.setTo(to);
    }

    /** Performs the registered action as a menu does; its dialogs open behind this call. */
    private void perform(String key, Object... args) throws Exception {
        SwingUtilities.invokeLater(() -> (args.length > 0
                ? screen.getActionRegistry().getAction(key).withArguments(args)
                : screen.getActionRegistry().getAction(key)).actionPerformed(new ActionEvent(screen, 1, key)));
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static <T> List<T> shown(Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Window w : Window.getWindows()) {
            if (w.isVisible()) {
                collect(w, type, result);
            }
        }
        return result;
    }

    private static <T> void collect(Container c, Class<T> type, List<T> result) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && child.isShowing()) {
                result.add(type.cast(child));
            }
            if (child instanceof Container) {
                collect((Container) child, type, result);
            }
        }
    }

    /** Drags the slider as the mouse does: press, new position, release. */
    private static void drag(JSlider slider, int value) {
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
            MouseEvent e = new MouseEvent(slider, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                    5, 5, 1, false, MouseEvent.BUTTON1);
            for (MouseListener l : slider.getMouseListeners()) {
                if (id == MouseEvent.MOUSE_PRESSED) {
                    l.mousePressed(e);
                    slider.setValue(value);
                } else {
                    l.mouseReleased(e);
                }
            }
        }
    }

    private double stockAtTheEnd() throws Exception {
        perform("SystemDynamics.runSimulation");
        Simulation sim = (Simulation) context.getScenario().getModel().generateSimulation();
        for (int i = 0; i < 100 && sim.getState() != 4; i++) {
            Thread.sleep(100);
        }
        return stock.getSimSeries().getValue(4);
    }

    /** Job: a cockpit with a slider, a parameter list, a text and a chart; the simulation follows the slider. */
    @Test(timeout = 180000)
    public void theSimulationFollowsTheSliderOfTheCockpit() throws Exception {
        // the validators check the new model behind the program's back before it can run
        ValidatorService validators = (ValidatorService) screen.getMethods().findComponent("Validators");
        for (int i = 0; i < 100 && (i < 10 || !validators.getIssues("quantification").isEmpty()); i++) {
            Thread.sleep(100);
        }
        perform("Workflow.setWorkstepSimulation");
        perform("SystemDynamics.runSimulation");
        perform("SimCockpitTool.openSimcockpit");
        final SimCockpit cockpit = (SimCockpit) screen.getMethods().findTool("SimCockpitTool").getActiveSheet()
                .getAbstraction();
        assertTrue(shown(Component.class).contains(screen.getMethods().findTool("SimCockpitTool").getActiveSheet()
                .getPresentation()));

        // the chart of the stock, as the chart chooser's OK adds it for the checked curve
        final List<SelectableTreeNode> curves = new ArrayList<SelectableTreeNode>();
        SwingUtilities.invokeAndWait(() -> {
            UndoTransaction t = context.getProject().getStorage().createEdit("curve", true);
            try {
                Curve curve = new Curve();
                context.getScenario().addElement(curve);
                curve.setRef(stock.getSimSeries());
                curves.add(new SelectableTreeNode(curve));
            } finally {
                t.end();
            }
        });
        perform("ChartTool.addChart", curves, 300, 300, cockpit);
        assertEquals(1, cockpit.getElementsByClass(Chart.class).size());
        perform("ManipulatorTool.addTheSlider", price, 20, 20);
        assertEquals(1, cockpit.getElementsByClass(InputManip.class).size());
        // the manipulators as the chooser dialog's OK adds them for the checked factor
        List<Factor> chosen = new ArrayList<Factor>();
        chosen.add(price);
        perform("ParamlistTool.addInputlist", chosen, 20, 200);
        assertEquals(1, cockpit.getElementsByClass(Inputlist.class).size());
        perform("SimCockpitTextTool.open", 300, 20);
        assertEquals(1, cockpit.getElementsByClass(Label.class).size());

        assertEquals(120.0, stockAtTheEnd(), 1e-9);
        // the slider (-10 to 10 around the price 5) moved to its end runs the simulation again,
        // and the cockpit's chart shows the new run without Run simulation
        SwingUtilities.invokeAndWait(() -> {
            JSlider slider = shown(JSlider.class).get(0);
            drag(slider, slider.getMaximum());
        });
        assertEquals(10.0, Double.parseDouble(price.getFormulaText()), 0.0);
        final double[] top = new double[1];
        for (int i = 0; i < 100 && top[0] < 140.0; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                ChartControl chart = (ChartControl) screen.getMethods().findTool("ChartTool").getSheets()[0];
                XYPlot plot = ((EditableChartPanel) chart.getFreeChartPanel()).getCurvePlot();
                top[0] = plot.getDataset(0) == null ? 0 : plot.getRangeAxis(0).getUpperBound();
            });
        }
        assertTrue(top[0] >= 140.0);
        assertEquals(140.0, stock.getSimSeries().getValue(4), 1e-9);
        // a price typed into the slider's value field and confirmed with Enter runs it again as well
        SwingUtilities.invokeAndWait(() -> {
            List<NumberField> fields = new ArrayList<NumberField>();
            collect(shown(JSlider.class).get(0).getParent().getParent(), NumberField.class, fields);
            fields.get(0).setText("0");
            fields.get(0).postActionEvent();
        });
        for (int i = 0; i < 100 && stock.getSimSeries().getValue(4) != 100.0; i++) {
            Thread.sleep(100);
        }
        assertEquals(100.0, stock.getSimSeries().getValue(4), 1e-9);

    }

    /** Gives the factor the formula text, opens the cockpit in the Simulation step and adds a slider for the factor. */
    private InputManip sliderFor(final Factor factor, final String formula) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            UndoTransaction t = context.getProject().getStorage().createEdit(factor.getName(), true);
            try {
                factor.setFormulaText(formula);
            } finally {
                t.end();
            }
        });
        perform("Workflow.setWorkstepSimulation");
        perform("SimCockpitTool.openSimcockpit");
        final SimCockpit cockpit = (SimCockpit) screen.getMethods().findTool("SimCockpitTool").getActiveSheet()
                .getAbstraction();
        perform("ManipulatorTool.addTheSlider", factor, 20, 20);
        return (InputManip) cockpit.getElementsByClass(InputManip.class).get(0);
    }

    /** A slider for a negative price gets a range around it, its minimum below its maximum. */
    @Test(timeout = 180000)
    public void aSliderForANegativePriceSpansIt() throws Exception {
        InputManip slider = sliderFor(price, "-20");
        assertEquals(-31.0, slider.getMin(), 0.0);
        assertEquals(-9.0, slider.getMax(), 0.0);
    }

    /** Job: "Set range" of a level's slider opens its range, also for a level whose formula text names its inflow, as an import leaves it. */
    @Test(timeout = 180000)
    public void theRangeOfALevelsSliderOpens() throws Exception {
        InputManip slider = sliderFor(stock, "[Inflow]");
        perform("ManipulatorTool.setRange", slider);
        List<String> texts = new ArrayList<String>();
        for (JTextField field : shown(JTextField.class)) {
            if (SwingUtilities.getWindowAncestor(field) instanceof Dialog) {
                texts.add(field.getText());
            }
        }
        assertEquals("[" + slider.getMin() + ", " + slider.getMax() + "]", texts.toString());
    }

    /** Job: a cockpit table keeps its column of a level's expected values when another of its factors is renamed. */
    @Test(timeout = 180000)
    public void aRenamedFactorLeavesTheExpectedColumnOfATable() throws Exception {
        perform("Workflow.setWorkstepSimulation");
        perform("SystemDynamics.runSimulation");
        perform("SimCockpitTool.openSimcockpit");
        final SimCockpit cockpit = (SimCockpit) screen.getMethods().findTool("SimCockpitTool").getActiveSheet()
                .getAbstraction();
        // the curves as the table chooser's OK adds them for the checked series
        final List<SelectableTreeNode> curves = new ArrayList<SelectableTreeNode>();
        SwingUtilities.invokeAndWait(() -> {
            UndoTransaction t = context.getProject().getStorage().createEdit("curves", true);
            try {
                for (Element2 series : new Element2[] { price.getSimSeries(), stock.generateXYSeriesByType("expected") }) {
                    Curve curve = new Curve();
                    context.getScenario().addElement(curve);
                    curve.setRef(series);
                    curves.add(new SelectableTreeNode(curve));
                }
            } finally {
                t.end();
            }
        });
        perform("TableTool.addTable", curves, 300, 20, cockpit);
        final Table table = (Table) cockpit.getElementsByClass(Table.class).get(0);
        final String coords = table.getWidthCoords();
        assertTrue(coords, coords.contains(";Price;") && coords.contains(";Stock [expected];"));
        SwingUtilities.invokeAndWait(() -> {
            UndoTransaction t = context.getProject().getStorage().createEdit("rename", true);
            try {
                price.setName("Cost");
            } finally {
                t.end();
            }
        });
        assertEquals(coords.replace(";Price;", ";Cost;"), table.getWidthCoords());
    }

    /** Job: the cockpit's popup adds an image (a PNG chosen in the file dialog) and a text, and a slider gets a description. */
    @Test(timeout = 180000)
    public void theCockpitShowsAnImageATextAndADescription() throws Exception {
        final File png = folder.newFile("logo.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        perform("Workflow.setWorkstepSimulation");
        perform("SimCockpitTool.openSimcockpit");
        final SimCockpit cockpit = (SimCockpit) screen.getMethods().findTool("SimCockpitTool").getActiveSheet()
                .getAbstraction();

        // the popup's image item opens the file dialog; the PNG is chosen there
        perform("SimCockpitImageTool.open", 200, 100);
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = shown(JFileChooser.class).get(0);
            chooser.setSelectedFile(png);
            chooser.approveSelection();
        });
        Thread.sleep(1000);
        Imagebox image = (Imagebox) cockpit.getElementsByClass(Imagebox.class).get(0);
        assertEquals(png.getPath(), image.getAbstractpath() + image.getFilename());
        assertTrue(showsTheImage());

        // the popup's text item; the user types a text and presses Enter
        perform("SimCockpitTextTool.open", 300, 20);
        final Label label = (Label) cockpit.getElementsByClass(Label.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            for (JTextArea area : shown(JTextArea.class)) {
                area.setText("Prices rise");
                KeyEvent enter = new KeyEvent(area, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n');
                for (KeyListener l : area.getKeyListeners()) {
                    l.keyReleased(enter);
                }
            }
        });
        assertEquals("Prices rise", label.getName());

        // the slider's popup item "description": typed in its sheet, kept when the user leaves the field
        perform("ManipulatorTool.addTheSlider", price, 20, 20);
        final InputManip slider = (InputManip) cockpit.getElementsByClass(InputManip.class).get(0);
        perform("SimcockpitDescriptionTool.showDescription", slider);
        SwingUtilities.invokeAndWait(() -> {
            for (JTextArea area : shown(JTextArea.class)) {
                if (SwingUtilities.getWindowAncestor(area) instanceof Dialog) {
                    area.setText("Set the price here");
                    for (FocusListener l : area.getFocusListeners()) {
                        l.focusLost(new FocusEvent(area, FocusEvent.FOCUS_LOST));
                    }
                }
            }
            for (AbstractButton b : shown(AbstractButton.class)) {
                if (I18N.get("GUI").getString("DecisiveDialog.OK.buttontext").equals(b.getText())) {
                    b.doClick();
                }
            }
        });
        assertEquals("Set the price here", slider.getDescription());

        // back from the diagram, a click on the cockpit in the cockpit explorer shows them all again
        final Diagram diagram = ExplorerJobsTest.diagramOf(context);
        SwingUtilities.invokeAndWait(() -> {
            screen.showDiagram(diagram);
            screen.getMethods().findTool("SimCockpitTool").createSheetView(cockpit);
        });
        assertTrue(showsTheImage());
        List<String> texts = new ArrayList<String>();
        for (JTextArea area : shown(JTextArea.class)) {
            texts.add(area.getText());
        }
        assertTrue(texts.contains("Prices rise"));
        List<String> tips = new ArrayList<String>();
        for (JComponent c : shown(JComponent.class)) {
            tips.add(c.getToolTipText());
        }
        assertTrue(tips.contains("<html>Set the price here</html>"));
    }

    /** The 40 x 30 PNG is shown in its own size. */
    private static boolean showsTheImage() {
        for (JLabel l : shown(JLabel.class)) {
            Icon icon = l.getIcon();
            if (icon != null && icon.getIconWidth() == 40 && icon.getIconHeight() == 30) {
                return true;
            }
        }
        return false;
    }
}
