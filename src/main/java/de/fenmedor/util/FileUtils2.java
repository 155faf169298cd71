/*
 * Static helpers that read a text file line by line into a buffer, optionally dropping everything
 * from the first '#', and that check a file exists and is readable, logging a warning otherwise.
 */
package de.fenmedor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Logger;

/** file reading helpers
 */
public final class FileUtils2 {

  /**
   * Each kept line gets '\n' appended, the last one too. With stripComments, "a = 1 # x" becomes
   * "a = 1 \n", while a line starting with '#' is dropped and leaves no empty line.
   */
  public static void readFileInto(File source, StringBuffer result, boolean stripComments)
    throws IOException {
    BufferedReader r = new BufferedReader(new FileReader(source));
    try {
      String line = null;
      while((line = r.readLine()) != null) {
        if(!stripComments)
          result.append(line + '\n');
        else {
          final int pos = line.indexOf('#');
          if(pos < 0)
            result.append(line + '\n');
          else if(pos > 0)
            result.append(line.substring(0, pos) + '\n');
        }
      }
    }finally {
      r.close();
    }
  }
  
  public static String readFile(File source, boolean stripComments) throws IOException {
    StringBuffer result = new StringBuffer();
    readFileInto(source, result, stripComments);
    return result.toString();
  }
  
  public static boolean checkReadable(File f, Logger logger) {
    if(!f.exists()) {
      logger.warning("File "+ f.getPath() + " not exists.");
      return false;
    }
    if(!f.canRead()) {
      logger.warning("File "+ f.getPath() + " can not read.");
      return false;
    }
    return true;
  }
  
  private FileUtils2() {
    // noop
  }
}
