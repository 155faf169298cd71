/*
 * Fills a table that holds, for each range term, one value per step, up to rangeAmount steps.
 * compute walks the steps, copies each term's current value from its value array, and then
 * advances the index of each term, with the last term moving fastest. It stops once every term
 * from position zero onward is at its last value. getValue then reads the table by term and step.
 * Steps that compute never reaches stay NaN.
 */
package de.fenmedor.util.simulation;

import de.fenmedor.methods.term.RangeTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RangeTermIterator {
	/**
	 * Replaced by the constructor argument; all array sizes follow the size of that list.
	 */
	private List<RangeTerm> rangeTerms=new ArrayList<RangeTerm>();
	private int rangeAmount;
	private double [][] values;
	private int [] indices;
	private boolean [] resetFlags;
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	private final Level logLevel = Level.FINE;
	
	
	public RangeTermIterator(int rangeAmount, List rangeTerms) {
		this.rangeAmount = rangeAmount;
		this.rangeTerms = rangeTerms;
		initArrays(rangeAmount);
		
	}//RangeTermIterator
	
	private void initArrays(int rangeAmount) {
		values= new double [rangeTerms.size()][rangeAmount];
		indices= new int [rangeTerms.size()];
		resetFlags= new boolean [rangeTerms.size()];
		// Init arrays.
		for (int i=0; i<rangeTerms.size(); ++i) {
			for (int j=0; j<rangeAmount; ++j) {
				// NaN marks a cell that compute has not filled, and getValue passes it through
				// unchanged.
				values[i][j]=Double.NaN;
			}
			indices[i]=0;
			resetFlags[i]=true;
		}
	}//initArrays
	
	
	private boolean isLastIndex(int i) {
		// A negative position counts as not last, which stops the downward reset loop in compute
		// at -1.
		if (i<0) return false;
		
		double [] scheme = rangeTerms.get(i).getValues();
		if (indices[i]==scheme.length-1)
			return true;
		else
			return false;
	}
	
	
	/**
	 * As called from compute, with be_count and i both equal to x, this returns true only for the
	 * final term, so only the last term's index is advanced directly.
	 */
	private boolean isCountCondition(int last_term_, int be_count , int i) {
		logger.log(logLevel, "isCountCondition , "+ last_term_ +", "+be_count);
		if (i==rangeTerms.size()-1) {
			if (be_count>=last_term_) {
				return true;
			}
			else return false;
		} else if (i>last_term_) {
			if (i==rangeTerms.size()-1)
				return true;
		}
		
		return false;
	}//isCountCondition
	
	/** Do the iteration over all combinations. */
	public void compute() {
		// last_term_ is the leftmost position of the tail of terms that have run out; it moves
		// left each time that whole tail is exhausted, and reaching -1 ends compute.
		int last_term_ = rangeTerms.size()-1;	// We store the less ,,little'' but last RangeTerm.
		int be_count   = rangeTerms.size()-1;	// Number of RangeTerms being last.
		logger.log(logLevel, "------------ RANGE TERMS SIZE = "+rangeTerms.size());
		logger.log(logLevel,"------------ RANGE AMOUNT = "+rangeAmount);
		for (int y=0; y<rangeAmount; ++y) {
			for (int x=0; x<rangeTerms.size(); ++x) {
				double [] scheme = rangeTerms.get(x).getValues();
				int ind = indices[x];
				values[x][y] = scheme[ind];
				logger.log(logLevel,"%%%%%%%%%%%%%%%%%%% x = " + x + ", y = " + y + " : " +values[x][y]);

				// Condition for counting
				if (isCountCondition(last_term_, x, x)) { // be_count>=last_term_
					boolean last_term_end = false;
					if (isLastIndex(x)==false) indices[x]++;
					else last_term_end = true;
					
					// Example with terms A=[a0,a1] and B=[b0,b1] and four steps: the steps receive
					// (a0,b0), (a0,b1), (a1,b0) and (a1,b1). At step one B is exhausted,
					// last_term_ drops to 0 and A moves to index 1. At step three the whole tail
					// from 0 is at its end, so compute returns.
					if (last_term_end) {
						boolean current = false;
						if (isTailAtEnd(last_term_)) {
							if (--last_term_ == -1) {
								logger.log(logLevel,"!!!!!!! Der Algo ist zuende !!!!!! ");
								return;
							}
							else current = true;
							// current records that the term at last_term_ was just advanced here,
							// so the increment below does not advance it a second time.
							indices[last_term_] = 1;
						}
						logger.log(logLevel,"..... nu current = "+ current);
						logger.log(logLevel,"-------------------------> "+last_term_);

						// Do resets.
						int count= rangeTerms.size()-1;
						// Walks left from the last term over each term already at its final value
						// and flags it to be set back to 0.
						while (isLastIndex(count)) {
							resetFlags[count] = true;
							--count;
							logger.log(logLevel,"we reduce countIndex " +count);
						}
						
						if (count<0) count=0;
						double [] current_scheme = rangeTerms.get(count).getValues();
						if (indices[count]<current_scheme.length-1) {
							if (!current) indices[count]++;
						}
						else if (count>=1) {
							indices[count] = 0;
							count--;
						}

						x=0;
						boolean breakflag = false;
						// Only terms to the right of last_term_ are reset, and their flags are
						// cleared afterwards, so each reset applies once.
						for (int i=last_term_+1; i<rangeTerms.size(); ++i) {
							if (resetFlags[i])
								indices[i] = 0;
							if (i>last_term_) resetFlags[i] = false;
							breakflag = true;	
						}
						
						if (breakflag) break;
					} //Werte zurueckstellen, current=true
				}
			} //for x
		} // y
		logger.log(logLevel, "Algo has natural end");
		return ;
	} //compute

	private boolean isTailAtEnd(int last_term_) {
		for (int i=last_term_; i<rangeTerms.size() ; i++) {
			double [] scheme = rangeTerms.get(i).getValues();
			if (indices[i]<scheme.length-1)
				return false;
		}
		return true;
	}
	/**
	 * Matches the term by identity and keeps the last match; an unknown term or a step outside the
	 * table gives NaN.
	 */
	public double getValue(RangeTerm term, int amount) {
		int term_number = -1;
		for (int i=0;i<rangeTerms.size();++i) {
			if (rangeTerms.get(i)==term) {
				term_number=i;
			}
		}//for
		if (term_number==-1) {
			logger.log(Level.WARNING,"range term not found");
			return Double.NaN;
		}
		try {
			return values[term_number][amount];
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			return Double.NaN;
		}
	}//getValue
}
