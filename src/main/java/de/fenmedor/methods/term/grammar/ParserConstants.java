package de.fenmedor.methods.term.grammar;

/**
 * Token kinds of the formula language, as the token manager numbers them.
 */
public interface ParserConstants {

  /**
   * Each kind is an index into tokenImage, so a value must match the entry at that position; kinds
   * 1 to 4, 6, 7, 23 and 24 have entries there but no constant here.
   */
  int EOF = 0;
  int NUMBER = 5;
  int PLUS = 8;
  int MINUS = 9;
  int TIMES = 10;
  int DIVIDE = 11;
  int MODULO = 12;
  int POWER = 13;
  int LESS = 14;
  int LESSEQUAL = 15;
  int GREATER = 16;
  int GREATEREQUAL = 17;
  int EQUAL = 18;
  int NONEQUAL = 19;
  int AND = 20;
  int OR = 21;
  int IDENTIFIER = 22;
  int LPAREN = 25;
  int RPAREN = 26;
  int COMMA = 27;
  int VARIABLE = 28;
  int REFERENCE = 29;
  int OTHER = 30;

  /**
   * Printable names of the token kinds, indexed by kind.
   */
  String[] tokenImage = { "<EOF>", "\" \"", "\"\\r\"", "\"\\t\"", "\"\\n\"", "<NUMBER>", "<6>", "<7>",
      "\"+\"", "\"-\"", "\"*\"", "\"/\"", "\"%\"", "\"^\"", "\"<\"", "\"<=\"", "\">\"", "\">=\"",
      "\"==\"", "\"<>\"", "\"and\"", "\"or\"", "<IDENTIFIER>", "<23>", "<24>", "\"(\"", "\")\"",
      "\",\"", "<VARIABLE>", "<REFERENCE>", "<OTHER>" };
}
