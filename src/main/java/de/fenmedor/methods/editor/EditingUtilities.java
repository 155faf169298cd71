package de.fenmedor.methods.editor;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.AccessData;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.SQLData;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.XLSData;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * this is an abstract factory for model elements, containing methods to create
 * basic elements (factor, aggregate, interaction, arrow etc.) and perform complex operations
 * like creating interactions and arrows with dependent elements, such as factor inputs,
 * links to obtain the stop factor value etc..
 */
final public class EditingUtilities {

	// check interaction connectivity
	private static ElementVisitor2 creator = new ElementVisitor2() {

		private Group group;

		@Override
		public void visitInteraction(final Group parent, final Interaction elem, final Element2 from, final Element2 to) {
			group = parent;

			// Interactions already typed "derived" are only wired to the given endpoints; the
			// per-kind rewiring below runs only for the other types.
			if (!elem.getType().equals("derived")) {
				// Branch order matters: NonlevelResource is tested before Resource, so if it is a
				// subtype of Resource it is caught by its own branch and not by the generic
				// resource case.
				if (from instanceof Factor && to instanceof Factor) {
					linkFactorFactor(elem, (Factor) from, (Factor) to);
				} else if (from instanceof Factor && to instanceof NonlevelResource) {
					linkFactorNonlevel(elem, (Factor) from, (NonlevelResource) to);
				} else if (from instanceof Factor && to instanceof Resource) {
					linkFactorResource(elem, (Factor) from, (Resource) to);
				} else if (from instanceof Factor && to instanceof Producer) {
					linkFactorProducer(elem, (Factor) from, (Producer) to);
				} else if (from instanceof Producer && to instanceof Factor) {
					linkProducerFactor(elem, (Producer) from, (Factor) to);
				} else if (from instanceof Producer && to instanceof Resource) {
					linkProducerResource(elem, (Producer) from, (Resource) to);
				} else if (from instanceof Resource && to instanceof Factor) {
					linkResourceFactor(elem, (Resource) from, (Factor) to);
				} else if (from instanceof Milestone && to instanceof Producer) {
					linkMilestoneProducer(elem, (Milestone) from, (Producer) to);
				} else if (from instanceof Resource && to instanceof Producer) {
					linkResourceProducer(elem, (Resource) from, (Producer) to);
				} else {
					elem.setFrom(from);
					elem.setTo(to);
				}
			} else {
				elem.setFrom(from);
				elem.setTo(to);
			}
		}

		private void linkFactorFactor(final Interaction elem, final Factor from, final Factor to) {
			elem.setFrom(from);
			elem.setTo(to);
		}

		private void linkFactorNonlevel(final Interaction elem, final Factor from, final NonlevelResource to) {
			elem.setFrom(from);
			elem.setTo(to.getAmountInputFactor());
		}

		private void linkFactorResource(final Interaction elem, final Factor from, final Resource to) {
			elem.setFrom(from);
			elem.setTo(to.getLevelFactor());
		}

		private void linkFactorProducer(final Interaction elem, final Factor from, final Producer to) {
			elem.setFrom(from);
			elem.setTo(to);
			elem.setType("derived");
		}

		private void linkProducerFactor(final Interaction elem, final Producer from, final Factor to) {

			elem.setFrom(from.getProcessFactor());
			elem.setTo(to);

			// Start and stop links to the target are added only when the target is a level factor
			// and the producer's stop is not absolute; the formula defaults below are set in
			// either case.
			if ("level".equals(to.getType()) && !from.getStopAbsolute()) {
				createInteraction(group, to, from.getStartFactor(), null, null);
				createInteraction(group, to, from.getStopFactor(), null, null);
			}

			// Start formula becomes "0.0" and stop formula "1.0", the string forms of the doubles
			// 0 and 1.
			from.getStartFactor().setFormulaText((new Double(0)).toString());
			from.getStopFactor().setFormulaText((new Double(1)).toString());
		}

		// remove interactions with equivalent from and to
		private void removeDuplicateInteractions(final Interaction elem) {

			// Throws ClassCastException if the interaction's parent is a Group that is not a
			// Model.
			Model model = (Model) elem.getParentElement();

			if (model != null) {
				// all interactions with from equal group->from of elem
				List v = model.getElementsByClassAndProperty(Interaction.class, "from", elem.getFrom(), 2);
				List<Interaction> v2 = new ArrayList<Interaction>();

				// find all with same to than elem:
				for (int i = 0; i < v.size(); i++) {
					Interaction in = (Interaction) v.get(i);
					// equals is used on the target, so a duplicate is matched by equality and not
					// by identity; elem itself is always kept.
					if (in.getTo().equals(elem.getTo()))
						if (in != elem)
							v2.add(in);
				}

				// remove duplicates:
				for (int i = 0; i < v2.size(); i++) {
					Interaction in = v2.get(i);
					logger.log(Level.FINE, "--> internal destroy: " + in);
					ModelUtilities.destroy(in);
				}
			}
		}

		private void linkProducerResource(final Interaction elem, final Producer from, final Resource to) {
			elem.setFrom(from.getProcessFactor());
			elem.setTo(to.getLevelFactor());

			// The ends are rewired to the level and process factors before this call, so
			// duplicates are looked up on the rewired ends.
			removeDuplicateInteractions(elem);

			if (!from.getStopAbsolute()) {
				createInteraction(group, to.getLevelFactor(), from.getStartFactor(), null, null);
				createInteraction(group, to.getLevelFactor(), from.getStopFactor(), null, null);
			}

			from.getStartFactor().setFormulaText((new Double(0)).toString());
			from.getStopFactor().setFormulaText((new Double(1)).toString());
		}

		private void linkResourceFactor(final Interaction elem, final Resource from, final Factor to) {
			elem.setFrom(from.getLevelFactor());
			elem.setTo(to);
		}

		private void linkMilestoneProducer(final Interaction elem, final Milestone from, final Producer to) {

			// --> create an auxiliary HELPER factor for the milestone

			Factor need = createFactorIfAbsent(from, Resource.createNeedName(from.getName(), to.getName()),
					"auxiliary");

			// A null result means a need factor with this name already exists; nothing is rewired
			// or created, and elem keeps the from and to set by createInteraction.
			if (need == null)
				return; // do not overwrite interactions/factors when they already exist

			// extra factor for milestones, made before the link below has the producer
			// rebuild its formulas (which would make a missing one itself):

			Factor duration = createFactor(from, Resource.createDurationName(from.getName(), to.getName()),
					"auxiliary");
			duration.setFormulaText("1.0");
			duration.addElement(createInputSeries((Model) group));

			elem.setFrom(from.getLevelFactor());
			elem.setTo(to.getProcessAllFactor());

			removeDuplicateInteractions(elem);

			// set auxiliary factor as input for the producer:

			need.setFormulaText("1.0");
			// Casting group to Model throws if the parent group is not a Model.
			need.addElement(createInputSeries((Model) group));
			to.addRefs(need);

			// auxiliary factor provides relative need for milestone as input for the
			// producer
			createInteraction(group, need, to.getProcessAllFactor(), null, null);

			// we have independet duration factor with serial input
			// values for milestones that is 1 for each timestep by default.

			// optionally, link milestone extraction factor for milsetones
			// with level factor into need calculation factor:

			if (from.getExtractionFactor() != null) {
				createInteraction(group, duration, from.getExtractionFactor(), null, null);
			}

			createInteraction(group, duration, to.getProcessAllFactor(), null, null);

			// Here start is the stop value factor and stop is the process-all factor; the names do
			// not follow the roles.
			int nres = to.getResources().size();
			Factor start = to.getStopValueFactor();
			Factor stop = to.getProcessAllFactor();

			// only for one resource, create a feedback by default:
			if (nres <= 1)
				if (!hasEdgeTo(start, stop)) // avoid duplicates
					createInteraction(group, start, stop, null, null);

			logger.log(Level.FINE, "in EditingUtilities: formulatext = " + to.getFormulaText());

			logger.log(Level.FINE, I18N.get("GUI").getString("EditingUtilities.create_Interaction_from_ms_{0}_to_prod_{1}",
					from.getName(), to.getName()));
		}

		private void linkResourceProducer(final Interaction elem, final Resource from, final Producer to) {
			// create an auxiliary factor for the resource

			Factor need = createFactorIfAbsent(from, Resource.createNeedName(from.getName(), to.getName()),
					"auxiliary");

			if (need == null)
				return; // do not overwrite interactions/factors when they already exist

			// set auxiliary factor as input for the producer:
			need.setFormulaText("1.0");
			need.addElement(createInputSeries((Model) group)); // fixed series

			to.addRefs(need);

			Factor duration = createFactor(from, Resource.createDurationName(from.getName(), to.getName()),
					"auxiliary");
			duration.setFormulaText("1.0");
			duration.addElement(createInputSeries((Model) group));

			// need was already checked above, so this second check never returns.
			if (need == null)
				return; // do not overwrite interactions/factors when they already exist

			elem.setFrom(from.getLevelFactor());
			elem.setTo(to.getProcessAllFactor());

			removeDuplicateInteractions(elem);

			// The need factor feeds both the resource's extraction factor and the producer's
			// process-all factor.
			createInteraction(group, need, from.getExtractionFactor(), null, null);

			// auxiliary factor provides need for producer as input
			createInteraction(group, need, to.getProcessAllFactor(), null, null);
			// extraction provides supply for the level factor:

			Interaction interaction = createInteraction(group, to.getProcessAllFactor(), from.getExtractionFactor(), null, null);

			removeDuplicateInteractions(interaction); // avoid 2 links

			if (AggregateUtilities.isMilestoneLevelFactor(from.getLevelFactor())) {
				createInteraction(group, duration, from.getExtractionFactor(), null, null);
			}

			createInteraction(group, duration, to.getProcessAllFactor(), null, null);

			Factor extraction = from.getExtractionFactor();

			// default extraction
			if ("".equals(extraction.getFormulaText().trim()))
				extraction.setFormulaText("1.0");

			int nres = to.getResources().size();
			Factor start = to.getStopValueFactor();
			Factor stop = to.getProcessAllFactor();

			// only for one resource, create a feedback by default:
			if (nres <= 1) {
				if (!hasEdgeTo(start, stop)) // avoid duplicate connections
					createInteraction(group, start, stop, null, null);
			}

			logger.log(Level.FINE, "in EditingUtilities: formulatext = " + to.getFormulaText());
		}

		// Makes a constant input series: value 1.0 at the simulation start time and 1.0 at the end
		// time, interpolated linearly.
		private XYSeries createInputSeries(final Model model) {
			// Throws if the model has no simulation, and the cast fails if the simulation is not a
			// Simulation.
			Simulation simulation = (Simulation) model.getSimulation();

			XYSeries xy = new XYSeries();
			xy.setType("input");
			xy.setInterpolator("linear");

			// convert from strings to double:
			final String startValueStr = "1.0";
			final String endValueStr = "1.0";

			double start = Double.parseDouble(startValueStr);
			double end = Double.parseDouble(endValueStr);
			xy.addValue(simulation.getStartTime(), start);
			xy.addValue(simulation.getEndTime(), end);
			return xy;
		}

	};

	/**
	 * Reverse of creator: the same dispatch, but it removes the helper links and factors that
	 * creator added. For pairs that only needed rewiring it leaves the interaction as it is.
	 */
	private static ElementVisitor2 remover = new ElementVisitor2() {

		private Group group;

		@Override
		public void visitInteraction(final Group parent, final Interaction elem, final Element2 from, final Element2 to) {
			group = parent;

			// The dispatch order has to stay the same as in creator, so each pair is undone by the
			// handler that matches the one that built it.
			if (!elem.getType().equals("derived")) {
				if (from instanceof Factor && to instanceof Factor) {
					ignoreFactorFactor(elem, (Factor) from, (Factor) to);
				} else if (from instanceof Factor && to instanceof NonlevelResource) {
					ignoreFactorNonlevel(elem, (Factor) from, (NonlevelResource) to);
				} else if (from instanceof Factor && to instanceof Resource) {
					ignoreFactorResource(elem, (Factor) from, (Resource) to);
				} else if (from instanceof Factor && to instanceof Producer) {
					ignoreFactorProducer(elem, (Factor) from, (Producer) to);
				} else if (from instanceof Producer && to instanceof Factor) {
					unlinkProducerFactor(elem, (Producer) from, (Factor) to);
				} else if (from instanceof Producer && to instanceof Resource) {
					unlinkProducerResource(elem, (Producer) from, (Resource) to);
				} else if (from instanceof Resource && to instanceof Factor) {
					ignoreResourceFactor(elem, (Resource) from, (Factor) to);
				} else if (from instanceof Milestone && to instanceof Producer) {
					unlinkMilestoneProducer(elem, (Milestone) from, (Producer) to);
				} else if (from instanceof Resource && to instanceof Producer) {
					unlinkResourceProducer(elem, (Resource) from, (Producer) to);
				} else {
					elem.setFrom(from);
					elem.setTo(to);
				}
			} else {
				elem.setFrom(from);
				elem.setTo(to);
			}
		}

		private void ignoreFactorFactor(final Interaction elem, final Factor from, final Factor to) {
			// we should not do any action on the interaction to connect in direction
			// factor->factor...
		}

		private void ignoreFactorNonlevel(final Interaction elem, final Factor from, final NonlevelResource to) {
			// do nothing
		}

		private void ignoreFactorResource(final Interaction elem, final Factor from, final Resource to) {
			// do nothing
		}

		private void ignoreFactorProducer(final Interaction elem, final Factor from, final Producer to) {
			// do nothing
		}

		// Destroys at most one interaction from -> to, the first found among those targeting to. A
		// null from matches nothing unless an interaction has a null source.
		private void removeLink(final Element2 from, final Element2 to) {
			Interaction link = null;
			// remove ->startfactor, ->stopfactor links:
			List v = group.findElementsByClassAndProperty(Interaction.class, "to", to, 2);
			for (int k = 0; k < v.size(); k++) {
				Interaction interaction = (Interaction) v.get(k);
				// Throws if a found interaction has a null source.
				if (interaction.getFrom().equals(from)) {
					link = interaction;
					break;
				}
			}

			if (link != null) {
				logger.log(Level.FINEST, "destroying " + link);
				link.destroy();
			}
		}

		private void unlinkProducerFactor(final Interaction elem, final Producer from, final Factor to) {
			logger.log(Level.FINEST, "---------------> visit Producer -> Factor");

			if ("level".equals(to.getType())) {

				// Arguments match creator's direction: the level factor is the source and the
				// start or stop factor the target.
				removeLink(to, from.getStartFactor());
				removeLink(to, from.getStopFactor());
			}
			from.getStartFactor().setFormulaText("");
			from.getStopFactor().setFormulaText("");
		}

		private void unlinkProducerResource(final Interaction elem, final Producer from, final Resource to) {
			logger.log(Level.FINEST, "---------------> visit Producer -> Resource");

			removeLink(to.getLevelFactor(), from.getStartFactor());
			removeLink(to.getLevelFactor(), from.getStopFactor());

			from.getStartFactor().setFormulaText("");
			from.getStopFactor().setFormulaText("");
		}

		private void ignoreResourceFactor(final Interaction elem, final Resource from, final Factor to) {
			// do nothing...
		}

		private void unlinkMilestoneProducer(final Interaction elem, final Milestone from, final Producer to) {
			// The log text says Resource but this is the milestone branch.
			logger.log(Level.FINEST, "---------------> visit Resource -> Producer");

			// remove factors that are on the way (auxiliary factors)

			int nres = to.getResources().size();
			Factor start = to.getStopValueFactor();
			Factor stop = to.getProcessAllFactor();

			// Undoes the single-resource feedback link. The resource count is read at removal
			// time, so it can differ from the count when the link was made.
			if (nres <= 1)
				removeLink(start, stop); // remove feedback by default

			String need = Resource.createNeedName(from.getName(), to.getName());
			List v = group.findElementsByName(need);
			Factor needFactor = null;
			if (v.size() > 0)
				needFactor = (Factor) v.get(0);

			String duration = Resource.createDurationName(from.getName(), to.getName());
			v = group.findElementsByName(duration);
			Factor durationFactor = null;
			if (v.size() > 0)
				durationFactor = (Factor) v.get(0);

			// remove first, so that resource can be unlinked
			removeLink(needFactor, stop);
			removeLink(durationFactor, stop);

			if (needFactor != null) {
				needFactor.destroy();
				logger.log(Level.FINEST, "destroying " + needFactor);
			}
			if (durationFactor != null) {
				durationFactor.destroy();
				logger.log(Level.FINEST, "destroying " + durationFactor);
			}
		}

		private void unlinkResourceProducer(final Interaction elem, final Resource from, final Producer to) {
			logger.log(Level.FINEST, "---------------> visit Resource -> Producer");
			// remove factors that are on the way (auxiliary factors)

			String need = Resource.createNeedName(from.getName(), to.getName());
			List v = group.findElementsByName(need);
			Factor needFactor = null;
			if (v.size() > 0)
				needFactor = (Factor) v.get(0);

			String duration = Resource.createDurationName(from.getName(), to.getName());
			v = group.findElementsByName(duration);
			Factor durationFactor = null;
			if (v.size() > 0)
				durationFactor = (Factor) v.get(0);

			removeLink(needFactor, from.getExtractionFactor()); // remove first, so that resource can be unlinked

			removeLink(needFactor, to.getProcessAllFactor()); // remove first, so that resource can be unlinked

			removeLink(to.getProcessAllFactor(), from.getExtractionFactor());

			int nres = to.getResources().size();
			Factor start = to.getStopValueFactor();
			Factor stop = to.getProcessAllFactor();

			if (nres <= 1)
				removeLink(start, stop); // remove feedback by default

			removeLink(durationFactor, from.getExtractionFactor());
			removeLink(durationFactor, to.getProcessAllFactor());

			if (needFactor != null) {
				// Input manipulations that refer to the factor are removed first, so no cockpit
				// keeps a reference to a destroyed factor.
				EditingUtilities.removeInputManipulations(needFactor);

				needFactor.destroy();

				logger.log(Level.FINEST, "destroying " + needFactor);
			}
			if (durationFactor != null) {
				EditingUtilities.removeInputManipulations(durationFactor);
				durationFactor.destroy();
				logger.log(Level.FINEST, "destroying " + durationFactor);
			}
		}
	};

	private static Logger logger = Logger.getLogger(EditingUtilities.class.getPackage().getName());

	private EditingUtilities() {
	}

	/* factory methods */

	/**
	 * Gives the scenario's model and each of its subsystems a "cld" diagram in the scenario where
	 * the scenario has none for it yet, as Editing.createDiagramFor makes one.
	 */
	public static void createDiagrams(final Scenario scenario) {
		final List diagrams = scenario.findElementsByClass(Diagram.class);
		final List subsystems = new ArrayList(scenario.findElementsByClass(Subsystem.class));
		if (!subsystems.contains(scenario.getModel())) {
			subsystems.add(0, scenario.getModel());
		}
		for (Iterator it = subsystems.iterator(); it.hasNext();) {
			final Subsystem subsystem = (Subsystem) it.next();
			boolean shown = false;
			for (Iterator d = diagrams.iterator(); d.hasNext() && !shown;) {
				shown = ((Diagram) d.next()).getRef() == subsystem;
			}
			if (!shown) {
				final Diagram diagram = new Diagram();
				scenario.addElement(diagram);
				diagram.setRef(subsystem);
				diagram.setType("cld");
			}
		}
	}

	public static Factor createFactor(final Group parent, final String name, final String type) {

		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "createFactor name={0} type={1}", new Object[] { name, type });
		}

		Factor elem = new Factor();
		parent.addElement(elem);
		elem.setName(parent.getUniqueName(name));
		if (type != null)
			elem.setType(type);
		return elem;
	}

	/**
	 * @param name
	 *            The name of the factor that should be created, if it does not yet
	 *            exist. If a factor with the same name already exists, return null.
	 */
	public static Factor createFactorIfAbsent(final Aggregate aggregate, final String name, final String type) {

		// check existing factor:

		List v = aggregate.getElementsByClassAndProperty(Factor.class, "name", name, 2);

		// Looks for a factor with this exact name; any match gives null and no factor is created.
		if (v.size() > 0) {
			return null; // since we could not create a unique name anyway
		}

		// Throws ClassCastException if the aggregate is not a Group.
		return EditingUtilities.createFactor((Group) aggregate, name, type);
	}

	/**
	 * remove all references that have been created for the interaction of an arrow.
	 */
	public static void destroyArrow(final Arrow elem) {
		// Expects the arrow's ref to be an Interaction and both ends to be Boxes. If the
		// interaction has no parent, nothing is removed.
		Interaction in = (Interaction) elem.getRef();
		Group parent = (Group) in.getParentElement();

		if (parent != null) {
			remover.visitInteraction(parent, in, (((Box) elem.getFrom()).getRef()),
					(((Box) elem.getTo()).getRef()));
		}
	}

	/**
	 * opposite to createInteraction.
	 */
	public static void unlinkInteraction(final Interaction elem, final Element2 from, final Element2 to) {

		Group parent = (Group) elem.getParentElement();

		if (parent != null) {
			remover.visitInteraction(parent, elem, from, to);
		}
	}

	/**
	 * The interaction is wired to from and to and then added before creator runs, because creator
	 * may rewire the ends and set the type to "derived"; no listener of the parent sees it without
	 * its ends.
	 */
	public static Interaction createInteraction(final Group parent, final Element2 from, final Element2 to,
			final String name, final String type) {

		logger.log(Level.FINER, "createInteraction from={0} to={1} name={2} type={3}", new Object[] { from, to, name, type });

		Interaction elem = new Interaction();
		elem.setStorage(parent.getStorage());
		elem.setFrom(from);
		elem.setTo(to);
		// The static impact starts at 10 and is only overwritten for derived interactions shown by
		// an arrow.
		elem.setStaticImpact(10); // initial value
		elem.setName(parent.getUniqueName(name));
		if (type != null) {
			elem.setType(type);
		}
		parent.addElement(elem);

		creator.visitInteraction(parent, elem, from, to);

		// The type is read after the creator pass, so a factor -> producer link turned into
		// "derived" is handled here. A derived link to an Aggregate keeps its polarity unchanged.
		if ("derived".equals(elem.getType()) && elem.getTo() instanceof Factor) {
			computeDerivedPolarity(elem);
		} else if ("derived".equals(elem.getType()) && elem.getTo() instanceof Aggregate) {
			// nothing
		} else {
			elem.setPolarity(1);
		}

		return elem;
	}

	public static Interaction createInteractionIfAbsent(final Group parent, final Element2 from, final Element2 to,
			final String name, final String type) {

		List v = parent.getElementsByClassAndProperty(Interaction.class, "from", from, 2);

		// check for same interactions:
		for (int i = 0; i < v.size(); i++) {
			Interaction e = (Interaction) v.get(i);
			// The target is compared by identity, while removeDuplicateInteractions compares with
			// equals.
			if (e.getTo() == to) {
				logger.log(Level.INFO, I18N.get("Errors").getString("EditingUtilities.interaction_{0}_alreadyExists",
						e.getName()));
				return null;
			}
		}

		return createInteraction(parent, from, to, name, type);
	}

	/**
	 * This method computes a polarity of a derived interaction. If for example an
	 * interaction A -(interaction X)-> Lu <-(interacion +) Lo exists, the resulting
	 * interaction X has polarity (100-(polarity of Lo)).
	 *
	 * To compute the proper polarity, the diagram of the parent subsystem must be
	 * found, and the respective box referring to the target factor. After that,
	 * all arrows pointing to this box need to be found. For all of them, the
	 * static impacts need to be summed up and subtracted from 100%.
	 */
	private static void computeDerivedPolarity(final Interaction elem) {
		// find diagram
		Factor fto = (Factor) elem.getTo();
		// Expects the target factor to sit directly in a Subsystem that has at least one diagram
		// and a box for the factor; otherwise it throws.
		Subsystem fparent = (Subsystem) fto.getParentElement();
		Scenario scenario = ModelUtilities.getScenario(fparent);

		List v = scenario.findElementsByRef(fparent, Diagram.class);

		Diagram diagram = (Diagram) v.get(0); // pick the first diagram

		// find boxes in this diagram linked to the factor:
		Box abox = (Box) diagram.findElementsByRef(fto, Box.class).get(0);

		// Example: arrows with impacts 30 and 20 point at the box, so 100 - 30 - 20 = 50. The sum
		// is not bounded, so the result can be negative.
		int sumPolarity = 100;

		for (Iterator i = diagram.getElementsByClass(Arrow.class).iterator(); i.hasNext();) {
			Arrow arrow = (Arrow) i.next();
			Interaction interaction = (Interaction) arrow.getRef();
			if (arrow.getTo() == abox) {
				logger.finest("computeDerivedPolarity:" + "found " + arrow);
				// subtract polarity for each arrow
				sumPolarity -= (int) interaction.getStaticImpact();
			}
		}

		// set static impact of the interaction
		List x = diagram.findElementsByRef(elem, Arrow.class);
		if (x.size() > 0) {
			Arrow arrow = (Arrow) x.get(0);
			// The impact is set on the arrow's ref, which is elem itself when the arrow refers to
			// it directly.
			Interaction der = (Interaction) arrow.getRef();
			der.setStaticImpact(sumPolarity);
		}
	}

	/**
	 * a diagram arrow is a graphical representation (ref=interaction object) --
	 * the reference may be any Element2, so there can be arrows that reference
	 * aliases.
	 */
	public static Arrow createArrow(final Diagram parent, final Box from, final Box to, final Element2 i) {

		Arrow elem = new Arrow();

		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "createArrow from={0} to={1} ref={2}", new Object[] { from, to, i });
		}

		// The diagram takes the arrow in with its ends and reference set, so no listener or
		// validator sees it half made; the storage given first records them for undo.
		elem.setStorage(parent.getStorage());
		elem.setFrom(from);
		elem.setTo(to);
		elem.setRef(i);
		parent.addElement(elem);
		return elem;
	}

	public static Arrow createArrowAlias(final Diagram diagram, final Box from, final Box to, final Element2 ref) {
		return createArrow(diagram, from, to, ref);
	}

	/**
	 * factory method for user defined inputs
	 */
	public static XYSeries createXYSeries(final Group parent, final String type) {
		XYSeries elem = new XYSeries();
		parent.addElement(elem);

		elem.setType(type);
		elem.setInterpolator("linear");

		return elem;
	}

	/**
	 * @param ae
	 *            On what IModelElement (at the moment only Factor or Card) is the
	 *            ChartElement generated?
	 * @param type
	 *            the usage type of the series
	 * @return a xys ChartElement fitting the given usage constants
	 */
	public static ChartData generateSeries(final Element2 ae, final String type) {

		ChartData xy = null;
		if (ae instanceof Factor) {
			xy = ((Factor) ae).generateXYSeriesByType(type);
		} else if (ae instanceof Card) {
			xy = ((Card) ae).generateXYSeriesByType(type);
		}
		return xy;
	}

	/**
	 * create data object with correct instance type depending on the string type of
	 * the external resource. This factory method should be preferred when creating
	 * Data objects...
	 */
	public static IData createData(final Group parent, final String type) {
		IData elem = null;

		if ("csv".equals(type)) {
			elem = new CSVData();
		} else if ("sql".equals(type)) {
			elem = new SQLData();
		} else if ("xls".equals(type)) {
			elem = new XLSData();
		} else if ("access".equals(type)) {
			elem = new AccessData();
		}
		// An unknown type leaves elem null, so addElement gets null and the setName call after it
		// throws.
		parent.addElement(elem);

		elem.setName(parent.getUniqueName(
				I18N.get("Model").getString("IModelElement.untitled")));

		return elem;
	}

	/**
	 * Transform user defined coordinate objects to point2D
	 */
	public static Point2D toPoint(final Coord p) {
		// Builds an integer Point, so the coordinates have to be ints.
		return new Point(p.getXpos(), p.getYpos());
	}

	/** find the diagram that shows data on a subsystem */
	public static Diagram findDiagram(final Subsystem e) {

		Scenario scenario = ModelUtilities.getScenario(e);

		// get diagram for this subsystem:
		Diagram diagram = (Diagram) ModelUtilities.findReferenceOfClass(e, scenario,
				Diagram.class);
		return diagram;
	}

	/**
	 * helper that checks if the parent of factor f is a subsystem or an aggregate
	 */
	public static Diagram findFactorDiagram(final Factor f) {
		// does not work for nested aggregates
		Subsystem p;
		// Only a single level of nesting is handled; the grandparent has to be a Subsystem or the
		// cast throws.
		if (f.getParentElement() instanceof Aggregate) {
			p = (Subsystem) f.getParentElement().getParentElement();
		} else {
			p = (Subsystem) f.getParentElement();
		}
		return findDiagram(p);
	}

	/**
	 * We look for that diagram that has a box which has a reference to the given
	 * aggregate, and this box has the internal flag set.
	 */
	public static Diagram findInternalDiagram(final Aggregate parent) {
		Diagram idiagram = null;
		Scenario scenario = (Scenario) parent.getAncestorByClass(Scenario.class);
		List boxes = scenario.findElementsByRef(parent, Box.class);
		for (int i = 0; i < boxes.size(); i++) { // list all diagrams that reference group
			Box b = (Box) boxes.get(i);
			// Picks the first internal box found; null if no box referring to the aggregate is
			// internal.
			if (b.isInternal()) {
				idiagram = (Diagram) b.getParentElement();
				break;
			}
		}
		return idiagram;
	}

	/**
	 * factor structure traversal (factor->position) return box with highest priority
	 * for factor -- this is useful e.g. when reading models to find out what visual
	 * properties should be set.
	 */
	public static BoxClass locateFactor(final Factor f) { // factor to box

		Element2 p = f.getParentElement();
		if (p instanceof Subsystem) {
			Subsystem ps = (Subsystem) p;
			Diagram diag = findDiagram(ps);
			return new BoxClass(f, diag);
		} else {
			Diagram diag = findFactorDiagram(f);
			return new BoxClass(f, diag);
		}
	}

	/**
	 * return box with highest priority for factor.
	 */
	public static Box factorBox(final Factor f) {
		return locateFactor(f).getPrincipalBox();
	}

	// collect all boxes referring to the same factor or aggregate:
	public static List findBoxesForRef(final Box b) {
		Diagram d = (Diagram) b.getParentElement();
		// A box with no diagram returns the shared immutable empty list, so callers must not add
		// to it.
		if (d == null)
			return Collections.EMPTY_LIST;
		return d.findElementsByRef(b.getRef(), Box.class);
	}

	/** top level box of given subsystem */
	public static Box parentSubsystemBox(final Subsystem s) {
		Element2 p = s.getParentElement();

		if (p instanceof Subsystem) {
			Subsystem ps = (Subsystem) p;
			Diagram diag = findDiagram(ps);
			return new BoxClass(s, diag).getPrincipalBox();
		} else {
			return null;
		}
	}

	/** Given an aggregate, find first possible containing box */
	public static Box aggregateBox(final Aggregate a) {
		Element2 p = a.getParentElement();

		if (p instanceof Subsystem) {
			Subsystem ps = (Subsystem) p;
			Diagram diag = findDiagram(ps);
			return new BoxClass(a, diag).getPrincipalBox();
		} else {
			return null;
		}
	}

	/** return parent diagram of a given diagram */
	public static Diagram parentDiagram(final Diagram d) {
		Element2 r = d.getRef();
		if (r instanceof Subsystem) {
			Subsystem s = (Subsystem) r;
			Subsystem parent = s.getParentSubsystem();

			if (parent != null) {
				Diagram diag = findDiagram(parent);
				return diag;
			}
		}
		return null;
	}

	/**
	 * Return all elements that are connected to the given element via interactions.
	 * The direction of the interaction is not regarded.
	 */
	public static Set connectedElements(final Factor e) {
		// Dependencies give the sources and causes give the targets, so the set holds neighbors in
		// both directions, each only once.
		Set r = new HashSet();
		List d = e.getDependencies();

		for (Iterator i = d.iterator(); i.hasNext();) {
			Interaction in = (Interaction) i.next();
			r.add(in.getFrom());
		}

		List c = e.getCauses();
		for (Iterator i = c.iterator(); i.hasNext();) {
			Interaction in = (Interaction) i.next();
			r.add(in.getTo());
		}
		return r;
	}

	/**
	 * This method creates a list with all boxes that are visible in a diagram (that
	 * is, not marked as ghost elements). Usually, one would traverse the tree of the
	 * model and invoke the per-element method isGhost for each element. This can be
	 * expensive, because a search on the boxes of the whole model may have to be
	 * done for each element. It is easier to compute this list only once, because
	 * the possible errors remain constant during the tree walk.
	 */
	public static List listVisibleBoxes(final Diagram diag) {
		List boxes = new ArrayList();

		for (Iterator i = diag.getElementsByClass(Box.class).iterator(); i.hasNext();) {
			Box box = (Box) i.next();

			if (!box.getGhost()) {
				boxes.add(new BoxClass(box, diag));
			}
		}
		return boxes;
	}

	// true if any edge of the collection points to a level factor
	public static boolean hasLevelTarget(final Collection c) {
		boolean levelTarget = false;

		for (Iterator i = c.iterator(); i.hasNext();) {
			IEdge e = (IEdge) i.next();
			Element2 e2 = e.getTo();
			if ("level".equals(e2.getProperty("type"))) {
				levelTarget = true;
				break;
			}
		}
		return levelTarget;
	}

	/**
	 * Infers interaction types for interactions that have the factor elem as target.
	 */
	public static void updateInteractionTypes(final Factor elem) {
		final String type = elem.getType();

		List v = elem.getDependencies();

		for (int i = 0; i < v.size(); i++) {
			Interaction interaction = (Interaction) v.get(i);
			Element2 source = interaction.getFrom();

			// properties are set to null on removal
			if (source == null || (source instanceof Subsystem) || (source instanceof Aggregate))
				break; // removed

			if ("level".equals(type)) {
				final String interactionType = interaction.getType();

				// For a level target, information links become flow links and a non-level source
				// becomes a rate.
				if ("information".equals(interactionType)) {
					// factor type level:
					// set of interactions with type flow:

					logger.log(Level.FINE, "setting flow type for {0}" + interaction.getName());
					interaction.setType("flow");

					// interchange source factor type:
					Factor src = (Factor) interaction.getFrom();
					final String srcType = src.getType();
					if (!"level".equals(srcType))
					{
						logger.log(Level.FINE, "setting rate type for {0}" + srcType);
						src.setType("rate");
					}
				}
			} else {
				if ("flow".equals(interaction.getType())) {
					// destination aux, source rate - informational:
					logger.log(Level.FINE, "setting information type for {0}" + interaction.getName());
					interaction.setType("information");

					Factor src = (Factor) interaction.getFrom();
					final String srcType = src.getType();

					// a nonlevel factor is auxiliary when it has no outgoing flows:
					if (!"level".equals(srcType)) {

						List causes = src.getCauses();
						boolean hasFlow = false;

						for (int k = 0; k < causes.size(); k++) {
							Interaction cause = (Interaction) causes.get(k);
							if ("flow".equals(cause.getType())) {
								hasFlow = true;
								break;
							}
						}

						if (!hasFlow) {
							logger.log(Level.FINE, "setting aux type for {0}" + srcType);
							src.setType("auxiliary");
						}
					}
				}
			}
			continue;
		}
	}

	private static boolean hasEdgeTo(final Element2 from, final Element2 to) {
		boolean r = false;

		Collection v = from.getOutgoing();
		for (Iterator i = v.iterator(); i.hasNext();) {
			IEdge e = (IEdge) i.next();
			if (e.getTo() == to) {
				r = true;
				break;
			}
		}
		return r;
	}

	/**
	 * remove all input manipulations that have the given Factor e as reference.
	 */
	public static void removeInputManipulations(final Factor elem) {
		Scenario scenario = (Scenario) elem.getAncestorByClass(Scenario.class);
		List c = scenario.findElementsByClass(SimCockpit.class);
		for (int j = 0; j < c.size(); j++) {
			SimCockpit cockpit = (SimCockpit) c.get(j);
			List dot = cockpit.findElementsByRef(elem, InputManip.class);
			// Manipulations are destroyed while the list from findElementsByRef is being iterated,
			// so that list must not be the cockpit's live child list.
			for (Iterator it = dot.iterator(); it.hasNext();) {
				InputManip manip = (InputManip) it.next();
				manip.destroy();
			}
		}
	}
}
