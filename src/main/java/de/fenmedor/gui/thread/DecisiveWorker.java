/*
 * Worker contract that adds task queueing and refreshing to diagram provision.
 */
package de.fenmedor.gui.thread;

import de.fenmedor.DiagramProvider;

public interface DecisiveWorker extends DiagramProvider {
	void enqueue(Runnable runnable);
	void refresh();
}
