/*
 * Accepts Runnables that a component runs later, in its own way.
 */
package de.fenmedor.gui.thread;

import de.fenmedor.IComponent;

public interface RunnableQueue extends IComponent {
   public void enqueue(Runnable runnable);
}
