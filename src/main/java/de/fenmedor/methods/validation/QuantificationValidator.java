/*
 * Checks the quantitative side of a scenario's model and returns a list of issue elements.
 * validate collects every Factor and Producer of the model and runs the checks in a fixed order:
 * initial values of level factors, factor formulas and their dependencies, then producer formulas.
 * Only when the model has a simulation does it also check the simulation time frame and the input
 * series of input factors. Each check builds its own list, so one factor can appear in several
 * issues. checkFactorFormulas also writes to the model: it stores a parsed term on a factor that
 * has none yet, inside a silent undo transaction.
 */
package de.fenmedor.methods.validation;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.term.ErrorTerm;
import de.fenmedor.methods.term.FormulaException;
import de.fenmedor.methods.term.FormulaGrammar;
import de.fenmedor.methods.term.ProducerFormulaParser;
import de.fenmedor.methods.term.Term;
import de.fenmedor.methods.term.grammar.FormulaParseException;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.DefaultIssueElement;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.undo.UndoTransaction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class QuantificationValidator extends AbstractValidator
{
	private boolean active = true;

	public List validate(Scenario scenario, boolean isSeriouseLevel)
  {
		List validationResultList = new ArrayList();
		List allFactors = scenario.getModel().findElementsByClass(Factor.class);
		// The array is built once and shared by findMissingInitialValues and checkSeries, while
		// checkFactorFormulas iterates the list itself.
		Object[] allFactorArray = allFactors.toArray();
		List producers;
		ISimulation simulation = scenario.getModel().getSimulation();
		
		//add "missing initial values" warning
		validationResultList.addAll(findMissingInitialValues(allFactorArray));
		
		//add "bad formula for factor" warnings
		validationResultList.addAll(checkFactorFormulas(allFactors));
		
		//add "bad formula for producer" warnings
		producers = scenario.getModel().findElementsByClass(Producer.class);
		validationResultList.addAll(checkProducerFormulas(producers));
		
		// add possible warnings about missing time range for series
		if (null != simulation) {
			validationResultList.addAll(checkTimeFrame(simulation,
					scenario));
			validationResultList.addAll(checkSeries(allFactorArray, simulation));
		}
		
		if(!active)
		{
			if(validationResultList.isEmpty())
			{
				active = true;
			}
		}
		
		return validationResultList;
	}
	
	/**
	 * Only factors of type "level" need an initial value. A value that converts to NaN or to an
	 * infinite double counts as missing and becomes an error on that factor.
	 */
	private List findMissingInitialValues(Object[] allFactorArray)
	{
		Double initialVal;
		Factor factor;
		List validationResultList = new ArrayList();
		
		for(int ii = 0; ii < allFactorArray.length; ii++)
		{
			factor = (Factor) allFactorArray[ii];
			
            if("level".equals(factor.getType()))
			{
				initialVal = new Double(factor.getInitialValue());
				
				if(initialVal.isInfinite() || initialVal.isNaN())
				{
					validationResultList.add(
                        new DefaultIssueElement(
                        I18N.get("GUI").getString("QuantificationValidator.missing_initial_value_for_{0}"
                        , factor.toString())
                        , factor
                        , contextManager
                        , "error")
                    );
				}//end.of.if()
			}//end.of.if()
		}
		return validationResultList;
	}
	
	/**
	 * Producers are parsed by the component registered as "ProducerFormulaParsing", which returns
	 * a message string rather than a term. A message other than the localized good-formula text,
	 * or a FormulaException, gives the same bad-formula error with the producer's name and formula
	 * text.
	 */
	private List checkProducerFormulas(List producers)
	{
		Producer producer;
		ProducerFormulaParser producerFormulaParser = (ProducerFormulaParser)componentFactory.findComponent("ProducerFormulaParsing");
		List problems = new ArrayList();
		String parseResultMessage;
		
		for(int ii = 0; ii < producers.size(); ii++)
		{
			producer = (Producer)producers.get(ii);
			
			try
			{
				parseResultMessage = producerFormulaParser
										.parseFormula(producer
														 , producer.getFormulaText()
														 , true
														 , false
				);//end.of.parseFormula
				
				// The result is judged by text comparison, so a formula only counts as good when
				// the parser returns exactly the string that isBadFormula loads from the same
				// "GUI" bundle.
				if(isBadFormula(parseResultMessage))
				{
					problems.add(createProducerIssue(producer));					
				}//end.of.if()
			}
			catch(FormulaException formException)
			{
				
                problems.add(
                new DefaultIssueElement(I18N.get("GUI").getString("QuantificationValidator.bad_formula_{1}_for_{0}"
                , producer.getName()
                , producer.getFormulaText())
                , producer
                , contextManager
                , "error")
                );
			}
		}
		
		return problems;
	}
	
	/**
	 * Checks factors that are computed from a formula: those outside aggregates that are neither
	 * input series nor of type "level". An empty formula is an error. Otherwise the formula is
	 * parsed, and the parsed names are compared with the factor's dependency list in both
	 * directions: names used but not declared, and declared Interaction sources the term never
	 * uses.
	 */
	private List checkFactorFormulas(List allFactors)
	{
		String dependencyHint;
		List dependencies;
		Term term;
		FormulaGrammar formulaGrammar = (FormulaGrammar)componentFactory.findComponent("FormulaParsing");
		List problems = new ArrayList();
		List missingEntries;
		String missingHint;
		String formulaText;
		
		for(Iterator allFactorsIter = allFactors.iterator(); allFactorsIter.hasNext();)
		{
			Factor factor = (Factor) allFactorsIter.next();
			
			//skip factors inside aggregates
			if (factor.getParentElement() instanceof Aggregate)
				continue;
			
			// Factors inside an Aggregate were skipped above, so they are neither parsed nor
			// dependency-checked here; checkSeries can still report them when they are inputs.
			formulaText = factor.getFormulaText();
			
			if(ModelUtilities.isNotInputSeries(factor) && !("level".equals(factor.getType())))
			{
				if(hasEmptyFormula(factor))
				{
					IIssueElement element = new DefaultIssueElement(
						I18N.get("GUI").getString("QuantificationValidator.factor_{0}_has_empty_formula"
						,factor.getName())
						,factor
						,contextManager
						,"error"
					);

					problems.add(element);
				}
				else
				{
					boolean isCompute = ModelUtilities.isNotInputSeries(factor);

					if(!isCompute)
					{
						problems.add(createFormulaIssue(factor));
					}
					else
					{
                       	term = null;
						
						try
						{
							term = formulaGrammar.parseFormula(factor, formulaText);
							
							// An ErrorTerm result is reported the same way as a parse exception
							// below, and continue skips the dependency checks for this factor.
							if(term instanceof ErrorTerm)
							{
								problems.add(createErrorTermIssue(factor, term));
								continue;
							}
							else
							{
								//we are here => term has been parsed successfully
								
								//store the parsed term: no change of the user's, so silent (this thread must not
								//reach the views) and not recorded for undo
								if( (factor.getTerm() == null) && (factor.getStorage() != null))
								{
									// The transaction is opened on the factor's storage, so a
									// factor without storage keeps no term. A term already present
									// is left untouched, so a changed formula does not replace it
									// here.
									UndoTransaction undoTransaction = factor.getStorage().beginSilentTransaction("", false);
									
									try
									{
										factor.setTerm(term);
									}
									catch(Exception ex)
									{
										// If setTerm throws, the transaction is aborted with that
										// exception. end still runs in finally on both paths, so
										// every transaction begun here is closed.
										undoTransaction.abort(ex, "");
									}
									finally
									{
										undoTransaction.end();
									}
								}
							}
							
						}
						catch(FormulaParseException formEx)
						{
							// A parse exception becomes an ErrorTerm that is reported with its
							// tag, and continue skips the dependency checks for this factor.
							term = new ErrorTerm(formEx.getLocalizedMessage());
							problems.add(createErrorTermIssue(factor, term));
							continue;
						}
						
						if( (term != null) && isCompute)
						{
							//check dependencies: both missing or wrong entries are checked
							dependencies = factor.getDependencies();
							// collectNames is given the declared dependencies. Each entry it
							// returns becomes one error that names the entry as absent from this
							// factor's dependencies.
							missingEntries = term.collectNames(dependencies);
							
							for(int ii = 0; ii < missingEntries.size(); ii++)
							{
								missingHint = I18N.get("GUI").getString("QuantificationValidator.factor_{0}"
									+ "_does_not_appear_in_dependencies_in_{1}"
									, missingEntries.get(ii)
									, factor.getName());
								problems.add(
                                    new DefaultIssueElement(missingHint
                                    ,factor
                                    ,contextManager
                                    ,"error"
                                )
                                );
							}//end.of.for(): create and add warnings about wrong dependencies/names
							
							//check that no superfluous dependencies are in place
							for(int ii = 0, size = dependencies.size();  ii < size; ii++)
							{
								Object depToCheck = dependencies.get(ii);
								
								if(depToCheck instanceof Interaction)
								{
									Element2 fromElementOfInteraction =
											((Interaction)depToCheck).getFrom();
									
									if
									(
											(fromElementOfInteraction != null)
											&& 
											! (fromElementOfInteraction.getParentElement() instanceof Aggregate) 
											&&
											(fromElementOfInteraction instanceof Factor)
									)
									{
										Factor fromFactor = (Factor) fromElementOfInteraction;
										
										if(!term.dependsOn(fromFactor))
										{
											dependencyHint = I18N.get("GUI").getString(
												"QuantificationValidator.factor_{0}_does_not_appear_in_{1}"
												, fromFactor.getName()
												, factor.getName());
											
											problems.add(
                                                new DefaultIssueElement(dependencyHint
                                                ,factor
                                                ,contextManager
                                                ,"error"
                                            )
                                            );
										}//end.of.if
									}
								}//end.of.if
							}//end.of.for
						}
					}
				}
			}
		}
		
		return problems;
	}

    /** The issue for a formula that parses to an error term: the factor's name and the term's tag. */
    private IIssueElement createErrorTermIssue(Factor factor, Term term)
	{
		return new DefaultIssueElement(factor.getName() + ": " + term.getTag(), factor, contextManager, "error");
	}

    /**
     * Builds the bad-formula error for a factor. For a factor inside an aggregate, the message
     * names the aggregate and its kind from the "Glossary" bundle. The first matching instanceof
     * test wins, and any other aggregate kind gets an empty kind text. Otherwise the message names
     * the factor itself, with its formula text.
     */
    private IIssueElement createFormulaIssue(Factor factor)
	{
		DefaultIssueElement bodyMessage = null;

		if (factor.getParentElement() instanceof Aggregate) {
			Element2 parentElement = factor.getParentElement();
			String entityStringType = "";

			if (parentElement instanceof Milestone) {
				entityStringType = I18N.get("Glossary").getString("Milestone");
			} else if (parentElement instanceof NonlevelResource) {
				entityStringType = I18N.get("Glossary").getString("NonlevelResource");
			} else if (parentElement instanceof Resource) {
				entityStringType = I18N.get("Glossary").getString("Resource");
			} else if (parentElement instanceof Producer) {
				entityStringType = I18N.get("Glossary").getString("Producer");
			}
			
			bodyMessage = new DefaultIssueElement(
					I18N.get("GUI").getString("QuantificationValidator.bad_formula_{1}_for_aggregate_{2}_with_name_{0}",
							parentElement.getName(),
							factor.getFormulaText(),
							entityStringType),
					factor,
					contextManager,
					"error"
			);
		} else { //factor is not part of an aggregate
			bodyMessage = new DefaultIssueElement(
					I18N.get("GUI").getString("QuantificationValidator.bad_formula_{1}_for_{0}",
							factor.getName(),
							factor.getFormulaText()),
					factor,
					contextManager,
					"error"
			);
		}

		return bodyMessage;
	}

	/**
	 * Returns true unless the message equals an allowed string. The array holds just one entry,
	 * the localized good-formula text, read from the bundle again on every call.
	 */
	private boolean isBadFormula(String parseResultMessage)
	{
		String[] allowed;
		boolean badFormulaToReturn = true;
		
		allowed = new String[]
		{
			I18N.get("GUI").getString("FormulaEditorControl.good_formula")
		};
		
		for(int ii = 0; ii < allowed.length; ii++)
		{
			if(parseResultMessage.equals(allowed[ii]))
			{
				badFormulaToReturn = false;
				break;
			}
		}
		
		return badFormulaToReturn;
	}
	
	private IIssueElement createProducerIssue(Producer producer)
	{
		return new DefaultIssueElement(I18N.get("GUI").getString("QuantificationValidator.bad_formula_{1}_for_{0}", producer.getName(), producer.getFormulaText())
		,producer
		,contextManager
		,"error");
	}
	
	/**
	 * Adds one error on the scenario when the simulation range is unusable: either bound is NaN,
	 * or the start is not below the end. Example: minX 5 and maxX 5 fail the start >= end test.
	 * With time unit "nounit" the message shows the raw doubles "5.0" and "5.0". Otherwise it
	 * shows the model's start and end dates in the day format, not the simulation bounds.
	 */
	private List checkTimeFrame(ISimulation simulation, Scenario scenario)
	{
		double startValue;
		String startText;
		String endText;
		DateFormat format;
		double endValue;
		List validationResultList = new ArrayList();
		IIssueElement warning;
		
		startValue = simulation.getMinX();
		endValue = simulation.getMaxX();
		if (Double.isNaN(startValue) || Double.isNaN(endValue) || startValue >= endValue) {
			Model model = scenario.getModel();
			
			if("nounit".equals(model.getTimeUnit()))
			{
				startText = (new Double(startValue)).toString();
				endText = (new Double(endValue)).toString();
			} else {
				format = DateUtilities.dayFormat;
				startText = format.format(model.getStartDate());
				endText = format.format(model.getEndDate());
			}
			
			warning = new DefaultIssueElement(
				I18N.get("GUI").getString("QuantificationValidator.wrong_time_frame_from_{0}_to_{1}", startText, endText)
				,scenario
				,contextManager
				,"error"
			);
		
			validationResultList.add(warning);
		}
		
		return validationResultList;
	}

	/**
	 * Checks input factors, skipping those with isOlapRead true and those of type "level". An
	 * "inputSeries" factor needs an "input" series that covers the simulation range, unless its
	 * interpolator is "constant". Any other input factor is reported through createFormulaIssue
	 * when its stored term is an ErrorTerm or its formula is empty.
	 */
	private List checkSeries(Object[] allFactorArray, ISimulation simulation)
	{
		double endValue;
		double startValue;
		List validationResultList = new ArrayList();
		boolean isInputSeries;
		Factor factor;
		ChartData dataSeries;
		boolean isConstantOrTermEmptyFactor;
		
		startValue = simulation.getMinX();
		endValue = simulation.getMaxX();
		
		for(int ii = 0; ii < allFactorArray.length; ii++)
		{
			factor = (Factor)allFactorArray[ii];
			
			if(!factor.isOlapRead() && !"level".equals(factor.getType()))
			{
				if( ! (factor.isInput()))
				{
					//do nothing
				}
				else
				{
					isInputSeries = "inputSeries".equals(factor.getFormulaType());
				
					if(isInputSeries)
					{
						dataSeries = factor.getXYSeriesWithType("input");
						
						if(dataSeries == null)
						{
							validationResultList.add(
							new DefaultIssueElement(
							 I18N.get("GUI").getString("QuantificationValidator.no_series_for_{0}"
								,factor.getName())
								,factor
								,contextManager
								,"error"
								)
							);
						}
						else
						{
							
							if("constant".equals(dataSeries.getInterpolator()))
							{
								// A constant interpolator needs no coverage check, so continue
								// goes on to the next factor without comparing ranges.
								continue;
							}
							else
							{
								double minX = dataSeries.getMinX();
								double maxX = dataSeries.getMaxX();
							
								// A series is too short when it starts after the simulation start
								// or ends before its end. Example: simulation 0 to 100 with a
								// series from 5 to 100 gives 5 > 0 and one warning. This is the
								// only issue in this class with level "warning".
								if((minX > startValue) || (maxX < endValue))
								{
									validationResultList.add(
									new DefaultIssueElement(
									 I18N.get("GUI").getString("QuantificationValidator.series_of_{0}_too_short"
									,factor.getName())
									,factor
									,contextManager
									,"warning")
									);
								}
							}
						}//end.of.if	//end of check and create input series issues
					}
					else
					{
						// A factor with no stored term and a non-blank formula is not reported
						// here.
						isConstantOrTermEmptyFactor =
							( (factor.getTerm() instanceof ErrorTerm) || hasEmptyFormula(factor) );

						if(isConstantOrTermEmptyFactor)
						{
							validationResultList.add(createFormulaIssue(factor));
						}
					}//end.of.if() is input series
				}//end.of.if()
			}//end.of.if() isOlapRead
		}//end.of.for()
		
		return validationResultList;
	}
	
	private boolean hasEmptyFormula(Factor factor)
	{
		boolean ret = false;
		String formulaText = factor.getFormulaText();
		
		// True for a null formula text or one that is empty after trim, such as "   ".
		if((formulaText == null) || formulaText.trim().equals(""))
		{
			ret = true;
		}
		
		return ret;
	}
    
    public String getValidatorName() {
        return "quantification";
    }
}
