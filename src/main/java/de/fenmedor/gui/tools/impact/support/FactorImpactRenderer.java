/*
 * Renders each factor of a factor-impact chart for JFreeChart as a 20-pixel circle at its data
 * point. drawItem maps the data x and y to screen pixels through the plot's axes. It then fills
 * the circle by selection state or box colour, adds an icon or an "f(x)" marker for input factors,
 * outlines the circle and writes the 1-based series number in it. Last, it registers the circle as
 * a hit area with tooltip and URL. The dataset must be a FactorImpactDataSet, and selection is
 * read from the control and compared by reference.
 */
package de.fenmedor.gui.tools.impact.support;

import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.impact.FactorImpactControl;
import de.fenmedor.gui.tools.impact.FactorImpactDataSet;
import de.fenmedor.model.elems.Factor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class FactorImpactRenderer extends AbstractXYItemRenderer {

	/**
	 * Used for the outline and the number of the selected factor only.
	 */
	private static final Color selectionColor = new Color(255, 0, 0); // red

	/**
	 * Passed to paintIcon as its component argument; being static, it is shared by all renderer
	 * instances, and each constructor sets its background to fully transparent again.
	 */
	private static final Component iconComponent = new Container();

	FactorImpactControl control;

	/**
	 * Icons keyed by type string; getIcon reads only the "inputSeries" and "inputFormula" entries.
	 */
	private Map icons = new HashMap();

	public FactorImpactRenderer(FactorImpactControl control) {
		super();
		this.control = control;
		icons.put("level", Icons.LEVEL);
		icons.put("auxiliary", Icons.AUXILIARY);
		icons.put("rate", Icons.RATE);
		icons.put("inputSeries", Icons.INPUT_SERIES);
		icons.put("inputFormula", Icons.INPUT_FORMULA);
		Color transparent = new Color(0, 0, 0, 0);
		iconComponent.setBackground(transparent);
	}

	public void drawItem(Graphics2D g2, XYItemRendererState state,
			Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset,
			int series, int item, CrosshairState crosshairState, int pass) {
		// The cast throws ClassCastException if the plot holds any other dataset type.
		FactorImpactDataSet fdataset = (FactorImpactDataSet) dataset;
		Factor factor = fdataset.getFactor(series);
		Icon icon = getIcon(factor);

		double x = dataset.getXValue(series, item);
		double y = dataset.getYValue(series, item);

		RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
		RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
		double transX = domainAxis.valueToJava2D(x, dataArea, xAxisLocation);
		double transY = rangeAxis.valueToJava2D(y, dataArea, yAxisLocation);

		// The circle is centred on the data point with radius 10, e.g. a point at (200, 150) gives
		// a bounding box from 190 to 210 across and 140 to 160 down; the same shape becomes the
		// entity's hit area below.
		Ellipse2D.Double area = new Ellipse2D.Double(transX - 10, transY - 10,
				20, 20);
		// draw pane with series color
		g2.setPaint(Color.BLACK);
		// A selected factor is filled black and then switches the paint to red for the outline and
		// number. Otherwise the factor is filled with its box colour, unless that colour equals
		// DiagramUtilities.black, which leaves the circle unfilled, and then black is used for the
		// outline.
		if (control.getSelection() == factor) {
			g2.setPaint(Color.BLACK);
			g2.fill(area);
			g2.setPaint(selectionColor);
		} else {
			Color bgcolor = fdataset.getBox(factor).getColor();
			if (!DiagramUtilities.black.equals(bgcolor)) {
				g2.setPaint(bgcolor);
				g2.fill(area);
			}
			g2.setPaint(Color.BLACK);
		}

		g2.setStroke(getSeriesStroke(series));
		// Only input factors get a marker: series inputs draw their icon starting at the centre
		// line, and formula inputs draw a dark green "f(x)" with its baseline 15 pixels below
		// centre. Afterwards the colour is reset to black or red so the outline keeps its
		// selection colour.
		if (factor.isInput()) {
			if ("inputSeries".equals(factor.getFormulaType())) {
				icon.paintIcon(iconComponent, g2, (int) transX - 10, (int) transY);
			} else {
				g2.setColor(Color.green.darker());
				g2.drawString("f(x)", (int) transX - 10, (int) transY + 15);
				if (control.getSelection() != factor) {
					g2.setColor(Color.BLACK);
				} else {
					g2.setColor(selectionColor);
				}
			}
		}
		g2.draw(area);

		// The label is the series index plus one, e.g. series 0 shows "1". It is roughly centred
		// by moving left half its width and down half the font height; integer division makes a
		// width of 7 shift by 3, plus the +1 and -2 nudges.
		String factorIdString = String.valueOf(series + 1);
		int width = g2.getFontMetrics().stringWidth(factorIdString);
		int height = g2.getFontMetrics().getHeight();
		if (control.getSelection() != factor) {
			g2.setColor(fdataset.getBox(factor).getFontcolor());
		}
		g2.drawString(String.valueOf(series + 1),
				(float) transX - width / 2 + 1,
				(float) transY + height / 2 - 2);

		// add an entity for the item...
		EntityCollection entities = null;
		// An entity is added only when rendering info and its entity collection exist, so charts
		// drawn without info get no tooltips or clickable items.
		if (info != null) {
			entities = info.getOwner().getEntityCollection();
		}
		if (entities != null) {
			String tip = null;
			XYToolTipGenerator generator = getToolTipGenerator(series, item);
			if (generator != null) {
				tip = generator.generateToolTip(dataset, series, item);
			}
			String url = null;
			if (getURLGenerator() != null) {
				url = getURLGenerator().generateURL(dataset, series, item);
			}
			entities.addEntity(new XYItemEntity(area, dataset, series, item,
					tip, url));
		}
	}

	/**
	 * Input factors get the series or formula icon by formula type; all other factors get
	 * Icons.FACTOR.
	 */
	private Icon getIcon(Factor factor) {
		if (factor.isInput()) {
			if ("inputSeries".equals(factor.getFormulaType())) {
				return (Icon) icons.get("inputSeries");
			} else {
				return (Icon) icons.get("inputFormula");
			}
		}
		return Icons.FACTOR;
	}

}
