/*
 * Shows a scrollable, numbered list of factor names, one per series of a FactorImpactDataSet.
 * setModel stores the data set and rebuilds the labels at once, so the list reflects the model as
 * of the last setModel call. The size getters all report a width of 100 while keeping the height
 * from JScrollPane.
 */
package de.fenmedor.gui.tools.impact.support;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.tools.impact.FactorImpactDataSet;
import de.fenmedor.model.elems.Factor;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A Panel for showing the numbers of all series with their
 * names.
 */
public class ImpactSeriesScrollPane extends JScrollPane
{
	private FactorImpactDataSet model;
	private JPanel content;
	public ImpactSeriesScrollPane()
	{
		super();
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		setWheelScrollingEnabled(true);
		content = new JPanel();
		setViewportView(content);
	}

	public void setModel(FactorImpactDataSet model)
	{
		this.model = model;
		rebuildLabels();
	}

	private void rebuildLabels()
	{
		// 1. Rebuild the label rows / columns
		content.removeAll();
		// model must be non-null here. With zero series the panel is left empty and its earlier
		// layout is kept.
		int numberOfSeries = model.getSeriesCount();
		if (numberOfSeries == 0)
			return;

		// This yields one "pref" row per series, joined by commas. For example, three series give
		// "pref,pref,pref".
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i< numberOfSeries;i++)
		{
			rows.append("pref");
			if (i < numberOfSeries -1)
				rows.append(",");
		}

		FormLayout layout = new FormLayout("pref", rows.toString());
		CellConstraints cc = new CellConstraints();
   	    content.setLayout(layout);

		for (int i=0;i<numberOfSeries;i++)
		{
			Factor factor = model.getFactor(i);
			JLabel label =
				new JLabel(
					(i +1) +". " + factor.getName());
			// Form rows are 1-based and so is the numbering. Series 0 goes in row 1 with the text
			// "1. " followed by its factor's name.
			content.add(label, cc.xy(1, i +1));
		}
	}

	/**
	 * @see javax.swing.JScrollPane#getPreferredSize()
	 */
	public Dimension getPreferredSize()
	{
		return fixWidth(super.getPreferredSize());
	}

	/**
	 * @see javax.swing.JScrollPane#getMinimumSize()
	 */
	public Dimension getMinimumSize()
	{
		return fixWidth(super.getMinimumSize());
	}

	/**
	 * @see javax.swing.JScrollPane#getSize()
	 */
	public Dimension getSize()
	{
		return fixWidth(super.getSize());
	}

	private final Dimension fixWidth( Dimension d)
	{
		// The width is forced to 100 whatever super computed. The Dimension from super is changed
		// in place and then returned.
		d.setSize(100, d.getHeight());
		return d;
	}
}
