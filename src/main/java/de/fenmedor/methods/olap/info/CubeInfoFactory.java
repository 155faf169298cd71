/*
 * Builds a CubeInfo for a cube and fills it only when the connection's OLAP type is 2, in a fixed
 * order. Settings stored in the Exchange for the cube's database are restored first. Then time
 * dimensions are taken from the first resolver that finds any. Last, every dimension still without
 * elements gets them from the first element resolver that returns a non-empty array. Because each
 * later step skips what an earlier one set, stored settings win over the resolvers.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.OlapDatabase;
import de.fenmedor.model.elems.OlapServer;

import java.util.Iterator;
import java.util.List;

import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;

public final class CubeInfoFactory
{
   /**
    * Order matters: resolvers are tried front to back and the first non-empty result is kept.
    */
   private static final ElementResolver[] dimensionHandlers = new ElementResolver[] { new DataStateElementResolver(),
         new KeyFigureElementResolver(), new GenericElementResolver(), new RootElementResolver() };
   private static final DimensionResolver[] dimensionSources = new DimensionResolver[] {
         new ZeitDimensionResolver(), new TimeDimensionResolver(), new YearMonthDimensionResolver() };

   private static CubeInfo2 createInfo(Cube cube, Exchange exchange)
   {
      return new CubeInfo2(cube);
   }

   public static CubeInfo getInfo(Cube cube, Exchange exchange)
   {
      Database db = cube.getDatabase();
      CubeInfo2 info = createInfo(cube, exchange);
      if (db.getConnection().getOlapType() == 2)
      {
         OlapDatabase olapDatabase = findOlapDatabase(cube, exchange);
         // Without a matching OlapServer or OlapDatabase nothing is restored, and the resolvers
         // alone decide.
         if (olapDatabase != null) applyExchangeSettings(info, exchange);
         selectDimensions(info, cube);
         fillDefaultElements(info, cube);
      }
      return info;
   }

   private static void fillDefaultElements(CubeInfo2 info, Cube cube)
   {
      List dimensions = java.util.Arrays.asList(OlapUtils.getCubeDimensions(cube));
      for (Iterator it = dimensions.iterator(); it.hasNext();)
      {
         Dimension dimension = (Dimension) it.next();
         if (info.getElementsFor(dimension) == null)
         {
            for (int i = 0; i < dimensionHandlers.length; i++)
            {
               ElementResolver handler = dimensionHandlers[i];
               Element[] elements = handler.resolve(dimension);
               // A null or empty result moves on to the next handler; if all of them fail, the
               // dimension keeps no element list.
               if ((elements != null) && (elements.length > 0))
               {
                  info.setElementsFor(dimension, elements);
                  break;
               }
            }
         }
      }
   }

   private static void selectDimensions(CubeInfo2 info, Cube cube)
   {
      // Returns at once for non-Palo cubes and for Palo cubes whose dimensions were already
      // restored.
      if (info.hasDimensions()) return;
      for (int i = 0; i < dimensionSources.length; i++)
      {
         DimensionResolver source = dimensionSources[i];
         Dimension[] dimensions = source.resolve(cube);
         if ((dimensions != null) && (dimensions.length > 0))
         {
            info.setDimensions(dimensions);
            return;
         }
      }
   }

   private static OlapDatabase findOlapDatabase(Cube cube, Exchange exchange)
   {
      OlapServer s = exchange.getOlapServer(cube.getDatabase().getConnection());
      if (s == null) return null;
      return s.getOlapDatabase(cube.getId());
   }

   private static void applyExchangeSettings(CubeInfo2 info, Exchange exchange)
   {
      OlapUtils.restoreTimeDimensions(info, exchange);
      OlapUtils.restoreDefaultElements(info, exchange);
   }

   private CubeInfoFactory()
   {}
}
