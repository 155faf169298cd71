package de.fenmedor.gui.tools.chart;

import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.util.DateUtilities;

import java.util.Date;

import org.jfree.chart.axis.DateAxis;
import org.jfree.data.time.DateRange;

public class SimulationDateAxis extends DateAxis implements SimulationAxis{

	private int axisIndex;
	private ISimulation simulation;

	public SimulationDateAxis(String label,int axisIndex) {
		super(label);
		this.axisIndex = axisIndex;
	}

	public void setSimulation(ISimulation simulation) {
		this.simulation = simulation;
	}

	/**
	 * When the simulation does not use its beginning, both ends of the computed range are moved
	 * forward one time unit of the simulation.
	 */
	@Override
	protected void autoAdjustRange() {
		super.autoAdjustRange();
		// Das DateRange Objekt enthält nun die berechnete Zeitspanne. Der Beginn der Zeitspanne wird hier als initialer Messzeitpunkt angenommen.
		// Unter Zurhilfenahme der Zeiteinheit aus dem Simulation Objekt wird nun die Zeitspanne um diesen einen Wert nach vorne verschoben.
		if ((this.simulation != null) && (this.simulation.getUseBeginning() == false) ){
			String timeUnit = this.simulation.getTimeUnit();
			DateRange range = (DateRange) this.getRange();
			long lowerDateLong = range.getLowerDate().getTime();
            Date lowerDateNew = DateUtilities.addUnits(lowerDateLong, timeUnit, 1);
        	long lowerDateNewLong = lowerDateNew.getTime();
        	long upperDateLong = range.getUpperDate().getTime();
        	Date upperDateNew = DateUtilities.addUnits(upperDateLong, timeUnit, 1);
        	long upperDateNewLong = upperDateNew.getTime();
        	
        	DateRange newDateRange = new DateRange(new Date(lowerDateNewLong), new Date(upperDateNewLong));
        	
        	// Setting the range without turning off auto range or notifying listeners avoids
        	// re-triggering this adjustment.
        	this.setRange(newDateRange, false, false);	
		}
	}

}
