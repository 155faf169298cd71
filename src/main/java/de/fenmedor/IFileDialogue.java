/*
 * File dialogue contract plus shared constants: the internal version from the "licence" bundle, an
 * "example" folder under the working directory, plugin exchange paths relative to the current
 * directory, and the accepted project and image file extensions.
 */
package de.fenmedor;

import java.awt.Component;
import java.io.File;

public interface IFileDialogue {

   /**
    * Evaluated when the interface is first initialized, which loads ResourceLoader and its
    * "licence" bundle.
    */
   static final String internalVersion = ResourceLoader.getInternalVersion();
   static final String exampleDirectory =
      System.getProperty("user.dir")
         + File.separator
         + "example";

   static final String processModelerPath =
      "."
         + File.separator
         + "plugins"
         + File.separator
         + "exchange"
         + File.separator
         + "ProcessModeler";
   static final String modelerPath =
      "."
         + File.separator
         + "plugins"
         + File.separator
         + "exchange"
         + File.separator
         + "Modeler";

   static final String[] fenmedorExtensions = new String[] {
      ".fenmedor",
      ".cons",
      ".cons" };
   static final String[] imageExtensions =
      new String[] { ".jpg", ".gif", ".png", ".jpeg" };

   String chooseFile(File directory, String titleKey);

   int loadAction(String resourceName);

   void reset();

   public int confirm(Component parentFrame, String textKey);
}
