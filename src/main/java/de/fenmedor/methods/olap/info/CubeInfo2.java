/*
 * Caches what is known about one OLAP cube: its time dimensions, the elements chosen per dimension
 * id, and ready/changed flags that callers set. getCellValue turns one or two time elements into a
 * long via OlapDateParser. createIterator hands this object to ElementCombinations, which calls
 * back into getDimensions and getCellValue.
 */
package de.fenmedor.methods.olap.info;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.fenmedor.methods.olap.OlapDateParser;

import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;

/**
 * Some utils to work with a palo or olap cube and their dimensions.
 *
 */
public class CubeInfo2 implements CubeInfo
{
   private final List dimensions;
   private final Map elementsByDimension;
   private boolean ready;
   private final Cube cube;
   private OlapDateParser dateParser;
   private boolean dimensionsLoaded;
   private boolean changed;

   public CubeInfo2(Cube cube)
   {
      this.dimensions = new ArrayList(3);
      this.elementsByDimension = new HashMap();
      this.dateParser = new OlapDateParser();
      assert cube != null;
      this.cube = cube;
   }

   public TimeCellIterator createIterator(Element[][] elements)
   {
      return new ElementCombinations(this, elements);
   }

   public Database getDatabase()
   {
      return this.cube.getDatabase();
   }

   public Cube getCube()
   {
      return this.cube;
   }

   public List getDimensions()
   {
      // Loaded at most once. For a Palo cube the list stays empty until setDimensions fills it;
      // for any other cube only dimensions of type 1 are kept.
      if (!dimensionsLoaded)
      {
         dimensionsLoaded = true;
         if (!cube.isPalo())
         {
            Dimension[] dims = cube.getDimensions();
            for (Dimension d : dims)
            {
               if (d.getDimType() == 1) dimensions.add(d);
            }
         }
      }
      return dimensions;
   }

   public List getElementsFor(Dimension dimension)
   {
      // Null when nothing was stored for this dimension's id, which the factory treats as needing
      // default elements.
      return (List) elementsByDimension.get(dimension.getId());
   }

   public long getCellValue(Element[] elements)
   {
      // Three elements also end at the final return of 0.
      if ((elements == null) || (elements.length == 0) || (elements.length > 3)) return 0L;
      int i;
      if (elements.length == 1)
      {
         for (i = 0; i < elements.length; i++)
         {
            String text = elements[i].getName();
            return dateParser.parseDate(text);
         }
      }
      else if (elements.length == 2)
      {
         // Both orders are tried, so [a, b] and [b, a] give the same value when either order
         // parses.
         long result = dateParser.parsePeriod(elements[1], elements[0]);
         if (result == 0L) result = dateParser.parsePeriod(elements[0], elements[1]);
         return result;
      }
      return 0L;
   }

   /**
    * returns true if we already know the used dimensions.
    */
   public boolean hasDimensions()
   {
      // Non-Palo cubes count as known even with no type-1 dimension, so the factory's dimension
      // resolvers run only for Palo cubes.
      if (cube.isPalo()) return !getDimensions().isEmpty();
      return true;
   }

   public boolean containsDimension(Dimension d)
   {
      return getDimensions().contains(d);
   }

   public void setDimensions(Dimension[] dims)
   {
      this.dimensionsLoaded = true;
      this.dimensions.clear();
      this.dimensions.addAll(Arrays.asList(dims));
   }

   public boolean isReady()
   {
      return this.ready;
   }

   public void setReady(boolean ready)
   {
      this.ready = ready;
   }

   public void setElementsFor(Dimension dim, Element[] elements)
   {
      // An existing list is refilled in place, so a list fetched earlier through getElementsFor
      // sees the new elements.
      List theElements = (List) elementsByDimension.get(dim.getId());
      if (theElements == null)
      {
         theElements = new ArrayList();
         this.elementsByDimension.put(dim.getId(), theElements);
      }
      else
      {
         theElements.clear();
      }
      theElements.addAll(Arrays.asList(elements));
   }

   public void setChanged(boolean changed)
   {
      this.changed = changed;
   }

   public boolean isDirty()
   {
      return this.changed;
   }
}
