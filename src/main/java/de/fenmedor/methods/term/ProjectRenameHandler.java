/*
 * Reacts to a project switch by moving the formula listener from the old project's storage to the
 * new project's storage. It then compiles every factor of the new project that has no term yet, on
 * a background thread. While that thread runs, the shared compiling flag on the parsing object is
 * true. When compilation ends, the elapsed milliseconds are logged.
 */
package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.RenameAdapter;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Project;

import java.util.List;

class ProjectRenameHandler extends RenameAdapter {
    final FormulaParsing parsing;

    ProjectRenameHandler(FormulaParsing parsing) {
        this.parsing = parsing;
    }

    @Override
    public void projectRenamed(final Project oldProject,
                    final Project newProject) {
        if (oldProject != null) {
            oldProject.getStorage().removePropertyChangeListener(null, parsing.formulaListener);
        }

        newProject.getStorage().addPropertyChangeListener(parsing.formulaListener);

        Runnable runnable = new Runnable() {
            // Keeps the new project for the thread, so the thread compiles the project given to
            // this call.
            private final Project project = newProject;

            @Override
            public void run() {
                parsing.compiling = true;

                long start = System.currentTimeMillis();

                ProjectRenameHandler.this.compileAll(this.project);

                long runtime = (System.currentTimeMillis() - start);
                parsing.compiling = false;
                parsing.logger.info(I18N.get("GUI").getString(
                                        "FormulaParsing.compilingFinishedIn_{0}",
                                        runtime));
            }
        };

        // Compilation runs on its own thread, so this method returns before any factor is
        // compiled.
        new Thread(runnable).start();
    }

    /**
     * Compiles all factors of the project that have no term yet
     * 
     * @param project the project whose factors are compiled
     */
    void compileAll(Project project) {
        List<Factor> factors = project.findElementsByClass(Factor.class);
        for (Factor factor : factors) {
            if (factor.getTerm() == null) {
                parsing.compileFactor(factor);
            }
        }
    }
}
