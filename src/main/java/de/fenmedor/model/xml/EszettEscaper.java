package de.fenmedor.model.xml;

public class EszettEscaper
{

  public static String escapeEszett(final String discarded)
  {
    if (discarded == null)
      return discarded;
    return discarded.replace("\u00c3\u0178","\\u00df");
  }

  public static String unescapeEszett(final String cleaned)
  {
    if (cleaned == null)
      return cleaned;
    return cleaned.replace("\\u00df","\u00c3\u0178");
  }
}
