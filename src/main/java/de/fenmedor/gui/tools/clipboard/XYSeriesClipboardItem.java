/*
 * Clipboard entry for a copied XY series, together with a factor name string.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.XYSeries;

public class XYSeriesClipboardItem extends ClipboardItem {

	private XYSeries series;
	private String name;

	public XYSeriesClipboardItem() {
	}

	protected void setSeries(XYSeries series) {
		this.series = series;
		// Mirrors the series into the base element field that toString reads.
		element = series;
	}

	protected XYSeries getSeries() {
		return series;
	}

	/**
	 * The factor name is kept in the field called name.
	 */
	public String getFactorName() {
		return name;
	}

	public void setFactorName(String name) {
		this.name = name;
	}


}
