package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.util.LogConfigurator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Summiert alle Zahlen, die unterhalb dieser zeithierarchie liegen. <br>
 *  bsp: zeithiarchie: tage. dann werden alle zahlen pro tag aufsummiert: tag1,
 *  tag2,...,tag10
 *  
 */
public class CondenseTerm extends AbstractTerm {
	/* Liste mit Zeit,Wert-Paaren */
	private final List samples = new ArrayList();// [time0, value0, time1,
												 // value1...]

	/* aufsummierte Werte je Zeiteinheit */
	private final Map condensedValues = new HashMap();

	/*
	 * set to true after we warned 'Series has not enough values...'
	 */
	private boolean warned = false;

	/**
	 * Delays clearing the samples by one call after the last step, so a repeated evaluation at the
	 * final time still finds its sample.
	 */
	private boolean clearPending = false;

	public int arity() {
		return 1;
	}

	public String getTag() {
		String errorMsg = null;
		Factor f = getFactor();
		if (f == null) {
			return null;
		}
		// args[0] must be a ConstantTerm. matches enforces this, and otherwise the cast fails.
		ConstantTerm t = (ConstantTerm) args[0];
		String timeUnit = ((Model) f.getAncestorByClass(Model.class))
				.getSimulation().getTimeUnit();

		// zeitintervall muss uebergeben werden
		if ("nounit".equals(timeUnit)) {
			errorMsg = I18N.get("Errors")
					.getString("CondenseTerm.noTimeUnit");
		} else if (!isTimeUnitCoarser(t, timeUnit)) {
			errorMsg = I18N.get("Errors")
					.getString("CondenseTerm.wrongTimeUnitForCondensation");
		}

		return errorMsg;
	}

	public boolean matches(int q, int r) {
		if (!(args[0] instanceof ConstantTerm)) {
			return false;
		}
		return q == 1 && r == 4 || q == 2 && r == 1;
	}

	/**
	 * liefert true, wenn die zeiteinheit von t einen hoeheren code hat als
	 * timeUnit.
	 */
	private boolean isTimeUnitCoarser(ConstantTerm t, String timeUnit) {
		// A unit is coarser only when its code is strictly greater. If either unit is unknown, the
		// result is false.
		boolean b = true;

		int origIndex = -1;
		int condIndex = -1;
		// timeUnitCodes alternates between names and numeric codes, so the loop steps by 2.
		for (int i = 0; i < ISimulation.timeUnitCodes.length; i += 2) {
			String s = ISimulation.timeUnitCodes[i];
			int code = Integer.parseInt(ISimulation.timeUnitCodes[i + 1]);
			if (s.equals(timeUnit)) {
				origIndex = code;// orig einheit
			}
			if (s.equals(t.toString())) {
				condIndex = code; // einheit die condensiert werden soll
			}
		}

		if (origIndex == -1 || condIndex == -1) {
			b = false;
		} else {
			if (condIndex <= origIndex) {
				b = false;
			}
		}

		return b;
	}

	private boolean hasSampleAt(double time) {
		boolean b = false;
		for (int i = 0; i < samples.size(); i += 2) {
			double d = ((Double) samples.get(i)).doubleValue();
			if (d == time) {
				b = true;
				break;
			}
		}
		return b;
	}

	public double evaluate(ModelState s) {
		// The first evaluation at each time only stores the sample and returns 0. Condensed sums
		// appear only on a later evaluation at a time already seen.
		double value = args[1].evaluate(s);
		double time = s.getTime();

		// Daten immer sammeln, da wir nicht unterscheiden koennen, ob wir auf
		// einem
		// konstanten wert landen oder dieser wert sich erst noch aendern wird.
		// -> erst am letzten schritt condensieren
		if (!hasSampleAt(time)) {
			samples.add(new Double(time));
			samples.add(new Double(value));

			// am letzten schritt condensieren
			if (s.getSimulation().isLastStep()) {
				condenseSamples();
			}
			return 0;// warte bis simulation beendet
		}

		// An empty result at this point means condensing never ran, for example because the last
		// step was never sampled. The warning is shown once.
		if (condensedValues.size() == 0 && !warned) {
			LogConfigurator.getErrorHandler().printMessage("CondenseTerm.series_has_not_enough_values_{0}", new Object[]{args[1].toString()});
			warned = true;
		}

		// The time is taken as milliseconds since the epoch and mapped to a calendar bucket in the
		// default time zone.
		Date date = new Date((long) time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int index = getTimeComponent((ConstantTerm) args[0], cal);
		double sum = Double.NaN;
		// A bucket with no sum stays NaN. The caught NullPointerException comes from unboxing a
		// missing entry.
		try {
			sum = ((Double) condensedValues.get(index)).doubleValue();
		} catch (NullPointerException npe) {

		}
		if (clearPending) {
			samples.clear();
			clearPending = false;
		}
		if (s.getSimulation().isLastStep() && hasSampleAt(time))
			clearPending = true;
		
		return sum;
	}

	// summiert ungekonsolidierte zeithierachie
	// in condensedValues
	private void condenseSamples() {
		double sum = 0;
		double value = 0;
		// Buckets are recognised by a change of index, so non-adjacent samples with the same index
		// overwrite each other. Starting at 0 means that a first bucket with index 0 is added to a
		// sum that starts at 0 rather than reset.
		int lastTimeValue = 0;
		for (int i = 0; i < samples.size() - 1; i = i + 2) {
			double d = ((Double) samples.get(i)).doubleValue();
			value = ((Double) samples.get(i + 1)).doubleValue();

			Date date = new Date((long) d);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			int index = getTimeComponent((ConstantTerm) args[0], cal);
			if (index != lastTimeValue) {
				lastTimeValue = index;
				sum = value;
				condensedValues.put(lastTimeValue, sum);
			} else {
				sum += value;
				condensedValues.put(lastTimeValue, sum);
			}
		}
	}

	/**
	 * liefert fuer eine einheit wie 'sekunden' die sekunden-eigenschaft aus
	 * einem calendar
	 */
	private int getTimeComponent(ConstantTerm t, Calendar cal) {
		// An unknown unit returns -1. Hours use the 24-hour field, so morning and
		// afternoon get separate buckets.
		int res = -1;
		String timeUnit = t.toString();
		// s. java.util.Calendar
		if ("seconds".equals(timeUnit)) {
			res = cal.get(Calendar.SECOND);

		} else if ("minutes".equals(timeUnit)) {
			res = cal.get(Calendar.MINUTE);

		} else if ("hours".equals(timeUnit)) {
			res = cal.get(Calendar.HOUR_OF_DAY);

		} else if ("days".equals(timeUnit)) {
			res = cal.get(Calendar.DAY_OF_MONTH);

		} else if ("weeks".equals(timeUnit)) {
			res = cal.get(Calendar.WEEK_OF_YEAR);

		} else if ("months".equals(timeUnit)) {
			// MONTH is zero-based, so 1 is added. For example, March gives 3.
			res = cal.get(Calendar.MONTH) + 1;

		} else if ("quarters".equals(timeUnit)) {
			// Quarters group months 1–3 as 1, 4–6 as 2, 7–9 as 3 and 10–12 as 4.
			int month = cal.get(Calendar.MONTH) + 1;
			switch (month) {
			case 1:
				res = 1;
				break;
			case 2:
				res = 1;
				break;
			case 3:
				res = 1;
				break;
			case 4:
				res = 2;
				break;
			case 5:
				res = 2;
				break;
			case 6:
				res = 2;
				break;
			case 7:
				res = 3;
				break;
			case 8:
				res = 3;
				break;
			case 9:
				res = 3;
				break;
			case 10:
				res = 4;
				break;
			case 11:
				res = 4;
				break;
			case 12:
				res = 4;
				break;
			}

		} else if ("halfYears".equals(timeUnit)) {
			// Months 1–6 give 1, and months 7–12 give 2.
			int month = cal.get(Calendar.MONTH) + 1;
			switch (month) {
			case 1:
				res = 1;
				break;
			case 2:
				res = 1;
				break;
			case 3:
				res = 1;
				break;
			case 4:
				res = 1;
				break;
			case 5:
				res = 1;
				break;
			case 6:
				res = 1;
				break;
			case 7:
				res = 2;
				break;
			case 8:
				res = 2;
				break;
			case 9:
				res = 2;
				break;
			case 10:
				res = 2;
				break;
			case 11:
				res = 2;
				break;
			case 12:
				res = 2;
				break;
			}

		} else if ("years".equals(timeUnit)) {
			res = cal.get(Calendar.YEAR);

		}

		return res;
	}
	
	public boolean allowsType(int ofType) {
		return ofType == 2;
	}
	
	public int getKind() {
		return 2;
	}
	
	public void setFactor(Factor factor){
		// Assigning the term marks the factor for analysis before it is stored.
		factor.setAnalyseFactor(true);
		super.setFactor(factor);
	}
}
