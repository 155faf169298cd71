package de.fenmedor.methods.editor;

import de.fenmedor.AbstractComponent;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;
import de.fenmedor.util.math.MathUtil;

import java.awt.event.ActionEvent;

/**
 * Insert a stock (level), rate or auxiliary variable into an arrow, depending on the
 * types of the connected elements (by arrows). This actually splits an arrow into two pieces.
 */
public class EdgeSplitting extends AbstractComponent implements ArrowBoxCreator {
	/**
	 * Inserts a level into the selected flow arrow inside one undo transaction; any throwable
	 * rolls the whole transaction back.
	 */
	private final AbstractDecisiveAction insertStockAction = new AbstractDecisiveAction("EdgeSplitting.insertStock") {
    	@Override
        public void actionPerformed(final ActionEvent e) {
    		ScreenState2 ss = (ScreenState2)children.get("Screenstate");
			logger.fine("selected tool " + ss.getToolPanel().getRole()
					+ ", selection " + ss.getSelection());
			Arrow arrow = (Arrow) this.getArgument(0);
			// The transaction is opened on the arrow's storage, so argument 0 must be an Arrow; a
			// null or other argument fails before the transaction exists.
			final UndoTransaction undo = arrow.getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.insertStock"), true);
			try {
				validateStockInsertion(arrow);
			} catch (Throwable th) {
				undo.rollback(th, "EdgeSplitting.insertStock");
			} finally {
				undo.end();
			}
    	}

    	private void validateStockInsertion(Arrow arrow) {
            // A null result means the arrow did not qualify and the model is unchanged, so only a
            // message is shown.
            if (insertStock(arrow) == null) {
            	LogConfigurator.getErrorHandler().errorMessage("splitInteraction.not.applicable");
            }
    	}
	};

	private final AbstractDecisiveAction insertRateAction = new AbstractDecisiveAction("EdgeSplitting.insertRate") {
    	@Override
        public void actionPerformed(final ActionEvent e) {
    		ScreenState2 ss = (ScreenState2)children.get("Screenstate");
			logger.fine("selected tool " + ss.getToolPanel().getRole()
					+ ", selection " + ss.getSelection());
    		Arrow arrow = (Arrow) this.getArgument(0);
    		final UndoTransaction undo = arrow.getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.insertRate"), true);
			try {
				validateRateInsertion(arrow);
			} catch (Throwable th) {
				undo.rollback(th, "EdgeSplitting.insertRate");
			} finally {
				undo.end();
			}
    	}

    	private void validateRateInsertion(Arrow arrow) {
            if (insertRate(arrow) == null) {
            	LogConfigurator.getErrorHandler().errorMessage("splitInteraction.not.applicable");
            }
    	}
	};

	private final AbstractDecisiveAction introduceMaterialFlowAction =
		new AbstractDecisiveAction("EdgeSplitting.introduceMaterialFlow") {
    	@Override
        public void actionPerformed(final ActionEvent e) {
    		ScreenState2 ss = (ScreenState2)children.get("Screenstate");
			logger.fine("selected tool " + ss.getToolPanel().getRole()
					+ ", selection " + ss.getSelection());
    		Element2 element = (Element2)this.getArgument(0);
    		final UndoTransaction undo = element.getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.introduceMaterialFlow"), true);
			try {
				validateFlowIntroduction(element);
			} catch (Throwable th) {
				undo.rollback(th, "EdgeSplitting.introduceMaterialFlow");
			} finally {
				undo.end();
			}
    	}

		private void validateFlowIntroduction(Element2 element) {
			if (element instanceof Arrow && introduceMaterialFlow(((Arrow) element)) == null) {
	            	LogConfigurator.getErrorHandler().errorMessage("splitInteraction.not.applicable");
	        }
		}
	};

	/**
	 * Argument 1, when present, is a Boolean choosing which end of the arrow the new box takes
	 * over; it defaults to true.
	 */
	private final AbstractDecisiveAction splitInteractionAction = new AbstractDecisiveAction("EdgeSplitting.splitInteraction") {
    	@Override
        public void actionPerformed(final ActionEvent e) {
    		ScreenState2 ss = (ScreenState2)children.get("Screenstate");
			logger.fine("selected tool " + ss.getToolPanel().getRole()
					+ ", selection " + ss.getSelection());
    		Element2 element = (Element2)this.getArgument(0);
    		final UndoTransaction undo = element.getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.splitInteraction"), true);
			try {
				validateSplitInteraction(element);
			} catch (Throwable th) {
				undo.rollback(th, "EdgeSplitting.splitInteraction");
			} finally {
				undo.end();
			}
    	}

		private void validateSplitInteraction(Element2 element) {
			boolean inNestedDiagram = true;
    		if (this.getArgument(1) != null) {
    			inNestedDiagram = ((Boolean) this.getArgument(1)).booleanValue();
    		}
    		if (element instanceof Arrow && createBoxForArrow(((Arrow) element), inNestedDiagram) == null) {
                	LogConfigurator.getErrorHandler().errorMessage("splitInteraction.not.applicable");
            }
		}
	};

	/**
	 * Each action is both registered and put into the action map under the same id it was
	 * constructed with; the two must stay in step.
	 */
	@Override
	public void initialize() {
		super.initialize();
        final IActionRegistry ar = (IActionRegistry) children.get("ActionRegistry");
        ar.registerAction(this.insertStockAction);
        ar.registerAction(this.insertRateAction);
        ar.registerAction(this.introduceMaterialFlowAction);
        ar.registerAction(this.splitInteractionAction);
        this.actionMap.put("EdgeSplitting.insertStock", insertStockAction);
        this.actionMap.put("EdgeSplitting.insertRate", insertRateAction);
        this.actionMap.put("EdgeSplitting.introduceMaterialFlow", introduceMaterialFlowAction);
        this.actionMap.put("EdgeSplitting.splitInteraction", splitInteractionAction);

	}

	/**
	 * Inserts a stock (=level) into a flow arrow between two non-level factors. This is done by
	 * introducing a new aux node which is then transformed into a level. The edge into the new level
	 * becomes a flow, the edge out of it an information edge.
	 * <p>
	 *
	 * See also {@link #createBoxForArrow(Arrow, boolean)}
	 *
	 * @param arrow
	 *            the edge to split.
	 *
	 * @return a new level or <code>null</code>.
	 */
	private Box insertStock(Arrow arrow) {
        // The casts assume arrow ends are boxes; a null end means a dangling arrow, which is left
        // untouched.
        Box from = (Box) arrow.getFrom();
        if (from == null) {
        	// Unconnected edge ignored
            return null;
        }
        Element2 fromElement = from.getRef();

        Box to = (Box) arrow.getTo();
        if (to == null) {
        	// Unconnected edge ignored
            return null;
        }
        Element2 toElement = to.getRef();

        final Interaction interaction = (Interaction) arrow.getRef();

        // Applies only to a flow interaction between two factors of which neither is already a
        // level.
        if (!(toElement instanceof Factor)
        		|| "level".equals(((Factor) toElement).getType())
        		|| !(fromElement instanceof Factor)
        		|| "level".equals(((Factor) fromElement).getType())
        		|| !"flow".equals(interaction.getType())) {
        	return null;
        }

        // The arrow must sit inside a diagram, otherwise diag is null and beginUpdate throws
        // outside the try.
        Diagram diag = (Diagram) arrow.getAncestorByClass(Diagram.class);
        try {
            diag.beginUpdate("UndoableEdit.diagram_beginUpdate_insertBox");
            // This is done by introducing a new aux node. The target is reconnected to this new element:
            to = createBoxForArrow(arrow, true);
            ((Factor) to.getRef()).setType("level");

            // Set the types of the two edges of the newly created box:
            Arrow arrow1 = (Arrow) to.getIncoming().iterator().next();
            Arrow arrow2 = (Arrow) to.getOutgoing().iterator().next();
            ((Interaction) arrow1.getRef()).setType("flow");
            ((Interaction) arrow2.getRef()).setType("information");
        } catch (Throwable e) {
            // On failure the update is rolled back but the box, possibly null, is still returned,
            // so callers do not report inapplicability.
            diag.rollbackUpdate("UndoableEdit.diagram_beginUpdate_insertBox", e);
            return to;
        }
        diag.endUpdate("UndoableEdit.diagram_beginUpdate_insertBox");
        return to;
	}

	/**
	 * Marks an arrow between two non-level factors as flow and splits it by a new box whose factor
	 * gets the type level.
	 * <p>
	 *
	 * See also {@link #createBoxForArrow(Arrow, boolean)}
	 *
	 * @param arrow
	 *            the edge to split.
	 *
	 * @return a new box or <code>null</code>.
	 */
	private Box insertRate(Arrow arrow) {
		Box from = (Box) arrow.getFrom();
		if (from == null) {
			// Unconnected edge ignored
			return null;
		}
		Element2 fromElement = from.getRef();

		Box to = (Box) arrow.getTo();
		if (to == null) {
			// Unconnected edge ignored
			return null;
		}
		Element2 toElement = to.getRef();

		// Unlike insertStock, the interaction type is not checked; any non-level to non-level
		// arrow is first turned into a flow.
		if (!(toElement instanceof Factor) || !(fromElement instanceof Factor)
                || "level".equals(((Factor) fromElement).getType())
                || "level".equals(((Factor) toElement).getType())) {
			return null;
		}

		Diagram diag = (Diagram) arrow.getAncestorByClass(Diagram.class);
		try {
		    diag.beginUpdate("UndoableEdit.diagram_beginUpdate_insertBox");
	        final Interaction interaction = (Interaction) arrow.getRef();
			interaction.setType("flow");

			to = createBoxForArrow(arrow, true);
			((Factor) to.getRef()).setType("level");
			final Interaction incoming = (Interaction) ((Arrow) to.getIncoming().iterator().next()).getRef();
		} catch (Throwable e) {
            // The update is begun with one label and ended or rolled back with another.
            diag.rollbackUpdate("insertRate", e);
            return to;
        }
        diag.endUpdate("insertRate");
		return to;
	}

	/**
	 * Produces a flow between levels. The arrow is marked as flow and a new element labeled as
	 * „rate“ is put into its middle. The interaction and the arrow coming into the new element are
	 * then rewired and the polarity of the interaction is inverted.
	 * <p>
	 *
	 * If the arrow does not connect two levels, the graph is not modified.
	 *
	 * @param arrow
	 *            the edge to split.
	 *
	 * @return the new rate-box or <code>null</code> if the graph is not modified whatsoever.
	 */
	private Box introduceMaterialFlow(Arrow arrow) {
		Box from = (Box) arrow.getFrom();
		if (from == null) {
		    // Unconnected edge ignored
		    return null;
		}
		Element2 fromElement = from.getRef();

		Box to = (Box) arrow.getTo();
		if (to == null) {
		    // Unconnected edge ignored
		    return null;
		}
        Element2 toElement = to.getRef();

        // Both ends must be level factors; otherwise nothing is changed and null is returned.
        if (!(toElement instanceof Factor) || !"level".equals(((Factor) toElement).getType())
                || !(fromElement instanceof Factor) || !"level".equals(((Factor) fromElement).getType())) {
            return null;
        }

		Diagram diag = (Diagram) arrow.getAncestorByClass(Diagram.class);
		try {
		    diag.beginUpdate("UndoableEdit.diagram_beginUpdate_graphChanged");
		    // This is done by introducing a new element:
		    // (1) Create new factor box
		    // (2) It is labeled rate
		    // (3) The incoming edge of the new box is rewired
			((Interaction) arrow.getRef()).setType("flow");
			to = createBoxForArrow(arrow, true);
			final Factor factor = (Factor) to.getRef();
			factor.setType("rate");

	        // The incoming arrow of the new box is the original arrow, now ending at the box.
	        Arrow arrow2 = (Arrow) to.getIncoming().iterator().next();
	        final Interaction auxToRate = (Interaction) arrow2.getRef();
			// The ends are swapped: the old source becomes the target and the new factor the source.
			auxToRate.setTo(auxToRate.getFrom());
			auxToRate.setFrom(factor);
			// The polarity is negated, e.g. 1 becomes -1.
			auxToRate.setPolarity(-auxToRate.getPolarity());
			// As above, the ends are swapped so the arrow starts at the new box.
			arrow2.setTo(arrow2.getFrom());
			arrow2.setFrom(to);
		} catch (Throwable e) {
            diag.rollbackUpdate("introduceMaterialFlow", e);
            return to;
        }
        diag.endUpdate("introduceMaterialFlow");
		return to;
	}

	/**
	 * Splits the given arrow and its interaction by a new auxiliary factor box.
	 *
	 * @return the new box, or <code>null</code> if the arrow does not connect two factors of the same
	 *         subsystem.
	 */
	public Box createBoxForArrow(Arrow pArrow, boolean pUseTo) {
		Box box = null;
	    if (pArrow.getRef() instanceof Interaction) {
	        final Interaction interaction = (Interaction) (pArrow.getRef());

	        Diagram diag = (Diagram) pArrow.getAncestorByClass(Diagram.class);
	        // This is done by introducing a new aux node. The target is reconnected to this new element:
	        try {
	            diag.beginUpdate("UndoableEdit.diagram_beginUpdate_graphChanged");
	            Scenario scn = ModelUtilities.getScenario(pArrow);
	            // The ends are read through the "ref" property, so a dangling arrow throws here
	            // and is rolled back.
	            Element2 fromElement = (Element2) pArrow.getFrom().getProperty("ref");
	            Element2 toElement = (Element2) pArrow.getTo().getProperty("ref");
	            Subsystem ss1 = null, ss2 = null, subsystem = null;

	            // Both elements must be factors:
	            if (!(fromElement instanceof Factor) || !(toElement instanceof Factor)) {
	                diag.endUpdate("splitInteraction");
	                return null;
	            }

	            ss1 = (Subsystem) fromElement.getParentElement();
	            ss2 = (Subsystem) toElement.getParentElement();
	            // Both elements must be in the same subsystem:
	            if (ss1 == ss2) {
	                subsystem = ss2;
	            } else {
	                diag.endUpdate("splitInteraction");
	                return null;
	            }

	            // Only components in the same subsystem will get here. Both appoint the same subsystem:

	            // Create a new factor:
	            Factor factor = new Factor();
	            factor.setType("auxiliary");
	            String name = I18N.get("Model").getString("IModelElement.untitled");
	            // The name is made unique within the subsystem that receives the factor below.
	            factor.setName(subsystem.getUniqueName(name));

	            // Connect the existing interaction to the new factor:
	            Interaction interaction1 = (Interaction) reconnectEdge(interaction, factor, pUseTo);
	            // Create a new interaction object pointing to this factor:
	            Interaction interaction2 = (Interaction) ModelUtilities.deepCloneGraph(interaction);

	            // Compute a new coord position for the new two-point curve:
	            Coord coord = computeMidpoint(pArrow);

	            // Create a new diagram element what acts as a box:
	            box = new Box();
	            // The coord is attached before the box joins the diagram so the box has a position
	            // when it appears.
	            box.addElement(coord);
	            diag.addElement(box);
	            box.setRef(factor);
	            // Connect the existing arrow to the new box:
	            Arrow arrow0 = (Arrow) reconnectEdge(pArrow, box, pUseTo);
	            // Create a new arrow object pointing to this box:
	            Arrow arrow2 = (Arrow) ModelUtilities.deepCloneGraph(pArrow);

	            // The original interaction is destroyed only after both clones exist, since they
	            // are copied from it.
	            interaction.destroy();

	            subsystem.addElement(factor);
	            scn.getModel().addElement(interaction1);
	            scn.getModel().addElement(interaction2);
	            arrow0.setRef(interaction1);
	            arrow2.setRef(interaction2);
	            diag.addElement(arrow0);
	            diag.addElement(arrow2);
	        } catch (Throwable e) {
	            diag.rollbackUpdate("splitInteraction", e);
	            // A failure after the box was created still returns that box, so callers treat it
	            // as success.
	            return box;
	        }
	        diag.endUpdate("splitInteraction");
	    }
	    return box;
	}

	/**
	 * Redirects an edge to connect to a given element.
	 *
	 * @param edgeOld
	 *            the existing edge to be changed.
	 * @param newElement
	 *            the new element to which one element of the edgeOld is to be connected.
	 * @param pConnectToTo
	 *            true tells to use setTo(), false tells to use setFrom().
	 *
	 * @return a deep clone of <code>edgeOld</code>
	 */
	private IEdge reconnectEdge(IEdge edgeOld, Element2 newElement, boolean pConnectToTo) {
        IEdge edgeNew = (IEdge) edgeOld.deepClone();
        if (pConnectToTo) {
            edgeOld.setTo(newElement);
            edgeNew.setFrom(newElement);
        } else {
            edgeOld.setFrom(newElement);
            edgeNew.setTo(newElement);
        }
        return edgeNew;
	}

	/**
	 * Compute the midpoint between the two end boxes of an arrow and move it sideways by a fraction of
	 * their distance.
	 *
	 * @param arrow
	 *            an arrow whose endpoints are two Box elements with coord sets.
	 *
	 * @return the coord for the new midpoint.
	 */
	private Coord computeMidpoint(Arrow arrow) {
		// The sideways shift is 0.16 of the end-to-end distance so the two new arrows do not lie
		// on one line.
		float lambda = 0.16F;
		Coord a1 = ((Box) arrow.getFrom()).getCoord();
		Coord a2 = ((Box) arrow.getTo()).getCoord();
		float x0 = a1.getXpos(), y0 = a1.getYpos();
		float x1 = a2.getXpos(), y1 = a2.getYpos();
		float m_x = (x0 + x1) / 2;
		float m_y = (y0 + y1) / 2;
		// Compute incline:
		float m = (float) Math.atan2(y1 - y0, x1 - x0);
		// Compute distance between the two end points:
		float d = MathUtil.hypot(x1 - x0, y1 - y0);
		// Compute new position by a translation along the "incline + pi/2" (not "-pi/2") direction:
		float th = m + (float) (Math.PI / 2);
		// For ends (0,0) and (100,0): midpoint (50,0), th = pi/2, shift (0,100)*0.16 gives
		// (50,16).
		float x_p = d * (float) Math.cos(th), y_p = d * (float) Math.sin(th);
		m_x += lambda * x_p;
		m_y += lambda * y_p;
		// new position:
		int x_h = (int) m_x, y_h = (int) m_y;
		Coord coord0 = new Coord(x_h, y_h);
		return coord0;
	}
}
