/*
 * Checks a scenario's model for structural errors and returns them as a list of issue elements,
 * each marked "error". validate collects factors, interactions and aggregates once, then runs each
 * check in a fixed order and joins their lists. The order matters: checkRateLevels runs first and
 * resets the "startDelayLoop" property on non-level factors. checkInformationLoops runs later and
 * sets that property to true again on factors that open a delayed loop with an input. Some issues
 * carry quick-fix actions from the action registry, and initialize must run before validate
 * because the loop analysis is looked up there.
 */
package de.fenmedor.methods.validation;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.methods.graph.LoopAnalysis;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.DefaultIssueElement;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Action;

class ModelValidator extends AbstractValidator {

	/**
	 * Set in initialize. checkInformationLoops calls it on every run, so validate throws a
	 * NullPointerException if initialize has not run.
	 */
	private LoopAnalysis loopAnalysis;
	private boolean noIssuesFound = true;
	
	/**
	 * Result order follows the call order below, so for example rate-level issues come before
	 * duplicate-edge issues. The first Simulation of the scenario, if there is one, controls how
	 * loops are enumerated and receives the valid flag.
	 */
	public List validate(Scenario scenario, boolean incrementalValidation) {
		List issues = new ArrayList();

		Model model = scenario.getModel();

		List factors = model.findElementsByClass(Factor.class);
		List interactions = model.findElementsByClassAndProperty(Interaction.class,
					"type", "derived", 3);
		// A subset of the interactions that feeds only the loop check; the other checks see every
		// selected interaction.
		List informationInteractions = getInformationInteractions(interactions);
		List aggregates = model.findElementsByClass(Aggregate.class);

		// Snapshots of the element lists, taken once so that every check walks the same elements
		// by index.
		Object[] interactionsArr = interactions.toArray();
		Object factorsArr[] = factors.toArray();
		Object aggregatesArr[] = aggregates.toArray();

		issues.addAll(checkRateLevels(factorsArr));
		issues.addAll(checkDuplicateEdges(interactionsArr));
		List simulations = scenario.getElementsByClass(Simulation.class);
		Simulation simulation = null;
		// Only the first simulation is used. With none, the loop check falls back to the
		// depth-limited enumeration and no valid flag is set.
		if (simulations.size() >= 1)
			simulation = (Simulation) simulations.get(0);
		issues.addAll(checkInformationLoops(informationInteractions, simulation));
		issues.addAll(checkWrongEdgeTypes(interactionsArr));
		issues.addAll(checkAnalyseFactorEdges(interactionsArr));
		issues.addAll(checkDelays(interactionsArr, model));
		issues.addAll(checkResources(aggregatesArr));
		issues.addAll(checkLevelsWithoutDependencies(factorsArr));

		// a simulation without issues is marked as valid
		if (!noIssuesFound && issues.isEmpty()) {
			noIssuesFound = true;
		}
		// This only ever sets the flag to true; a run that finds issues leaves an earlier true in
		// place. The flag feeds back into checkInformationLoops on the next run, where a valid
		// simulation selects selectByDepth instead of filterElements.
		if (issues.isEmpty() && (simulation != null))
			simulation.setValid(true);
		return issues;
	}

	/**
	 * Keeps edges of type "information" whose ends are not directly inside an Aggregate.
	 */
	private final List getInformationInteractions(List interactions) {
		List result = new ArrayList();
		for (Iterator iter = interactions.iterator(); iter.hasNext();) {
			Interaction interaction = (Interaction) iter.next();
			String type = interaction.getType();
			Element2 source = interaction.getFrom();
			Element2 target = interaction.getTo();
			// && binds tighter than ||, so an aggregate parent on either end is enough to skip the
			// edge; a null end simply fails its own half.
			if (source != null
					&& source.getParentElement() instanceof Aggregate
					|| target != null
					&& target.getParentElement() instanceof Aggregate)
				continue;
			if ("information".equals(type))
				result.add(interaction);
		}
		return result;
	}

	/**
	 * Reports self-loops and parallel edges with the same start and end point.
	 */
	private List checkDuplicateEdges(Object[] interactions) {
		List issues = new ArrayList();
		for (int i = 0; i < interactions.length; i++) {
			Interaction interaction1 = (Interaction) interactions[i];

			// Endpoints are compared by identity, so a self-loop is reported once for each such
			// edge.
			if (interaction1.getFrom() == interaction1.getTo()) {
				issues.add(new DefaultIssueElement(I18N.get("GUI").getString(
						"ModelValidation.length_one_loop_{0}",
						interaction1.toString()), interaction1, contextManager,
						"error"));
			}

			// Each unordered pair is checked once, so n parallel edges give n(n-1)/2 issues; for
			// example, three edges A to B yield three "double_edges" issues.
			for (int j = i + 1; j < interactions.length; j++) {
				Interaction interaction2 = (Interaction) interactions[j];
				if (interaction1.getFrom() == interaction2.getFrom()
						&& interaction1.getTo() == interaction2.getTo()) {
					DefaultIssueElement issue = new DefaultIssueElement(
							I18N.get("GUI").getString(
									"ModelValidation.double_edges_{0}",
									interaction1.toString()), interaction1,
							contextManager, "error");
					issues.add(issue);
				}
			}
		}
		return issues;
	}

	/**
	 * Tests whether the edge leads from a factor of the first type to a factor
	 * of the second type. Edges touching a subsystem always match, edges
	 * touching an aggregate never.
	 */
	private boolean isEdgeBetweenTypes(Interaction interaction, String fromType,
			String toType) {
		boolean is = false;
		// The aggregate test comes first, so an edge between a Subsystem and an Aggregate yields
		// false.
		if (interaction.getFrom() instanceof Aggregate
				|| interaction.getTo() instanceof Aggregate)
			return false;
		if (interaction.getFrom() instanceof Subsystem
				|| interaction.getTo() instanceof Subsystem)
			return true;
		// Any endpoint that is not an Aggregate or a Subsystem is assumed to be a Factor or null;
		// another element type would throw a ClassCastException here.
		Factor fromFactor = (Factor) interaction.getFrom();
		Factor toFactor = (Factor) interaction.getTo();
		if (fromFactor != null && toFactor != null) {
			is = fromType.equals((fromFactor).getType())
					&& toType.equals((toFactor).getType());
		}
		return is;
	}

	/**
	 * One issue per outgoing edge of a factor flagged as analyse factor; the message names the
	 * source factor, while the issue points at the edge.
	 */
	private List checkAnalyseFactorEdges(Object[] interactions) {
		List issues = new ArrayList();
		Element2 from;
		for (int i = 0; i < interactions.length; i++) {
			Interaction interaction1 = (Interaction) interactions[i];
			from = interaction1.getFrom();
			if (from instanceof Factor && ((Factor) from).getAnalyseFactor()) {
				DefaultIssueElement issue = new DefaultIssueElement(I18N.get(
						"GUI").getString(
						"ModelValidation.wrong_edge_from_analyse_factor_{0}",
						from.getName()), interaction1, contextManager,
						"error");
				issues.add(issue);
			}
		}
		return issues;
	}

	// Auxiliary-to-level and level-to-level edges
	private List checkWrongEdgeTypes(Object[] interactions) {
		List issues = new ArrayList();

		for (int i = 0; i < interactions.length; i++) {
			Interaction interaction = (Interaction) interactions[i];

			// Because isEdgeBetweenTypes returns true for any edge that touches a Subsystem, such
			// an edge is always reported as auxiliary-to-level.
			boolean from_aux_to_level = isEdgeBetweenTypes(interaction,
					"auxiliary", "level");
			if (from_aux_to_level) {
				DefaultIssueElement issue = new DefaultIssueElement(I18N.get(
						"GUI").getString(
						"ModelValidation.wrong_edge_from_{0}_to_{1}",
						translateElementType("auxiliary"),
						translateElementType("level")), interaction,
						contextManager, "error");
				issues.add(issue);
			}

			// Checked only when the auxiliary test failed, so an edge never gets both messages.
			boolean from_level_to_level = !from_aux_to_level
					&& isEdgeBetweenTypes(interaction, "level", "level");
			if (from_level_to_level) {
				IIssueElement d = new DefaultIssueElement(I18N.get("GUI")
						.getString(
								"ModelValidation.wrong_edge_from_{0}_to_{1}",
								translateElementType("level"),
								translateElementType("level")), interaction,
						contextManager, "error");
				issues.add(d);
				// The actions are set after the issue is added, which works because the list holds
				// the same object. The first two fixes receive the source and target factor; the
				// other three receive the edge itself.
				d.setQuickFixActions(new Action[] {
						actionRegistry.getAction(
								"QuickfixTool.changeFirstToNonLevel")
								.withArguments(new Object[] { interaction.getFrom() }),
						actionRegistry.getAction(
								"QuickfixTool.changeSecondToNonLevel").withArguments(
								new Object[] { interaction.getTo() }),
						actionRegistry.getAction(
								"QuickfixTool.introduceFlowAndInputBetween")
								.withArguments(new Object[] { interaction }),
						actionRegistry.getAction(
								"QuickfixTool.introduceTwoFlowsAndInputsWithInfoEdge")
								.withArguments(new Object[] { interaction }),
						actionRegistry
								.getAction(
										"QuickfixTool.introduceTwoFlowsAndInputsWithLevel2Rate")
								.withArguments(new Object[] { interaction }) });
			}
		}
		return issues;
	}

	/**
	 * Maps the three known type keys to Glossary terms, with "rate" shown as Flow; any other value
	 * is returned unchanged.
	 */
	private String translateElementType(String type) {
		if ("auxiliary".equals(type))
			return I18N.get("Glossary").getString("Auxiliary");
		else if ("level".equals(type))
			return I18N.get("Glossary").getString("Level");
		else if ("rate".equals(type))
			return I18N.get("Glossary").getString("Flow");
		return type;
	}

	/**
	 * The Resource and Producer tests are separate ifs, so each aggregate is checked against both
	 * kinds independently.
	 */
	private List checkResources(Object[] aggregates) {
		List issues = new ArrayList();
		for (int i = 0; i < aggregates.length; i++) {
			Aggregate aggregate = (Aggregate) aggregates[i];
			if (aggregate instanceof Resource) {
				Resource resource = (Resource) aggregates[i];
				if (!hasIncomingLink(resource)) {
					DefaultIssueElement issue = new DefaultIssueElement(
							I18N.get("GUI").getString(
									"ModelValidation.resource_without_link_from_factor{0}",
									resource.getName()), resource,
							contextManager, "error");
					issues.add(issue);
				}
				if (!hasOutflowLink(resource)) {
					DefaultIssueElement issue = new DefaultIssueElement(
							I18N.get("GUI").getString(
									"ModelValidation.resource_without_producer_{0}",
									resource.getName()), resource,
							contextManager, "error");
					issues.add(issue);
				}
			}

			if (aggregate instanceof Producer) {
				Producer producer = (Producer) aggregate;
				if (!hasResourceInput(producer)) {
					DefaultIssueElement issue = new DefaultIssueElement(
							I18N.get("GUI").getString(
									"ModelValidation.producer_without_resource_{0}",
									producer.getName()), producer,
							contextManager, "error");
					issues.add(issue);
				}
				if (hasMultipleProductionLevels(producer)) {
					DefaultIssueElement issue = new DefaultIssueElement(
							I18N.get("GUI").getString(
									"ModelValidation.producer_{0}_hasMoreThanOneProductionLevel",
									producer.getName()),
							producer, contextManager, "error");
					issues.add(issue);
				}
				if (!hasOutputLink(producer)) {
					DefaultIssueElement issue = new DefaultIssueElement(
							I18N.get("GUI")
									.getString(
											"ModelValidation.missing_link_from_producer_to_level_or_resource_{0}",
											producer.getName()),
							producer, contextManager, "error");
					issues.add(issue);
				}

				// Check if producer has only one cause
				Subsystem parent = (Subsystem) producer
						.getAncestorByClass(Subsystem.class);
				if (parent != null) {
					Scenario scenario = (Scenario) parent
							.getAncestorByClass(Scenario.class);
					// A producer inside a Subsystem is assumed to also have a Scenario ancestor;
					// otherwise this call throws a NullPointerException.
					List diagrams = scenario.findElementsByRef(parent,
							Diagram.class);
					if (diagrams.size() > 0) {
						Diagram diagram = (Diagram) diagrams.get(0);
						List boxes = diagram.getElementsByClass(Box.class);
						for (int j = 0; j < boxes.size(); j++) {
							Box box = (Box) boxes.get(j);
							if (producer == box
									.getRef()) {
								if (AggregateUtilities.collectProducerCauses(
										box).size() > 1) {
									DefaultIssueElement issue = new DefaultIssueElement(
											I18N.get("GUI").getString(
													"ModelValidation.producer_{0}_has_too_many_causes",
													producer.getName()),
											producer, contextManager, "error");
									issues.add(issue);
								}
								break;
							}
						}
					}

				}
			}

		}
		return issues;
	}

	/**
	 * A producer without a process factor counts as having output. Otherwise the result is true as
	 * soon as one outgoing edge ends at a Resource or at a "level" Factor.
	 */
	private boolean hasOutputLink(Producer producer) {
		boolean result = false;
		Factor processFactor = producer.getProcessFactor();
		if (processFactor == null)
			return true;
		// The outgoing edges are copied before reading; the early return covers a factor with no
		// outgoing edges.
		Collection links = new ArrayList(processFactor.getOutgoing());
		if (links.isEmpty())
			return false;
		for (Iterator iter = links.iterator(); iter.hasNext();) {
			Interaction interaction = (Interaction) iter.next();
			Element2 target = interaction.getTo();
			if (target instanceof Resource)
				return true;
			if (target instanceof Factor
					&& "level".equals(((Factor) target).getType()))
				return true;
		}
		return result;
	}

	/**
	 * The incoming edges are copied, so removing the standard start edge does not change the
	 * factor's own list. For example, incoming {start, A} leaves {A} and gives true, while only
	 * {start} gives false.
	 */
	private boolean hasResourceInput(Producer producer) {
		boolean result = true;
		Factor processAllFactor = producer.getProcessAllFactor();
		if (processAllFactor == null)
			return result; // no process factor -> no validation error
		Collection links = new ArrayList(processAllFactor
				.getIncoming());
		for (Iterator iter = links.iterator(); iter.hasNext();) {
			Interaction interaction = (Interaction) iter.next();
			Element2 source = interaction.getFrom();
			if (source == producer.getStartInfoFactor())
				iter.remove(); // ignore the standard "start" input
		}
		result = !links.isEmpty();
		return result;
	}

	private boolean hasMultipleProductionLevels(Producer producer) {
		int numLevels = AggregateUtilities.countProductionLevels(producer);
		return (numLevels > 1);
	}

	/**
	 * A resource without a level factor passes. For a NonlevelResource, the edge from the level
	 * factor to its notUsed rate factor is dropped before counting. So a level factor whose only
	 * outgoing edge is that one gives false.
	 */
	private boolean hasOutflowLink(Resource resource) {
		Factor levelFactor = resource.getLevelFactor();
		if (levelFactor == null)
			return true;
		Collection links = new ArrayList(levelFactor.getOutgoing());
		for (Iterator iter = links.iterator(); iter.hasNext();) {
			Interaction interaction = (Interaction) iter.next();
			if (resource instanceof NonlevelResource
					&& interaction.getFrom() == resource.getLevelFactor()
					&& interaction.getTo() == ((NonlevelResource) resource)
							.getNotUsedRateFactor())
				iter.remove(); // remove standard "notUsed" output from
								// non-level resource
		}

		return !links.isEmpty();
	}

	/**
	 * A resource without a level factor passes; otherwise any incoming edge on the level factor is
	 * enough.
	 */
	private boolean hasIncomingLink(Resource resource) {
		Factor levelFactor = resource.getLevelFactor();
		if (levelFactor == null)
			return true;
		return !levelFactor.getIncoming().isEmpty();
	}

	/**
	 * Only top-level "level" factors are checked, meaning those not directly inside an Aggregate.
	 * Each issue offers two quick fixes bound to the factor.
	 */
	private List checkLevelsWithoutDependencies(Object[] factors) {
		List issues = new ArrayList();
		for (int i = 0; i < factors.length; i++) {
			Factor factor = (Factor) factors[i];
			if (!(factor.getParentElement() instanceof Aggregate)
					&& "level".equals(factor.getType())
					&& factor.getDependencies().size() == 0) { // Level ist nicht
																// verlinkt
				IIssueElement d = new DefaultIssueElement(I18N.get("GUI")
						.getString(
								"ModelValidation.level_without_dependencies_{0}",
								factor.getName()), factor, contextManager,
						"error");
				issues.add(d);
				d.setQuickFixActions(new Action[] {
						actionRegistry.getAction("QuickfixTool.changeToNonLevel")
								.withArguments(new Object[] { factor }),
						actionRegistry
								.getAction(
										"QuickfixTool.introduceFlowAndInputAtBorder")
								.withArguments(new Object[] { factor }) });
			}
		}
		return issues;
	}

	private List checkRateLevels(Object[] factors) {
		List issues = new ArrayList();
		for (int i = 0; i < factors.length; i++) {
			Factor factor = (Factor) factors[i];
			// Runs for every factor before any test, so every non-level factor with storage starts
			// the run with "startDelayLoop" false. hasInputOnLoop may set it to true later in the
			// same run.
			setStartDelayProperty(factor, false);
			if (!(factor.getParentElement() instanceof Aggregate))
				if ("rate".equals(factor.getType())) // only test
														// rates in
														// top model
				{
					// Collects the rate's cause edges that end at a "level" Factor and have a
					// parent element.
					List target_causes = new ArrayList();
					for (Iterator iter = factor.getCauses().iterator(); iter
							.hasNext();) {
						Interaction interaction = (Interaction) iter.next();
						Element2 target = interaction.getTo();

						if (!(target instanceof Factor))
							continue;
						Factor targetfactor = (Factor) target;

						if (targetfactor == null)
							continue;
						if (!"level".equals(targetfactor.getType()))
							continue;
						if (interaction.getParentElement() == null)
							continue; // edge_without_parent
						target_causes.add(interaction);
					}
					boolean is_allright = true;
					// More than two level edges is an error, and so are exactly two with equal
					// polarity. For example, polarities +1 and +1 give an issue, +1 and -1 pass,
					// and zero or one edge always passes.
					if (target_causes.size() > 2)
						is_allright = false;
					if (target_causes.size() == 2
							&& ((Interaction) target_causes.get(0))
									.getPolarity() == ((Interaction) target_causes
									.get(1)).getPolarity())
						is_allright = false;
					if (!is_allright)
					{
						DefaultIssueElement issue = new DefaultIssueElement(
								I18N.get(
										"GUI")
										.getString(
												"ModelValidation.too_many_levels_for_rate_{0}",
												factor.getName()), factor,
								contextManager,
								"error");
						issues.add(issue);
					}
				}
		}
		return issues;
	}

	private List checkDelays(Object[] interactions, Model model) {
		List issues = new ArrayList();
		for (int i = 0; i < interactions.length; i++) {
			Interaction interaction = (Interaction) interactions[i];
			double delay = interaction.getDelay();

			// A "flow" edge must have no positive delay at all.
			if ("flow".equals(interaction.getType()) && (delay > 0.0)) {
				issues.add(new DefaultIssueElement(I18N.get("GUI").getString(
						"ModelValidation.flow_dep_{0}_with_delay",
						interaction.getName()), interaction, contextManager,
						"error"));
			}

			// An information delay must be zero or at least one model step. For example, with step
			// size 1.0, a delay of 0.5 is reported and a delay of 1.0 passes.
			if ("information".equals(interaction.getType()) && (delay > 0.0)
					&& (delay < model.getStepSize())) {
				issues.add(new DefaultIssueElement(I18N.get("GUI").getString(
						"ModelValidation.delay_invalid", interaction.getName()),
						interaction, contextManager,
						"error"));
			}

			// delayed edges between aggregate elements are invalid
			if (interaction.getFrom() != null && interaction.getTo() != null
					&& (delay > 0.0)) {

				Element2 from = interaction.getFrom();
				Element2 to = interaction.getTo();

				if ((from instanceof Aggregate || from.getParentElement() instanceof Aggregate)
						&& (to instanceof Aggregate || to.getParentElement() instanceof Aggregate))

				{
					issues.add(new DefaultIssueElement(I18N.get("GUI")
							.getString(
									"ModelValidation.PM_delay_invalid",
									interaction.getName()), interaction,
							contextManager,
							"error"));
				}
			}
		}
		return issues;
	}

	/**
	 * Returns the distinct targets of the path's edges in first-seen order. checkInformationLoops
	 * passes this list as the set of factors on the loop.
	 */
	private List getPathTargets(IPath path) {
		List targetStack = new ArrayList();
		List edges = path.getEdges();
		for (int i = 0; i < edges.size(); i++) {
			IEdge edge = (IEdge) edges.get(i);
			Element2 target = edge.getTo();
			if (targetStack.contains(target))
				continue;
			targetStack.add(target);
		}
		return targetStack;
	}

	private List checkInformationLoops(List informationInteractions,
			Simulation simulation) {
		List element = new ArrayList();
		List information_loops_properties = new ArrayList();
		List loops = null;
		
		// An existing but invalid simulation uses filterElements. Otherwise every loop is
		// enumerated up to a depth equal to the number of information edges.
		if (simulation != null && !simulation.getValid()) {
			loops = loopAnalysis.filterElements(informationInteractions);	
		} else
			loops = loopAnalysis.selectByDepth(informationInteractions,informationInteractions.size());

		int index = 0;
		Iterator iter = loops.iterator();
		for (; iter.hasNext();) {
			IPath path = (IPath) iter.next();

			boolean has_delay = false;
			boolean has_input = false;

			// A loop needs at least one edge with positive delay, and at least one edge whose
			// source factor passes hasInputOnLoop. Each such call also writes "startDelayLoop" on
			// that factor.
			for (Iterator iterator = path.getEdgeIterator(); iterator.hasNext();) {
				Interaction interaction = (Interaction) iterator.next();
				Element2 interaction_fromelement = interaction.getFrom();
				if (interaction.getDelay() > 0.0)
					has_delay = true;

				if (interaction_fromelement instanceof Factor) {
					boolean input_in_loop = hasInputOnLoop((Factor) interaction_fromelement,
							path.getEdges(), getPathTargets(path));
					if (input_in_loop)
						has_input = true;
				}

			}
			if (has_delay && has_input) {
				// all_right, information path has an entering factor with a
				// dynamic structure and one delay for at least one edge in the
				// path.
				index++;
				continue;
			}

			// A missing delay takes precedence: a loop lacking both a delay and an input gets only
			// the delay message.
			if (!has_delay) {
				DefaultIssueElement issue = new DefaultIssueElement(I18N
						.get("GUI").getString(
								"ModelValidation.information_cycle_delay{0}",
								path.toString()), path, contextManager, 
						"error");
				element.add(issue);
			} else if (!has_input) {
				DefaultIssueElement issue = new DefaultIssueElement(I18N
						.get("GUI").getString(
								"ModelValidation.information_cycle_input{0}",
								path.toString()), path, contextManager,"error");
				element.add(issue);
			} else {
				DefaultIssueElement issue = new DefaultIssueElement(I18N
						.get("GUI").getString(
								"ModelValidation.information_cycle_{0}",
								path.toString()), path, contextManager, 
						"error");
				element.add(issue);
			}
			index++;
		}
		if (iter.hasNext()) {
			// always false once the loop above has finished
			int max_n = 3;
			String msg = I18N.get("GUI").getString(
					"ModelValidation.more_than_{0}_information_loops",
					new Integer(max_n).toString());
			DefaultIssueElement issue = new DefaultIssueElement(msg, (Element2) null,
					contextManager, "error");
			element.add(issue);
		}
		return element;
	}

	/**
	 * A factor is an entry point of a loop only if two conditions hold among its incoming edges
	 * that end at a factor on the loop. One edge must come from an input or "level" factor, and
	 * one edge, possibly a different one, must have a nonzero delay and be on the path. The result
	 * is also stored in "startDelayLoop" on the factor.
	 */
	private boolean hasInputOnLoop(Factor current_edge_from_factor,
			List information_interactions, List visited_factors) {
		List visited_factors_subset = new ArrayList();
		List incoming_interaction = new ArrayList(
				current_edge_from_factor.getIncoming());
		visited_factors_subset.add(current_edge_from_factor);
		// Fewer than two incoming edges returns false before any property is written. For example,
		// a factor fed only by its loop predecessor is never an entry point.
		if (incoming_interaction.size() < 2) {
			return false;
		}
		boolean input_on_loop = false;
		boolean loop_start = false;
		for (Iterator iter = incoming_interaction.iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (!(obj instanceof Interaction))
				continue;
			Interaction interaction = (Interaction) obj;
			boolean if_not_visited = containsTarget(visited_factors,
					interaction);
			if (!if_not_visited)
				continue;
			Element2 source = interaction.getFrom();
			Element2 target = interaction.getTo();
			if (!(source instanceof Factor))
				continue;
			if (!(target instanceof Factor))
				continue;
			Factor fromfactor = (Factor) interaction.getFrom();
			Factor tofactor = (Factor) interaction.getTo();
			boolean no_loop_edge = true;
			if (interaction.getDelay() != 0
					&& information_interactions.contains(interaction))
				no_loop_edge = false;

			boolean is_good_input = false;
			if (fromfactor.isInput()
					|| "level".equals(fromfactor.getType()))
				is_good_input = true;
			if (is_good_input)
				loop_start = true;
			if (!no_loop_edge)
				input_on_loop = true;
			// Each examined edge's target is reset first. If that target is the current factor,
			// the write after the loop overrides it.
			setStartDelayProperty(tofactor, false);
		}
		if (loop_start && input_on_loop) {
			setStartDelayProperty(current_edge_from_factor, true);
			return true;
		} else {
			setStartDelayProperty(current_edge_from_factor, false);
			return false;
		}
	}

	/**
	 * Returns true when the edge's target is identical to an element of the list, compared with
	 * ==.
	 */
	private boolean containsTarget(List visited_factors, Interaction interction) {
		boolean if_not_visited = false;
		for (int i = 0; i < visited_factors.size(); i++) {
			Element2 target_in_visited_factors = (Element2) visited_factors
					.get(i);
			if (target_in_visited_factors == interction.getTo()) {
				if_not_visited = true;
				break;
			}
		}
		return if_not_visited;
	}

	/**
	 * Factors without storage and "level" factors are skipped. Each call opens its own undo edit,
	 * and finally ends it even after a rollback. synchronized serializes these writes on this
	 * validator.
	 */
	private synchronized void setStartDelayProperty(Factor factor, boolean state) { // writes
																						// attribute
																						// "startDelayLoop"
																						// in
																						// an undo transaction
		if (factor == null || factor.getStorage() == null)
			return;
		if ("level".equals(factor.getType()))
			return;
		UndoStorage undoStorage = factor.getStorage();
		String action = "setStart";
		UndoTransaction transaction = undoStorage.createEdit(action,
				false);
		try {
			factor.setProperty("startDelayLoop", state);
			logger.log(Level.FINE, "ModelValidator.setStartProperty for: "
					+ factor + ", " + state);
		} catch (Exception e) {
			transaction.rollback(e, action);
		} finally {
			transaction.end();
		}
	}

	/**
	 * Key under which this validator's results are identified.
	 */
	public String getValidatorName() {
		return "model";
	}

	@Override
	public void initialize() {
		// super.initialize fills the registry and context manager fields used when building
		// issues. The loop analysis is then found through the same ComponentFactory child.
		super.initialize();
		loopAnalysis = (LoopAnalysis) ((ComponentLookup) children.get("ComponentFactory"))
				.findComponent("LoopAnalysis");
	}

}
