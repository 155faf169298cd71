package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.tools.chart.data.ChartSeries;
import de.fenmedor.model.elems.IData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Splits the data elements by the chart series they reference.
 */
class RefreshImportControl$3
{
   private HashMap groups;

   /**
    * The given list is changed: elements without a chart series reference are removed from it.
    */
   public RefreshImportControl$3(RefreshImportControl control, List candidates)
   {
     this.groups = new HashMap();

     this.groups = groupByRef(candidates);
   }

   /**
    * Groups the data elements by their chart series reference; elements without
    * such a reference are removed from the given list.
    */
   private HashMap groupByRef(List candidates)
   {
     HashMap result = new HashMap();
     if (!(candidates.isEmpty()))
     {
       // Walking backwards keeps the indexes of items not yet visited valid while removing; each
       // group ends up in reverse list order.
       int i = candidates.size() - 1;
       while (i >= 0)
       {
         IData item = (IData)candidates.get(i);
         if (!(item.getRef() instanceof ChartSeries))
         {
           candidates.remove(i);
         } else {
           ChartSeries ref = (ChartSeries)item.getRef();
           List series = (List)result.get(ref);
           if (series == null) {
             series = new ArrayList();
           }
           series.add(item);
           result.put(ref, series);
         }
         --i;
       }
     }
     return result;
   }

   public Set getRefs() {
     return this.groups.keySet();
   }

   public List getGroup(Object ref) {
     return ((List)this.groups.get(ref));
   }
 }
