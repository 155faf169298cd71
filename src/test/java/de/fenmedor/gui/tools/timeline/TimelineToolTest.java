package de.fenmedor.gui.tools.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Timeline;
import de.fenmedor.undo.UndoStorage;

import org.junit.Test;

/**
 * Opening the timeline of a chart: the chart gets one timeline on first use and keeps it.
 */
public class TimelineToolTest {

  private final TimelineTool tool = new TimelineTool();

  @Test
  public void chartGetsOneTimelineThatLaterOpensReuse() {
    Chart chart = new Chart();
    chart.setStorage(new UndoStorage());
    Object first = tool.lookup(chart);
    assertEquals(Timeline.class, first.getClass());
    assertEquals(1, chart.getElementsByClass(Timeline.class).size());
    assertSame(first, tool.lookup(chart));
    assertSame(first, tool.lookup(first));
    assertEquals(1, chart.getElementsByClass(Timeline.class).size());
  }

  @Test
  public void otherElementsHaveNoTimeline() {
    assertNull(tool.lookup("no chart"));
  }
}
