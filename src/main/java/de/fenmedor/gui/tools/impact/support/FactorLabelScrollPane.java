/*
 * Lists the chart's series as numbered names ("1. Name", "2. Name" and so on) in a scroll pane
 * that always reports a width of 100 pixels. Each setModel call stores the dataset and rebuilds a
 * one-column form of labels from it. No other code here rebuilds the labels, so they reflect the
 * dataset as it was at the last setModel call.
 */
package de.fenmedor.gui.tools.impact.support;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.tools.impact.FactorImpactDataset;
import de.fenmedor.model.elems.Factor;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Renders the numbered series names into a scrollpane.
 */
public class FactorLabelScrollPane extends JScrollPane
{

  private FactorImpactDataset impactModel;
  private JPanel contentPanel;


  public FactorLabelScrollPane()
  {
    super();

    setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    setWheelScrollingEnabled(true);

    contentPanel = new JPanel();
    setViewportView(contentPanel);
  }

  /**
   * Takes the data model to retrieve series names from.
   * @param model the data model
   */
  public void setModel(FactorImpactDataset model)
  {
    this.impactModel = model;
    // The model must not be null, since rebuildContent reads its series count straight away.
    rebuildContent();
  }

  private void rebuildContent()
  {
    //use a single column formlayout
    contentPanel.removeAll();

    int points = impactModel.getSeriesCount();
    if (points == 0)
    {
      return;
    }

    StringBuffer layoutRow = new StringBuffer();
    for (int i = 0; i < points; i++)
    {
      // Joins one "pref" row per series with commas, such as "pref,pref,pref" for three series.
      layoutRow.append("pref");
      if (i < points - 1)
      {
        layoutRow.append(",");
      }
    }

    FormLayout layout = new FormLayout("pref", layoutRow.toString());
    CellConstraints constraints = new CellConstraints();
    contentPanel.setLayout(layout);

    for (int i = 0; i < points; i++)
    {
      Factor factor = impactModel.getFactor(i);
      JLabel label = new JLabel((i + 1) + ". " + factor.getName());
      contentPanel.add(label, constraints.xy(1, i + 1));
    }

  }

  @Override
  public Dimension getPreferredSize()
  {
    return fixWidth(super.getPreferredSize());
  }

  @Override
  public Dimension getMinimumSize()
  {
    return fixWidth(super.getMinimumSize());
  }

  @Override
  public Dimension getSize()
  {
    return fixWidth(super.getSize());
  }

  /**
   * Sets the width to 100 on the given Dimension, keeps its height and returns that same object.
   */
  private final Dimension fixWidth(Dimension size)
  {
    //always have fixed width
    size.setSize(100, size.getHeight());
    return size;
  }
}
