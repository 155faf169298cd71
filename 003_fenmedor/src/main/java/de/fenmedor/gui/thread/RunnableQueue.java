package de.fenmedor.gui.thread;

import de.fenmedor.ManagedComponent;

/**
 * A component that accepts Runnables for later execution.
 */
public interface RunnableQueue extends ManagedComponent {
   public void enqueue(Runnable runnable);
}
