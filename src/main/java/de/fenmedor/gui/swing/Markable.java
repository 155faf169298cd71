package de.fenmedor.gui.swing;

/** A tree node that can be marked, e.g. as an expanded subsystem. */
public interface Markable
{
    /**
     * Paired with setMarked; this is the whole contract.
     */
    public boolean isMarked();

    public void setMarked(boolean marked);
}
