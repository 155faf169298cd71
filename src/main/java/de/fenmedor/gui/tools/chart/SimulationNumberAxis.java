/*
 * Number axis whose automatic range follows JFreeChart's usual steps, but first shifts the data
 * range forward by the simulation's step size. The shift happens only when a simulation has been
 * supplied through setSimulation and its getUseBeginning flag is false. autoAdjustRange sets the
 * result while keeping auto-range on and without firing a change event.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.methods.sysdyn.ISimulation;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueAxisPlot;
import org.jfree.data.Range;

public class SimulationNumberAxis extends NumberAxis implements SimulationAxis {

	private int axisIndex;
	private ISimulation simulation;

	public SimulationNumberAxis(int axisIndex) {
		super();
		this.axisIndex = axisIndex;
	}
	
	public SimulationNumberAxis(String label, int axisIndex) {
		super(label);
		this.axisIndex = axisIndex;
	}	
	
	public void setSimulation(ISimulation simulation) {
		this.simulation = simulation;
	}	
	
	public int getAxisIndex() {
		return axisIndex;
	}

	protected void autoAdjustRange() {
		Plot p = getPlot();
        if (p == null) {
           return;  // no plot, no data
        }

        // Plots that are not a ValueAxisPlot leave the range untouched.
        if (p instanceof ValueAxisPlot) {
            ValueAxisPlot vap = (ValueAxisPlot) p;
                        
            Range r = vap.getDataRange(this);
            if (r == null) {
            
               // With no data the range defaults to 0 to 1.
               r = new Range(0.0, 1.0);
            }     
            
            double upper = r.getUpperBound();
            double lower = r.getLowerBound();   
            // eigene Erweiterung für die Verschiebung der Zeitachse um einen Messzeitpunkt nach vorne.
            // Hierzu wird die lowerBound und die upperBound um den Messwert stepSize aus Simulation nach vorne geschoben.
            if ((this.simulation != null) && (this.simulation.getUseBeginning() == false)) {
            	// For example, data from 2 to 10 with step size 1 becomes 3 to 11.
            	upper = upper + simulation.getStepSize();
                lower = lower + simulation.getStepSize();
            }            
             
			if (autoRangeIncludesZero()) {				
               lower = Math.min(lower, 0.0);
               upper = Math.max(upper, 0.0);
            }
            
            // The span is taken before the minimum-size expansion, so the margins use the
            // unexpanded span.
            double range = upper - lower;
            
            // if fixed auto-range, then derive lower bound...
            double fixedAutoRange = getFixedAutoRange();
            if (fixedAutoRange > 0.0) {
                
               // A fixed auto range keeps the upper bound and ignores both the margins and the
               // minimum size.
               lower = upper - fixedAutoRange;
            }
            
            else {
               
               double minRange = getAutoRangeMinimumSize();
               if (range < minRange) {
                  double expand = (minRange - range) / 2;
                  upper = upper + expand;
                  lower = lower - expand;                         
               }
               
               // Sticky zero stops a margin from pushing a bound across zero; e.g. lower 0.2, span
               // 8 and lower margin 0.05 give max(0, 0.2 - 0.4) = 0.
               if (autoRangeStickyZero()) {
                  if (upper <= 0.0) {                        
                     upper = Math.min(0.0, upper + getUpperMargin() * range);
                  }
                  else {
                     upper = upper + getUpperMargin() * range;
                  }
                  if (lower >= 0.0) {
                     lower = Math.max(0.0, lower - getLowerMargin() * range);
                  }
                  else {
                     lower = lower - getLowerMargin() * range;
                  }
               }
               
               else {
                     // For example, 3 to 11 with both margins at 0.05 becomes 2.6 to 11.4.
                     upper = upper + getUpperMargin() * range;
                     lower = lower - getLowerMargin() * range;
               }
                
            }
            
            setRange(new Range(lower, upper), false, false); 
        
        }
	}
}
