/*
 * Reads arrows between factors from a table and adds them to the current scenario as interactions
 * drawn in its diagrams. importSubsystems checks that both endpoint columns are present and merges
 * columns that share a key. It maps each known key to a column index and turns every row into an
 * ArrowRow, which it hands to createArrow. createArrow finds both factors by external ID and the
 * diagrams that hold their boxes. Depending on whether the factors share a subsystem, one
 * subsystem contains the other, or they sit in separate branches, it reuses or creates
 * interactions and draws arrows, alias boxes and subsystem-level arrows. Each arrow runs inside
 * its own undo transaction and diagram updates, and successful interactions are collected in the
 * ImportReport.
 */
package de.fenmedor.methods.importer;

import de.fenmedor.AbstractComponent;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.BoxClass;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.table.TableModel;

@SuppressWarnings(value={"unchecked","serial"})
public class ArrowImporter extends AbstractComponent implements Importer {

    // The order of these keys fixes the slots of keyMapping in importSubsystems: 0 from-ID, 1
    // to-ID, 2 name, 3 polarity, 4 delay, 5 description.
    private static final String[] columnKeys = {
        "ArrowImporter.importtypes.FromExternalID",
        "ArrowImporter.importtypes.ToExternalID",
        "ArrowImporter.importtypes.ArrowName",
        "ArrowImporter.importtypes.Polarity",
        "ArrowImporter.importtypes.Delay",
        "ArrowImporter.importtypes.Description"
    };
    // Only the two endpoint columns are mandatory, so validate rejects any key set lacking either
    // of them.
    private static final String[] requiredKeys = {
        columnKeys[0],
        columnKeys[1]
    };

    // One parsed table row. Each xxxSet flag tells getOrCreateInteraction whether to overwrite
    // that property, so an unset value leaves an existing interaction unchanged. The endpoint IDs
    // stay null when either endpoint cell is null, which makes findFactor return null and
    // createArrow skip the row.
    private static class ArrowRow {

        protected String fromExternalId;
        protected String toExternalId;
        protected String arrowName;
        protected boolean arrowNameSet = false;
        protected String description;
        protected boolean descriptionSet = false;
        protected int polarity;
        protected boolean polaritySet = false;
        protected double delay;
        protected boolean delaySet = false;
    }

    // Returns null when the keys are usable, otherwise a localized message. A null key returns the
    // internal-error text at once. If neither endpoint is found, only the missing from-column is
    // reported. Duplicate keys pass.
    public String validate(String[] keys) {
        boolean foundFrom = false, foundTo = false;
        for (int keyIdx = 0; keyIdx < keys.length; keyIdx++) {
            String key = keys[keyIdx];
            if (key == null) {
                return I18N.get("Model").getString("IImporter.validation.internalError");
            }
            if (requiredKeys[0].equals(key)) {
                foundFrom = true;
            }
            if (requiredKeys[1].equals(key)) {
                foundTo = true;
            }
        }
        if (!foundFrom) {
            return I18N.get("Model").getString("IImporter.validation.{0}haveToAppear", new Object[]{
                        I18N.get("Model").getString(requiredKeys[0])
                    });
        }
        if (!foundTo) {
            return I18N.get("Model").getString("IImporter.validation.{0}haveToAppear", new Object[]{
                        I18N.get("Model").getString(requiredKeys[1])
                    });
        }

        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ImportReport importSubsystems(TableModel tableModel, String[] keys) {
        ImportReport importReport = new ImportReport("ArrowImporter", I18N.get("Model").getString("ArrowImport"));
        String validationRet = this.validate(keys);
        if (validationRet != null) {
            importReport.addLine(validationRet);
            return importReport;
        }

        // Columns with equal keys are folded into the first of them, joined with " - ", because
        // keyMapping only picks the first match. For example, cells "A" and "B" under the same key
        // become "A - B". With three equal columns, the first ends up "a - b - c".
        for (int keyIdx1 = 0; keyIdx1 < keys.length; keyIdx1++) {
            for (int keyIdx2 = keyIdx1 + 1; keyIdx2 < keys.length; keyIdx2++) {
                if (!keys[keyIdx1].equals(keys[keyIdx2])) {
                    continue;
                }
                for (int dataRowIdx = 0; dataRowIdx < tableModel.getRowCount(); dataRowIdx++) {
                    String newValue = tableModel.getValueAt(dataRowIdx, keyIdx1) + " - " + tableModel.getValueAt(dataRowIdx, keyIdx2);
                    tableModel.setValueAt(newValue, dataRowIdx, keyIdx1);
                }
            }
        }

        // keyMapping[i] holds the index of the first table column whose key is columnKeys[i], or
        // -1 when that key is absent. Slots 0 and 1 are never -1 here because validate passed.
        int[] keyMapping = new int[columnKeys.length];
        for (int idxColKeys = 0; idxColKeys < columnKeys.length; idxColKeys++) {
            keyMapping[idxColKeys] = -1;
            for (int idxKeys = 0; idxKeys < keys.length; idxKeys++) {
                if (columnKeys[idxColKeys].equals(keys[idxKeys])) {
                    keyMapping[idxColKeys] = idxKeys;
                    break;
                }
            }
        }

        // The scenario comes from the child component registered under "ContextManager", and every
        // row is imported into it.
        Scenario scenario = ((ContextManager2) children.get("ContextManager")).getScenario();
        for (int dataRowIdx = 0; dataRowIdx < tableModel.getRowCount(); dataRowIdx++) {
            ArrowRow arrowRow = new ArrowRow();
            Object extFrom = tableModel.getValueAt(dataRowIdx, keyMapping[0]);
            Object extTo = tableModel.getValueAt(dataRowIdx, keyMapping[1]);
            if ((extFrom != null) && (extTo != null)) {
                arrowRow.fromExternalId = extFrom.toString();
                arrowRow.toExternalId = extTo.toString();
            }

            if (keyMapping[2] != -1) {
                // The cell is cast to String, and the flag is set even for an empty or null cell,
                // so a mapped name column always overwrites the interaction name.
                arrowRow.arrowName = (String) tableModel.getValueAt(dataRowIdx, keyMapping[2]);
                arrowRow.arrowNameSet = true;
            }

            // A cell that is not an integer, or an integer other than -1 or 1, leaves polaritySet
            // false, so the stored polarity is kept.
            if (keyMapping[3] != -1) {
                try {
                    arrowRow.polarity = Integer.parseInt(
                            (String) tableModel.getValueAt(dataRowIdx, keyMapping[3]));
                    if ((arrowRow.polarity != -1) && (arrowRow.polarity != 1)) {
                        arrowRow.polaritySet = false;
                    } else {
                        arrowRow.polaritySet = true;
                    }
                } catch (Exception e) {
                    arrowRow.polaritySet = false;
                }
            }

            // A delay cell such as "2.5" gives 2.5. Text that fails the cast or the parse leaves
            // delaySet false, so the stored delay is kept.
            if (keyMapping[4] != -1) {
                try {
                    arrowRow.delay = (new Double((String) tableModel.getValueAt(dataRowIdx, keyMapping[4]))).doubleValue();
                    arrowRow.delaySet = true;
                } catch (Exception e) {
                    arrowRow.delaySet = false;
                }
            }

            if (keyMapping[5] != -1) {
                // As with the name, a mapped description column overwrites the description even
                // when the cell is null.
                arrowRow.description = (String) tableModel.getValueAt(dataRowIdx, keyMapping[5]);
                arrowRow.descriptionSet = true;
            }
            this.createArrow(arrowRow, scenario, importReport);
        }
        // The count is the number of elements added to the report, that is, the interactions of
        // rows whose createArrow finished without error.
        importReport.addLine(I18N.get("Model").getString("ArrowImporter.conclusion.{0}_arrows_imported",
                (new Integer(importReport.getElements().size())).toString()));
        return importReport;
    }

    // Draws one arrow for a row. Rows whose factors or internal boxes cannot be found return
    // before any update or undo edit starts, so they leave nothing behind.
    private void createArrow(ArrowRow arrowRow, Scenario aScenario, ImportReport importReport) {
        Subsystem fromSubsystem, toSubsystem;
        Interaction interaction = null;
        Factor fromFactor = findFactor(arrowRow.fromExternalId, aScenario);
        Factor toFactor = findFactor(arrowRow.toExternalId, aScenario);

        boolean createIt = (fromFactor != null) & (toFactor != null);
        if (!createIt) {
            return;
        }
        // Both parents are cast to Subsystem; the branches below depend on comparing and nesting
        // these two.
        fromSubsystem = (Subsystem) fromFactor.getParentElement();
        toSubsystem = (Subsystem) toFactor.getParentElement();

        // The internal placement is the diagram where the factor is defined. Arrows are drawn
        // there or into aliases in those diagrams.
        BoxClass fromIntern = findInternalPlacement(fromFactor);
        BoxClass toIntern = findInternalPlacement(toFactor);
        if ((fromIntern == null) || (toIntern == null)) {
            return;
        }
        Diagram currentFromDiagram = (Diagram) fromIntern.findBox().getParentElement();
        Diagram currentToDiagram = (Diagram) toIntern.findBox().getParentElement();
        Model aModel = aScenario.getModel();

        // Both diagrams enter update mode before the undo edit opens. They are closed by endUpdate
        // at the end of the method, and by rollbackUpdate as well when the edit fails.
        currentFromDiagram.beginUpdate("Arrow import");
        currentToDiagram.beginUpdate("Arrow import");
        UndoTransaction ut = aScenario.getStorage().createEdit(I18N.get("Undo").getString(
                "UndoableEdit.ArrowImporter.addArrow{0}{1}", arrowRow.fromExternalId, arrowRow.toExternalId), true);
        try {
            // Same subsystem: one arrow between the two internal boxes in the shared diagram.
            if (fromSubsystem.equals(toSubsystem)) {

                /* Interaction-Between-Factors-In-Same-Subsystem-Scenario */
                interaction = this.getOrCreateInteraction(aModel, fromIntern, toIntern, arrowRow);
                EditingUtilities.createArrowAlias(currentFromDiagram, fromIntern.findBox(), toIntern.findBox(), interaction);

            } else if (fromSubsystem.containsElement(toSubsystem)) {
                // from higher subsystem against lower subsystem

                Box toAlias = this.findOrCreateBox(currentToDiagram, fromFactor, fromIntern);
                // The alias made just above represents the from-factor inside the lower diagram.
                // The interaction itself still links the two real factors, and the arrow is drawn
                // from the alias to the to-factor's box.
                interaction = this.getOrCreateInteraction(aModel, fromIntern, toIntern, arrowRow);
                EditingUtilities.createArrowAlias(currentToDiagram, toAlias, toIntern.findBox(), interaction);

                // 2. draw to lower subsystem

                Box lowerSubsystemBox = null;
                Subsystem lowerSubsystem = null;
                // In the upper diagram, the first box referring to a subsystem that contains
                // toFactor stands for the lower branch. When none is found, only the arrow in the
                // lower diagram is drawn.
                List boxes = currentFromDiagram.getElementsByClass(Box.class);
                for (Iterator eIt = boxes.iterator(); eIt.hasNext();) {
                    Box box = (Box) eIt.next();
                    if (box.getRef() instanceof Subsystem) {
                        Subsystem sys = (Subsystem) box.getRef();
                        if (sys.containsElement(toFactor)) {
                            lowerSubsystemBox = box;
                            lowerSubsystem = sys;
                            break;
                        }
                    }
                }
                if ((lowerSubsystem != null) && (lowerSubsystemBox != null)) {
                    // This second interaction runs from the factor to a subsystem, so
                    // getOrCreateInteraction types it "derived".
                    Interaction lowerSubsystemInteraction = this.getOrCreateInteraction(aModel,
                            fromIntern, new BoxClass(lowerSubsystemBox, (Diagram) lowerSubsystemBox.getParentElement()), arrowRow);

                    EditingUtilities.createArrowAlias(currentFromDiagram, fromIntern.findBox(), lowerSubsystemBox, lowerSubsystemInteraction);

                }

            } else if (toSubsystem.containsElement(fromSubsystem)) {
                // from lower subsystem against higher subsystem

                Box fromAlias = this.findOrCreateBox(currentFromDiagram, toFactor, toIntern);
                // Mirror of the branch above: an alias of the to-factor is placed in the
                // from-factor's lower diagram, and the arrow points from the real factor to that
                // alias.
                interaction = this.getOrCreateInteraction(aModel, fromIntern, toIntern, arrowRow);
                EditingUtilities.createArrowAlias(currentFromDiagram, fromIntern.findBox(), fromAlias, interaction);

                // 2. draw from lower subsystem

                Box lowerSubsystemBox = null;
                Subsystem lowerSubsystem = null;
                // Searches the upper, to-side diagram for the box of the subsystem that contains
                // fromFactor, so the arrow can leave that subsystem box.
                List boxes = currentToDiagram.getElementsByClass(Box.class);
                for (Iterator eIt = boxes.iterator(); eIt.hasNext();) {
                    Box box = (Box) eIt.next();
                    if (box.getRef() instanceof Subsystem) {
                        Subsystem sys = (Subsystem) box.getRef();
                        if (sys.containsElement(fromFactor)) {
                            lowerSubsystemBox = box;
                            lowerSubsystem = sys;
                            break;
                        }
                    }
                }

                if ((lowerSubsystem != null) && (lowerSubsystemBox != null)) {
                    Interaction lowerSubsystemInteraction = this.getOrCreateInteraction(aModel,
                            new BoxClass(lowerSubsystemBox, (Diagram) lowerSubsystemBox.getParentElement()), toIntern, arrowRow);

                    EditingUtilities.createArrowAlias(currentToDiagram, lowerSubsystemBox, toIntern.findBox(), lowerSubsystemInteraction);
                }

            } else {
                // crossing

                // One arrow links the two crossing subsystems in the diagram of their
                // common parent; each factor's diagram gets an arrow to or from an
                // alias of the other factor.

                Vector prevTo = new Vector();
                Vector prevFrom = new Vector();

                // Collect the parent subsystems of both factors, innermost first.
                Element2 curParent = fromFactor.getParentElement();
                // Each chain lists the enclosing subsystems from innermost to outermost and stops
                // at the first parent that is not a Subsystem.
                while (curParent instanceof Subsystem) {
                    prevFrom.add(curParent);
                    curParent = curParent.getParentElement();
                }
                curParent = toFactor.getParentElement();
                while (curParent instanceof Subsystem) {
                    prevTo.add(curParent);
                    curParent = curParent.getParentElement();
                }

                // Deepest subsystem shared by both chains.
                Group crossingModel = null;
                // The chains are compared from their outer ends inward until they differ, so
                // crossingModel ends as the deepest shared subsystem. For example, from [A1, A, M]
                // and to [B, M]: at i=1, M equals M, so crossingModel = M; at i=2, A differs from
                // B and the loop stops.
                for (int i = 1;
                        ((prevFrom.size() - i) >= 0) && ((prevTo.size() - i) >= 0);
                        i++) {

                    if (prevFrom.get(prevFrom.size() - i).equals(prevTo.get(prevTo.size() - i))) {
                        crossingModel = (Group) prevTo.get(prevTo.size() - i);
                    } else {
                        break;
                    }
                }

                // The entry just inside crossingModel on each chain is the branch holding the
                // factor; in the example, A and B. These two are shown as boxes in the crossing
                // diagram.
                Subsystem crossingFrom = (Subsystem) prevFrom.get(prevFrom.indexOf(crossingModel) - 1);
                Subsystem crossingTo = (Subsystem) prevTo.get(prevTo.indexOf(crossingModel) - 1);

                // The first diagram referring to the crossing subsystem is the one where the two
                // branch boxes are linked.
                Diagram crossingDiagram = (Diagram) aScenario.findElementsByRef(crossingModel, Diagram.class).get(0);
                BoxClass crossingFromBox = new BoxClass(crossingFrom, crossingDiagram);
                BoxClass crossingToBox = new BoxClass(crossingTo, crossingDiagram);
                // Each factor's diagram receives an alias of the other factor at the same
                // coordinates as the original, or reuses an alias that is already there.
                Box toFactorAlias = this.findOrCreateBox(currentFromDiagram, toFactor, toIntern);
                Box fromFactorAlias = this.findOrCreateBox(currentToDiagram, fromFactor, fromIntern);
                interaction = this.getOrCreateInteraction(aModel, fromIntern, toIntern, arrowRow);
                // This interaction connects two subsystems and is therefore "derived". The
                // factor-level interaction is shared by the two alias arrows drawn next.
                Interaction crossingInteraction = this.getOrCreateInteraction(aModel, crossingFromBox, crossingToBox, arrowRow);
                EditingUtilities.createArrowAlias(crossingDiagram, crossingFromBox.findBox(), crossingToBox.findBox(), crossingInteraction);
                EditingUtilities.createArrowAlias(currentFromDiagram, fromIntern.findBox(), toFactorAlias, interaction);
                EditingUtilities.createArrowAlias(currentToDiagram, fromFactorAlias, toIntern.findBox(), interaction);

            }
        } catch (Throwable e) {
            // Clearing interaction keeps a failed row out of the report. The undo edit is aborted
            // and both diagrams are rolled back.
            interaction = null;
            ut.abort(e, null);
            currentFromDiagram.rollbackUpdate("Arrow import", e);
            currentToDiagram.rollbackUpdate("Arrow import", e);
        } finally {
            // The edit is always ended, after the abort when there was a failure. Only a row that
            // succeeded adds its line and element to the report.
            ut.end();
            if (interaction != null) {
                importReport.addLine(I18N.get("Model").getString("ArrowImporter.conclusion.arrow_{0}_imported", interaction.getName()));
                importReport.addElement(interaction);
            }
        }
        currentFromDiagram.endUpdate("Arrow import");
        currentToDiagram.endUpdate("Arrow import");


    }

    // Returns the first box in diagram that refers to factor. Otherwise it creates one at the
    // position of the first Coord of the factor's box in fromClass's diagram, so the alias appears
    // where the original sits.
    private Box findOrCreateBox(Diagram diagram, Factor factor, BoxClass fromClass) {
        Box fromBox = null;
        List factorBoxes = diagram.getElementsByClass(Box.class);
        for (Iterator eIt = factorBoxes.iterator(); eIt.hasNext();) {
            Box b = (Box) eIt.next();
            if (b.getRef().equals(factor)) {
                fromBox = b;
                break;
            }
        }
        if (fromBox == null) {
            fromBox = new Box();
            fromBox.setRef(factor);
            Coord factorCoord = (Coord) fromClass.findBox().getElementsByClass(Coord.class).get(0);
            fromBox.addElement(new Coord(factorCoord.getXpos(), factorCoord.getYpos()));
            diagram.addElement(fromBox);
        }
        return fromBox;
    }

    // Linear search over the model's interactions. It compares both endpoints by identity and
    // returns the first match, or null.
    private Interaction findInteraction(Group fromParent, Group toParent) {
        List interactions = ModelUtilities.getScenario(fromParent).getModel().getElementsByClass(Interaction.class);
        for (Iterator eiIt = interactions.iterator(); eiIt.hasNext();) {
            Interaction anInteraction = (Interaction) eiIt.next();
            if (anInteraction.getFrom() == fromParent && anInteraction.getTo() == toParent) {
                return anInteraction;
            }
        }
        return null;
    }

    // The type is "derived" when either end classifies as a subsystem, "flow" when the target
    // factor is of type "level", and "information" otherwise. The type is used only when a new
    // interaction is created in parentGroup. A reused interaction keeps its type but receives
    // every row property whose flag is set.
    private Interaction getOrCreateInteraction(Group parentGroup, BoxClass fromBox, BoxClass toBox, ArrowRow interactionRow) {
        String interactionType = "information";
        if ("subsystem".equals(fromBox.classify())
                || "subsystem".equals(toBox.classify())) {
            interactionType = "derived";
        } else if (((Factor) toBox.getClassRef()).getType().equals("level")) {
            interactionType = "flow";
        }
        Interaction anInteraction = findInteraction((Group) fromBox.getClassRef(), (Group) toBox.getClassRef());
        if (anInteraction == null) {
            anInteraction = EditingUtilities.createInteraction(
                    parentGroup,
                    fromBox.getClassRef(),
                    toBox.getClassRef(),
                    null,
                    interactionType);
        }
        if (interactionRow.descriptionSet) {
            anInteraction.setDescription(interactionRow.description);
        }
        if (interactionRow.arrowNameSet) {
            anInteraction.setName(interactionRow.arrowName);
        }
        if (interactionRow.delaySet) {
            anInteraction.setDelay(interactionRow.delay);
        }
        if (interactionRow.polaritySet) {
            anInteraction.setPolarity(interactionRow.polarity);
        }


        return anInteraction;
    }

    // Returns a BoxClass bound to the diagram of the first internal Box among the element's
    // references, or null when the element has none.
    private BoxClass findInternalPlacement(Group factorElement) {
        Collection references = factorElement.getReferences();
        for (Iterator rIt = references.iterator(); rIt.hasNext();) {
            Element2 aReference = (Element2) rIt.next();
            if (aReference instanceof Box && ((Box) aReference).isInternal()) {
                return new BoxClass(factorElement, (Diagram) ((Box) aReference).getParentElement());
            }
        }
        return null;
    }

    // Returns the first factor whose external ID equals the given one, or null for a null ID or no
    // match.
    private Factor findFactor(String factorExternalID, Scenario aScenario) {
        if (factorExternalID == null) {
            return null;
        }
        List subsystems = aScenario.getElementsByClass(Subsystem.class);
        for (int i = 0; i < subsystems.size(); i++) {
            List childSubsystems = ((Subsystem) subsystems.get(i)).getElementsByClass(Subsystem.class);
            // Child subsystems are appended to the list being walked. Because size() is read again
            // on each pass, their own children are visited as well, level by level.
            for (int j = 0; j < childSubsystems.size(); j++) {
                subsystems.add(childSubsystems.get(j));
            }
        }

        for (int i = 0; i < subsystems.size(); i++) {
            List fElements = ((Subsystem) subsystems.get(i)).getElementsByClass(Factor.class);
            if (fElements != null) {
                for (int j = 0; j < fElements.size(); j++) {
                    if (factorExternalID.equals(((Factor) fElements.get(j)).getExternalId())) {
                        return (Factor) fElements.get(j);
                    }
                }
            }
        }
        return null;
    }

    // Returns copies so callers cannot change the shared static key arrays.
    public final String[] getImportKeys() {
        return columnKeys.clone();
    }

    public final String[] getRequiredKeys() {
        return requiredKeys.clone();
    }

    public String getImporterName() {
        return "ArrowImporter";
    }
}
