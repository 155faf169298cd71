package de.fenmedor.util;

/**
 * Collection of static helper-functions for Strings
 */
public final class StringUtil {
	
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * @return True if str is null or empty
	 */
	public static boolean isEmpty(String str) {
		// Only null and "" count as empty. A string of whitespace does not.
		return str == null || str.equals("");
	}
	
	/*
	 * @return all leading spaces (and nothing else) are removed
	 */
	public static String trimLeading(String str) {
		// Bytes come from the platform default charset, and the result is decoded the same way.
		// Only ' ' is removed, not tabs. A null str throws NullPointerException.
		byte[] chars = str.getBytes();
		int len = chars.length;
		for (int i=0; i<len; i++) {
			if (chars[i] != ' ') {
				return new String(chars, i, len-i);
			}
		}
		return "";
	}
	
	/**
	 * @return True if a line separator starts on position pos within str
	 */
	public static boolean isNewlineAt(String str, int pos) {
		// Compares only the first char of the separator. Where the separator is "\r\n", a lone
		// '\r' also counts.
		return str.charAt(pos) == LINE_SEPARATOR.charAt(0);
	}
	
	/**
	 * @return Number of line separators in str
	 */
	public static int countLines(String str) {
		return StringUtil.countOccurrences(str, LINE_SEPARATOR);
	}
	
	/**
	 * @return Number of occurrences of needle in str 
	 */
	public static int countOccurrences(String str, String needle) {
		int pos = 0;
		int occurrences = 0;
		while (pos <= str.length() && (pos = str.indexOf(needle, pos)) != -1) {
			// Advancing by one counts overlapping matches: "aaa" with "aa" gives 2. An empty
			// needle matches at every position, so "ab" gives 3.
			pos++;
			occurrences++;
		}
		return occurrences;
	}
	

	/**
	 * @return The word just before pos in str
	 */
	public static String wordBefore(String str, int pos) {
		int start = pos-1;
		// A pos of 0 gives "". Only letters count as part of the word, so digits end it.
		while (start >= 0 && StringUtil.isLetter(str.charAt(start))) {
			start--;
		}
		start++;
		return str.substring(start,pos);
	}
	
	/**
	 * @return True if char is a letter 
	 */
	public static boolean isLetter(char c)
    {
      return Character.isLetter(c);
    }
    
    
    
	/**
	 * @return the given strings, separated by joinString
	 */
	public static String join(String[] stringsToJoin, String joinString){
	    StringBuffer buffer= new StringBuffer();
	    // An empty array gives "".
	    for(int i=0; i< stringsToJoin.length; i++){
	        buffer.append(stringsToJoin[i]);
	        if(i<(stringsToJoin.length-1)) buffer.append(joinString);
	    }
	    return buffer.toString();
	}
}
