/*
 * Shows a Box's data in an RBPControl. setAbstraction keeps the Box, builds chart data from the
 * element it references, and passes that data to the inner control. Presentation, refresh and
 * dispose all go straight to that control.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import javax.swing.JComponent;

class RBPControlAdapter
        extends AbstractControl {

        /**
         * Inner control that receives the generated ChartData and supplies the Swing component.
         */
        private Control control;
        private Box box;
        private String kind;

        public RBPControlAdapter(ScreenState2 es, String kind,
            boolean editable, boolean xEditable, boolean xyChart,
            boolean quantificationMode) {

            // Handed to EditingUtilities.generateSeries on every setAbstraction to pick the series
            // that gets built.
            this.kind = kind;

            this.control = new RBPControl(es, editable, xEditable, xyChart, quantificationMode);
        }

        @Override
        public Object getAbstraction() {
            return box;
        }

        @Override
        public void setAbstraction(Object abs) {
            // Any value that is not a Box is ignored, so the previous box and chart stay in place.
            if (abs instanceof Box) {

                box = (Box) abs;

                ChartData uXYSeries = generateXYSeries(box);
                control.setAbstraction(uXYSeries);
            }
        }

        private ChartData generateXYSeries(Box box) {

            ChartData uXYSeries = null;
            Element2 me = box.getRef();

            UndoStorage m = box.getStorage();

            // Series generation runs inside an undo transaction opened on the box's own storage.
            UndoTransaction transaction =
                m.beginTransaction(I18N.get("Undo").getString("", box.getName()), false, false);

            try {
                uXYSeries =
                    EditingUtilities.generateSeries(me, kind);
            } catch (Throwable ex) {
                // On any Throwable the transaction is rolled back and uXYSeries stays null, so
                // null reaches control.setAbstraction.
                transaction.rollback(
                    ex, "generateXYSeries");

            } finally {
                 // Runs on both the success path and the rollback path.
                 transaction.end();
            }

            return uXYSeries;
        }

        @Override
        public JComponent getPresentation() {
            return control.getPresentation();
        }

        public void dispose() {
            control.dispose();
            // After dispose, getAbstraction returns null until another Box is set.
            box = null;
        }

        public void refresh(Object abstraction) {
            control.refresh(abstraction);
        }
    }
