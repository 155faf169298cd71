/*
 * Styles, builds and labels the cells of a stock and flow diagram for JGraph, on top of GraphKit.
 * getCellAttributes and convertToString each pass the element to one shared visitor and then read
 * back the style or text that visitor left behind. createCells wraps an element in a cell with one
 * port. For a rate with a giving or taking flow, it also adds a vicinity box cell and a vicinity
 * arrow edge, both styled through the same visitor. createVertexView and createEdgeView pick a
 * view class from the element's ref type, and popup menus for vicinity cells are built for their
 * rate.
 */
package de.fenmedor.gui.tools.diagrams.kits;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.tools.diagrams.Routings;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.models.DiagramSelectionModel;
import de.fenmedor.gui.tools.diagrams.views.VicinityBoxLeftView;
import de.fenmedor.gui.tools.diagrams.views.SFDVicinityArrow;
import de.fenmedor.gui.tools.diagrams.views.SFDVicinityBox;
import de.fenmedor.gui.tools.diagrams.views.IconVertexView;
import de.fenmedor.gui.tools.diagrams.views.FlowEdgeView;
import de.fenmedor.gui.tools.diagrams.views.IconVertexAltView;
import de.fenmedor.gui.tools.diagrams.views.IconVertexSecondView;
import de.fenmedor.gui.tools.diagrams.views.IconVertexThirdView;
import de.fenmedor.gui.tools.diagrams.views.LabeledBorder;
import de.fenmedor.gui.tools.diagrams.views.VicinityBoxRightView;
import de.fenmedor.gui.tools.diagrams.views.AuxiliaryVertexView;
import de.fenmedor.gui.tools.diagrams.views.LabelView;
import de.fenmedor.gui.tools.diagrams.views.BoxView;
import de.fenmedor.gui.tools.diagrams.views.AggregateEdgeView;
import de.fenmedor.gui.tools.diagrams.views.FramedVertexView;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import org.jgraph.JGraph;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphSelectionModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexView;

/**
 * The styling and label logic lives in two anonymous visitor fields; the overridden kit methods
 * only feed elements to them or pick views and menus.
 */
public class SFDKit extends GraphKit {

	/**
	 * Visitor of the vicinity cells of stock and flow diagrams.
	 */
	public interface DefaultSFDVisitor {
		void visitVicinityArrow(SFDVicinityArrow vicinityArrow);

		void visitVicinityBox(SFDVicinityBox vicinityBox);
	}

	/**
	 * Joins GraphArrowHelper's style building with the vicinity callbacks, so the configure
	 * visitor can also be handed vicinity boxes and vicinity arrows.
	 */
	private abstract class SFDConfigureVisitor extends GraphArrowHelper implements DefaultSFDVisitor {
	}

	/**
	 * Joins TooltipVisitor's text building with the vicinity callbacks for use by convertToString.
	 */
	private abstract class SFDConverterVisitor extends TooltipVisitor implements DefaultSFDVisitor {
	}

	/**
	 * One visitor instance is shared by every call to getCellAttributes, so its fields carry state
	 * from one visit to the next; callers must read getStyle() right after accept().
	 */
	private final GraphKit.GraphArrowHelper configureVisitor =
		new SFDConfigureVisitor() {
						
			// Arrow for vicinity arrows
			Arrow vicinityArrow = new Arrow();
			// Ref of the shared vicinity arrow; its type is fixed to flow so visitArrow takes the
			// flow branch, and only its polarity changes from one visit to the next.
			Interaction flowInteraction = new Interaction();

			// Set by each style method from the current box and passed to its LabeledBorder; they
			// keep the previous box's values between visits.
			boolean bold = false;
			boolean ghost = false;
			{
				// Runs once when the visitor is created; the -17 port numbers are the marker
				// visitArrow tests to give this arrow straight routing instead of the angular
				// routing of model flow arrows.
				flowInteraction.setType("flow");
				vicinityArrow.setRef(flowInteraction);
				vicinityArrow.setFromPortNo(-17);
				vicinityArrow.setToPortNo(-17);
			}

			// configure arrow
			@Override
			public void visitArrow(Arrow arrow) {
				// The superclass builds the base style first; the lines below only adjust it, and
				// arrows whose ref is not an Interaction keep that style unchanged.
				super.visitArrow(arrow);
				if (arrow.getRef() instanceof Interaction) {
					Interaction interaction = (Interaction) arrow.getRef();
					if ("flow".equals(interaction.getType())) {

						// A polarity of 0 counts as giving; the shared vicinity arrow only ever
						// gets 1 or -1 from visitVicinityArrow.
						boolean giving = interaction.getPolarity() >= 0;
						// draw straight line for vicinity arrow

						if ((arrow.getFromPortNo() == -17)) {
							GraphConstants.setRouting(style, Routings.straightRouting);

							// Both branches put the classic head at the line's begin; a taking
							// vicinity arrow also sets its size to 14 and fills it.
							if (giving) {

								GraphConstants.setLineBegin(style, GraphConstants.ARROW_CLASSIC);
								GraphConstants.setLineEnd(style, GraphConstants.ARROW_NONE);
							} else {
								GraphConstants.setLineBegin(style, GraphConstants.ARROW_CLASSIC);
								GraphConstants.setLineEnd(style, GraphConstants.ARROW_NONE);
								GraphConstants.setBeginSize(style, 14);
								GraphConstants.setBeginFill(style, true);

							}
						} else {
							// right angle arrow
							GraphConstants.setRouting(style, Routings.angularRouting);

							// Example: a model flow arrow with polarity 1 gets angular routing and
							// a filled, size-14 classic head at its end.
							if (giving) {
								GraphConstants.setLineBegin(style, GraphConstants.ARROW_NONE);
								GraphConstants.setLineEnd(style, GraphConstants.ARROW_CLASSIC);
								GraphConstants.setEndSize(style, 14);
								GraphConstants.setEndFill(style, true);
							} else {
								GraphConstants.setLineBegin(style, GraphConstants.ARROW_NONE);
								GraphConstants.setLineEnd(style, GraphConstants.ARROW_NONE);
								GraphConstants.setBeginSize(style, 14);
								GraphConstants.setBeginFill(style, true);

							}
						}
						// These settings apply to vicinity arrows and model flow arrows alike;
						// non-flow interactions only get a line width of 2.0.
						GraphConstants.setLineColor(style, GuiUtilities.getNavy());
						GraphConstants.setLineStyle(style, GraphConstants.STYLE_ORTHOGONAL);
						DiagramUtilities.setLineType(style, 2);
						DiagramUtilities.setLineDistance(style, 6.0f);
						GraphConstants.setLineWidth(style, 1.0f);
					} else {
						GraphConstants.setLineWidth(style, 2.0f);
					}
				}
			}

			public void visitVicinityArrow(SFDVicinityArrow vicinityArrow) {
				// Maps the vicinity arrow's giving flag onto the shared interaction; for example,
				// giving true yields polarity 1 and so the giving branch in visitArrow.
				flowInteraction.setPolarity(vicinityArrow.isGiving() ? 1 : -1);
				// The shared arrow is styled within the rate's diagram, so it finds the project
				// as the flow arrow does.
				this.vicinityArrow.setParent(vicinityArrow.getVicinityBox().getRate().getParentElement());
				visitArrow(this.vicinityArrow);
			}

			// configure vicinity box
			public void visitVicinityBox(SFDVicinityBox vicinityBox) {
				// Assigns a fresh map, so nothing from the previous visit carries over; the size
				// is fixed at 30 by 30 at the vicinity box's own position.
				style = DiagramUtilities.createAttributes();
				Rectangle bounds = new Rectangle(vicinityBox.getXPos(), vicinityBox.getYPos(), 30, 30);
				GraphConstants.setAutoSize(style, false); // custom size
				GraphConstants.setBorder(style, emptyBorder);
				GraphConstants.setBounds(style, bounds);
				GraphConstants.setEditable(style, false); // vicinity box not
																							// editable
				GraphConstants.setBorderColor(style, Color.BLACK);
				GraphConstants.setBackground(style, new Color(200, 200, 255));
				GraphConstants.setOpaque(style, true);

			}

			@Override
			public void visitBox(Box box) {
				// Every box first gets an auto-sized 80 by 20 style at its coordinates; a box with
				// no Diagram ancestor keeps only that.
				Coord coord = box.getCoord();
				style = DiagramUtilities.createAttributes();

				// default size
				Rectangle bounds = new Rectangle(coord.getXpos(), coord.getYpos(), 80, 20);
				GraphConstants.setBounds(style, bounds);
				GraphConstants.setOpaque(style, true);
				GraphConstants.setAutoSize(style, true);

				Diagram diagram = (Diagram) box.getAncestorByClass(Diagram.class);
				if (diagram == null) { return; }

				Element2 ref = box.getRef();

				// Ref types not matched here, and factors of any other type, keep the default
				// style.
				if (ref instanceof Subsystem) {
					styleSubsystem(box);
				} else if (ref instanceof Factor) {
					String type = ((Factor) ref).getType();

					if ("level".equals(type)) {
						styleLevel(box);
					} else if ("rate".equals(type)) {
						styleRate(box);
					} else if ("auxiliary".equals(type)) {
						styleAuxiliary(box);
					}

					// Runs after the type styling and overrides it; for example, an external level
					// box, left non-opaque by styleLevel, ends up opaque with a light gray
					// background.
					if ("external_empty".equals(box.getClassType())
							|| "external_nonempty".equals(box.getClassType())) {
						GraphConstants.setOpaque(style, true);
						GraphConstants.setBackground(style, Color.LIGHT_GRAY);
					}
				} else if (ref instanceof Aggregate) {
					styleAggregate(box);
				}
			}

			// Rates are 30 by 30 with a fixed size and a labeled border showing the name, bold
			// when the factor has an outgoing relation; ghost boxes get a near-black border color.
			private void styleRate(Box box) {
				Coord coord = box.getCoord();
				Rectangle bounds = new Rectangle(coord.getXpos(), coord.getYpos(), 30, 30);
				bold = AbstractDiagramKit.hasOutgoingRelation(box.getRef());
				ghost = box.getGhost();
				if (ghost) {
					GraphConstants.setBorderColor(style, GuiUtilities.getNearBlack());
				} else {
					GraphConstants.setBorderColor(style, Color.BLACK);
				}
				GraphConstants.setBorder(style, new LabeledBorder(box.getName(), bold, ghost, SFDKit.this.viewContext));
				GraphConstants.setBounds(style, bounds);
				GraphConstants.setBackground(style, GuiUtilities.getLightBackground());
				GraphConstants.setOpaque(style, true);
				GraphConstants.setAutoSize(style, false);
				applyIcon(iconFor(box));
			}

			// Styled exactly like a rate; the two differ only in the view class that
			// createVertexView picks.
			private void styleAuxiliary(Box box) {
				Coord coord = box.getCoord();

				Rectangle bounds = new Rectangle(coord.getXpos(), coord.getYpos(), 30, 30);
				bold = AbstractDiagramKit.hasOutgoingRelation(box.getRef());
				ghost = box.getGhost();
				if (ghost) {
					GraphConstants.setBorderColor(style, GuiUtilities.getNearBlack());
				} else {
					GraphConstants.setBorderColor(style, Color.BLACK);
				}
				GraphConstants.setBorder(style, new LabeledBorder(box.getName(), bold, ghost, SFDKit.this.viewContext));
				GraphConstants.setBounds(style, bounds);
				GraphConstants.setBackground(style, GuiUtilities.getLightBackground());
				GraphConstants.setOpaque(style, true);
				GraphConstants.setAutoSize(style, false);
				applyIcon(iconFor(box));
			}

			// Levels are 35 by 35 with a fixed size and are left non-opaque, unlike rates and
			// auxiliaries.
			private void styleLevel(Box box) {
				Coord coord = box.getCoord();

				Rectangle bounds = new Rectangle(coord.getXpos(), coord.getYpos(), 35, 35);
				bold = AbstractDiagramKit.hasOutgoingRelation(box.getRef());
				ghost = box.getGhost();
				if (ghost) {
					GraphConstants.setBorderColor(style, GuiUtilities.getNearBlack());
				} else {
					GraphConstants.setBorderColor(style, Color.BLACK);
				}
				GraphConstants.setBorder(style, new LabeledBorder(box.getName(), bold, ghost, SFDKit.this.viewContext));
				GraphConstants.setBounds(style, bounds);
				GraphConstants.setBorder(style, new LabeledBorder(box.getName(), bold, box.getGhost(), SFDKit.this.viewContext));
				GraphConstants.setBackground(style, GuiUtilities.getLightBackground());
				GraphConstants.setOpaque(style, false);
				GraphConstants.setAutoSize(style, false);
				applyIcon(iconFor(box));
			}

			// Styled like a level, but the icon comes from the ref's class rather than a
			// validation state; the checks run in order, and refs of none of the four classes get
			// no icon.
			private void styleAggregate(Box box) {
				Coord coord = box.getCoord();

				Rectangle bounds = new Rectangle(coord.getXpos(), coord.getYpos(), 35, 35);
				bold = AbstractDiagramKit.hasOutgoingRelation(box.getRef());

				ghost = box.getGhost();
				if (ghost) {
					GraphConstants.setBorderColor(style, GuiUtilities.getNearBlack());
				} else {
					GraphConstants.setBorderColor(style, Color.BLACK);
				}

				GraphConstants.setBorder(style, new LabeledBorder(box.getName(), bold, ghost, SFDKit.this.viewContext));
				GraphConstants.setBounds(style, bounds);
				GraphConstants.setBorder(style, new LabeledBorder(box.getName(), bold, box.getGhost(), SFDKit.this.viewContext));
				GraphConstants.setBackground(style, GuiUtilities.getLightBackground());
				GraphConstants.setOpaque(style, false);
				GraphConstants.setAutoSize(style, false);

				Element2 ref = box.getRef();
				if (ref instanceof Producer) {
					applyIcon(Icons.PRODUCER);
				} else if (ref instanceof NonlevelResource) {
					applyIcon(Icons.NONLEVEL_RESOURCE);
				} else if (ref instanceof Milestone) {
					applyIcon(Icons.MILESTONE);
				} else if (ref instanceof Resource) {
					applyIcon(Icons.RESOURCE);
				}

			}

			// Subsystems get a 35 by 35 labeled border but no border color, opacity change or
			// icon; ghost is read straight from the box and the shared field is left as it was.
			private void styleSubsystem(Box box) {
				Coord coord = box.getCoord();

				Rectangle bounds = new Rectangle(coord.getXpos(), coord.getYpos(), 35, 35);
				bold = AbstractDiagramKit.hasOutgoingRelation(box.getRef());

				GraphConstants.setBounds(style, bounds);
				GraphConstants.setBorder(style, new LabeledBorder(box.getName(), bold, box.getGhost(), SFDKit.this.viewContext));
				GraphConstants.setBackground(style, GuiUtilities.getLightBackground());
				GraphConstants.setAutoSize(style, false);
			}

			// icon for the validation state of the factor
			private Icon iconFor(final Box box) {
				// Only reached for Factor refs, so the casts hold; validation 2 gives the error
				// icon, 1 the warning icon, and any other value null, which is still passed to
				// applyIcon.
				Icon icon = null;
				Element2 ref = box.getRef();

				if(((Factor) ref).getValidation() == 2){
					icon =Icons.ERROR;
				} 
				
				if(((Factor) ref).getValidation() == 1){
					icon = Icons.WARNING;
				} 
				return icon;
				
			}

		};

	@Override
	public Map getCellAttributes(Element2 element) {
		// visitBox and visitVicinityBox assign a new style map on every visit, so a map already
		// returned for a box is not altered by a later call.
		element.accept(configureVisitor);
		return configureVisitor.getStyle();
	}

	// Default port on box:
	private void addDefaultPort(DefaultGraphCell vertex) {
		// Every path adds exactly one DefaultPort, so a vertex built by this kit always has its
		// port as child 0.
		Object userObject = vertex.getUserObject();
		if (userObject instanceof Box) {
			Element2 ref = ((Box) userObject).getRef();

			if ((ref instanceof Factor)) {
				String type = ((Factor) ref).getType();

				if ("rate".equals(type) || "auxiliary".equals(type)) {
					vertex.add(new DefaultPort());
					return;
					
				}
			}

		}
		vertex.add(new DefaultPort());
	}

	// Creates vertex, vicinity box and arrows
	@Override
	public DefaultGraphCell[] createCells(Element2 element, Map attributes, ConnectionSet cs) {

		// Level boxes and producer boxes are built entirely by GraphKit, without this kit's port
		// or vicinity handling.
		if ((element instanceof Box && ((Box) element).isLevel())) {
			return super.createCells(element, attributes, cs);
		}

		if ((element instanceof Box && ((Box) element).getRef() instanceof Producer)) {
			return super.createCells(element, attributes, cs);
		}

		DefaultGraphCell vertex = new DefaultGraphCell(element);

		// The port has to exist before insertVicinity, which reads it back as child 0.
		addDefaultPort(vertex);
		attributes.put(vertex, getCellAttributes(element));

		if (element instanceof Box) {
			Box leftBox = (Box) element;
			Element2 ref = leftBox.getRef();

			if (leftBox.isRate()) {

				// A rate whose ref is not a Factor keeps type 0 and gets no vicinity; only types 1
				// and 2, logged as giving and taking, look for a flow arrow.
				int rateType = 0;

				if (ref instanceof Factor) {
					rateType = ((Factor) ref).getRateType();
				}

				if ((rateType == 1) || (rateType == 2)) {

					Arrow flowArrow = findFlowArrow(leftBox);

					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST, "{0} arrow {1}", new Object[] { rateType == 1 ? "Giving" : "Taking",
								flowArrow });
					}

					// Without any outgoing arrow the rate stays a single cell.
					if (flowArrow != null) {
						return insertVicinity(vertex, leftBox, flowArrow, attributes, cs);
					}
				}
			}
		}
		return new DefaultGraphCell[] { vertex };
	}

	/**
	 * Returns the first outgoing arrow that is a flow; if none is a flow, the loop ends on the
	 * last outgoing arrow and returns that one, and it returns null only when there are no
	 * outgoing arrows.
	 */
	private Arrow findFlowArrow(Box box) {
		Arrow flowArrow = null;
		for (Iterator i = box.getOutgoing().iterator(); i.hasNext();) {
			flowArrow = (Arrow) i.next();
			if (flowArrow.isFlow()) {
				break;
			}
		}
		return flowArrow;
	}

	private DefaultGraphCell[] insertVicinity(DefaultGraphCell vertex, Box box, Arrow arrow, Map attributes,
			ConnectionSet cs) {

		DefaultGraphCell[] cells = new DefaultGraphCell[0];
		// The cast happens outside the try, so a rate whose parent is not a Diagram throws to the
		// caller and no rollback takes place.
		Diagram diagram = (Diagram) box.getParentElement();
		try {
			// All changes below run in one update, which is ended on success or rolled back under
			// the same key on any Throwable.
			diagram.beginUpdate("UndoableEdit.diagram_beginUpdate_insertVicinity");

			// The flow arrow's target is the rate's vicinity; the cast assumes that target is a
			// Box.
			Box vicinity = (Box) arrow.getTo();

			// Create vicinity box and port
			SFDVicinityBox vicinityBox = new SFDVicinityBox(vicinity, box);
			DefaultGraphCell vicinityBoxCell = new DefaultGraphCell(vicinityBox);
			DefaultPort vboxPort = new DefaultPort();
			vicinityBoxCell.add(vboxPort);
			// Places the vicinity box from the target's and the rate's coordinates;
			// visitVicinityBox later reads this position for its bounds.
			vicinityBox.setPosition(vicinity.getCoord(), box.getCoord());

			// Create vicinity arrow and its ports
			SFDVicinityArrow vicinityArrow = new SFDVicinityArrow(vicinityBox, ((Interaction) arrow.getRef())
					.isPositive());
			vicinityArrow.setGiving(((Interaction) arrow.getRef()).isPositive());
			// Relies on addDefaultPort having made the rate's only port its first child.
			DefaultPort vboxcellPort = (DefaultPort) vertex.getChildAt(0);
			
			// The edge runs from the vicinity box's port (source) to the rate's port (target) and
			// is recorded on both ports and in the connection set.
			DefaultEdge vboxArrowCell = new DefaultEdge(vicinityArrow);
			vboxPort.addEdge(vboxArrowCell);
			vboxcellPort.addEdge(vboxArrowCell);

			// Attach arrow between box and vicinity
			cs.connect(vboxArrowCell, vboxPort, vboxcellPort);

			// Set attributes
			attributes.put(vboxArrowCell, getCellAttributes(vicinityArrow));
			// Styled after setPosition, since the vicinity box's bounds come from that position.
			attributes.put(vicinityBoxCell, getCellAttributes(vicinityBox));

			// The array has length 4, with the rate, vicinity box and edge in its first three
			// slots.
			cells = new DefaultGraphCell[4];
			cells[0] = vertex;
			cells[1] = vicinityBoxCell;
			cells[2] = vboxArrowCell;

		} catch (Throwable t) {
			// On failure, endUpdate is skipped and the returned array is empty if the error came
			// before the cells were filled.
			logger.log(Level.SEVERE, I18N.get("Errors").getString("DiagramAbstraction.error.in.insertBox"), t);
			diagram.rollbackUpdate("UndoableEdit.diagram_beginUpdate_insertVicinity", t);
			return cells;
		}
		diagram.endUpdate("UndoableEdit.diagram_beginUpdate_insertVicinity");
		return cells;
	}

	/**
	 * Example: a box whose Factor has type rate gets a LabelView; factors of other types and refs
	 * that match none of these branches fall through to GraphKit's view.
	 */
	@Override
	public VertexView createVertexView(Object cell) {
		if (cell instanceof DefaultGraphCell) {
			Object userObject = ((DefaultGraphCell) cell).getUserObject();
			if (userObject instanceof Box) {
				Element2 ref = ((Box) userObject).getRef();
				if (ref instanceof Factor) {
					String type = ((Factor) ref).getType();
					if ("level".equals(type)) {
						return new BoxView(cell);					
					} else if ("rate".equals(type)) {
			
						return new LabelView(cell);
					} else if ("auxiliary".equals(type)) {
						return new AuxiliaryVertexView(cell);
					}
				} else if ((ref instanceof de.fenmedor.model.elems.Milestone)) {
					return new IconVertexThirdView(cell);
				} else if ((ref instanceof de.fenmedor.model.elems.NonlevelResource)) {
					return new IconVertexSecondView(cell);
				} else if ((ref instanceof Producer)) {
					return new FramedVertexView(cell);
				} else if ((ref instanceof Resource)) {
					return new IconVertexAltView(cell);
				} else if ((ref instanceof Subsystem)) {
					return new IconVertexView(cell);
				}

			} else if (userObject instanceof SFDVicinityBox) {
				// left or right vicinity on sfd
				return ((SFDVicinityBox) userObject).isLeft() ? new VicinityBoxLeftView(cell,
						((SFDVicinityBox) userObject).getDirection()) : new VicinityBoxRightView(cell,
						((SFDVicinityBox) userObject).getDirection());				}
		}
		return super.createVertexView(cell); // super view for all
	}

	// Creates the edge views for flow and information arrows
	@Override
	public EdgeView createEdgeView(Object cell) {

		// A flow arrow's target is cast to Box; a flow into an aggregate uses AggregateEdgeView,
		// as information arrows do, while any other flow and every vicinity arrow use
		// FlowEdgeView.
		if (cell instanceof DefaultEdge) {

			Object userObject = ((DefaultEdge) cell).getUserObject();
			if (userObject instanceof Arrow) {
				Arrow arrow = (Arrow) userObject;
				if (arrow.isFlow()) {
					// Create different EdgeView for aggregates
					Element2 ref = ((Box) arrow.getTo()).getRef();
					if (ref != null && ref instanceof Aggregate) {
						return new AggregateEdgeView(cell);
					} else {
						return new FlowEdgeView(cell);
					}
				} else if (arrow.isInformation()) {
					return new AggregateEdgeView(cell);
				}
			} else if (userObject instanceof SFDVicinityArrow) {
				// vicinity box flow edge
				return new FlowEdgeView(cell);
			}

		}
		return super.createEdgeView(cell);
	}

	/**
	 * Shared like the configure visitor, so convertToString returns the text left by its own
	 * accept call.
	 */
	private SFDConverterVisitor converterVisitor = new SFDConverterVisitor() {

		@Override
		public void visitArrow(Arrow arrow) {
			// Starts a fresh buffer for each arrow: a non-Interaction ref labels as +, a derived
			// interaction as empty, and otherwise a polarity below 0 gives the negative symbol and
			// 0 or above the positive one.
			sb = new StringBuffer();
			String s = "";
			Interaction interaction = arrow.getRef() instanceof Interaction ? (Interaction) arrow.getRef() : null;
			if (interaction == null) {
				s = "+";
			} else {
				if ("derived".equals(interaction.getType())) {
					s += "";
				} else {
					s += (interaction.getPolarity() < 0) ? Interaction.negativeSymbol : Interaction.positiveSymbol;
				}

			}
			sb.append(s);
		}

		public void visitVicinityBox(SFDVicinityBox vicinityBox) {
			// Vicinity cells have a null sb, so they have no label text.
			sb = null;
		}

		public void visitVicinityArrow(SFDVicinityArrow vicinityArrow) {
			sb = null;
		}

	};

	@Override
	public String convertToString(Element2 element) {
		element.accept(converterVisitor);
		return converterVisitor.getText();
	}

	// Uses a dedicated selection model for stock and flow diagrams
	@Override
	public DefaultGraphSelectionModel createSelectionModel(JGraph graph) {
		// Creates a new selection model for each graph passed in.
		return new DiagramSelectionModel(graph);
	}

	// vicinity boxes and vicinity arrows use the popup menu of their rate
	@Override
	public JPopupMenu createPopupMenu(Point2D pos, Element2 o, List selection) {
		// Vicinity cells have no menu of their own; a vicinity arrow reaches its rate by way of
		// its vicinity box.
		if (o instanceof SFDVicinityBox) {
			return super.createPopupMenu(pos, ((SFDVicinityBox) o).getRate(), selection);
		} else if (o instanceof SFDVicinityArrow) {
			// Use rate popup menu for vicinity arrow popup menu
			return super.createPopupMenu(pos, ((SFDVicinityArrow) o).getVicinityBox().getRate(), selection);
		} else {
			return super.createPopupMenu(pos, o, selection);
			}
	}

	// derived arrows get no editing items
	@Override
	protected JPopupMenu buildArrowMenu(Point2D point, Arrow arrow, List selection) {

		// Derived arrows get only the properties item; other arrows get the editing items when
		// isEditable allows them, then the extra and discussion items.
		JPopupMenu popupMenu = new JPopupMenu();
		
		if (!arrow.isDerived()) {
			if (isEditable()) {
				// The polarity item is offered only for arrows that ModelUtilities accepts as
				// valid.
				if (ModelUtilities.isValidArrow(arrow)) {
					popupMenu.add(buildPolarityItem(arrow));
				}
				addActionItem(popupMenu, "DiagramEditing.remove");
				addLoopsItem(point, arrow, popupMenu);
				addNewSubsystemItem(arrow, popupMenu);
			}

			addExtraItems(arrow, popupMenu);
		
			addDiscussionItem(popupMenu, arrow, false);
		}
		addPropertiesItem(popupMenu, arrow);

		return popupMenu;
	}
	
	@Override
	public JToolBar getToolBar() {
		// Returns GraphKit's toolbar unchanged.
		return super.getToolBar();
	}

	@Override
	public boolean isEditable() {
		// This kit reports itself as neither editable nor read-only; isEditable is what gates the
		// editing items in buildArrowMenu.
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

}
