/*
 * Tests TimelineTool.lookup and the insertion of a timeline row. For a chart with an UndoStorage,
 * the first lookup adds a Timeline element and returns it; later lookups of the chart or of that
 * timeline return the same object, and anything that is not a chart gives null. The last test
 * shows the timeline in a TimelineControl whose proxied screen state answers getModel with the
 * fixture's context manager. It inserts a row at index 0 through the table model and expects the
 * new first x value to lie one day before the existing one.
 */
package de.fenmedor.gui.tools.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.chart.data.ValueTableModel;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Timeline;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.undo.UndoStorage;

import java.lang.reflect.Proxy;

import javax.swing.JTable;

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
    // A second lookup must not add another timeline; the count is checked again below.
    assertSame(first, tool.lookup(chart));
    // Looking up the timeline itself gives back that same timeline.
    assertSame(first, tool.lookup(first));
    assertEquals(1, chart.getElementsByClass(Timeline.class).size());
  }

  @Test
  public void otherElementsHaveNoTimeline() {
    assertNull(tool.lookup("no chart"));
  }

  /** Job: a row inserted in front of the first date of a timeline comes one interval unit before it. */
  @Test
  public void aRowInsertedInFrontComesOneUnitBeforeTheFirstDate() throws Exception {
    Chart chart = new Chart();
    chart.setStorage(new UndoStorage());
    Timeline timeline = (Timeline) tool.lookup(chart);
    // Adding zero days to the current time gives the existing first date, taken as epoch
    // milliseconds.
    long first = DateUtilities.addUnits(System.currentTimeMillis(), "days", 0).getTime();
    timeline.getTimelineValues().addValue(first, 1.0);
    final ModelFixture fixture = new ModelFixture();
    final Object stub = ModelFixture.stub(ScreenState2.class);
    TimelineControl control = new TimelineControl(tool, (ScreenState2) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { ScreenState2.class }, (p, m, a) -> m.getName().equals("getModel") ? fixture.contextManager : m.invoke(stub, a)));
    control.setAbstraction(timeline);
    JTable table = (JTable) RunningProgram.findOf(control.getPresentation(), JTable.class);
    ((ValueTableModel) table.getModel()).insertValueAt(0);
    // The expected date comes from the same addUnits with -1 days, so a first date t expects t
    // minus one day; the new row sits at index 0, and its x value is cast to long to compare it
    // with that.
    assertEquals(DateUtilities.addUnits(first, "days", -1).getTime(), (long) timeline.getTimelineValues().getXValues()[0]);
  }
}
