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
 * A JScrollBar that is graphically connected to a JFreeChart Axis.
 */
public class AxisScrollBar extends JScrollBar implements AxisChangeListener, ChangeListener {

   /**
    * A flag indicating that updates are occurring from the axis...this is to prevent
    * infinite loops between the axis and the scroll bar.
    */
   private boolean updatingAxis;

   /** A flag indicating that updates are occurring from the scroll bar. */
   private boolean updatingScrollBar;

   /** The axis. */
   private ValueAxis axis;

   /**
    * The data range of the chart (the axis can be longer, but that doesn't make sense for the
    * scroll bar).
    */
   private Range dataRange;

   /**
    * Standard constructor: builds a scroll bar for the specified axis.
    *
    * @param axis the axis.
    * @param range the data range.
    * @param orientation the orientation (<code>HORIZONTAL</code> or <code>VERTICAL</code>).
    */
   public AxisScrollBar(ValueAxis axis, Range range, int orientation) {
      // The model works in a fixed 0..1000 scale that maps linearly onto dataRange.
      super(orientation);
      this.axis = axis;
      this.dataRange = range;
      getModel().setRangeProperties(0, 1000, 0, 1000, false);
      axis.addChangeListener(this);
      getModel().addChangeListener(this);
   }

   /**
    * Update the data range.
    *
    * @param r the new data range
    */
   public void setDataRange(Range r) {
      dataRange = r;
   }

   /**
    * Handles a change to the axis.
    *
    * @param event the axis change event.
    */
   public void axisChanged(AxisChangeEvent event) {
      // Maps the axis's visible range onto the 0..1000 model. Skipped while this bar is itself
      // setting the axis, which would otherwise loop.
      BoundedRangeModel model = getModel();
      Range range = this.axis.getRange();

      if (!this.updatingAxis) {
         // Zero-length dataRange divides by zero. E.g. data 0..100 and axis 20..40 give extent 200
         // and value 200.
         int extent = (int) (range.getLength() / dataRange.getLength() * 1000);
         int value = 0;

         if (this.orientation == HORIZONTAL) {
            value = (int) ((1000.0 / dataRange.getLength())
                  * (range.getCentralValue() - dataRange.getLowerBound()) - extent / 2);
         }

         else {
            // Vertical bars count from the top, so the value is measured down from the upper
            // bound.
            value = (int) ((1000.0 / dataRange.getLength())
                  * (dataRange.getUpperBound() - range.getCentralValue()) - extent / 2);
         }

         this.updatingScrollBar = true;
         // Resetting the value first lets the new extent apply without the old value clamping it.
         model.setValue(0);
         model.setExtent(extent);
         model.setValue(value);
         setBlockIncrement(extent);
         setUnitIncrement(extent / 10);
         this.updatingScrollBar = false;
      }
   }

   /**
    * Handles a change to the scroll bar's model.
    *
    * @param event the event.
    */
   public void stateChanged(ChangeEvent event) {
      BoundedRangeModel model = getModel();
      if (model == event.getSource() && (!this.updatingScrollBar)) {
         double start, end;
         double value = model.getValue();
         double extent = model.getExtent();
         if (this.orientation == HORIZONTAL) {
            // Inverse of axisChanged: model units back to data values. Empty or reversed ranges
            // are ignored.
            start = dataRange.getLowerBound() + dataRange.getLength() / 1000.0 * value;
            end = dataRange.getLowerBound() + dataRange.getLength() / 1000.0 * (value + extent);
            this.updatingAxis = true;
            if (start < end) {
               this.axis.setRange(start, end);
            }
            this.updatingAxis = false;
         }

         else { // vertical
            // 'start' will be the top of the range
            start = dataRange.getUpperBound() - dataRange.getLength() / 1000.0 * value;
            end = dataRange.getUpperBound() - dataRange.getLength() / 1000.0
                  * (value + extent); // 'end' will be bottom of range
            this.updatingAxis = true;
            if (start > end) {
               this.axis.setRange(end, start);
            }
            this.updatingAxis = false;
         }
      }
   }
}
