package de.fenmedor.util;

/**
 * Dies ist eine Utilityklasse mit Hilfsfunktionen für
 * String-Manipulationen
 *
 */
public final class StringUtil2 {

	public static final String lineSeparator = System.getProperty("line.separator");

	/** Testet auf leeren String */
	public static boolean isBlank(String value) {
		return ((value == null) || (value.trim().equals("")));
	}
	
	/** Testet, ob der String nicht leer ist */
	public static boolean isNotBlank(String value) {
		return !isBlank(value);
	}

	/** Löscht führende Leerzeichen eines Strings */
	public static String stripLeadingSpaces(String str) {
		// Works on bytes in the platform default charset and skips only byte 32 (space), so tabs
		// remain. An all-space string gives "".
		byte[] data = str.getBytes();
		int numBytes = data.length;

		for (int i = 0; i < numBytes; i++) {
			if (data[i] != 32) {
				return new String(data, i, numBytes - i);
			}
		}

		return "";
	}
	
	/**
	 * Verbindet einen String aus einem String-Array mittels separator
	 * @param strings String-Array, dessen Feldwerte verbunden werden sollen
	 * @param separator String, mit dem die Strings zusammengefügt werden sollen
	 * @return String
	 */
	public static String join(String[] strings, String separator) {
		StringBuffer joined = new StringBuffer();
		
		// The separator goes only between elements, so an empty array gives "".
		for (int i=0; i<strings.length; i++) {
			joined.append(strings[i]);
			if (i < strings.length-1) {
				joined.append(separator);
			}
		}
		return joined.toString();
	}

	/** Testet, ob an dieser Stelle der Zeilentrenner ist */
	public static boolean isLineBreakAt(String text, int position) {
		// Compares only the first char of the separator, so on systems using "\r\n" a lone '\r'
		// also counts as a line break.
		return (text.charAt(position) == lineSeparator.charAt(0));
	}

	/** Zählt Anzahl der Zeilen in einem String */
	public static int countLines(String str) {
		// Counts separators, not lines: with separator "\n", "a\nb" gives 1.
		return countOccurrences(str, lineSeparator);
	}

	/** Zählt Anzahl des Vorkommens von testStr innerhalb von str */
	public static int countOccurrences(String str, String testStr) {
		int index = 0;
		int count = 0;

		// The index moves on by one, so overlapping matches count: "aaa" contains "aa" twice.
		while (index <= str.length() && (index = str.indexOf(testStr, index)) != -1) {
			index++;
			count++;
		}

		return count;
	}

	/** Liest das Wort vor der Position aus */
	public static String getWordBefore(String text, int position) {
		int pos = position - 1;
		int endPos = -1;
		
		// Walks left while it sees letters; position is the exclusive end. E.g. "ab cd" with
		// position 5 gives "cd".
		while ((pos >= 0) && isLetter(text.charAt(pos))) {
			pos--;
		}
		
		endPos = pos+1;
		
		return text.substring(endPos, position);
	}
	
	/** Prüft, ob das Zeichen ein Buchstabe ist */
	public static boolean isLetter(char c) {
		return Character.isLetter(c);
	}

}
