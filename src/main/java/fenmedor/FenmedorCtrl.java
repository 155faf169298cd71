package fenmedor;

/**
 * The attributes a converter writes on an element. Each constant stands at the index of its
 * attribute name in {@link FenmedorConverter}'s attribute list, so an attribute array built by
 * {@link #newAttributes(String)} is filled as <code>att[FenmedorCtrl.NAME.index()] = ...</code>.
 */
public enum FenmedorCtrl {
	ID, NAME, PRODUCER, RESOURCE, VALUE, EXTERNALID, FROM, TO, DESCRIPTION,
	LABEL, STARTTIME, STOPTIME, DURATION, NEED, TYPE, INITIALVALUE, BEGIN, END,
	YEAR, MONTH, WEEK, DAY, AVAILABLE, BACKGROUND_COLOR, COLOR, CREATEDBYUSER,
	STARTVALUE, STOPVALUE, FORMULATEXT;

	/**
	 * @return the position of this attribute in an attribute array
	 */
	public int index() {
		// The index is the ordinal: reordering or inserting constants shifts every index, and the
		// converter's attribute list must follow.
		return ordinal();
	}

	/**
	 * Creates an empty attribute array, one entry for each attribute, with the id set.
	 * 
	 * @param id the element's id
	 * @return the new attribute array
	 */
	public String[] newAttributes(String id) {
		// One entry per constant; all but ID stay null. Any constant can be used to call this.
		String[] attributes = new String[values().length];
		attributes[ID.index()] = id;
		return attributes;
	}
}
