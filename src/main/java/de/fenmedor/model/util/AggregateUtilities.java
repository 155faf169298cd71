/*
 * Keeps the generated parts of a model consistent while producers, resources and factors are
 * edited. Resource formulas are strings of bracketed names chained with "and(...)":
 * buildResourceFormula writes them and updateProducerFormula edits them as text. The link and
 * unlink methods create or destroy interactions between the process-all factors of producers that
 * share a resource, with the direction set by priority. The role of a factor is read from its
 * parent's type plus a name suffix, and getFactorDisplayName turns that role into a glossary
 * label. initFormulaSolver must run before rebuildAggregateFormulas or rebuildProcessAllFormula,
 * which use the stored solver without a null check.
 */
package de.fenmedor.model.util;

import de.fenmedor.i18n.I18N;
import de.fenmedor.i18n.IMessageBundle;
import de.fenmedor.i18n.PropertyFileLookup;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.term.FormulaException;
import de.fenmedor.methods.term.FormulaGrammar;
import de.fenmedor.methods.term.FormulaParsing;
import de.fenmedor.methods.term.ProducerFormulaParser;
import de.fenmedor.methods.term.Term;
import de.fenmedor.methods.term.grammar.FormulaParseException;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.ProducerGroup;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.ModelerSettings;
import de.fenmedor.AppUtils;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Some utility methods for the aggregate accessories
 * generation.
 */
public class AggregateUtilities {

	private static Logger logger = Logger.getLogger(AggregateUtilities.class.getPackage().getName());

	/**
	 * Set by initFormulaSolver. rebuildAggregateFormulas parses producer formulas with it, and
	 * both rebuild methods read its resource groups.
	 */
	private static ProducerFormulaParser formulaSolver;
	/**
	 * Set by initFormulaParser, or created as a default FormulaParsing the first time
	 * updateFormulaDependencies finds it null.
	 */
	private static FormulaGrammar formulaParser;
	/**
	 * Set to true when updateFormulaDependencies starts and back to false on both of that method's
	 * normal return paths, so other code can tell that dependency interactions are being
	 * rewritten.
	 */
	public static boolean formulaUpdating = false;

	// cached glossary names for the common languages
	private final static String processAllNameDe = PropertyFileLookup.readPropertyValue("Glossary", "Producer.PROCESS_ALL_NAME", "de");
	private final static String processAllNameEn = PropertyFileLookup.readPropertyValue("Glossary", "Producer.PROCESS_ALL_NAME", "en");

	/**
	 * These are read once when the class loads. getFactorDisplayName uses them for "de" and "en"
	 * and looks up any other language on each call through getGlossaryName.
	 */
	private final static String startValueNameDe = PropertyFileLookup.readPropertyValue("Glossary", "Producer.START_VALUE_NAME", "de");
	private final static String startValueNameEn = PropertyFileLookup.readPropertyValue("Glossary", "Producer.START_VALUE_NAME", "en");

	private final static String stopValueNameDe = PropertyFileLookup.readPropertyValue("Glossary", "Producer.STOP_VALUE_NAME", "de");
	private final static String stopValueNameEn = PropertyFileLookup.readPropertyValue("Glossary", "Producer.STOP_VALUE_NAME", "en");

	private final static String extractionNameDe = PropertyFileLookup.readPropertyValue("Glossary", "Resource.EXTRACTION_NAME", "de");
	private final static String extractionNameEn = PropertyFileLookup.readPropertyValue("Glossary", "Resource.EXTRACTION_NAME", "en");

	private final static String levelNameDe = PropertyFileLookup.readPropertyValue("Glossary", "Resource.LEVEL_NAME", "de");
	private final static String levelNameEn = PropertyFileLookup.readPropertyValue("Glossary", "Resource.LEVEL_NAME", "en");

	private final static String needNameDe = PropertyFileLookup.readPropertyValue("Glossary", "Resource.NEED_NAME", "de");
	private final static String needNameEn = PropertyFileLookup.readPropertyValue("Glossary", "Resource.NEED_NAME", "en");

	private final static String durationNameDe = PropertyFileLookup.readPropertyValue("Glossary", "Resource.DURATION_NAME", "de");
	private final static String durationNameEn = PropertyFileLookup.readPropertyValue("Glossary", "Resource.DURATION_NAME", "en");

	private final static String amountInputNameDe = PropertyFileLookup.readPropertyValue("Glossary", "NonlevelResource.AMOUNT_INPUT_NAME", "de");
	private final static String amountInputNameEn = PropertyFileLookup.readPropertyValue("Glossary", "NonlevelResource.AMOUNT_INPUT_NAME", "en");

	private final static String notUsedStockNameDe = PropertyFileLookup.readPropertyValue("Glossary", "NonlevelResource.NOT_USED_STOCK_NAME", "de");
	private final static String notUsedStockNameEn = PropertyFileLookup.readPropertyValue("Glossary", "NonlevelResource.NOT_USED_STOCK_NAME", "en");

	private final static String notUsedRateNameDe = PropertyFileLookup.readPropertyValue("Glossary", "NonlevelResource.NOT_USED_RATE_NAME", "de");
	private final static String notUsedRateNameEn = PropertyFileLookup.readPropertyValue("Glossary", "NonlevelResource.NOT_USED_RATE_NAME", "en");

	// the solver is only set once
	public static void initFormulaSolver(ProducerFormulaParser solver) {
		// A later call cannot replace a solver that is already set. Passing null leaves the field
		// empty, so a later call can still set it.
		if (formulaSolver == null) {
			formulaSolver = solver;
		}
	}

	// the parser is only set once
	public static void initFormulaParser(FormulaGrammar parser) {
		// This is also skipped once updateFormulaDependencies has filled the field with its own
		// default parser.
		if (formulaParser == null) {
			formulaParser = parser;
		}
	}

	/**
	 * For each dependency whose source factor belongs to a Producer, links the given factor to
	 * that producer's start and stop factors. createInteraction runs once per matching dependency,
	 * so a producer reached through two dependencies gets two calls for each target.
	 */
	public static void connectProducerFactors(Factor factor) {
		List ins = factor.getDependencies();
		for (int i = 0; i < ins.size(); i++) {
			Interaction in = (Interaction) ins.get(i);
			Element2 proc = in.getFrom();
			// Interactions without a source, and sources outside a producer, are skipped.
			if (proc != null && proc.getParentElement() instanceof Producer) {
				Producer producer = (Producer) proc.getParentElement();
				// The cast assumes the factor sits inside a Model.
				Group modelGroup = (Group) factor.getAncestorByClass(Model.class);
				EditingUtilities.createInteraction(modelGroup, factor, producer.getStartFactor(), null, null);
				EditingUtilities.createInteraction(modelGroup, factor, producer.getStopFactor(), null, null);
			}
		}
	}

	/**
	 * Returns false for a null scenario. Otherwise returns true when ProjectQueries finds at least
	 * one Producer or at least one Resource in it.
	 */
	public static boolean hasProducersOrResources(Scenario scenario) {
		if (scenario == null) {
			return false;
		} else {
			if (ProjectQueries.findModelElements(scenario, Producer.class).size() > 0 || ProjectQueries.findModelElements(scenario, Resource.class).size() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both elements must be non-null. For example, from "A" and to "B" give "{A#B}".
	 */
	public static String formatArrowName(Element2 from, Element2 to) {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append(from.getName() + "#" + to.getName());
		sb.append("}");
		return sb.toString();
	}

	public static boolean isNonlevelResource(Resource res) {
		if (res instanceof NonlevelResource) {
			return true;
		}
		return false;
	}

	public static boolean isMilestoneResource(Resource res) {
		if (res instanceof Milestone) {
			return true;
		}
		return false;
	}

	/**
	 * Since instanceof is false for null, a null argument also yields true here.
	 */
	public static boolean isLevelResource(Resource res) {
		return !isNonlevelResource(res) && !isMilestoneResource(res);
	}

	/**
	 * Finds the list of possible producer causes used to build the the
	 * typical aggregate formulas.
	 * 
	 * @param producer
	 *            the producer box
	 */
	public static List collectProducerCauses(Box producer) {
		// Each cause arrow with a non-null target contributes the element referenced by its target
		// Box. The cast and the getClass call assume every target is a Box with a non-null
		// reference.
		List causes = producer.getCauses();
		// Matching uses exact class equality, so an instance of a subclass is collected only if
		// its own class is listed here.
		Class[] expectedRefs = new Class[] { Factor.class, Resource.class, Milestone.class };

		List ret = new ArrayList();
		for (int i = 0; i < causes.size(); i++) {
			Element2 to = ((Arrow) causes.get(i)).getTo();
			if (to != null) {
				Element2 causeElement = ((Box) to).getRef();
				Class causeElementClass = causeElement.getClass();
				for (int j = 0; j < expectedRefs.length; j++) {
					Class expectedRef = expectedRefs[j];
					// Factors bypass the class list and are kept only when their type is "level".
					// The check runs once for each of the three entries, and contains stops
					// duplicates.
					if (causeElementClass == Factor.class) {
						String type = ((Factor) causeElement).getType();
						if ("level".equals(type) && !ret.contains(causeElement)) {
							ret.add(causeElement);
						}
					} else {
						// The contains test keeps each element once, even when several arrows
						// point to it.
						if (expectedRef.equals(causeElementClass) && !ret.contains(causeElement)) {
							ret.add(causeElement);
						}
					}
				}
			}
		}
		// When there are more than two causes, they are only logged at FINE level; the list is
		// returned unchanged.
		if (ret.size() > 2) {
			logger.log(Level.FINE, "---AggregateUtilities, amountOfProducerCauses, producer = {0}", new Object[] { producer });
			for (int i = 0; i < ret.size(); i++) {
				Element2 e = (Element2) ret.get(i);
				logger.log(Level.FINE, "AggregateUtilities, amountOfProducerCauses, " + e + ", of class = " + e.getClass());
			}
		}
		return ret;
	}

	/**
	 * The first name is written bare and each later one is wrapped as "and([name])". For example,
	 * resources A, B, C give "[A]and([B])and([C])". An empty list gives "".
	 */
	public static String buildResourceFormula(List resources) {
		StringBuffer ret = new StringBuffer();
		int counter = 0;
		for (int i = 0; i < resources.size(); i++) {
			Resource res = (Resource) resources.get(i);
			if (counter > 0) {
				ret.append("and(");
			}
			ret.append("[");
			ret.append(res.getName());
			ret.append("]");
			if (counter > 0) {
				ret.append(")");
			}
			counter++;
		}
		return ret.toString();
	}

	/**
	 * Compares the sizes of the old and new resource lists to treat the change as an add, a
	 * removal or a rename. It then rewrites the producer's formula text and returns it. The
	 * producer itself is not changed here. Finally, a ")" is appended when more than one resource
	 * remains and the text does not already end with one.
	 */
	public static String updateProducerFormula(Producer producer, List oldResources, List resources) {
		// a resource can have the form [name]
		String resourceStartSymbol = "[";
		String resourceEndSymbol = "]";

		String formula = producer.getFormulaText();
		int oldResourceAmount = oldResources.size();
		int resourceAmount = resources.size();
		if (oldResourceAmount != resourceAmount) {
			if (oldResourceAmount < resourceAmount) {
				logger.log(Level.FINE, "updateProducerFormulaAutomatically: Adding of a resource");
				Resource newResource = null;
				// find the new resource which is not yet in the formula
				for (int i = 0; i < resources.size(); i++)
				{
					// The new resource is the first one whose "[name]" is absent from the formula.
					// When the old list is empty, each pass assigns the current resource, so if
					// every name is already present the last resource is kept.
					Resource resource = (Resource) resources.get(i);
					if (oldResources.size() == 0) {
						newResource = resource;
					}
					if (!isResourceInFormula(resource, formula)) {
						newResource = resource;
						break;
					}
				}
				if (newResource != null) {
					// formula already contains the resource
					if (formula.indexOf(resourceStartSymbol + newResource.getName() + resourceEndSymbol) > 0)
					{
						// Reached when "[name]" occurs after position 0. A match at position 0
						// falls through to the branches below, and the "< 0" test there also
						// leaves the text unchanged.
						return formula;
					} else if (formula.trim().length() == 0) {
						// An empty formula becomes just the bracketed name, e.g. "[A]".
						StringBuffer ret = new StringBuffer();
						ret.append(resourceStartSymbol);
						ret.append(newResource.getName());
						ret.append(resourceEndSymbol);
						formula = ret.toString();
					} else {
						// Appends the resource as a conjunct. For example, "[A]" plus B becomes
						// "[A]and([B])".
						if (formula.indexOf(resourceStartSymbol + newResource.getName() + resourceEndSymbol) < 0) {
							StringBuffer ret = new StringBuffer(formula);
							ret.append("and(");
							ret.append(resourceStartSymbol);
							ret.append(newResource.getName());
							ret.append(resourceEndSymbol);
							ret.append(")");
							formula = ret.toString();
						}
					}
				}
			} else // resource removed
			{
				logger.log(Level.FINE, "updateProducerFormulaAutomatically:Removing of a resource");
				Resource removedResource = null;
				// Picks the first old resource that is missing from the new list. getName below
				// needs one to be found.
				for (int i = 0; i < oldResources.size(); i++) {
					Resource oldResource = (Resource) oldResources.get(i);
					if (!resources.contains(oldResource))
					{
						removedResource = oldResource;
						break;
					}
				}
				String resourceName = removedResource.getName();

				// This searches for the bare name without brackets, so the first occurrence
				// anywhere in the text is used, including inside a longer name.
				int resourceIndex = formula.indexOf(resourceName);
				if (resourceIndex == -1) {
					return formula;
				}
				// the removed resource is the first one in the formula
				if (resourceIndex == 1) {
					// Position 1 means the name directly follows the opening "[" of the formula.
					// With no resources left, the formula is cleared.
					if (resourceAmount == 0) {
						formula = "";
					} else {
						// Drops everything up to the first "(" and then the first ")" of what
						// remains. For example, removing A from "[A]and([B])" gives rest "[B])",
						// the ")" at index 3 is cut, and the result is "[B]".
						String rest = formula.substring(formula.indexOf("(") + 1, formula.length());
						int indexOffNextClosingBracket = rest.indexOf(")");
						if (indexOffNextClosingBracket <= 0) {
							// When rest has no ")" or starts with one, rest is returned at once
							// and the closing step at the end is skipped.
							return rest;
						} else {
							StringBuffer sb = new StringBuffer();
							sb.append(rest.substring(0, indexOffNextClosingBracket));
							sb.append(rest.substring(indexOffNextClosingBracket + 1, rest.length()));
							formula = sb.toString();
						}
					}
				} else {
					// Scans left from the name to the nearest "]", which ends the previous
					// conjunct. The formula is cut just after it.
					int posofPreviousChar = -1;
					for (int i = resourceIndex - 1; i >= 0; i--) {
						char charAtI = formula.charAt(i);
						if (']' == charAtI) {
							posofPreviousChar = i;
							break;
						}
					}
					// If no "]" precedes the name, the formula stays as it was.
					if (posofPreviousChar >= 0) {
						StringBuffer ret = new StringBuffer();
						String newFormula = formula.substring(0, posofPreviousChar + 1);
						// hasCompoundFormula re-closes a kept prefix that still opens "and(" or
						// "or(" past position 0.
						if (hasCompoundFormula(newFormula)) {
							newFormula = newFormula + ")";
						}
						ret.append(newFormula);
						// The offset skips the name plus the "])" after it. For example, removing
						// B from "[A]and([B])and([C])": B is at 8, the prefix is "[A]", the skip
						// goes to 8+1+2=11, and "and([C])" is appended, giving "[A]and([C])".
						int posofSucceTok = resourceIndex + resourceName.length() + 2;
						if (formula.length() > posofSucceTok) {
							ret.append(formula.substring(posofSucceTok, formula.length()));
						}
						formula = ret.toString();

					}
				}
			}
		} else // a resource was renamed
		{
			logger.log(Level.FINE, "updateProducerFormulaAutomatically:Renaming of a resource");
			// An empty formula has nothing to rename.
			if (formula.trim().length() == 0) {
				return formula;
			}
			// Working copies, so the caller's lists are not altered while common entries are
			// stripped by equals.
			List oldResources2 = new ArrayList(oldResources);
			List resources2 = new ArrayList(resources);
			/* strip common elements */
			for (int i = 0; i < oldResources.size(); i++) {
				Resource resource = (Resource) oldResources.get(i);
				if (resources.contains(resource)) {
					oldResources2.remove(resource);
					resources2.remove(resource);
				}
			}
			// only one resource changed
			if (oldResources2.size() == 1 && resources2.size() == 1)
			{
				// Only a one-for-one swap is handled. For example, old [A, B] and new [A, C] leave
				// B and C, and every text occurrence of "B" becomes "C", including any inside
				// other names. Equal lists change nothing.
				Resource oldResource = (Resource) oldResources2.get(0);
				Resource newResource = (Resource) resources2.get(0);
				formula = formula.replace(oldResource.getName(), newResource.getName());
			}
			oldResources2 = null;
			resources2 = null;
		}

		// close a compound formula
		if (resources.size() > 1)
		{
			// Only the last character is checked; parentheses are not counted.
			if (!formula.endsWith(")")) {
				formula = formula + ")";
			}
		}

		return formula;
	}

	private static boolean hasCompoundFormula(String producerFormulStr) {
		// Requires the operator after position 0, so a formula that starts with "and(" or "or(" is
		// not treated as compound.
		if (producerFormulStr.indexOf("and(") > 0 || producerFormulStr.indexOf("or(") > 0) {
			return true;
		}
		return false;

	}

	private static boolean isResourceInFormula(Resource resource, String formula) {
		String resourceStartSymbol = "[";
		String resourceEndSymbol = "]";
		// Unlike the "> 0" test in updateProducerFormula, a match at position 0 counts as present
		// here.
		int found = formula.indexOf(resourceStartSymbol + resource.getName() + resourceEndSymbol);
		if (found >= 0) {
			return true;
		}

		return false;
	}

	/**
	 * Removes the process-all interaction between the two producers and
	 * returns the producers whose priority is not below the lower of both
	 * priorities.
	 */
	public static List getProducersBetweenPriorities(Producer prod1, Producer prod2) {
		int prod1Prio = prod1.getPriority();
		int prod2Prio = prod2.getPriority();

		// Collects producers whose priority lies strictly between the two given ones.
		List ascendingPrioritiesProducerList = new ArrayList();
		Producer aProducer = null;
		// aProducer is the one with the larger priority number and secondProducer the other. When
		// the priorities are equal, prod1 becomes aProducer.
		Producer secondProducer = null;
		Model model = (Model) prod1.getAncestorByClass(Model.class);
		if (model != null) {
			// Only the first ProducerGroup is searched for intermediate producers.
			List producerGroups = model.getElementsByClass(ProducerGroup.class);
			if (producerGroups != null && producerGroups.size() != 0)
			{
				ProducerGroup producergroup = (ProducerGroup) producerGroups.get(0);

				boolean intermediateProducersExists = false;
				if (prod1Prio < prod2Prio) {
					aProducer = prod2;
					secondProducer = prod1;
					// A gap larger than 1 leaves room for intermediates. For example, priorities 2
					// and 5 collect producers with priority 3 or 4.
					if (prod2Prio - prod1Prio > 1) {
						intermediateProducersExists = true;
					}
					if (intermediateProducersExists) {
						List list = producergroup.getRefs();
						for (int i = 0; i < list.size(); i++) {
							Producer p = (Producer) list.get(i);
							int prio = p.getPriority().intValue();
							if (prio > prod1Prio && prio < prod2Prio) {
								ascendingPrioritiesProducerList.add(p);
								logger.log(Level.INFO, "-----> we found " + p.getName() + ", with priority " + p.getPriority());
							}
						}
					}
				} else {
					aProducer = prod1;
					secondProducer = prod2;
					if (prod1Prio - prod2Prio > 1) {

						intermediateProducersExists = true;
					}
					if (intermediateProducersExists) {

						List list = producergroup.getRefs();
						for (int i = 0; i < list.size(); i++) {
							Producer p = (Producer) list.get(i);
							int prio = p.getPriority().intValue();
							if (prio > prod2Prio && prio < prod1Prio) {

								ascendingPrioritiesProducerList.add(p);
								logger.log(Level.INFO, "-----> we found " + p.getName() + ", with priority " + p.getPriority());
							}
						}
					}
				}

				// remove the ProcAll links from the first producer's process-all factor
				Factor aFactor = aProducer.getProcessAllFactor();
				// Looks at the outgoing links of aProducer's process-all factor that end at a
				// factor whose name ends with "ProcAll". The cast below assumes that factor's
				// parent is a Producer.
				List paOuts = aFactor.getOutgoing();
				Factor paFactor = null;
				for (int i = 0; i < paOuts.size(); i++) {
					Interaction interaction = (Interaction) paOuts.get(i);
					if (interaction.getTo().getName().endsWith("ProcAll")) {
						Producer otherProducer = (Producer) interaction.getTo().getParentElement();

						if (otherProducer.equals(secondProducer)) {
							paFactor = (Factor) interaction.getTo();
						}
						// The link into secondProducer's process-all factor is destroyed here.
						if (otherProducer.equals(secondProducer) || ascendingPrioritiesProducerList.contains(secondProducer)) {
							logger.log(Level.FINE, "AggregateUtilities. priorityHasChanged, destroy " + interaction);
							interaction.destroy();
						}
					}
				}

				logger.log(Level.FINE, "AggregateUtilities. priorityHasChanged,firstProducer = " + aProducer);
				logger.log(Level.FINE, "AggregateUtilities. priorityHasChanged,secondProducer = " + secondProducer);
				// No process-all link from aProducer to secondProducer was found, so no list is
				// returned.
				if (paFactor == null) {
					return null;
				}

				// Every producer in the single group with priority at or above the lower of the
				// two is returned. For example, with group priorities 1 to 4 and inputs 2 and 4,
				// the producers with 2, 3 and 4 are returned.
				int minPrio = prod1Prio < prod2Prio ? prod1Prio : prod2Prio;
				List listOfGroup = model.findElementsByClass(ProducerGroup.class);
				// Exactly one producer group is required. Any other count only logs a warning and
				// ends with null.
				if (listOfGroup.size() == 1) {
					List refs = ((ProducerGroup) listOfGroup.get(0)).getRefs();
					List newList = new ArrayList();
					for (int m = 0; m < refs.size(); m++) {
						Producer producer = (Producer) refs.get(m);
						if (producer.getPriority().intValue() >= minPrio) {
							newList.add(producer);
						}
					}
					return newList;
				} else {
					logger.log(Level.WARNING, "AggregateUtilities. priorityHasChanged, BUG: amount of producer groups " + listOfGroup.size());
				}

			} else {
				// The warnings use localized texts from the "Errors" bundle, and the method
				// returns null.
				logger.log(Level.WARNING, I18N.get("Errors").getString("AggregateUtilities.priorityHasChanged_no_producergroup_in_model"));
			}
		} else {
			logger.log(Level.WARNING, I18N.get("Errors").getString("AggregateUtilities.priorityHasChanged_producer_{0}_not_in_model", prod1));
		}
		return null;
	}

	/**
	 * Registers the producer with the resource. For every other producer on the same resource, it
	 * then adds the missing links between the two from the one with the smaller priority number
	 * into the other's process-all factor. Producers with equal priority, including the producer
	 * itself, are skipped.
	 */
	public static void linkResourceToProducer(Resource resource, Producer producer) {
		int prio = producer.getPriority();
		Model model = (Model) producer.getAncestorByClass(Model.class);
		if (model == null) {
			return;
		}
		List producers = resource.getProducers();
		// Adds the producer to the list returned by getProducers unless it is already there.
		if (!producers.contains(producer)) {
			producers.add(producer);
		}
		// Milestone resources get the producer registered but no process-all links.
		if (isMilestoneResource(resource)) {
			return;
		}

		for (Iterator it = producers.iterator(); it.hasNext();) {
			Producer currentProdWithThisResource = (Producer) it.next();
			int currentPrio = currentProdWithThisResource.getPriority();
			logger.log(Level.INFO, currentPrio + "-------------" + prio);
			if (currentPrio < prio) {
				boolean procAllExists = false;
				boolean procAllAbsoluteStockExists = false;
				boolean durationExists = false;
				boolean needExists = false;
				// Scans the existing incoming links of the later producer's process-all factor, so
				// that repeated calls do not add any of the four links twice.
				for (Iterator it2 = producer.getProcessAllFactor().getIncoming().iterator(); it2.hasNext();) {
					Interaction oldInter = (Interaction) it2.next();
					if (oldInter.getFrom().equals(currentProdWithThisResource.getProcessAllFactor())) {
						procAllExists = true;
					}
					if (oldInter.getFrom().equals(currentProdWithThisResource.getStopAbsoluteStockFactor())) {
						procAllAbsoluteStockExists = true;
					}
					// Duration and need factors are looked up by producer name and compared by
					// name, not by identity.
					Factor resDur = resource.getDurationFactor(currentProdWithThisResource.getName());
					if (resDur != null) {
						if (oldInter.getFrom().getName().equals(resDur.getName())) {
							durationExists = true;
						}
					}
					Factor resNeed = resource.getNeedFactor(currentProdWithThisResource.getName());
					if (resNeed != null) {
						if (oldInter.getFrom().getName().equals(resNeed.getName())) {
							needExists = true;
						}
					}

				}
				if (!procAllExists) {
					EditingUtilities.createInteraction(model, currentProdWithThisResource.getProcessAllFactor(), producer.getProcessAllFactor(), null, null);
				}
				// No stop-absolute-stock link is made for a NonlevelResource. Milestones have
				// already returned, so only level resources get it.
				if (!procAllAbsoluteStockExists && !AggregateUtilities.isNonlevelResource(resource)) {
					EditingUtilities.createInteraction(model, currentProdWithThisResource.getStopAbsoluteStockFactor(), producer.getProcessAllFactor(), null, null);
				}

				if (!durationExists) {
					// Duration links exist only for a NonlevelResource that has a duration factor
					// for this producer.
					if (resource instanceof NonlevelResource && resource.getDurationFactor(currentProdWithThisResource.getName()) != null) {
						logger.log(Level.FINE, "AggregateUtilities.arrowRessource2ProducerWasMade: = " + resource.getDurationFactor(currentProdWithThisResource.getName()) + " --> " + producer.getProcessAllFactor());
						EditingUtilities.createInteraction(model, resource.getDurationFactor(currentProdWithThisResource.getName()), producer.getProcessAllFactor(), null, null);
					}
				}

				if (!needExists) {
					if (resource.getDurationFactor(currentProdWithThisResource.getName()) != null) {
						logger.log(Level.FINE, "AggregateUtilities.arrowRessource2ProducerWasMade: = " + resource.getNeedFactor(currentProdWithThisResource.getName()) + " --> " + producer.getProcessAllFactor());
						EditingUtilities.createInteraction(model, resource.getNeedFactor(currentProdWithThisResource.getName()), producer.getProcessAllFactor(), null, null);
					}
				}
			} else if (currentPrio > prio) {
				// Mirror case: the given producer comes first, so the links run from its factors
				// into the other producer's process-all factor.
				boolean procAllExists = false;
				boolean procAllAbsoluteStockExists = false;
				boolean durationExists = false;
				boolean needExists = false;
				for (Iterator it2 = currentProdWithThisResource.getProcessAllFactor().getIncoming().iterator(); it2.hasNext();) {
					Interaction oldInter = (Interaction) it2.next();
					// Incoming links without a source are logged and skipped here.
					if (oldInter.getFrom() == null) {
						logger.log(Level.WARNING, "AggregateUtilties.arrowRessource2ProducerWasMade_found_bad_interaction_{0}", new Object[] { oldInter });
						continue;
					}
					if (oldInter.getFrom().equals(producer.getProcessAllFactor())) {
						procAllExists = true;
					}
					if (oldInter.getFrom().equals(producer.getStopAbsoluteStockFactor())) {
						procAllAbsoluteStockExists = true;
					}
					Factor resDur = resource.getDurationFactor(producer.getName());
					if (resDur != null) {
						if (oldInter.getFrom().getName().equals(resDur.getName())) {
							durationExists = true;
						}
					}
					Factor resNeed = resource.getNeedFactor(producer.getName());
					if (resNeed != null && oldInter.getFrom().getName().equals(resNeed.getName())) {
						needExists = true;
					}
				}
				if (!procAllExists) {
					EditingUtilities.createInteraction(model, producer.getProcessAllFactor(), currentProdWithThisResource.getProcessAllFactor(), null, null);
				}
				if (!procAllAbsoluteStockExists && !AggregateUtilities.isNonlevelResource(resource)) {
					EditingUtilities.createInteraction(model, producer.getStopAbsoluteStockFactor(), currentProdWithThisResource.getProcessAllFactor(), null, null);
				}

				if (!durationExists) {
					if (resource instanceof NonlevelResource && resource.getDurationFactor(producer.getName()) != null) {
						logger.log(Level.FINE, "AggregateUtilities.arrowRessource2ProducerWasMade: = " + resource.getDurationFactor(producer.getName()) + " --> " + currentProdWithThisResource.getProcessAllFactor());
						EditingUtilities.createInteraction(model, resource.getDurationFactor(producer.getName()), currentProdWithThisResource.getProcessAllFactor(), null, null);
					}
				}

				if (!needExists) {
					if (resource.getNeedFactor(producer.getName()) != null) {
						logger.log(Level.FINE, "AggregateUtilities.arrowRessource2ProducerWasMade: = " + resource.getNeedFactor(producer.getName()) + " --> " + currentProdWithThisResource.getProcessAllFactor());
						EditingUtilities.createInteraction(model, resource.getNeedFactor(producer.getName()), currentProdWithThisResource.getProcessAllFactor(), null, null);
					}
				}
			}
		}
	}


	/**
	 * For each other producer on the resource, collects the priority-directed links between the
	 * two producers that linkResourceToProducer creates. It destroys them unless the two producers
	 * still share a resource. Finally, it removes one link from the producer's process-all factor
	 * into the resource's extraction factor.
	 */
	public static void unlinkResourceFromProducer(Resource resource, Producer producer) {
		int prio = producer.getPriority();
		Model model = (Model) producer.getAncestorByClass(Model.class);
		if (model == null) {
			return;
		}
		List producers = resource.getProducers();
		// The stack is shared across loop passes and emptied by the destroy loop after each pass.
		Stack stack = new Stack();
		for (Iterator it = producers.iterator(); it.hasNext();) {
			Producer currentProdWithThisResource = (Producer) it.next();
			int currentPrio = currentProdWithThisResource.getPriority();
			logger.log(Level.INFO, currentPrio + "++++++++++++++" + prio);
			if (currentPrio < prio) {
				for (Iterator it2 = producer.getProcessAllFactor().getIncoming().iterator(); it2.hasNext();) {
					Interaction oldInter = (Interaction) it2.next();
					// The cast and getParentElement assume every incoming link has a source in
					// this branch. The other branch tests for null.
					Factor factor = (Factor) oldInter.getFrom();
					if (factor.getParentElement() == currentProdWithThisResource && AggregateUtilities.isProcAllFactor(factor)) {
						stack.push(oldInter);
					}
					if (factor.getParentElement() == currentProdWithThisResource && AggregateUtilities.isStopAbsoluteStockFactor(factor)) {
						stack.push(oldInter);
					}
					Factor resDur = resource.getDurationFactor(currentProdWithThisResource.getName());
					if (resDur != null) {
						if (oldInter.getFrom().getName().equals(resDur.getName())) {
							stack.push(oldInter);
						}
					}
					Factor resNeed = resource.getNeedFactor(currentProdWithThisResource.getName());
					if (resNeed != null) {
						if (oldInter.getFrom().getName().equals(resNeed.getName())) {
							stack.push(oldInter);
						}
					}
				}
			} else if (currentPrio > prio) {
				for (Iterator it2 = currentProdWithThisResource.getProcessAllFactor().getIncoming().iterator(); it2.hasNext();) {
					Interaction oldInter = (Interaction) it2.next();
					Factor factor = (Factor) oldInter.getFrom();
					if (factor != null && factor.getParentElement() == producer && AggregateUtilities.isProcAllFactor(factor)) {
						stack.push(oldInter);
					}
					if (factor != null && factor.getParentElement() == producer && AggregateUtilities.isStopAbsoluteStockFactor(factor)) {
						stack.push(oldInter);
					}
					Factor resDur = resource.getDurationFactor(producer.getName());
					if (resDur != null) {
						if (oldInter.getFrom().getName().equals(resDur.getName())) {
							stack.push(oldInter);
						}
					}
					Factor resNeed = resource.getNeedFactor(producer.getName());
					if (resNeed != null) {
						if (oldInter.getFrom().getName().equals(resNeed.getName())) {
							stack.push(oldInter);
						}
					}
				}
			}
			// A non-empty stack means links to this producer were found.
			if (stack.listIterator().hasNext()) {
				// Walks the given producer's resources. If any one of them lists both producers,
				// the method returns at once.
				List resourceList = producer.getResources();
				for (int j = 0; j < resourceList.size(); j++) {
					Resource res = (Resource) resourceList.get(j);
					List subResourceslist = res.getProducers();
					boolean commonResource1 = false;
					boolean commonResource2 = false;
					for (int k = 0; k < subResourceslist.size(); k++) {
						Producer proxProd = (Producer) subResourceslist.get(k);
						if (proxProd == producer) {
							commonResource1 = true;
						}
						if (proxProd == currentProdWithThisResource) {
							commonResource2 = true;
						}
						// both producers still share another resource
						if (commonResource1 && commonResource2) {
							// The return leaves the whole method, so later producers and the
							// extraction link are not processed either.
							return;
						}
					}
				}
				// Destroys the collected links and leaves the stack empty for the next producer.
				while (!stack.isEmpty()) {
					Interaction interaction = (Interaction) stack.pop();
					interaction.destroy();
				}
			}
		}
		Factor exAmount = resource.getExtractionFactor();
		if (exAmount != null) {
			for (Iterator it = exAmount.getIncoming().iterator(); it.hasNext();) {
				Element2 e = (Element2) it.next();
				// Compares identity with the process-all factor stored in the "from" property, and
				// removes only the first match.
				if (e.getProperty("from") == producer.getProcessAllFactor()) {
					e.destroy();
					break;
				}
			}
		}
	}

	/**
	 * Like each is...Factor test below, this is true only when the parent has the expected type
	 * and the name ends with the fixed, case-sensitive suffix.
	 */
	public static boolean isAmountInputFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof NonlevelResource) {
			if (factor.getName().endsWith("AmountInput")) {
				ret = true;
			}
		}

		return ret;
	}

	public static boolean isNotUsedStockFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof NonlevelResource) {
			if (factor.getName().endsWith("NotUsedStock")) {
				ret = true;
			}
		}

		return ret;
	}

	public static boolean isNotUsedRateFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof NonlevelResource) {
			if (factor.getName().endsWith("NotUsedRate")) {
				ret = true;
			}
		}

		return ret;
	}

	public static boolean isMilestoneLevelFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof Milestone) {
			if (factor.getName().endsWith("Lev")) {
				ret = true;
			}
		}

		return ret;
	}

	public static boolean isResourceLevelFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof Resource) {
			if (factor.getName().endsWith("Lev")) {
				ret = true;
			}
		}

		return ret;
	}

	public static boolean isResourceNeedFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof Resource) {
			if (factor.getName().endsWith("Need")) {
				ret = true;
			}
		}

		return ret;
	}

	public static boolean isResourceDurationFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof Resource) {
			if (factor.getName().endsWith("Dur")) {
				ret = true;
			}
		}

		return ret;
	}

	public static boolean isStartValueFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof Producer) {
			if (factor.getName().endsWith("StartVal")) {
				ret = true;
			}
		}

		return ret;
	}

	public static boolean isStopValueFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof Producer) {
			if (factor.getName().endsWith("StopVal")) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * A name ending with "ProcAll" does not end with "Proc", so process-all factors fail this
	 * test.
	 */
	public static boolean isProcFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof Producer) {
			if (factor.getName().endsWith("Proc")) {
				ret = true;
			}
		}

		return ret;
	}

	public static boolean isProcAllFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof Producer) {
			if (factor.getName().endsWith("ProcAll")) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Any factor of a Resource whose name ends with these two letters passes.
	 */
	public static boolean isExtractionFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof Resource) {
			if (factor.getName().endsWith("Ex")) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * The suffix starts with a lower-case letter, unlike the other suffixes.
	 */
	public static boolean isStopAbsoluteStockFactor(Factor factor) {
		boolean ret = false;

		Element2 element = factor.getParentElement();
		if (element instanceof Producer) {
			if (factor.getName().endsWith("stopAbsoluteStock")) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Creates the link from the factor into the producer's process-all factor without first
	 * checking whether one exists.
	 */
	public static void connectFactorToProcessAll(Producer producer, Factor factor) {
		Model Model = (Model) producer.getAncestorByClass(Model.class);
		Factor processAllFactor = producer.getProcessAllFactor();
		EditingUtilities.createInteraction(Model, factor, processAllFactor, null, null);
	}

	public static void disconnectFactorFromProcessAll(Producer producer, Factor factor) {
		Model Model = (Model) producer.getAncestorByClass(Model.class);
		Factor processAllFactor = producer.getProcessAllFactor();
		// Collects the links that end at the process-all factor. Only the first one coming from
		// the given factor is destroyed, and nothing happens if there is none.
		List l1 = Model.getElementsByClassAndProperty(Interaction.class, "to", processAllFactor, 0);
		Interaction toDelete = null;
		for (int n = 0; n < l1.size(); n++) {
			Interaction interaction = (Interaction) l1.get(n);
			if (factor == interaction.getFrom()) {
				toDelete = interaction;
				break;
			}
		}
		if (toDelete != null) {
			toDelete.destroy();
		}
	}

	/**
	 * Runs two undo edits in turn. The first parses the producer's formula with the stored solver.
	 * The second generates all formulas from the solver's resource groups, but only when the
	 * producer is complete. A parse failure is only logged, and generation still runs with the
	 * groups read after it.
	 */
	public static void rebuildAggregateFormulas(Producer producer) {
		UndoStorage storage = producer.getStorage();
		String ctxName = "rebuildAggregateFormulas";
		UndoTransaction parseTransaction = storage.createEdit(ctxName, true);
		try {
			formulaSolver.parseFormula(producer, producer.getFormulaText(), false, true);
		} catch (FormulaException ex) {
			logger.log(Level.WARNING, "SystemDynamics,createAggregateAccessories,parsing failed");
		} finally {
			// The parse edit is ended even when parsing throws, before the groups are read.
			parseTransaction.end();
		}
		List list = formulaSolver.getResourceGroups();
		UndoTransaction undoTransaction = storage.createEdit(ctxName, true);
		try {
			if (AggregateUtilities.isProducerComplete(producer)) {
				producer.generateAllFormulas(list);
			}
		} catch (Throwable t) {
			// Any Throwable from generation rolls the edit back. The finally block still ends the
			// transaction afterwards.
			undoTransaction.rollback(t, ctxName);
			return;
		} finally {
			undoTransaction.end();
		}

	}

	/**
	 * Parses the factor's formula. It then drops dependency links whose source the term no longer
	 * uses and adds links for bracketed names the formula mentions but no dependency supplies. If
	 * parsing fails, the links are left as they are.
	 */
	public static void updateFormulaDependencies(Factor factor) {
		formulaUpdating = true;
		Term pasedTerm = null;
		// Factors without undo storage are skipped.
		if (factor.getStorage() == null) {
			formulaUpdating = false;
			return;
		}
		try {
			if (formulaParser == null) {
				// Once this default is created, initFormulaParser no longer has any effect.
				formulaParser = new FormulaParsing();
			}
			pasedTerm = formulaParser.parseFormula(factor, factor.getFormulaText());
		} catch (FormulaParseException e) {
			// a formula that does not parse leaves the dependencies untouched
		}
		if (pasedTerm != null) {
			List toDestroy = new ArrayList();

			// remove dependencies the formula no longer uses
			List interactions = factor.getDependencies();
			int size = interactions.size();
			for (int i = 0; i < size; i++) {
				Interaction interaction = (Interaction) interactions.get(i);
				Factor from = (Factor) interaction.getFrom();
				// Collects the sources of dependencies that the parsed term does not depend on.
				if (pasedTerm.dependsOn(from) == false) {
					toDestroy.add(from);
				}
			}
			// When AppUtils.suppressDependencyCleanup is set, removal is skipped, but new links
			// below are still added.
			if (!toDestroy.isEmpty() && !AppUtils.suppressDependencyCleanup) {
				Model Model = (Model) factor.getAncestorByClass(Model.class);
				for (int i = 0, n = toDestroy.size(); i < n; i++) {
					Factor item = (Factor) toDestroy.get(i);
					List list = Model.findElementsByClassAndProperty(Factor.class, "name", item.getName(), 2);
					// Acts only when the name matches exactly one factor, so an ambiguous name
					// keeps its link.
					if (list.size() == 1) {
						Factor toBeRemovedFactor = (Factor) list.get(0);
						List interactions2Delete = Model.findElementsByClassAndProperty(Interaction.class, "from", toBeRemovedFactor, 2);
						for (int k = 0; k < interactions2Delete.size(); k++) {
							Interaction interaction = (Interaction) interactions2Delete.get(k);
							// Destroys the first link from the stale source whose target has this
							// factor's name. removeUnusedFactor may then delete the source itself.
							if (interaction.getTo() != null && interaction.getTo().getName().equals(factor.getName())) {
								ModelUtilities.destroy(interaction);
								break;
							}
						}
						removeUnusedFactor(toBeRemovedFactor);
					}
				}
			}

			// add new interactions
			String formulaText = factor.getFormulaText();
			// Splitting on "[" and then taking text up to "]" yields the referenced names. For
			// example, "[A]*2+[B]" gives "A" and "B". For "2*[A]", the first token "2*" is
			// skipped.
			StringTokenizer tokenizer = new StringTokenizer(formulaText, "[");
			int count = 0;
			while (tokenizer.hasMoreTokens()) {
				String nextPreToken = tokenizer.nextToken();
				if (count == 0 && !formulaText.startsWith("[")) {
					count++;
					continue; // first token was a symbol and not a factor
				}
				String factorName = new StringTokenizer(nextPreToken, "]").nextToken();
				logger.log(Level.FINE, "FormulaEditorControl.nextParsedFactor " + factorName);
				boolean found = false;
				int size2 = interactions.size();
				for (int k = 0; k < size2; k++) {
					Interaction interaction = (Interaction) interactions.get(k);
					Factor from = (Factor) interaction.getFrom();
					// A name counts as already linked when any dependency's source has that name.
					if (from != null && factorName.equals(from.getName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					Model Model = (Model) factor.getAncestorByClass(Model.class);
					List list = Model.findElementsByClassAndProperty(Factor.class, "name", factorName, 2);
					// Only a unique name match is linked, and createInteractionIfAbsent avoids a
					// second link.
					if (list.size() == 1) {
						Factor from = (Factor) list.get(0);
						EditingUtilities.createInteractionIfAbsent(Model, from, factor, null, null);
					}
				}
				count++;
			}
		}
		formulaUpdating = false;
	}

	/**
	 * Destroys a resource's need or duration factor only when it no longer serves a producer fed
	 * by the resource's level factor and has no dependencies or causes left.
	 */
	private static void removeUnusedFactor(Factor factor) {
		if (AggregateUtilities.isResourceNeedFactor(factor) || AggregateUtilities.isResourceDurationFactor(factor)) {
			if (!isProducerNeedOrDurationFactor(factor)) {
				if (factor.getDependencies().isEmpty() && factor.getCauses().isEmpty()) {
					factor.destroy();
				}
			}
		}
	}

	// tests if the factor is the need or duration factor of its resource for a
	// producer that is fed by the resource's level factor
	private static boolean isProducerNeedOrDurationFactor(Factor factor) {
		boolean isProducerNeedOrDurationFactor = false;

		// Callers pass only need or duration factors, whose parent passed the Resource test, so
		// this cast holds for them.
		Resource resource = (Resource) factor.getParentElement();
		String resourceName = resource.getName();
		Factor levelFactor = resource.getLevelFactor();
		if (levelFactor != null) {
			List causes = levelFactor.getCauses();
			for (Iterator it = causes.iterator(); it.hasNext();) {
				Interaction arrow = (Interaction) it.next();
				Element2 dest = arrow.getTo();
				if (dest == null) {
					continue;
				}
				Element2 element = dest.getParentElement();
				if (element instanceof Producer) {
					Producer producer = (Producer) element;
					String producerName = producer.getName();
					// Expected names join the resource and producer names. For example, resource
					// "Water" and producer "Pump" give "WaterPumpNeed" and "WaterPumpDur".
					String needName = resourceName + producerName + "Need";
					String durName = resourceName + producerName + "Dur";
					if (needName.equals(factor.getName()) || durName.equals(factor.getName())) {
						isProducerNeedOrDurationFactor = true;
						break;
					}
				}
			}
		}
		return isProducerNeedOrDurationFactor;
	}

	/**
	 * Complete means non-null, with a result level and a process-all factor.
	 * rebuildAggregateFormulas generates formulas only in that case.
	 */
	private static boolean isProducerComplete(Producer producer) {
		boolean result = true;
		if (producer == null) {
			result = false;
		} else {
			if (producer.getResultLevel() == null) {
				result = false;
			} else {
				if (producer.getProcessAllFactor() == null) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Unlike rebuildAggregateFormulas, nothing is parsed here; it uses whatever resource groups
	 * the solver returns at this point. An empty list generates nothing, but the edit is still
	 * ended.
	 */
	public static void rebuildProcessAllFormula(Producer producer) {
		UndoStorage storage = producer.getStorage();
		String ctxName = "rebuildProcessAllFormula";
		UndoTransaction undoTransaction = storage.createEdit(ctxName, true);
		List list = formulaSolver.getResourceGroups();
		try {
			if (list.size() > 0) {
				producer.generateProcessAllFormula(list);
			}
		} catch (Throwable t) {
			undoTransaction.rollback(t, ctxName);
			return;
		} finally {
			undoTransaction.end();
		}
	}

	/**
	 * True only for a Factor whose parent is an Aggregate. A null element or a missing parent
	 * gives false.
	 */
	public static boolean isAggregateFactor(Element2 factor) {
		boolean isAggregate = false;
		if (factor != null) {
			Element2 parent = factor.getParentElement();
			if (parent != null) {
				if (factor instanceof Factor) {
					Element2 parElem = factor.getParentElement();
					if (parElem instanceof Aggregate) {
						isAggregate = true;
					}
				}
			}
		}
		return isAggregate;
	}

	/**
	 * A null language falls back to the user's language from ModelerSettings.
	 */
	private static String getGlossaryName(String key, String language) {
		if (language == null) {
			language = ModelerSettings.getUserLanguage();
		}
		return PropertyFileLookup.readPropertyValue("Glossary", key, language);
	}

	/**
	 * Checks the roles in a fixed order and uses the first match, returning the owner's name plus
	 * the glossary label. For example, the process-all factor of producer "Pump" in "en" gives
	 * "Pump " plus the cached English label. Unmatched factors keep their raw name. The factor
	 * must have a parent.
	 */
	public static String getFactorDisplayName(Factor factor, String language) {
		String factorName = factor.getName();
		String parentElName = factor.getParentElement().getName();

		if (AggregateUtilities.isProcAllFactor(factor)) {
			String procAllName = "";
			if ("de".equals(language)) {
				procAllName = processAllNameDe;
			} else if ("en".equals(language)) {
				procAllName = processAllNameEn;
			} else {
				procAllName = getGlossaryName("Producer.PROCESS_ALL_NAME", language);
			}
			return parentElName + " " + procAllName;

		} else if (AggregateUtilities.isStartValueFactor(factor)) {
			String startValName = "";
			if ("de".equals(language)) {
				startValName = startValueNameDe;
			} else if ("en".equals(language)) {
				startValName = startValueNameEn;
			} else {
				startValName = getGlossaryName("Producer.START_VALUE_NAME", language);
			}
			return parentElName + " " + startValName;

		} else if (AggregateUtilities.isStopValueFactor(factor)) {
			String stopValName = "";
			if ("de".equals(language)) {
				stopValName = stopValueNameDe;
			} else if ("en".equals(language)) {
				stopValName = stopValueNameEn;
			} else {
				stopValName = getGlossaryName("Producer.STOP_VALUE_NAME", language);
			}
			return parentElName + " " + stopValName;

		} else if (AggregateUtilities.isExtractionFactor(factor)) {
			String extractionName = "";
			if ("de".equals(language)) {
				extractionName = extractionNameDe;
			} else if ("en".equals(language)) {
				extractionName = extractionNameEn;
			} else {
				extractionName = getGlossaryName("Resource.EXTRACTION_NAME", language);
			}
			return parentElName + " " + extractionName;

		} else if (AggregateUtilities.isMilestoneLevelFactor(factor)) {
			// Checked before the resource level test, which uses the same "Lev" suffix, so a
			// milestone level shows only its parent's name.
			return parentElName;

		} else if (AggregateUtilities.isResourceLevelFactor(factor)) {
			String levelName = "";
			if ("de".equals(language)) {
				levelName = levelNameDe;
			} else if ("en".equals(language)) {
				levelName = levelNameEn;
			} else {
				levelName = getGlossaryName("Resource.LEVEL_NAME", language);
			}
			return parentElName + " " + levelName;

		} else if (AggregateUtilities.isResourceNeedFactor(factor)) {
			// Strips "Need" to recover the resource-and-producer prefix. For example,
			// "WaterPumpNeed" becomes "WaterPump".
			String resource = factorName.substring(0, factorName.length() - 4);

			String needName = "";
			if ("de".equals(language)) {
				needName = needNameDe;
			} else if ("en".equals(language)) {
				needName = needNameEn;
			} else {
				needName = getGlossaryName("Resource.NEED_NAME", language);
			}
			return resource + " " + needName;

		} else if (AggregateUtilities.isResourceDurationFactor(factor)) {
			// Strips "Dur". For example, "WaterPumpDur" becomes "WaterPump".
			String resource = factorName.substring(0, factorName.length() - 3);

			String durationName = "";
			if ("de".equals(language)) {
				durationName = durationNameDe;
			} else if ("en".equals(language)) {
				durationName = durationNameEn;
			} else {
				durationName = getGlossaryName("Resource.DURATION_NAME", language);
			}
			return resource + " " + durationName;

		} else if (AggregateUtilities.isAmountInputFactor(factor)) {
			String amountInputName = "";
			if ("de".equals(language)) {
				amountInputName = amountInputNameDe;
			} else if ("en".equals(language)) {
				amountInputName = amountInputNameEn;
			} else {
				amountInputName = getGlossaryName("NonlevelResource.AMOUNT_INPUT_NAME", language);
			}
			return parentElName + " " + amountInputName;

		} else if (AggregateUtilities.isNotUsedStockFactor(factor)) {
			String notUsedStockName = "";
			if ("de".equals(language)) {
				notUsedStockName = notUsedStockNameDe;
			} else if ("en".equals(language)) {
				notUsedStockName = notUsedStockNameEn;
			} else {
				notUsedStockName = getGlossaryName("NonlevelResource.NOT_USED_STOCK_NAME", language);
			}
			return parentElName + " " + notUsedStockName;

		} else if (AggregateUtilities.isNotUsedRateFactor(factor)) {
			String notUsedRateName = "";
			if ("de".equals(language)) {
				notUsedRateName = notUsedRateNameDe;
			} else if ("en".equals(language)) {
				notUsedRateName = notUsedRateNameEn;
			} else {
				notUsedRateName = getGlossaryName("NonlevelResource.NOT_USED_RATE_NAME", language);
			}
			return parentElName + " " + notUsedRateName;

		} else {
			return factorName;
		}
	}

	/**
	 * Returns true when the text equals any of the ten glossary labels in any language of
	 * IMessageBundle.LANGUAGES. The labels are read again on every call rather than taken from the
	 * cached fields.
	 */
	public static boolean isGlossaryName(String factorName) {
		String[] languages = IMessageBundle.LANGUAGES;
		for (int i = 0; i < languages.length; i++) {
			String language = languages[i];
			if (getGlossaryName("Producer.PROCESS_ALL_NAME", language).equals(factorName)) {
				return true;
			} else if (getGlossaryName("Producer.START_VALUE_NAME", language).equals(factorName)) {
				return true;
			} else if (getGlossaryName("Producer.STOP_VALUE_NAME", language).equals(factorName)) {
				return true;
			} else if (getGlossaryName("Resource.EXTRACTION_NAME", language).equals(factorName)) {
				return true;
			} else if (getGlossaryName("Resource.LEVEL_NAME", language).equals(factorName)) {
				return true;
			} else if (getGlossaryName("Resource.NEED_NAME", language).equals(factorName)) {
				return true;
			} else if (getGlossaryName("Resource.DURATION_NAME", language).equals(factorName)) {
				return true;
			} else if (getGlossaryName("NonlevelResource.AMOUNT_INPUT_NAME", language).equals(factorName)) {
				return true;
			} else if (getGlossaryName("NonlevelResource.NOT_USED_STOCK_NAME", language).equals(factorName)) {
				return true;
			} else if (getGlossaryName("NonlevelResource.NOT_USED_RATE_NAME", language).equals(factorName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first listed suffix the name ends with, or null. The parent is not checked. For
	 * example, "PumpProcAll" gives "ProcAll", while names ending with "Proc" or
	 * "stopAbsoluteStock" give null.
	 */
	public static String getFactorSuffix(String factorName) {
		String ret = null;
		if (factorName.endsWith("ProcAll")) {
			ret = "ProcAll";
		} else if (factorName.endsWith("StartVal")) {
			ret = "StartVal";
		} else if (factorName.endsWith("StopVal")) {
			ret = "StopVal";
		} else if (factorName.endsWith("Ex")) {
			ret = "Ex";
		} else if (factorName.endsWith("Lev")) {
			ret = "Lev";
		} else if (factorName.endsWith("Need")) {
			ret = "Need";
		} else if (factorName.endsWith("Dur")) {
			ret = "Dur";
		} else if (factorName.endsWith("AmountInput")) {
			ret = "AmountInput";
		} else if (factorName.endsWith("NotUsedStock")) {
			ret = "NotUsedStock";
		} else if (factorName.endsWith("NotUsedRate")) {
			ret = "NotUsedRate";
		}
		return ret;
	}

	public static Factor getProductionLevelFactor(Producer producer) {
		Factor productionLevelFactor = null;
		// Assumes the producer has a process factor; countProductionLevels returns 0 instead when
		// it does not.
		List producerCauses = producer.getProcessFactor().getCauses();
		for (int i = 0; i < producerCauses.size(); i++) {
			IEdge interaction = (IEdge) producerCauses.get(i);
			if (interaction.getTo() instanceof Factor) {
				Object factorType = interaction.getTo().getProperty("type");
				// Returns the first cause target whose "type" property is "level", or null when
				// there is none.
				if ("level".equals(factorType)) {
					productionLevelFactor = (Factor) interaction.getTo();
					break;
				}
			}
		}
		logger.log(Level.FINE, "the production level for " + producer + " is: " + productionLevelFactor);
		return productionLevelFactor;
	}

	/**
	 * Counts, rather than stops at, every cause of the process factor that targets a factor of
	 * type "level". A producer without a process factor counts 0.
	 */
	public static int countProductionLevels(Producer p) {
		Factor productionLevelFactor = null;
		int count = 0;
		Factor processFactor = p.getProcessFactor();
		if (processFactor == null) {
			return count;
		}
		List producerCauses = processFactor.getCauses();
		for (int i = 0; i < producerCauses.size(); i++) {
			IEdge interaction = (IEdge) producerCauses.get(i);
			if (interaction.getTo() instanceof Factor) {
				Object factorType = interaction.getTo().getProperty("type");
				if ("level".equals(factorType)) {
					count++;
				}
			}
		}
		return count;
	}

}
