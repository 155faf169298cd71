/*
 * Declares hitTest, which maps a click's pixel x and y to an int.
 */
package de.fenmedor.gui.tools.chart.renderer;

public interface HitTestable {
	public int hitTest(int clickposx, int clickposy);
}
