/*
 * Adds up the second argument's value across evaluations and restarts the total at zero when the
 * model time enters a new calendar period of the unit named by the first argument. Model time is
 * cast to long and read as epoch milliseconds in the default time zone. The sum and lastTime
 * fields carry state between evaluate calls, and reset clears both so a new run starts from an
 * empty period.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

import java.util.Calendar;
import java.util.Date;

public class Condense2Term extends AbstractTerm {
    
    /**
     * Running total for the current period, set back to 0 when differsByUnit reports a new period.
     */
    double sum = 0.0;
    /**
     * NaN until the first evaluation. Because (long)NaN is 0, the first comparison is against
     * epoch zero, which does no harm since sum is still 0.
     */
    double lastTime = Double.NaN;
    
    public boolean allowsType(int numParams) {
        if (numParams == 2) {
            return true;
        }
        return false;
    }
    
    public int getKind() {
        return 2;
    }
    
    @Override
    public void reset() {
        super.reset();
        sum = 0.0;
        lastTime = Double.NaN;
    }
    
    @Override
    public int arity() {
        return 1;
    }
    
    @Override
    public boolean matches(int args, int kind) {
        // evaluate casts args[0] to TimeUnitTerm, so any other first argument is refused here.
        if (!(this.args[0] instanceof TimeUnitTerm)) {
            return false;
        }
        
        if ((args == 1 && kind == 4) || (args == 2 && kind == 1)) {
            return true;
        }
        return false;
    }
    
    /**
     * Looks at only the one calendar field for the unit, so a change in that field alone marks a
     * new period. Unknown unit factors return false, so the sum never resets.
     */
    private boolean differsByUnit(TimeUnitTerm unitTerm, Calendar tLastCal, Calendar tCal) {
        
        switch (unitTerm.getUnitFactor()) {
            case 0: // seconds
                return tLastCal.get(Calendar.SECOND) != tCal.get(Calendar.SECOND);
            case 1: // minutes
                return tLastCal.get(Calendar.MINUTE) != tCal.get(Calendar.MINUTE);
            case 2: // hours
                return tLastCal.get(Calendar.HOUR_OF_DAY) != tCal.get(Calendar.HOUR_OF_DAY);
            case 3: // days
                return tLastCal.get(Calendar.DAY_OF_MONTH) != tCal.get(Calendar.DAY_OF_MONTH);
            case 4: // weeks
                return tLastCal.get(Calendar.WEEK_OF_YEAR) != tCal.get(Calendar.WEEK_OF_YEAR);
            case 5: // months
                return tLastCal.get(Calendar.MONTH) != tCal.get(Calendar.MONTH);
            case 6: // quarters
                // 012: 1
                // 345: 4
                // 678: 7
                // 9AB: 10
                int qLastT = tLastCal.get(Calendar.MONTH);
                int qT = tCal.get(Calendar.MONTH);
                // Months are 0-based. February (1) and March (2) both lie in 0..2 and give false,
                // while March (2) and April (3) share no group and give true.
                for (int q = 0; q < 12; q += 3) {
                    if (q <= qLastT && qLastT <= q + 2 && q <= qT && qT <= q + 2) {
                        return false;
                    }
                }
                return true;
            case 7: // half years
                // 012345: 1
                // 6789AB: 7
                qLastT = tLastCal.get(Calendar.MONTH);
                qT = tCal.get(Calendar.MONTH);
                for (int q = 0; q < 12; q += 6) {
                    if (q <= qLastT && qLastT <= q + 5 && q <= qT && qT <= q + 5) {
                        return false;
                    }
                }
                return true;
            case 8: // years
                return tLastCal.get(Calendar.YEAR) != tCal.get(Calendar.YEAR);
        }
        return false;
    }
    
    @Override
    public double evaluate(ModelState state) {
        
        TimeUnitTerm unitTerm = (TimeUnitTerm)args[0];
        double x = args[1].evaluate(state);
        double t = state.getTime();
        
        Date tLast = new Date((long)lastTime);
        Calendar tLastCal = Calendar.getInstance();
        tLastCal.setTime(tLast);
        
        Date tDate = new Date((long)t);
        Calendar tCal = Calendar.getInstance();
        tCal.setTime(tDate);
        
        // calculate the sum based on timeUnit
        
        if (differsByUnit(unitTerm, tLastCal, tCal)) {
            
            // we are in a new time period of length timeUnit
            
            sum = 0;
        }
        
        // Adding after any reset means the first value of a new period starts the new total.
        sum += x; // + what we had accumulated in this period
        
        lastTime = t;
        
        return sum;
    }
    
}
