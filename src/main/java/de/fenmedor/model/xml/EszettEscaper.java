/*
 * Swaps a fixed two-character sequence for literal escape text and back again; null input is
 * returned unchanged.
 */
package de.fenmedor.model.xml;

public class EszettEscaper
{

  public static String escapeEszett(final String text)
  {
    if (text == null)
      return text;
    // The backslash is doubled, so the replacement is six literal characters rather than one
    // escaped character.
    return text.replace("\u00c3\u0178","\\u00df");
  }

  public static String unescapeEszett(final String text)
  {
    if (text == null)
      return text;
    return text.replace("\\u00df","\u00c3\u0178");
  }
}
