/*
 * Runs queued Runnables one at a time on a single background worker thread that polls the queue
 * every 150 ms. enqueue appends under the queue lock and the worker takes from the front, so tasks
 * run in the order they were added. initialize registers a context listener and starts the worker;
 * on a project or scenario rename the listener stops the worker, discards pending tasks and starts
 * a fresh worker. A task runs on the worker itself while AppUtils.exporting is set, otherwise on
 * the Swing event thread while the worker waits.
 */
package de.fenmedor.gui.thread;

import de.fenmedor.AbstractComponent;
import de.fenmedor.AppUtils;
import de.fenmedor.model.ContextListener;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

class DecisiveThread extends AbstractComponent implements RunnableQueue {
	private final ContextListener modelListener = new ModelAdapter() {

		@Override
		public void projectRenamed(Project oldProject, Project newProject) {
			// Stopping first joins the old worker, so no worker can take a task while the pending
			// ones are being dropped.
			stopThread();
			queue.clear();
			startThread();
		}

		@Override
		public void scenarioRenamed(Scenario oldScenario, Scenario newScenario) {
			stopThread();
			queue.clear();
			startThread();
		}
	};

	private final List queue = new ArrayList();
	private Thread thread;
	private boolean running = true;

	public void enqueue(Runnable runnable) {
		synchronized (queue) {
			queue.add(runnable);
		}
	}

	@Override
	public void initialize() {
		super.initialize();

		((ContextManager2) children.get("ContextManager")).addContextListener(modelListener);
		startThread();
	}

	private Thread createThread() {
      // Runs the queued tasks, on the event dispatch thread unless an export is running
		final Thread ret = new Thread(new Runnable() {
			public void run() {
				while (running) {
					// An empty queue means a 150 ms sleep; an interrupt from stopThread ends the
					// sleep early so the loop rechecks running.
					if (queue.isEmpty()) {
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
						}
					} else {
						Runnable runnable;
						synchronized (queue) {
							// Index 0 is the oldest task, which gives first-in, first-out order.
							runnable = (Runnable) queue.remove(0);
						}

						try {
                     logger.log(Level.FINE, "DecisiveThread.run(), is exporting = " + AppUtils.exporting);
						   if (AppUtils.exporting)
						   {
						      runnable.run();
						   } else {
						      // invokeAndWait blocks the worker until the task ends, so two tasks
						      // never overlap.
						      SwingUtilities.invokeAndWait(new Runnable() {
						         final Runnable task = runnable;
						         public void run() {
                               task.run();
                            }});
						   }
						} catch (InterruptedException e) {
						} catch (InvocationTargetException e) {
						} catch (RuntimeException e) {
							// An exception thrown by a task on the event thread arrives wrapped as
							// InvocationTargetException and is caught above, not here.
							logger.log(Level.WARNING, "DecisiveThread.run(), queued task failed", e);
						}
					}
				}
			}
		});
		ret.setName("DecisiveThread.BackgroundThread");
		ret.setPriority(Thread.NORM_PRIORITY - 1);
		// As a daemon the worker does not keep the JVM alive on exit.
		ret.setDaemon(true);

		return ret;
	}

	private void startThread() {
		thread = createThread();
		// Set before start, after a stopThread has cleared it, so the new worker's loop does not
		// exit at once.
		running = true;
		thread.start();
	}

	private void stopThread() {
		running = false;
		if (thread == null)
			return;
		thread.interrupt();
		try {
			// Waits for the worker's current task and loop to finish before the reference is
			// dropped.
			thread.join();
		} catch (InterruptedException e) {
		}
		thread = null;
	}
}
