/*
 * Reacts to a project being set by moving FormulaParsing's formula listener from the old project's
 * storage to the new one. It then compiles, on a new thread, every factor that has no term yet,
 * and logs the elapsed time. FormulaParsing.compiling is true while that thread runs, so isStrict
 * reports a bulk compile in progress.
 */
package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Project;
import de.fenmedor.undo.UndoTransaction;

import java.util.List;

class FormulaProjectListener extends ModelAdapter {

    final FormulaParsing parsing;

    FormulaProjectListener(FormulaParsing parsing) {
        this.parsing = parsing;
    }

    @Override
    public void projectRenamed(Project oldP, final Project newProject) {
        // oldP may be null when no project was set before; only the new project's storage is
        // required.
        if (oldP != null) {
            oldP.getStorage().removePropertyChangeListener(null, this.parsing.formulaListener);
        }
        newProject.getStorage().addPropertyChangeListener(this.parsing.formulaListener);
        // The compile runs off the calling thread, so projectRenamed returns before any term is
        // built.
        Runnable r = new Runnable() {

            public void run() {
                parsing.compiling = true;
                // The elapsed time is measured in milliseconds from the wall clock and logged
                // through FormulaParsing's logger.
                long now = System.currentTimeMillis();
                compileProjectFactors(newProject);
                long diff = System.currentTimeMillis() - now;
                parsing.compiling = false;
                parsing.logger.info(
                        I18N.get("GUI")
                        .getString(
                                "FormulaParsing.compilingFinishedIn_{0}",
                                diff));

            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    void compileProjectFactors(Project project) {
        // The terms compiled for an opened project are no change of the user's: they go into a
        // silent transaction, not sent to the views (which this thread must not touch) nor
        // recorded for undo.
        UndoTransaction silent = project.getStorage().beginSilentTransaction("compileFactorTerms", false);
        try {
            // Only factors whose term is still null are compiled, and compileFactor may still skip
            // some by formula type.
            for (Factor f : (List<Factor>) project.findElementsByClass(Factor.class)) {
                if (f.getTerm() == null) {
                    parsing.compileFactor(f);
                }
            }
        } finally {
            // end runs in finally, so the silent transaction is closed even when compiling a
            // factor throws.
            silent.end();
        }
    }
}
