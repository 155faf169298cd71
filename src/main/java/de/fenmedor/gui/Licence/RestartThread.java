package de.fenmedor.gui.Licence;

import de.fenmedor.Main;
import de.fenmedor.gui.wizard.WizardListener;

/**
 * After a successful validation of the existing licence, maybe a new one, this
 * class manages the Applications restart that every feature is available.
 */
class RestartThread extends Thread {

    /**
     * The owner is stored but not read by run().
     */
    RestartThread(WizardListener w) {
        super();
        owner = w;
    }

    final WizardListener owner;

    /**
     * Calls Main.start again with no arguments, so the restarted application sees an empty command
     * line.
     */
    @Override
    public void run() {
        String[] argv = {};
        Main.start(argv);
    }

}
