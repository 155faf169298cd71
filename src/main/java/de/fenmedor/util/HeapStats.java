/*
 * Reports heap headroom as the heap's maximum size minus bytes currently used, read from the
 * platform memory bean.
 */
package de.fenmedor.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

public class HeapStats {

  public static long freeHeapBytes() {
    MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
    return bean.getHeapMemoryUsage().getMax() - bean.getHeapMemoryUsage().getUsed();
  }
}
