/*
 * Declares one shared constant table of eleven uppercase clipboard type names.
 */
package de.fenmedor.gui.tools.clipboard;

public interface ClipboardTypes {

  /**
   * Interface fields are implicitly public and static, so implementers share this one array.
   */
  final String[] typeNames =
    new String[] {"CONSIDEOCLIPBOARD",
      "ROOTDIAGRAM",
      "BOX",
      "CARDBOX",
      "FACTOR",
      "CARD",
      "ARROW",
      "INTERACTION",
      "LABEL",
      "SUBSYSTEM",
      "XYSERIES"};

}
