/*
 * Drags and drops strings between components. Subclasses supply the strings to export, receive
 * dropped text and are told when an export finishes. An export starts only for exactly two
 * strings, wrapped in a StringPairSelection. An import accepts any transfer offering the string
 * flavor and passes its text on.
 */
package de.fenmedor.gui.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * This class handles the logic for drag-n-drop of Strings.
 */
public abstract class StringTransferHandler
      extends TransferHandler
{

   // TransferHandler necessities
   protected abstract String[] getTransferStrings (JComponent c);

   /**
    * Receives the dropped string for component c.
    */
   protected abstract void setImportedText (JComponent c, String text);

   /**
    * removeFlag is true only when the finished export was a move, so a subclass removes source
    * data only then.
    */
   protected abstract void onExportDone (JComponent source, boolean removeFlag);

   @Override
   protected Transferable createTransferable (JComponent c)
   {
      String[] s = getTransferStrings(c);
      // Returning null here starts no transfer, so a null or wrongly sized array cancels the drag
      // or copy.
      if (s == null || s.length != 2)
         return null;
      return new StringPairSelection(s);
   }

   @Override
   public int getSourceActions (JComponent c)
   {
      return COPY_OR_MOVE;
   }

   @Override
   public boolean importData (JComponent c, Transferable t)
   {
      if (canImport(c, t.getTransferDataFlavors()))
      {
         try
         {
            // A failed read of the string data drops into the catch and makes the import return
            // false.
            String s = (String)t.getTransferData(DataFlavor.stringFlavor);
            setImportedText(c, s);
            return true;
         }
         catch (UnsupportedFlavorException | IOException e)
         {
         }
      }
      return false;
   }

   @Override
   protected void exportDone (JComponent source, Transferable data, int action)
   {
      onExportDone(source, action == MOVE);
   }

   @Override
   public boolean canImport (JComponent c, DataFlavor[] flavors)
   {
      // Any offered flavor equal to the string flavor makes the target accept the drop.
      for (int i = 0; i < flavors.length; i++)
      {
         if (DataFlavor.stringFlavor.equals(flavors[i]))
         {
            return true;
         }
      }
      return false;
   }
}
