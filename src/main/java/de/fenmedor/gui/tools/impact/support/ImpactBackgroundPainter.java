/*
 * Fills a plot's data area with a per-pixel gradient that combines the domain and range values at
 * each pixel into one number. Non-negative results blend from white toward positiveColor and
 * negative ones toward negativeColor, scaled against a border derived from the positive and
 * negative ranges. Both ranges must be set before drawBackground runs.
 */
package de.fenmedor.gui.tools.impact.support;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;

public class ImpactBackgroundPainter implements QuadrantPainter
{

	private Color positiveColor = Color.WHITE;
	private Color negativeColor = Color.WHITE;
	private Range positiveRange, negativeRange;
	/**
	 * 1 multiplies the two values and multiplies the border terms; 0 adds magnitudes under the
	 * product's sign and sums the border terms; any other value multiplies the values but uses the
	 * summed border.
	 */
	int mode;

	public ImpactBackgroundPainter(int mode)
	{
		this.mode = mode;
	}

	public void setPositiveRange(Range range)
	{
		this.positiveRange = range;
	}

	public void setNegativeRange(Range range)
	{
		this.negativeRange = range;
	}

	public void setPositiveColor(Color color)
	{
		this.positiveColor = color;
	}

	public Color getPositiveColor()
	{
		return positiveColor;
	}

	public void setNegativeColor(Color color)
	{
		this.negativeColor = color;
	}

	public Color getNegativeColor()
	{
		return negativeColor;
	}

	public void drawBackground(Graphics2D g2, Rectangle2D area, XYPlot plot)
	{
		ValueAxis ax = plot.getDomainAxis(); // unused
		ValueAxis y = plot.getRangeAxis();
		RectangleEdge ax_edge = plot.getDomainAxisEdge(); // unused
		RectangleEdge y_edge = plot.getRangeAxisEdge();

		// get axis ranges
		double a = y.getLowerBound();
		double b = y.getUpperBound();

		// get area bounds
		double x_min = area.getMinX();
		double x_max = area.getMaxX();
		double y_min = area.getMinY();
		double y_max = area.getMaxY();
		double w = area.getWidth();

		// get relative point of 0 in this scaling
		double h = 0;
		// Java2D y coordinate where the range axis takes the value zero inside the area.
		h = y.valueToJava2D(0, area, y_edge);

		// basepoints of the triangles describing the two areas
		Point2D a_left = new Point2D.Float((float) x_min, (float) h);
		Point2D a_right, b_right;

		// point a is always in the upper triangle, b is always in the lower
		if ( Math.abs(b) > Math.abs(a) )
		{
			float hz = (float) h - (float) x_min;
			a_right = new Point2D.Float((float) x_max, (float) y_min);
			b_right = new Point2D.Float((float) x_max, (float) h + hz);
		}
		else
		{
			a_right = new Point2D.Float((float) x_max, (float) h - ((float) y_max - (float) h));
			b_right = new Point2D.Float((float) x_max, (float) y_max);
		}

		// Color
		double pos_max = positiveRange.getUpperBound();
		double neg_min = negativeRange.getLowerBound();
		double neg_max = negativeRange.getUpperBound();
		double color_border;
		// Example: negative range [-3, -1] and positive upper bound 4 give a border of 3*4 = 12 in
		// mode 1 and 3+4 = 7 in mode 0.
		switch ( mode )
		{
			case 1:
				color_border = Math.max(Math.abs(neg_min), Math.abs(neg_max)) * pos_max;
				break;
			case 0:
				color_border = Math.max(Math.abs(neg_min), Math.abs(neg_max)) + pos_max;
				break;
			default:
				color_border = Math.max(Math.abs(neg_min), Math.abs(neg_max)) + pos_max;
		}

		// The border is symmetric, ±color_border, and is copied into finals so the anonymous paint
		// classes can capture it.
		final double lower = -color_border;
		final double upper = color_border;
		final Color c_p = positiveColor;
		final Color c_n = negativeColor;

		// create paint
		g2.setPaint(new Paint()
		{

			@Override
			public PaintContext createContext(ColorModel c_model, Rectangle dev_rect,
					Rectangle2D user_rect, AffineTransform xform, RenderingHints hints)
			{
				return new PaintContext()
				{

					@Override
					public void dispose()
					{
					}

					@Override
					public ColorModel getColorModel()
					{
						return ColorModel.getRGBdefault();
					}

					public Raster getRaster(int x, int y, int width, int height)
					{
						WritableRaster raster = getColorModel().createCompatibleWritableRaster(
								width, height);

						int[] result = new int[width * height * 4]; // 4 channels (rgba)

						ValueAxis ax = plot.getDomainAxis();
						boolean log = ( ax instanceof LogarithmicAxis );
						ValueAxis y_axis = plot.getRangeAxis();

						RectangleEdge ax_edge = plot.getDomainAxisEdge();
						RectangleEdge y_edge = plot.getRangeAxisEdge();

						// get drawing area bounds
						int x_min = x;
						int x_max = x + width;
						int y_min = y;
						int y_max = y + height;

						// get x,y Values for first (top-left) and last point
						// (bottom-right) of drawing frame
						double x0 = ax.java2DToValue((double) x_min, area, ax_edge);
						double x1 = ax.java2DToValue((double) x_max, area, ax_edge);
						double y0 = y_axis.java2DToValue((double) y_min, area, y_edge);
						double y1 = y_axis.java2DToValue((double) y_max, area, y_edge);

						// delta between two pixels for each dimensions
						double dx = ( x1 - x0 ) / ( x_max - x_min );
						double dy = ( y1 - y0 ) / ( y_max - y_min );

						double xp = x0;
						double yp = y0;

						double c_d_p = upper - 0;
						double c_d_n = lower - 0;

						// Each channel's offset from white, so a fraction f yields 255 + f*offset,
						// which is white at 0 and the full colour at 1.
						int c_r_n_d = c_n.getRed() - 255;
						int c_g_n_d = c_n.getGreen() - 255;
						int c_b_n_d = c_n.getBlue() - 255;
						int c_r_p_d = c_p.getRed() - 255;
						int c_g_p_d = c_p.getGreen() - 255;
						int c_b_p_d = c_p.getBlue() - 255;

						for (int j = 0; j < height; j++)
						{
							double xpp = x0;

							for (int i = 0; i < width; i++)
							{
								// recompute the position on logarithmic scales
								if (log) xpp = ax.java2DToValue(x_min + i, area, ax_edge);
								double v = 0;

								switch ( mode )
								{
									case 0: // add magnitudes
										// Example: x = 2 and y = -3 give signum(-6) * (2 + 3) =
										// -5.
										v = Math.signum(xpp * yp)
												* ( Math.abs(xpp) + Math.abs(yp) );
										break;

									case 1:
										v = xpp * yp; // multiply
										break;
									default:
										v = xpp * yp;
								}

								// Example: upper = 10, v = 5 and a pure red positive colour give
								// fraction 0.5, so green = 0.5 * -255 + 255 = 127 after
								// truncation.
								if (v >= 0) // is positive
								{
									v = v / c_d_p;
									result[( i + j * width ) * 4] = (int) ( ( v * c_r_p_d ) + 255 );
									result[( i + j * width ) * 4 + 1] = (int) ( ( v * c_g_p_d ) + 255 );
									result[( i + j * width ) * 4 + 2] = (int) ( ( v * c_b_p_d ) + 255 );
									result[( i + j * width ) * 4 + 3] = 0xff;
								}
								else
								{
									// Dividing a negative v by the negative lower bound gives a
									// positive fraction toward negativeColor.
									v = v / c_d_n;
									result[( i + j * width ) * 4] = (int) ( ( v * c_r_n_d ) + 255 );
									result[( i + j * width ) * 4 + 1] = (int) ( ( v * c_g_n_d ) + 255 );
									result[( i + j * width ) * 4 + 2] = (int) ( ( v * c_b_n_d ) + 255 );
									result[( i + j * width ) * 4 + 3] = 0xff;
								}
								xpp += dx;
							}
							yp += dy;
						}

						// Pixels are packed four ints each at index (i + j*width)*4, in R, G, B, A
						// band order, with alpha always 0xff.
						raster.setPixels(0, 0, width, height, result);

						return raster;
					}

				};
			}

			/**
			 * @see java.awt.Transparency#getTransparency()
			 */
			@Override
			public int getTransparency()
			{
				// Every pixel is written with full alpha, so the paint reports itself as opaque.
				return Transparency.OPAQUE;
			}
		}); // create paint done
		// Fills the whole data area, which covers anything the default plot background would
		// paint.
		g2.fill(area);
	}
}
