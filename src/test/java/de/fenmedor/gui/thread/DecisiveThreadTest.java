package de.fenmedor.gui.thread;

import static org.junit.Assert.assertTrue;

import de.fenmedor.AppUtils;
import de.fenmedor.model.ContextManager2;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The background queue: its tasks run one after another on its own thread.
 */
public class DecisiveThreadTest {

    /** Job: a task that fails while an export runs leaves the tasks queued after it running. */
    @Test(timeout = 20000)
    public void aFailingTaskDuringAnExportDoesNotStopTheLaterTasks() throws Exception {
        // compose expects a "ContextManager" role. A proxy that answers null to every call is
        // enough for the queue.
        Map roles = new HashMap();
        roles.put("ContextManager", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ContextManager2.class }, (proxy, method, args) -> null));
        DecisiveThread queue = new DecisiveThread();
        queue.compose(roles);
        queue.parametrize(new Properties());
        queue.initialize();
        // exporting is a static flag, so its earlier value is put back in finally for later tests.
        boolean exporting = AppUtils.exporting;
        AppUtils.exporting = true;
        try {
            CountDownLatch done = new CountDownLatch(1);
            queue.enqueue(() -> {
                throw new IllegalStateException("a failing task");
            });
            // This task runs only if the queue survives the first task's exception. The 5 s await
            // turns a stopped queue into a failure instead of a hang.
            queue.enqueue(() -> done.countDown());
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            AppUtils.exporting = exporting;
        }
    }
}
