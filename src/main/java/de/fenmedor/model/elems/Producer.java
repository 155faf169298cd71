/*
 * Models a producer element and writes formula texts for its internal factors, which it finds by
 * its own name plus a suffix such as ProcAll, Proc, Start, Stop or StartInfo. The inner
 * FormulaAttendant builds each text as a string from factor names, from the resources connected to
 * ProcAll and, for shared resources, from the ProcAll factors of other producers with a lower
 * priority number. Producer keeps its resource list in line with the incoming connections of
 * ProcAll and regenerates its own formula text when that list changes. On renaming it rewrites
 * "#name}" references, renames need and duration factors and rebuilds the list. Property setters
 * report changes through handlePropertyChange.
 */
package de.fenmedor.model.elems;

import de.fenmedor.AppUtils;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class Producer extends Aggregate {
    /**
     * One attendant per producer; it holds scratch state (resource groups, nesting index) between
     * the calls of a single formula build, so builds on the same producer must not interleave.
     */
    private FormulaAttendant formulaAttendant = new FormulaAttendant();

    /**
     * Builds the formula texts of the internal factors of this producer.
     */
    private class FormulaAttendant {
        /**
         * Alias of the enclosing producer, so the builders read its name, factors, resources and
         * priority directly.
         */
        private Producer producer = Producer.this;
        // groups of alternative (OR) resources
        private List resourceGroups;
        // highest resource index reached while nesting procallif terms
        private int maxIndex = 0;
        /**
         * Set once createOrFormula descends into a nested term; from then on it lets
         * createOrFormula return an empty buffer when asked to start below maxIndex.
         */
        private boolean nested = false;

        /**
         * Produces if([stock]<= [XStartVal],1,0) for a producer named X: the start flag is 1 while
         * the controlling stock is at or below the start value. It returns an empty text when no
         * stock factor is connected.
         */
        protected String createStartFormula() {
            if (findStockFactor(true) == null) {
                logger.log(Level.FINER, "could not create formula for start");
                return "";
            }
            String stockName = findStockFactor(true).getName();
            StringBuffer sb = new StringBuffer();
            sb.append("if");
            sb.append("(");
            sb.append("[");
            sb.append(stockName);
            sb.append("]");
            sb.append("<= ");
            sb.append("[");
            sb.append(producer.getName());
            sb.append("StartVal");
            sb.append("]");
            sb.append(",");
            sb.append("1");
            sb.append(",");
            sb.append("0");
            sb.append(")");
            return sb.toString();
        }

        /**
         * Produces if([stock]>= [XStopVal],[XStartLev],0): once the stock reaches the stop value
         * it yields the current start level, which createStartInfoFormula then subtracts.
         */
        protected String createStopFormula() {
            if (findStockFactor(true) == null) {
                logger.log(Level.FINER, "could not create formula for stop");
                return "";
            }
            String stockName = findStockFactor(true).getName();
            StringBuffer sb = new StringBuffer();
            sb.append("if");
            sb.append("(");
            sb.append("[");
            sb.append(stockName);
            sb.append("]");
            sb.append(">= ");
            sb.append("[");
            sb.append(producer.getName());
            sb.append("StopVal");
            sb.append("]");
            sb.append(",");
            sb.append("[");
            sb.append(producer.getName());
            sb.append("StartLev");
            sb.append("]");
            sb.append(",");
            sb.append("0");
            sb.append(")");
            return sb.toString();
        }

        /**
         * Produces [XStartLev]-[XStop]+[XStart], the running on/off state: adding Start switches
         * on and subtracting Stop, which equals StartLev at the stop point, brings it back to
         * zero.
         */
        protected String createStartInfoFormula() {
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            sb.append(producer.getName());
            sb.append("StartLev");
            sb.append("]");
            sb.append("-");
            sb.append("[");
            sb.append(producer.getName());
            sb.append("Stop");
            sb.append("]");
            sb.append("+");
            sb.append("[");
            sb.append(producer.getName());
            sb.append("Start");
            sb.append("]");
            return sb.toString();
        }

        /**
         * Proc simply mirrors ProcAll, so all production logic lives in the ProcAll formula.
         */
        protected String createProcessFormula() {
            StringBuffer sb = new StringBuffer();
            String producerName = producer.getName();
            sb.append("[");
            sb.append(producerName);
            sb.append("ProcAll");
            sb.append("]");
            return sb.toString();
        }

        /**
         * find the stock factor which controls start and stop of this producer.
         */
        private Factor findStockFactor(boolean useStart) {
            // Walks the interactions entering the Start factor; the first source that qualifies
            // for the current mode is returned, and null means no stock is connected, which every
            // formula builder treats as "emit empty text".
            for (Iterator it = producer.getStartFactor().getIncoming().iterator(); it.hasNext();) {
                Interaction inter = (Interaction) it.next();
                Factor source = (Factor) inter.getFrom();
                // In stopAbsolute mode only the producer's own stopAbsoluteStock factor counts as
                // the stock; other sources are skipped.
                if (useStart && producer.getStopAbsolute()) {
                    if (source.getName().endsWith("stopAbsoluteStock")) {
                        return source;
                    }
                    continue;
                }
                // Otherwise any source except the StartVal factor is the stock, because StartVal
                // also feeds Start but is a threshold, not a stock.
                if (useStart && source != null) {
                    if (!source.getName().endsWith("StartVal")) {
                        return source;
                    }
                    continue;
                }
                // Reached only when useStart is false or a source is null; then the first
                // level-typed target of the Proc factor's outgoing interactions is returned.
                for (Iterator it2 = producer.getProcessFactor().getOutgoing().iterator(); it2.hasNext();) {
                    Interaction out = (Interaction) it2.next();
                    Factor target = (Factor) out.getTo();
                    if (target != null && "level".equals(target.getType())) {
                        return target;
                    }
                }
            }
            return null;
        }

        /**
         * Stores the OR groups for createMinOrFormula, then builds max(0,if ([XStartInfo] >
         * 0,<amount>, 0)), clamping the result to zero or more and to zero while the producer is
         * off. For example, without resources the text is max(0,if ([XStartInfo] > 0,[XStartInfo],
         * 0)).
         */
        protected String createProcessAllFormula(List groups) {
            this.resourceGroups = groups;
            // With resources the stock name is needed for the fraction and stop-limit terms, so a
            // missing stock yields an empty formula instead of a malformed one.
            if (producer.getResources().size() > 0 && findStockFactor(true) == null) {
                logger.log(Level.FINER, "could not create formula for procall");
                return "";
            }
            boolean hasOr = producer.getHasOr();
            StringBuffer sb = new StringBuffer();
            sb.append("max");
            sb.append("(");
            sb.append("0");
            sb.append(",");
            sb.append(createStartInfoCondition());
            if (producer.getResources().size() > 0) {
                // A stock factor was found above, so this opens the if( closed below.
                sb.append(createFractionCondition());
                // The fraction condition picks the non-integer variant while the stock has a
                // fractional part and the integer variant otherwise; both variants are clamped by
                // limitByStopValue.
                if (!hasOr) {
                    sb.append(limitByStopValue(createAndFormula(false)));
                    sb.append(",");
                    sb.append(limitByStopValue(createAndFormula(true)));
                } else {
                    sb.append(limitByStopValue(createMinOrFormula(false)));
                    sb.append(",");
                    sb.append(limitByStopValue(createMinOrFormula(true)));
                }
                sb.append(")");
            } else {
                sb.append("[");
                sb.append(producer.getStartInfoFactor().getName());
                sb.append("]");
            }
            sb.append(createElseZero());
            sb.append(")");
            return sb.toString();
        }

        /**
         * Wraps a term as if(term+[stock]>[StopVal],[StopVal]-[stock],term), so output never
         * pushes the stock past the stop value; e.g. with stock 8, StopVal 10 and term 5 it yields
         * 2. The factor objects are appended themselves, so their string form is what appears
         * inside the brackets.
         */
        private StringBuffer limitByStopValue(StringBuffer term) {
            StringBuffer sb = new StringBuffer();
            if (findStockFactor(true) == null) {
                return sb;
            }
            sb.append("if");
            sb.append("(");
            sb.append(term);
            sb.append("+");
            sb.append("[");
            // stopAbsolute mode measures against the producer's own stopAbsoluteStock factor
            // rather than the stock found on the Start factor.
            if (producer.getStopAbsolute()) {
                sb.append(producer.getStopAbsoluteStockFactor());
            } else {
                sb.append(findStockFactor(true).getName());
            }
            sb.append("]");
            sb.append(">");
            sb.append("[");
            sb.append(producer.getStopValueFactor());
            sb.append("]");
            sb.append(",");
            sb.append("[");
            sb.append(producer.getStopValueFactor());
            sb.append("]");
            sb.append("-");
            sb.append("[");
            if (producer.getStopAbsolute()) {
                sb.append(producer.getStopAbsoluteStockFactor());
            } else {
                sb.append(findStockFactor(true).getName());
            }
            sb.append("]");
            sb.append(",");
            sb.append(term);
            sb.append(")");
            return sb;
        }

        /**
         * Opens an if that is left unclosed on purpose; createElseZero supplies the matching ",
         * 0)".
         */
        private StringBuffer createStartInfoCondition() {
            StringBuffer sb = new StringBuffer();
            sb.append("if ");
            sb.append("(");
            sb.append("[");
            sb.append(producer.getStartInfoFactor().getName());
            sb.append("]");
            sb.append(" > 0");
            sb.append(",");
            return sb;
        }

        private StringBuffer createElseZero() {
            StringBuffer sb = new StringBuffer();
            sb.append(",");
            sb.append(" 0");
            sb.append(")");
            return sb;
        }

        /**
         * Opens if ([S]-int([S])>0, testing whether stock S has a fractional part (2.5 gives 0.5,
         * so true); the caller appends both branches and the closing parenthesis. Nothing is
         * emitted when no stock exists.
         */
        private StringBuffer createFractionCondition() {
            StringBuffer sb = new StringBuffer();
            Factor stock = findStockFactor(true);
            if (stock != null) {
                String stockName = stock.getName();
                sb.append("if ");
                sb.append("(");
                sb.append("[");
                sb.append(stockName);
                sb.append("]");
                sb.append("-int");
                sb.append("(");
                sb.append("[");
                sb.append(stockName);
                sb.append("]");
                sb.append(")");
                sb.append(">0");
                sb.append(",");
            }
            return sb;
        }

        /**
         * AND combination: the producible amount is the minimum over all resources of
         * available/need/duration, so the scarcest resource limits the output.
         */
        private StringBuffer createAndFormula(boolean useInteger) {
            StringBuffer sb = new StringBuffer();
            sb.append("min");
            sb.append("(");
            List resources = producer.getResources();
            int size = resources.size();
            boolean integerMode = useInteger;
            for (int i = 0; i < size; i++) {
                sb.append(createResourceTerm((Resource) resources.get(i), true, integerMode));
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            return sb;
        }

        /**
         * For OR mode, takes the minimum over groups, where a group of two or more alternatives
         * becomes a nested procallif chain and a single resource becomes a plain term. Empty
         * groups add nothing but still receive a separating comma. maxIndex is reset before and
         * after each group because createOrFormula uses it to count the parentheses it must close.
         */
        private StringBuffer createMinOrFormula(boolean useInteger) {
            maxIndex = 0;
            StringBuffer sb = new StringBuffer();
            sb.append("min");
            sb.append("(");
            for (int i = 0; i < resourceGroups.size(); i++) {
                List group = (List) resourceGroups.get(i);
                if (group.size() > 1) {
                    sb.append(createOrFormula(group, useInteger, 0, 1));
                } else if (group.size() == 1) {
                    sb.append(createSimpleResourceTerm((Resource) group.get(0), useInteger));
                }
                if (i < resourceGroups.size() - 1) {
                    sb.append(",");
                }
                maxIndex = 0;
            }
            sb.append(")");
            return sb;
        }

        /**
         * build nested procallif terms for a group of alternative resources.
         */
        private StringBuffer createOrFormula(List group, boolean useInteger, int start, int depth) {
            StringBuffer sb = new StringBuffer();
            // Once nesting has begun, a call whose start lies below the highest index already
            // emitted returns an empty buffer.
            if (nested && start < maxIndex) {
                logger.log(Level.FINE,
                        "Producer.FormulaAttendant.+createOrFormula.stopGenerateNestedProcallif");
                return sb;
            }
            Resource resource = (Resource) group.get(start);
            sb.append("procallif");
            sb.append("(");
            sb.append("(");
            int i = start;
            // The loop sees at most two positions: i == start writes the condition and the "then"
            // term, and i == start + 1 writes the fallback, unless a nested call takes its place.
            while (i <= start + 1) {
                logger.log(Level.INFO, "createOrFormula: i = " + i + ", depth = " + depth);
                // maxIndex tracks the deepest resource written; when the last resource is reached
                // it sets how many outer procallif calls are still open.
                if (i > maxIndex) {
                    maxIndex = i;
                }
                if (i != start) {
                    resource = (Resource) group.get(start + 1);
                }
                // Both branches produce the same availability/need/duration term; the check only
                // selects which helper does it.
                boolean usesDuration = AggregateUtilities.isNonlevelResource(resource);
                if (usesDuration) {
                    sb.append(createResourceTerm(resource, true, useInteger));
                } else {
                    appendResourceTerm(useInteger, sb, resource);
                }
                sb.append(")");
                if (i == start) {
                    if (useInteger) {
                        sb.append(">= 1");
                    } else {
                        sb.append("> 0");
                    }
                    sb.append(",");
                }
                if (i == start) {
                    if (usesDuration) {
                        sb.append(createResourceTerm(resource, true, useInteger));
                    } else {
                        appendResourceTerm(useInteger, sb, resource);
                    }
                    if (i < group.size() - 1) {
                        sb.append(",");
                    }
                }
                // Continue flat when no deeper nesting is needed: groups of one or two, the
                // fallback position, or the last pair. Otherwise the fallback slot is filled by a
                // recursive procallif starting one resource later.
                if (group.size() <= 2 || i != start || start >= group.size() - 2) {
                    if (i == group.size() - 1) {
                        // Only on the last resource: closes the maxIndex-1 outer procallif calls
                        // that were left open by the nesting.
                        for (int k = 0; k < maxIndex - 1; k++) {
                            sb.append(")");
                        }
                    }
                    i++;
                    continue;
                }
                nested = true;
                start++;
                if (start > maxIndex) {
                    maxIndex = start;
                }
                int nextDepth = depth;
                nextDepth++;
                sb.append(createOrFormula(group, useInteger, start, nextDepth));
                break;
            }
            logger.log(Level.FINE, "Producer: create min or sequence = " + sb);
            return sb;
        }

        private void appendResourceTerm(boolean useInteger, StringBuffer sb, Resource resource) {
            sb.append(createResourceTerm(resource, true, useInteger));
        }

        private StringBuffer createSimpleResourceTerm(Resource resource, boolean useInteger) {
            StringBuffer sb = new StringBuffer();
            sb.append(createResourceTerm(resource, true, useInteger));
            return sb;
        }

        /**
         * Returns int((available)/[need])/[duration]. The int() wrapper is applied only when
         * integer mode is asked for and the need factor itself has its integer flag set. For
         * available 7, need 2 and duration 1 this evaluates to 3 in integer mode and 3.5
         * otherwise. A null resource or one without a level factor yields an empty buffer.
         */
        private StringBuffer createResourceTerm(Resource resource, boolean withDuration, boolean useInteger) {
            StringBuffer sb = new StringBuffer();
            if (resource != null && resource.getLevelFactor() != null) {
                Factor needFactor = resource.getNeedFactor(producer.getName());
                if (needFactor == null) {
                    // Missing need or duration factors are created on the resource as auxiliary
                    // factors, so building a formula can add elements to the model.
                    needFactor = EditingUtilities.createFactor(resource,
                            Resource.createNeedName(resource.getName(), producer.getName()), "auxiliary");
                }
                if (useInteger && needFactor.getUseInteger()) {
                    sb.append("int");
                    sb.append("(");
                }
                sb.append(createAvailableTerm(resource));
                sb.append("/");
                sb.append(createNeedTerm(resource));
                if (useInteger && needFactor.getUseInteger()) {
                    sb.append(")");
                }
                if (withDuration) {
                    sb.append("/");
                    sb.append("[");
                    Factor durationFactor = resource.getDurationFactor(producer.getName());
                    if (durationFactor == null) {
                        durationFactor = EditingUtilities.createFactor(resource,
                                Resource.createDurationName(resource.getName(), producer.getName()), "auxiliary");
                    }
                    sb.append(durationFactor);
                    sb.append("]");
                }
                return sb;
            }
            return sb;
        }

        private StringBuffer createNeedTerm(Resource resource) {
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            sb.append(resource.getNeedFactor(producer.getName()));
            sb.append("]");
            return sb;
        }

        /**
         * Available amount is (<resource level> minus the consumption of producers ranked ahead of
         * this one); milestone resources are taken whole, without deduction.
         */
        private StringBuffer createAvailableTerm(Resource resource) {
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            sb.append("[");
            sb.append(resource.getLevelFactor().getName());
            sb.append("]");
            if (!AggregateUtilities.isMilestoneResource(resource)) {
                sb.append(createPriorityDeduction(resource));
            }
            sb.append(")");
            return sb;
        }

        /**
         * subtract the consumption of producers with a lower priority number.
         */
        private StringBuffer createPriorityDeduction(Resource resource) {
            StringBuffer sb = new StringBuffer();
            List producers = resource.getProducers();
            if (producers.size() <= 1) {
                return sb;
            }
            int ownPriority = producer.getPriority();
            for (Iterator it = producers.iterator(); it.hasNext();) {
                Producer other = (Producer) it.next();
                if (other.getPriority().intValue() < ownPriority) {
                    sb.append("-");
                    sb.append(AggregateUtilities.formatArrowName(resource, other));
                    sb.append("*");
                    sb.append("[");
                    sb.append(other.getProcessAllFactor().getName());
                    sb.append("]");
                    sb.append("*");
                    sb.append("[");
                    sb.append(resource.getNeedFactor(other.getName()));
                    sb.append("]");
                    sb.append("*");
                    sb.append("(");
                    // Non-level resources scale the deduction by the other producer's duration
                    // share; level resources scale it by a share derived from the other producer's
                    // stopAbsolute stock.
                    if (AggregateUtilities.isNonlevelResource(resource)) {
                        sb.append(createDurationShare(resource.getDurationFactor(other.getName()),
                                other.getProcessAllFactor()));
                    } else {
                        sb.append(createStopShare(other.getProcessAllFactor(), other.getStopAbsoluteStockFactor()));
                    }
                    sb.append(")");
                }
            }
            return sb;
        }

        /**
         * Produces if([duration] > 1 and [procall] > 1,1,[duration]): the share is 1 when both
         * exceed one, otherwise the duration value itself.
         */
        private StringBuffer createDurationShare(Factor durationFactor, Factor processAllFactor) {
            StringBuffer sb = new StringBuffer();
            sb.append("if");
            sb.append("(");
            sb.append("[");
            sb.append(durationFactor);
            sb.append("]");
            sb.append(" > 1");
            sb.append(" and ");
            sb.append("[");
            sb.append(processAllFactor);
            sb.append("]");
            sb.append(" > 1");
            sb.append(",");
            sb.append("1");
            sb.append(",");
            sb.append("[");
            sb.append(durationFactor);
            sb.append("]");
            sb.append(")");
            return sb;
        }

        /**
         * Produces if([procall] < 1,(1-([stock] - int([stock])))/[procall],1). For example, stock
         * 2.3 and procall 0.5 give (1-0.3)/0.5 = 1.4, and procall of 1 or more gives 1.
         */
        private StringBuffer createStopShare(Factor processAllFactor, Factor stockFactor) {
            StringBuffer sb = new StringBuffer();
            sb.append("if");
            sb.append("(");
            sb.append("[");
            sb.append(processAllFactor);
            sb.append("]");
            sb.append(" < 1");
            sb.append(",");
            sb.append("(");
            sb.append("1-");
            sb.append("(");
            sb.append("[");
            sb.append(stockFactor);
            sb.append("]");
            sb.append(" - int");
            sb.append("(");
            sb.append("[");
            sb.append(stockFactor);
            sb.append("]");
            sb.append(")");
            sb.append(")");
            sb.append(")");
            sb.append("/");
            sb.append("[");
            sb.append(processAllFactor);
            sb.append("]");
            sb.append(",");
            sb.append("1");
            sb.append(")");
            return sb;
        }
    }

    /**
     * The unit of this producer.
     */
    private String unit = UnitCollection.dimensionlessLabel;
    /**
     * priority of this producer
     */
    private Integer priority;
    /**
     * The formula of this producer.
     */
    private String formulaText = "";
    /**
     * textual description of this producer.
     */
    private String description = "";
    /**
     * plain text variant of textual description of this producer.
     */
    private String plainDescription = "";
    /**
     * If true, resources are combined by OR, else by AND.
     */
    private boolean hasOr = false;
    /**
     * Defaults to true, so the stop formulas use the stopAbsoluteStock factor unless the property
     * is switched off.
     */
    private boolean stopAbsolute = true;

    /**
     * Elements this producer references; setRefs, addRefs and removeRefs keep the back-references
     * in those elements in step with this list.
     */
    private List refs = new ArrayList();

    /**
     * Cached result of buildResourcesList; it is replaced only when a rebuild finds a different
     * list.
     */
    private List resources = new ArrayList();
    /**
     * Marks that the lazy first build in getResources has run, so an empty list does not trigger a
     * rebuild on every call.
     */
    private boolean resourcesBuilt = false;

		private boolean createdByUser=true;

    private Factor productionLevel;

    /**
     * Pairs of property name and flag string, laid over the superclass's map by getPropertyNames.
     */
    protected static final String[] propertyNames = {
        "name", "BCX",
        "description", "CX",
        "unit", "BCX",
        "plainDescription", "CX",
        "externalId", "BCX",
        "priority", "BCX",
        "refs", "BCILX",
        "formulaText", "BCX",
        "stopAbsolute", "BCX",
        "hasOr", "",
        "productionLevel", "",
				"createdByUser", "X",
    };


    public void accept(ElementVisitor2 v) { v.visitProducer(this); }

    /**
     * overrides Aggregate::addElement() to add processAllFactor to
     * processFactor's ProducerPCList
     */
    public void addElement(int index, Element2 f) {
        // Proc and ProcAll factors are registered in the producer list of the factor before
        // insertion; an element with such a name must be a Factor, since it is cast.
        if (f.getName() != null && (f.getName().endsWith("Proc") || f.getName().endsWith("ProcAll"))) {
            ((Factor)f).addToProducerPCList(this);
        }
				super.addElement(index, f);
    }


    public Map getPropertyNames() {
        // Built lazily and cached, so later changes to either property array are not picked up.
        if (propertyNameMap == null) {
            propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyNames);
        }
        return propertyNameMap;
    }

    /**
     * Any property change it receives triggers a full rebuild of the resource list under the
     * current name.
     */
    private final PropertyChangeListener resourcesListener =
        new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent pcEv) {
                    buildResourcesList(null);
                }
            };
    protected PropertyChangeListener getResourcesListener() {
        return resourcesListener;
    }

    public String getDescription() {
        return description;
    }
    public String getUnit() {
        return unit;
    }
    /**
     * The change event carries the value as passed, before blank input is replaced by the
     * dimensionless label, so listeners may see a blank unit while the field holds the label. A
     * null unit fails at trim after it has been stored.
     */
    public void setUnit(String unit) {
        String old_unit = this.unit;
        this.unit = unit;
        handlePropertyChange("unit", old_unit, getUnit());
        if ("".equals(unit.trim())) {
            this.unit = UnitCollection.dimensionlessLabel;
        }
    }
    public void setDescription(String description) {
        String old_desc = this.description;
        this.description = description;
        // The plain-text copy is derived before the event fires; setPlainDescription fires no
        // event of its own.
        setPlainDescription(AppUtils.toPlainText(description));
        handlePropertyChange("description", old_desc, description);
    }

    /** Getter for property plainDescription.
     * @return Value of property plainDescription.
     */
    public String getPlainDescription() {
        return plainDescription;
    }

    /** Setter for property plainDescription.
     * @param plainDescription New value of property plainDescription.
     */
    public void setPlainDescription(String plainDescription) {
        this.plainDescription = plainDescription;
    }

    public void setProductionLevel(Factor l) {
            this.productionLevel = l;
    }

    public Factor getProductionLevel() {
            return this.productionLevel;
    }

    public void setFormulaText(String formulaText) {
        String old = this.formulaText;
        this.formulaText = formulaText;
        handlePropertyChange("formulaText", old, formulaText);
    }

    public String getFormulaText() {
        return formulaText;
    }

    /** if hasOr=true, an alternative (OR) connection between two
     * resources is used, else a AND connection is used.
     */
    public void setHasOr (boolean hasOr) {
        // Fires no change event and does not rebuild formulas; call generateAllFormulas or
        // generateProcessAllFormula afterwards for the new combination to take effect.
        this.hasOr = hasOr;
    }
    public boolean getHasOr () {
        return hasOr;
    }

	    /**
     * generate the formulas of all internal factors.
     */
    public void generateAllFormulas(List sources) {
        // ProcAll is generated first and from the given OR groups. When AppUtils.flagB is set,
        // only Proc and StartInfo are regenerated and the Start, Stop and ProcAll texts are left
        // as they are.
        String newFormula = "";
        if (!AppUtils.flagB) {
            // generate ProcessAll
            newFormula = formulaAttendant.createProcessAllFormula(sources);
            this.getProcessAllFactor().setFormulaText(newFormula);
        }
        // generate Proc
        newFormula = formulaAttendant.createProcessFormula();
        this.getProcessFactor().setFormulaText(newFormula);

        if (!AppUtils.flagB) {
            // generate Start
            newFormula = formulaAttendant.createStartFormula();
            this.getStartFactor().setFormulaText(newFormula);
            // generate Stop
            newFormula = formulaAttendant.createStopFormula();
            this.getStopFactor().setFormulaText(newFormula);
        }
        // generate StartInfo
        newFormula = formulaAttendant.createStartInfoFormula();
        this.getStartInfoFactor().setFormulaText(newFormula);
    }

    /**
     * generate ProcessAll formula
     */
    public void generateProcessAllFormula(List sources) {
        String newFormula = formulaAttendant.createProcessAllFormula(sources);
        logger.log(Level.FINE, getName() + ":, new procall formula = " + newFormula);
        this.getProcessAllFactor().setFormulaText(newFormula);
    }

    /**
     * generate Start formula
     */
    public void generateStartFormula() {
        String newFormula = formulaAttendant.createStartFormula();
        logger.log(Level.FINE, getName() + ":, new start formula = " + newFormula);
        getStartFactor().setFormulaText(newFormula);
    }

    /**
     * generate Stop formula
     */
    public void generateStopFormula() {
        String newFormula = formulaAttendant.createStopFormula();
        logger.log(Level.FINE, getName() + ":, new stop formula = " + newFormula);
        getStopFactor().setFormulaText(newFormula);
    }

    /**
     * update name-dependent attributes of connected resources and
     * their factors.
     */
    public void updateConnectedResources(String oldName) {
        // The rebuild looks up need factors under the old name, because at this point the factors
        // of the resources still carry names built from it.
        buildResourcesList(oldName);
        List rs = getResources();
        String need_name;
        String duration_name;
        for (Iterator it = rs.iterator(); it.hasNext();) {
            Resource r = (Resource) it.next();
            need_name = Resource.createNeedName(r.getName(), getName());
            duration_name = Resource.createDurationName(r.getName(), getName());
            // Need factors exist for listed resources because buildResourcesList admits only
            // those; the duration factor for the old name must exist too, or this fails.
            r.getNeedFactor(oldName).setName(need_name);
            r.getDurationFactor(oldName).setName(duration_name);
            // update formulas
            this.updateMatrixCoefficients(r, oldName, getName());
        }
    }


    /**
     * when name is changed,
     * replace occurrences in matrix coefficients which match the
     * single element in each matrix cell (indices are irrelevant)
     */
    private void updateMatrixCoefficients(Aggregate parent, String oldName, String newName) {
       	// Replaces every "#Old}" in the formula texts of all Factor elements of the parent with
       	// "#New}"; for example, renaming Mill to Press turns "#Mill}" into "#Press}". If the
       	// pattern cannot be compiled, the error is logged and no formula is changed.
       	RE name1 = null;
        String name2 = null;
        String hash = "#";
        try {
            // oldName becomes part of a regular expression, so any regex metacharacters in it take
            // effect; only the closing brace is escaped.
            name1 = new RE(hash + oldName + "\\}");
        } catch (REException ex) {
            logger.log(Level.SEVERE, I18N.get("Errors").getString("Factor.initialize_error"), ex);
            return;
        }
        name2 = hash + newName + "}";

        List factors = parent.getElementsByClass(de.fenmedor.model.elems.Factor.class);
        for (int i = 0; i < factors.size(); i++) {
            Factor factor = (Factor) factors.get(i);
            if (factor != null) {
                factor.setFormulaText(name1.substituteAll(factor.getFormulaText(), name2));
            }
        }
    }

    /**
     * get all resources produced by this producer
     */
    public List getResources() {
        // Builds on first use only when the cached list is empty; later changes must come from
        // explicit rebuild calls or the resources listener.
        if (!resourcesBuilt && (resources == null || resources.size() == 0)) {
            buildResourcesList(null);
            resourcesBuilt = true;
        }
        return resources;
    }

    /**
     * build the resources list:
     * include all resources which have an incoming connection from the ProcAll factor.
     */
    public void buildResourcesList(String oldName) {
        // Without ProcAll or Proc (e.g. before the internal factors exist) the list and formula
        // are left untouched.
        if (this.getProcessAllFactor() == null)
        {
        	return;
        }

        // During a rename the need factors of the resources are still keyed by the old name, so
        // lookups use it.
        String name = (oldName != null) ? oldName : getName();

        List newRes = new ArrayList();
        // all resources except the result resource:
        // look at the incoming connections of the ProcessAll factor
        List incoming = getProcessAllFactor().getIncoming();

        if (this.getProcessFactor() == null){
        	return;
        }

        List outgoing = this.getProcessFactor().getOutgoing();
        Factor resultFactor = null;
        if (outgoing != null && outgoing.size() > 0 && outgoing.get(0) instanceof Interaction) {
            // Der Producer ist schon initialisiert, d.h. hat Verbindungen.
            // Außerdem geht von Proc nur eine Verbindung aus und diese führt
            // zum Resultlevel Resource->Lev.
            Object obj = ((Interaction)outgoing.get(0)).getTo();
            if (obj != null && obj instanceof Factor) {
                Factor result = (Factor)obj;
                resultFactor = result;
            }
        }

        // Iterates a copy, since building formulas can create factors and so change the
        // interactions being read.
        Collection inCopy = new ArrayList(incoming);
        for (Iterator it1 = inCopy.iterator(); it1.hasNext();) {
            Interaction inter = (Interaction) it1.next();
            // from-Element should be a Factor with "Lev", not a Resource
            Element2 source = inter.getFrom();
            if (source != null) {
                // source.name = resource name + "Lev"
                Element2 resource = ((Factor) source).getParentElement();
                // The result level fed by Proc is excluded, and only "Lev" factors whose parent is
                // a Resource that has a need factor for this producer count. The same resource is
                // never added twice.
                if (!source.equals(resultFactor) && resource instanceof Resource) {
                    // avoid duplicate resources
                    if (!newRes.contains(resource) && source.getName().endsWith("Lev")) {
                        // check if resource is actually needed
                        if ((((Resource) resource)).getNeedFactor(name) != null) {
                            newRes.add(resource);
                        }
                    }
                }
            }
        }
        // find out if the resource assignment has changed
        // and in this case update the formula
        String old_formula = "";
        // List equality compares elements in order, so a mere reordering also counts as a change
        // and regenerates the formula.
        if (!newRes.equals(resources)) {
            String newFormula = null;
            if (AppUtils.flagB) {
                newFormula = createProducerFormula(newRes);
            }
            else {
                newFormula = AggregateUtilities.updateProducerFormula(this, resources, newRes);
            }
            // Setting only when the text differs avoids a redundant formulaText change event.
            if (!newFormula.equals(formulaText)) {
            	setFormulaText(newFormula);
            }
            resources = newRes;
        }
    }


    /**
     * createProducerFormula builds an AND formula of the names
     * of the given resources.
     */
    private String createProducerFormula(List activeResources) {
        // Chains names as [A]and([B])and([C]) for A, B, C; a single resource gives [A] and an
        // empty list gives "".
        StringBuffer sb= new StringBuffer();
        String lBracket = "[";
        String rBracket = "]";
        String re;

        for (int i = 0; i < activeResources.size(); i++) {
            Element2 e = (Element2) activeResources.get(i);
            if (i != 0) {
                sb.append("and(");
            }
            re = lBracket + e.getName() + rBracket;
            sb.append(re);
            if (i != 0) {
                sb.append(")");
            }
        }
        return sb.toString();
    }


    public Factor getProcessAllFactor(){
    	return getFactorByName(this.getName()+ "ProcAll");
    }
    public Factor getProcessFactor(){
    	return getFactorByName(this.getName()+ "Proc");
    }
    public Factor getStartFactor(){
    	return getFactorByName(this.getName()+ "Start");
    }
    public Factor getStartLevelFactor(){
    	return getFactorByName(this.getName()+ "StartLev");
    }
    public Factor getStartInfoFactor(){
    	return getFactorByName(this.getName()+ "StartInfo");
    }
    public Factor getStopFactor(){
    	return getFactorByName(this.getName()+ "Stop");
    }
    public Factor getStartValueFactor(){
    	return getFactorByName(this.getName()+ "StartVal");
    }
    public Factor getStopValueFactor(){
    	return getFactorByName(this.getName()+ "StopVal");
    }
    public Factor getStopAbsoluteFlowFactor(){
    	return getFactorByName(this.getName()+ "stopAbsoluteFlow");
    }
    public Factor getStopAbsoluteStockFactor(){
    	return getFactorByName(this.getName()+ "stopAbsoluteStock");
    }

    /**
     * Linear scan over the factors, returning the first exact name match or null; every suffix
     * getter above depends on this.
     */
    private Factor getFactorByName(String name){
    	Collection factors = getFactors();
    	Factor help;
        for (Iterator im = factors.iterator(); im.hasNext();) {
        	help = (Factor) im.next();
        	if (help.getName().equals(name)){
        		return help;
        	}
        }
        return null;
    }

    // java beans property: References
    public List getRefs() {
        return refs;
    }
    /**
     * Back-references are removed from every old entry before the list is replaced and then added
     * to every new entry, so an element kept in both lists ends with one reference. Null input
     * clears the list. Entries must implement INodeSupport.
     */
    public void setRefs(List l) {
        List old = new ArrayList(refs);
        for (Iterator it = refs.iterator(); it.hasNext();) {
            INodeSupport p = (INodeSupport) it.next();
            p.removeReference(this);
        }
        if (l == null) {
            refs.clear();
        } else {
            refs = new ArrayList(l);
        }
        for (Iterator it = refs.iterator(); it.hasNext();) {
            INodeSupport p = (INodeSupport) it.next();
            p.addReference(this);
        }
        handlePropertyChange("refs", old, new ArrayList(refs));
    }
    /**
     * A null element is still stored in the list, but no back-reference is made for it.
     */
    public void addRefs(Element2 el) {
	    List old = new ArrayList();
	    old = new ArrayList(refs);
	    refs.add(el);
	    if (el != null) {
		    ((INodeSupport) el).addReference(this);
	    }
	    handlePropertyChange("refs", old, new ArrayList(refs));
    }
    public void removeRefs(Element2 el) {
	    List old = new ArrayList(refs);
	    refs.remove(el);
	    if (el != null) {
		    ((INodeSupport) el).removeReference(this);
	    }
	    handlePropertyChange("refs", old, new ArrayList(refs));
    }


    /**
     * Gives each internal factor the new name plus its recognised suffix; factors with other names
     * stay unchanged. The stopAbsolute factors are skipped when a child already carries the target
     * name.
     */
    protected void renameInternalFactors(String oldName, String newName) {
        // rename factors
        Collection factors = getFactors();
        for (Iterator im = factors.iterator(); im.hasNext();) {
            Factor help = (Factor) im.next();
            if (help.getName().endsWith("ProcAll")) {
                help.setName(newName + "ProcAll");
            } else
            if (help.getName().endsWith("Proc")) {
                help.setName(newName + "Proc");
            } else
            if (help.getName().endsWith("StartInfo")) {
                help.setName(newName + "StartInfo");
            } else
            if (help.getName().endsWith("StartLev")) {
                help.setName(newName + "StartLev");
            } else
            if (help.getName().endsWith("StartVal")) {
                help.setName(newName + "StartVal");
            } else
            if (help.getName().endsWith("StopVal")) {
                help.setName(newName + "StopVal");
            } else
            if (help.getName().endsWith("Start")) {
                help.setName(newName + "Start");
            } else
            if (help.getName().endsWith("Stop")) {
                help.setName(newName + "Stop");
            } else
            if (help.getName().endsWith("stopAbsoluteFlow")) {
                if (!containsName(newName + "stopAbsoluteFlow")) {
                    // If the new name already exists within children,
                    // we leave the factor's name unchanged.
                    help.setName(newName + "stopAbsoluteFlow");
                }
            } else
            if (help.getName().endsWith("stopAbsoluteStock")) {
                if (!containsName(newName + "stopAbsoluteStock")) {
                    // If the new name already exists within children,
                    // we leave the factor's name unchanged.
                    help.setName(newName + "stopAbsoluteStock");
                }
            }
        }
    }

    /**
     * Checks only direct child elements, by exact name.
     */
    private boolean containsName(String name) {
        boolean containsName = false;

        for (int i = 0; i < this.elements.size(); i++) {
            if (name.equals(((Element2) elements.get(i)).getName())) {
                containsName = true;
                break;
            }
        }
        return containsName;
    }

    /**
     * Returns the first ProcAll outgoing interaction whose target equals the extraction factor of
     * the resource, or null when there is none.
     */
    public Interaction getInternalInteractionToExtraction(Resource r) {
        List out = getProcessAllFactor().getOutgoing();
        Interaction inter = null;
        for (Iterator iter = out.iterator(); iter.hasNext();) {
            inter = (Interaction) iter.next();
            Element2 target = inter.getTo();
            if (target.equals(r.getExtractionFactor())) {
                return inter;
            }
        }
        return null;
    }
    /**
     * setName overrides Element2.setName():
     * update formulas and connected Resources as needed.
     */
    public void setName(String name) {
        // name can't be duplicate in its scope
        if (de.fenmedor.model.util.ModelUtilities.checkDuplicateName(name, this, getProject(), true)) {
            // A name already used in scope is rejected silently; nothing else is updated.
            return;
        }
        String oldName = this.name;
        super.setName(name);
        // update self-related formulas for all Producers:
        // matrix coefficients are built from product name
        this.updateMatrixCoefficients(this, oldName, name);
        Model model = (Model) getAncestorByClass(Model.class);

        if (model != null && !AppUtils.flagA) {
            // update Producer-dependent formulas excluding
            // each producer's own coefficients of column p:
            ProducerGroup pg = model.getProducerGroup();
            if (pg != null) {
                List l = pg.getRefs();
                for (int i = 0; i < l.size(); i++) {
                    // update all formulas of Producers with a higher priority number
                    Producer p = (Producer) l.get(i);
                    Integer tmpPrio = p.getPriority();
                    if (tmpPrio == null || priority == null){
                    	continue;
                    }
                    // Producers with a higher priority number receive this producer's terms in
                    // their availability deductions (see createPriorityDeduction), so their
                    // coefficients must be rewritten as well. Producers lacking a priority are
                    // skipped.
                    if (tmpPrio.intValue() > priority.intValue()) {
                        this.updateMatrixCoefficients(p, oldName, name);
                    }
                }
            }
        }
        // Resource updates run only when ProcAll is found under the new name, i.e. the internal
        // factors already carry it.
        if (this.getProcessAllFactor() != null) {
            updateConnectedResources(oldName);
        }
        // reconfigure resource list etc.
        buildResourcesList(null);
    }

    /**
     * Getter for property priority.
     * @return Value of property priority.
     */
    public Integer getPriority() {
        return this.priority;
    }

    /**
     * Setter for property priority.
     * @param priority New value of property priority.
     */
    public void setPriority(Integer priority) {
        Integer old = this.priority;
        this.priority = priority;
        handlePropertyChange("priority", old, priority);
    }

    /**
     * @return Value of property stopAbsolute.
     */
    public boolean getStopAbsolute() {
        return stopAbsolute;
    }

    /** if stopAbsolute=true, the stopAbsoluteStock factor is used as
     * stock in the stop formulas, else the stock connected to the start factor.
     * @param stopAbsolute the new value
     */
    public void setStopAbsolute(boolean stopAbsolute) {
        // Boolean wrappers are needed because handlePropertyChange takes object values.
        Boolean old = this.stopAbsolute ? Boolean.TRUE : Boolean.FALSE;
        this.stopAbsolute = stopAbsolute;
        handlePropertyChange("stopAbsolute", old, stopAbsolute ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Scans the Proc outputs: a level-typed Factor target is returned at once, while a Resource
     * target only records its level factor and scanning goes on, so the last Resource wins when no
     * level factor appears. Returns null without a Proc factor.
     */
    public Factor getResultLevel(){
    	 Factor resultLevel = null;
         Factor proc = this.getProcessFactor();
         if (proc != null){
             Collection outgoing = new ArrayList(proc.getOutgoing());
             if (! outgoing.isEmpty()){
                 for (Iterator it1 = outgoing.iterator(); it1.hasNext();) {
                	 Interaction i = (Interaction) it1.next();
                	 Element2 target = i.getTo();
                	 if (target instanceof Resource){
                		 resultLevel = ((Resource)target).getLevelFactor();
                	 }
                	 if (target instanceof Factor && "level".equals(((Factor)target).getType())){
                		 return (Factor)target;
                	 }
                 }
             }
         }
         return resultLevel;
    }

    
    public void setCreatedByUser(boolean createdByUser2) {
      this.createdByUser = createdByUser2;		
    }
    
    public boolean getCreatedByUser() {
      return this.createdByUser;		
    }
}
