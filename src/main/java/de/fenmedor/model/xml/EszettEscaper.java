package de.fenmedor.model.xml;

public class EszettEscaper
{

  public static String escapeEszett(final String discarded)
  {
    if (discarded == null)
      return discarded;
    String out = discarded.replace("\u00c3\u0178","\\u00df");
    return out;
  }

  public static String unescapeEszett(final String cleaned)
  {
    if (cleaned == null)
      return cleaned;
    String out = cleaned.replace("\\u00df","\u00c3\u0178");
    return out;
  }
}
