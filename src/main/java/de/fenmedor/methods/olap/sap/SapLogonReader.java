/*
 * Reads a logon INI file into numbered SapLogonItem entries plus one configuration value, all held
 * in static fields. loadSapLogon resets that state and feeds each trimmed non-blank line to
 * parseLine, which tracks the current section. selectItem maps a line's number to an item in
 * items, so the same number in different sections fills one item. After loading, null slots are
 * dropped, so items holds only the entries found, in number order.
 */
package de.fenmedor.methods.olap.sap;

import de.fenmedor.AppUtils;
import de.fenmedor.ModelerSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.jdesktop.swingx.SapLogonItem;

public class SapLogonReader
{
   /**
    * Null when the windir environment variable is unset.
    */
   public static final String windowsDir;
   static
   {
      windowsDir = System.getenv("windir");
   }

   private static String section;
   private static SapLogonItem currentItem;
   private static String currentValue;
   public static String configuration;
   public static List items;

   private static String getConfigFilePath()
   {
      String filename = ModelerSettings.getSapIniFilename();
      // With no configured name, the file is saplogon.ini in the windir directory.
      if ((filename == null) || ("".equals(filename)))
         filename = windowsDir + File.separator + "saplogon.ini";
      return filename;
   }

   public static boolean loadDefaultSapLogon()
   {
      if (AppUtils.isWindows())
         return loadSapLogon(new File(getConfigFilePath()));
      else
         return false;
   }

   public static boolean loadSapLogon(File file)
   {
      // The reset comes first, so a missing or unreadable file still leaves items as an empty list
      // and configuration null.
      section = null;
      configuration = null;
      currentItem = null;
      currentValue = null;
      items = new ArrayList();

      if ((!file.exists()) || (!file.canRead())) return false;
      // add null so we know how many items we have when we add additional items	
      for (int i = 0; i < 10; i++)
         items.add(null);

      try
      {
         BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
         for (String line = null; (line = in.readLine()) != null;)
         {
            line = line.trim();
            // Blank lines are skipped after trimming, so whitespace-only lines never reach
            // parseLine.
            if (!line.equals("")) parseLine(line);
         }
         return true;
      }
      catch (Exception e)
      {
         // an unreadable file counts as not loaded
      }
      finally
      {
         // Walks backwards so removals don't shift indexes still to be checked; entries numbered 1
         // and 3 end up at positions 0 and 1.
         for (int i = items.size() - 1; i >= 0; i--)
            if (items.get(i) == null) items.remove(i);
      }
      // Reached after any exception while reading or parsing, for example a key whose number isn't
      // an integer; the items found up to then stay in the list.
      return false;
   }

   private static void parseLine(String line)
   {
      if ((line.startsWith("[")) && (line.endsWith("]")))
      {
         // Headers are lowercased, so section names match regardless of case; lines before the
         // first header match no section and are ignored.
         section = line.toLowerCase();
         return;
      }
      if ("[configuration]".equals(section))
      {
         // Everything after the first '=' becomes the value, or the whole line if there is no '=';
         // each later line in this section overwrites it.
         configuration = line.substring(line.indexOf('=') + 1);
         return;
      }

      // Each known section stores the line's value into the matching field of the item whose
      // number the line carries; unknown sections are ignored.
      if ("[entrykey]".equals(section))
      {
         selectItem(line);
         currentItem.EntryKey = currentValue;
      }
      else if ("[router]".equals(section))
      {
         selectItem(line);
         currentItem.Router = currentValue;
      }
      else if ("[router2]".equals(section))
      {
         selectItem(line);
         currentItem.Router2 = currentValue;
      }
      else if ("[routerchoice]".equals(section))
      {
         selectItem(line);
         currentItem.RouterChoice = currentValue;
      }
      else if ("[server]".equals(section))
      {
         selectItem(line);
         currentItem.Server = currentValue;
      }
      else if ("[database]".equals(section))
      {
         selectItem(line);
         currentItem.Database = currentValue;
      }
      else if ("[system]".equals(section))
      {
         selectItem(line);
         currentItem.System = currentValue;
      }
      else if ("[description]".equals(section))
      {
         selectItem(line);
         currentItem.Description = currentValue;
      }
      else if ("[address]".equals(section))
      {
         selectItem(line);
         currentItem.Address = currentValue;
      }
      else if ("[mssysname]".equals(section))
      {
         selectItem(line);
         currentItem.MSSysName = currentValue;
      }
      else if ("[mssrvname]".equals(section))
      {
         selectItem(line);
         currentItem.MSSrvName = currentValue;
      }
      else if ("[mssrvport]".equals(section))
      {
         selectItem(line);
         currentItem.MSSrvPort = currentValue;
      }
      else if ("[sessmankey]".equals(section))
      {
         selectItem(line);
         currentItem.SessManKey = currentValue;
      }
      else if ("[sncname]".equals(section))
      {
         selectItem(line);
         currentItem.SncName = currentValue;
      }
      else if ("[sncchoice]".equals(section))
      {
         selectItem(line);
         currentItem.SncChoice = currentValue;
      }
      else if ("[codepage]".equals(section))
      {
         selectItem(line);
         currentItem.Codepage = currentValue;
      }
      else if ("[codepageindex]".equals(section))
      {
         selectItem(line);
         currentItem.CodepageIndex = currentValue;
      }
      else if ("[origin]".equals(section))
      {
         selectItem(line);
         currentItem.Origin = currentValue;
      }
      else if ("[lowspeedconnection]".equals(section))
      {
         selectItem(line);
         currentItem.LowSpeedConnection = currentValue;
      }
      else if ("[utf8off]".equals(section))
      {
         selectItem(line);
         currentItem.Utf8Off = currentValue;
      }
      else if ("[encodingid]".equals(section))
      {
         selectItem(line);
         currentItem.EncodingID = currentValue;
      }
      else if ("[shortcuttype]".equals(section))
      {
         selectItem(line);
         currentItem.ShortcutType = currentValue;
      }
      else if ("[shortcutstring]".equals(section))
      {
         selectItem(line);
         currentItem.ShortcutString = currentValue;
      }
      else if ("[shortcutto]".equals(section))
      {
         selectItem(line);
         currentItem.ShortcutTo = currentValue;
      }
      else if ("[shortcutby]".equals(section))
      {
         selectItem(line);
         currentItem.ShortcutBy = currentValue;
      }
   }

   private static void selectItem(String line)
   {
      int index = line.indexOf('=');
      // The number is read from the fifth character up to the first '=', so "Item12=ABC" selects
      // 12; a line without '=' or with a non-numeric part throws.
      int i = Integer.parseInt(line.substring(4, index));
      if (i >= items.size())
      {
         // Pads with nulls up to the wanted index so set can place the new item there; for size 10
         // and number 12, three nulls are added.
         for (int j = items.size(); j <= i; j++)
            items.add(null);
         currentItem = new SapLogonItem();
         items.set(i, currentItem);
      }
      else
      {
         currentItem = (SapLogonItem) items.get(i);
         if (currentItem == null)
         {
            currentItem = new SapLogonItem();
            items.set(i, currentItem);
         }
      }
      currentValue = line.substring(index + 1).trim();
   }
}
