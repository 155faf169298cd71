/*
 * Puts calendar dimensions in a fixed order and turns time elements into numbers. checkTypes and
 * prepareMerge use an insertion sort on rankOf values, so lists run from fine to coarse
 * granularity, e.g. day (51) before month (70) before year (100). weights, when read-only, turns
 * each element tuple into epoch milliseconds. It does this by filling the one shared calendar
 * through toTime and applyElementTime. collectDescendants drops members whose bracketed key is
 * zero. Because every toTime call clears and refills the same calendar field, concurrent calls on
 * one instance would overwrite each other's fields.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.model.elems.Factor;

import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.palo.api.Cube;
import org.palo.api.Element;

public class CalendarOlapMethod extends CubeQuery {
  /**
   * Shared by toTime and applyElementTime; holds only the fields set during the current toTime
   * call.
   */
  private final java.util.Calendar calendar = Calendar.getInstance();

  public CalendarOlapMethod(Olap olap, Cube cube, Factor factor,
      boolean readOnly) {
    super(olap, cube, factor, readOnly);
  }

  @Override
  public void checkTypes(List paloIds) {
    // Zero or one entries are already in order.
    if (paloIds.size() <= 1)
      return;
    // Every rank is computed before anything moves, so an unknown or unranked dimension returns
    // with the list untouched.
    int[] rank = new int[paloIds.size()];
    for (int i = 0; i < rank.length; i++) {
      Factor fn = (Factor) paloIds.get(i);
      String uName = olap.getDimensionName(fn.getPaloId());
      if (uName == null)
        return;
      rank[i] = rankOf(uName);
      if (rank[i] < 0)
        return;
    }
    // Stable insertion sort: equal ranks, such as year and fiscal year at 100, keep their input
    // order.
    for (int i = 1; i < rank.length; i++) {
      int index = rank[i];
      Object paloId = paloIds.get(i);
      int j = i - 1;
      while (j >= 0 && rank[j] > index) {
        rank[j + 1] = rank[j];
        paloIds.set(j + 1, paloIds.get(j));
        j = j - 1;
      }
      rank[j + 1] = index;
      paloIds.set(j + 1, paloId);
    }
  }

  @Override
  public void prepareMerge(List paloIdLists, List fieldMaps) {
    if (paloIdLists.size() <= 1)
      return;
    int[] rank = new int[paloIdLists.size()];
    // Each entry is ranked by the dimension of its first id; fieldMaps must have at least as many
    // entries as paloIdLists.
    for (int i = 0; i < rank.length; i++) {
      String[] paloIds = (String[]) paloIdLists.get(i);
      String uName = olap.getDimensionName(paloIds[0]);
      if (uName == null)
        return;
      rank[i] = rankOf(uName);
      if (rank[i] < 0)
        return;
    }
    for (int i = 1; i < rank.length; i++) {
      int index = rank[i];
      Object paloId = paloIdLists.get(i);
      int[] indexList = (int[]) fieldMaps.get(i);
      int j = i - 1;
      while (j >= 0 && rank[j] > index) {
        rank[j + 1] = rank[j];
        paloIdLists.set(j + 1, paloIdLists.get(j));
        // fieldMaps is moved in step with paloIdLists so entry i of both lists keeps describing
        // the same source.
        fieldMaps.set(j + 1, (int[]) fieldMaps.get(j));
        j = j - 1;
      }
      rank[j + 1] = index;
      paloIdLists.set(j + 1, paloId);
      fieldMaps.set(j + 1, indexList);
    }
  }

  @Override
  public double[] weights(List values) {
    if (!readOnly)
      return super.weights(values);
    int size = values.size();
    // An empty list yields a single weight of 1.0 rather than an empty array.
    if (size == 0)
      return new double[] { 1.0 };
    double[] weights = new double[size];
    for (int i = 0; i < weights.length; i++) {
      weights[i] = toTime((Element[]) values.get(i));
    }
    return weights;
  }

  /**
   * After clear every field is at its default, so fields no element sets stay at 1 January 1970. A
   * year element "[2015]" followed by a month element "[03]" gives 1 March 2015 at midnight, local
   * time. Later elements overwrite fields set by earlier ones.
   */
  private double toTime(Element[] elements) {
    calendar.clear();
    for (Element e : elements) {
      applyElementTime(e);
    }
    return calendar.getTime().getTime();
  }

  /**
   * Returns null when the name has no tokens.
   */
  private String lastToken(StringTokenizer stk) {
    String result = null;
    while (stk.hasMoreTokens())
      result = stk.nextToken();
    return result;
  }

  @Override
  protected List collectDescendants(String[] keys, int[] types) {
    List descendants = super.collectDescendants(keys, types);
    // Walks backwards so a removal does not shift entries not yet visited.
    for (int i = descendants.size() - 1; i >= 0; i--) {
      Element e = (Element) descendants.get(i);
      String uName = e.getUniqueName();
      StringTokenizer stk = new StringTokenizer(uName, ".");
      String lastToken = lastToken(stk);
      String valueString;
      try {
        // Strips the surrounding brackets: "[0]" becomes "0" and is removed, while "[#]" fails to
        // parse and is kept.
        valueString = lastToken.substring(1, lastToken.length()-1);
        int value = Integer.parseInt(valueString);
        if (value == 0) {
          descendants.remove(i);
        }
      } catch (Exception parseError) {
        // members without a numeric key are kept
      }
    }
    return descendants;
  }

  private void applyElementTime(Element e) {
    java.util.Calendar calendar = this.calendar;
    String dimName = e.getHierarchy().getUniqueName();
    if (dimName == null)
      return;
    StringTokenizer stk = new StringTokenizer(e.getUniqueName(), ".");
    if ("[0CALYEAR]".equals(dimName)) {
      String lastToken = lastToken(stk);
      int y = -1;
      try {
        // "[2015]" gives 2015. A year of zero or below, or an unparsable key, leaves the calendar
        // unchanged.
        y = Integer.parseInt(lastToken.substring(1, 5));
      } catch (NumberFormatException nfe) { /* noop */
      } catch (StringIndexOutOfBoundsException sioobe) { /* noop */
      }
      if (y > 0)
        calendar.set(Calendar.YEAR, y);
    } else if ("[0FISCYEAR]".equals(dimName)) {
      // not evaluated
    } else if ("[0CALMONTH]".equals(dimName)) {
      String lastToken = lastToken(stk);
      int y = -1;
      int m = -1;
      try {
        // "[201503]" gives year 2015 and the zero-based month 2.
        y = Integer.parseInt(lastToken.substring(1, 5));
        m = Integer.parseInt(lastToken.substring(5, 7)) - 1;
      } catch (NumberFormatException nfe) { /* noop */
      } catch (StringIndexOutOfBoundsException sioobe) { /* noop */
      }
      if (y >= 0 && m >= 0) {
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
      }
    } else if ("[0CALMONTH2]".equals(dimName)) {
      String lastToken = lastToken(stk);
      int m = -1;
      try {
        // "[03]" sets month 2 and leaves the year as it is.
        m = Integer.parseInt(lastToken.substring(1, 3)) - 1;
      } catch (NumberFormatException nfe) { /* noop */
      }
      if (m >= 0)
        calendar.set(Calendar.MONTH, m);
    } else if ("[0CALWEEK]".equals(dimName)) {
      String lastToken = lastToken(stk);
      int y = -1;
      int w = -1;
      try {
        y = Integer.parseInt(lastToken.substring(1, 5));
        // Key like "[201507]" gives week 7; the week of year is one-based.
        w = Integer.parseInt(lastToken.substring(5, 7));
      } catch (NumberFormatException nfe) { /* noop */
      } catch (StringIndexOutOfBoundsException sioobe) { /* noop */
      }
      if (y >= 0 && w >= 0) {
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.WEEK_OF_YEAR, w);
      }
    } else if ("[0CALDAY]".equals(dimName)) {
      String lastToken = lastToken(stk);
      int y = -1;
      int m = -1;
      int day = -1;
      try {
        // "[20150317]" gives 17 March 2015. The day must be positive, and the month must be at
        // least 01 once one is subtracted.
        y = Integer.parseInt(lastToken.substring(1, 5));
        m = Integer.parseInt(lastToken.substring(5, 7)) - 1;
        day = Integer.parseInt(lastToken.substring(7, 9));
      } catch (NumberFormatException nfe) { /* noop */
      } catch (StringIndexOutOfBoundsException sioobe) { /* noop */
      }
      if (y >= 0 && m >= 0 && day > 0) {
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.DAY_OF_MONTH, day);
      }
    } else if ("[0CALQUART1]".equals(dimName)) {
      String lastToken = lastToken(stk);
      int quart = -1;
      try {
        // "[2]" sets month 3, the first month of the second quarter.
        quart = Integer.parseInt(lastToken.substring(1, 2));
      } catch (NumberFormatException nfe) { /* noop */
      }
      if (quart >= 0)
        calendar.set(Calendar.MONTH, (quart - 1) * 3);
    } else if ("[0CALQUARTER]".equals(dimName)) {
      String lastToken = lastToken(stk);
      int y = -1;
      int q = -1;
      try {
        // "[20152]" gives year 2015 and month 3.
        y = Integer.parseInt(lastToken.substring(1, 5));
        q = Integer.parseInt(lastToken.substring(5, 6));
      } catch (NumberFormatException nfe) { /* noop */
      } catch (StringIndexOutOfBoundsException sioobe) { /* noop */
      }
      if (y >= 0 && q >= 0) {
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, (q - 1) * 3);
      }
    } else if ("[0HALFYEAR1]".equals(dimName)) {
      // not evaluated
    } else if ("[0WEEKDAY1]".equals(dimName)) {
      // not evaluated
    } else {
      // other time dimensions are not evaluated
      String udn = dimName.toUpperCase();
      // These checks set nothing, so unlisted time dimensions leave the calendar as it was.
      if (udn.indexOf("HALFYEAR") >= 0) {
      } else if (udn.indexOf("YEAR") >= 0) {
      } else if (udn.indexOf("MONTH") >= 0) {
      } else if (udn.indexOf("DAY") >= 0) {
      }
    }
  }

  /**
   * Higher means coarser. Exact names are tried first, then substrings. HALFYEAR is tested before
   * YEAR because it contains YEAR. -1 marks a dimension with no time rank.
   */
  private int rankOf(String uName) {
    if ("[0CALYEAR]".equals(uName))
      return 100;
    if ("[0FISCYEAR]".equals(uName))
      return 100;
    if ("[0CALMONTH]".equals(uName))
      return 70;
    if ("[0CALMONTH2]".equals(uName))
      return 70;
    if ("[0CALWEEK]".equals(uName))
      return 61;
    if ("[0CALDAY]".equals(uName))
      return 51;
    if ("[0CALQUART1]".equals(uName))
      return 80;
    if ("[0CALQUARTER]".equals(uName))
      return 80;
    if ("[0HALFYEAR1]".equals(uName))
      return 90;
    if ("[0WEEKDAY1]".equals(uName))
      return 52;
    String udn = uName.toUpperCase();
    if (udn.indexOf("HALFYEAR") >= 0)
      return 90;
    if (udn.indexOf("YEAR") >= 0)
      return 100;
    if (udn.indexOf("MONTH") >= 0)
      return 70;
    if (udn.indexOf("DAY") >= 0)
      return 51;
    return -1;
  }
}
