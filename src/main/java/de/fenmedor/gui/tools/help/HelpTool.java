/*
 * Registers a context help action with the action registry kept among the tool's children during
 * initialization, and firing that action reports an under-construction message through the shared
 * error handler.
 */
package de.fenmedor.gui.tools.help;

import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;

/**
 * Help tool that registers a context help action; the action only shows an under-construction
 * message.
 */
public class HelpTool extends AbstractSingleSheetTool implements
        IHelpTool {

    @Override
    public void initialize() {
        // Base initialization runs before the action registry is fetched from children by the key
        // "ActionRegistry" and cast.
        super.initialize();

        ((IActionRegistry) children.get("ActionRegistry")).registerAction(
                                                                            new ArgumentAction("HelpTool.contextHelp") {

                                                                                public void actionPerformed(ActionEvent event) {
                                                                                    // Passes the key "under.construction" to the error
                                                                                    // handler; the event itself is not read.
                                                                                    LogConfigurator.getErrorHandler().errorMessage("under.construction");
                                                                                }
                                                                            });
    }

    /**
     * The args value is ignored.
     */
    @Override
    protected ISheet instantiateSheet(Object args) {

        // No sheet is created for this tool.
        return null;
    }
}
