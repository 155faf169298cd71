/*
 * Keeps a scroll bar and a chart axis in step. The scroll model always runs from 0 to 1000,
 * representing the whole fullRange. Axis changes set the thumb's size and position from the
 * visible range, and moving the thumb sets the axis range from the thumb. Two flags stop the
 * listeners from feeding each other: each is raised while its own handler writes to the other
 * side. Vertical bars use an inverted scale, so the top of the bar matches the axis maximum.
 */
package de.fenmedor.gui.tools.impact.support;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.event.AxisChangeListener;
import org.jfree.data.Range;

/**
 * Moves the visible range of an axis along one dimension. Works both for the
 * X and Y axes, using the same logic.
 */
public class RangeScrollBar extends JScrollBar implements AxisChangeListener, ChangeListener
{


  private ValueAxis valueAxis;
  private Range fullRange;
  /**
   * True while axisChanged writes the scroll model, so stateChanged ignores those model events.
   */
  private boolean updatingScrollBar;
  /**
   * True while stateChanged sets the axis range, so axisChanged ignores those axis events.
   */
  private boolean updatingFromAxis;

  public RangeScrollBar(ValueAxis axis, Range fullRange, int orientation)
  {
    super(orientation);
    this.valueAxis = axis;

    this.fullRange = fullRange;
    getModel().setRangeProperties(0, 1000, 0, 1000, false);
    axis.addChangeListener(this);
    getModel().addChangeListener(this);
  }

  public void setFullRange(Range fullRange)
  {
    // Only stored; the bar is repositioned at the next axis change. The range's length is used as
    // a divisor in axisChanged.
    this.fullRange = fullRange;
  }


  public void axisChanged(AxisChangeEvent axisChangeEvent)
  {

    BoundedRangeModel model = getModel();
    Range newVisibleRange = valueAxis.getRange();

    if (!updatingFromAxis)
    {
      // Example: a full range of 0 to 100 and a visible range of 20 to 40 give an extent of 200.
      // The horizontal value is 10 * 30 - 100 = 200, and the vertical value is 10 * (100 - 30) -
      // 100 = 600.
      int extent = (int) ((newVisibleRange.getLength() / fullRange.getLength()) * 1000);
      //position the extent around the centre of the visible range
      int value;
      if (orientation == JScrollBar.HORIZONTAL)
      {
        value = (int)
                (  1000 / fullRange.getLength()
                 * (newVisibleRange.getCentralValue() - fullRange.getLowerBound())
                 - extent / 2);
      }
      else
      {
        value = (int)
                (1000 / fullRange.getLength()
                 * (fullRange.getUpperBound() - newVisibleRange.getCentralValue())
                 - extent / 2);
      }

      updatingScrollBar = true;
      //avoid changing the scrollbar to out-of-bounds values (i.e. 900+500)
      model.setValue(0);
      model.setExtent(extent);
      //now set valid value
      model.setValue(value);

      setBlockIncrement(extent);
      setUnitIncrement(extent / 10);
      updatingScrollBar = false;

    }
  }

  public void stateChanged(ChangeEvent changeEvent)
  {
    BoundedRangeModel model = getModel();
    if (model == changeEvent.getSource())
    {
      if (!updatingScrollBar)
      {
        double stateLeft = model.getValue();
        // Reverses the mapping in axisChanged. With the example range, value 200 and extent 200
        // give an axis range of 20 to 40. Vertically, value 600 gives lower 40 and upper 20, which
        // is set as 20 to 40. A zero extent leaves the axis unchanged.
        double stateRight = stateLeft + model.getExtent();

        if (orientation == JScrollBar.HORIZONTAL)
        {
          double lower = fullRange.getLowerBound()
                         + fullRange.getLength() / 1000 * stateLeft;
          double upper = fullRange.getLowerBound()
                         + fullRange.getLength() / 1000 * stateRight;
          updatingFromAxis = true;
          if (lower < upper)
          {
            valueAxis.setRange(lower, upper);
          }
          updatingFromAxis = false;
        }
        else
        {
          //vertical values grow downwards, so the scale is inverted
          double lower = fullRange.getUpperBound()
                         - fullRange.getLength() / 1000 * stateLeft;
          double upper = fullRange.getUpperBound()
                         - fullRange.getLength() / 1000 * stateRight;
          updatingFromAxis = true;
          if(lower > upper)
          {
            valueAxis.setRange(upper, lower);
          }
          updatingFromAxis = false;
        }
      }
    }
  }
}
