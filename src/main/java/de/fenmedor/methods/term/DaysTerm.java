package de.fenmedor.methods.term;

/**
 * 
 * "days" (without quotes). (Unit of measurement for time, 
 * whenever dates are given as numbers instead of quotes.)
 * 
 */
final class DaysTerm extends ConstantTerm {
	
	/**
	 * Only the text "days" is significant, and it is the text the time-unit lookups compare
	 * against.
	 */
	public String toString() { return "days"; }
}
