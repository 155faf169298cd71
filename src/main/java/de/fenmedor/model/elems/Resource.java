package de.fenmedor.model.elems;

import de.fenmedor.AppUtils;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoTransaction;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class Resource extends Aggregate
{
    /**
     * Flat list of property name and flag pairs, merged into the inherited names by
     * getPropertyNames.
     */
    protected static final String[] extraPropertyNames = new String[] {
        "name",  "BCX",
        "externalId", "BCX",
    };

    public Resource()
    {
        super();
    }
    
    @Override
    public void accept( ElementVisitor2 visitor )
    {
        visitor.visitResource( this );
    }
    
    @Override
    public Map getPropertyNames()
    {
        // The merged map is built lazily once and cached for later calls.
        if( propertyNameMap == null )
            propertyNameMap = new OverlayMap( super.getPropertyNames(), extraPropertyNames );
        return propertyNameMap;
    }
    
    /**
     * Extraction formula consists of one clause per producer, joined with "+".
     * @see de.fenmedor.model.util.AggregateUtilities#isNonlevelResource
     */
    public String updateExtractionFormula()
    {
        // Producers are derived from the extraction factor's incoming links, so the formula
        // follows the current wiring.
        List prods = getProducers();
        
        // fail if extraction has no formula interface by any chance..
        if( getExtractionFactor() == null )
            return "";
        
        // With no producers the formula is cleared without an undo transaction, and the method
        // returns the empty string below.
        if( (prods == null) || (prods.size() < 1 ) )
            // clear extraction's formula
            getExtractionFactor().setFormulaText( "" );
        else {
            StringBuffer sb = new StringBuffer();
            
            // foreach producer, create part of formula and paste in together with "+"
            for( int i=0; i<prods.size(); i++ )
            {
                Producer p = (Producer) prods.get(i);
                String clause = createClause4Producer( p );
                sb.append( clause );
                // The "+" goes only between clauses, so two producers give "A+B" with no trailing
                // operator.
                if( i<(prods.size()-1) )
                    sb.append( "+" );
            }
            
            // set and jump out
            UndoTransaction trans = getStorage().createEdit( "setFormula", true );
            try{
                getExtractionFactor().setFormulaText( sb.toString() );
            }catch( Exception mx ){
                trans.rollback( mx, "setFormula" );
            }finally{
                trans.end();
            }
            // The built text is returned even when setting it failed and was only recorded.
            return sb.toString();
        }
        
        // jump out
        return "";
    }
    
    
    /**
     * Builds the clause of one producer:
     * <pre>[need]*[duration]*[processAll]*arrow</pre>
     * The duration part is only added for a non-level resource.
     */
    private String createClause4Producer( Producer producer )
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append( "[" );
        sb.append( createNeedName( getName(), producer.getName() ) );
        sb.append( "]" );
        
        // take duration into account in case of non-levelness
        if( AggregateUtilities.isNonlevelResource( this ))
        {
            sb.append( "*[" );
            sb.append( createDurationName( getName(), producer.getName() ) );
            sb.append( "]" );
        }
        
        sb.append( "*[" );
        sb.append( producer.getProcessAllFactor().getName() );
        sb.append( "]*" );
        // The arrow name closes the clause without brackets, so the result looks like
        // "[need]*[duration]*[processAll]*arrow".
        sb.append( AggregateUtilities.formatArrowName( this, producer ) );
        
        return sb.toString();
    }
    
    /**
     * @return collection of producers that are connected by the extraction factor's
     * incoming links.
     */
    public List getProducers()
    {
        List producers = new ArrayList();
        
        // no extraction factor, no producers
        Factor extr = getExtractionFactor();
        if( extr == null )
            return producers;
        
        Collection links = extr.getIncoming();
        
        // iterate through links
        for( Iterator ite = links.iterator(); ite.hasNext(); ){
            Interaction l = (Interaction) ite.next();
            Element2 from = l.getFrom();
            // Links without a source are skipped.
            if( from == null )
                continue;
            
            // only producers, each one once
            Element2 child = ((Factor)from).getParentElement();
            if( child instanceof Producer ){
                // Several links from the same producer give only one entry, in first-seen order.
                if( producers.contains( child ) == false )
                    producers.add( child );
            }
        }
        
        return producers;
    }
    
    /**
     * @param producerName name of the producer.
     * @return factor with responding name, null, if none found.
     */
    public Factor getNeedFactor( String producerName )
    {
        // Must build the same name as createNeedName, which updateExtractionFormula uses for the
        // clause.
        String needName = getName() + producerName + "Need";
        return getFactorByName( needName );
    }
    
    /**
     * @param producerName name of the producer.
     * @return factor with responding name, null, if none found.
     */
    public Factor getDurationFactor( String producerName )
    {
        String needName = getName() + producerName + "Dur";
        return getFactorByName( needName );
    }
    
    /**
     * @return the factor with name <i>ResourceNameLev</i>.
     */
    public Factor getLevelFactor()
    {
        // A resource named "Water" has the level factor "WaterLev".
        String levelName = getName() + "Lev";
        return getFactorByName( levelName );
    }
    
    /**
     * @return the extraction factor belonging to this resource.
     */
    public Factor getExtractionFactor()
    {
        // A resource named "Water" has the extraction factor "WaterEx".
        String exName = getName() + "Ex";
        return getFactorByName( exName );
    }
    
    /**
     * Exact, case-sensitive match; the first factor with that name wins, and null means none
     * matched.
     */
    protected Factor getFactorByName( String fName )
    {
        Collection cc = getFactors();
        for( Iterator ite = cc.iterator(); ite.hasNext(); ){
            Factor cf = (Factor) ite.next();
            if( cf.getName().equals( fName ) )
                return cf;
        }
        return null;
    }
    
    /**
     * @return collection with resources necessity factors as elements.
     * Is derived from resource facors list, where factors are matched that end with <i>Need</i>.
     */
    public List getNeeds()
    {
        Collection col = getFactors();
        List col2 = new ArrayList();
        for( Iterator iter = col.iterator(); iter.hasNext(); ){
            Factor cf = (Factor) iter.next();
            // Matches any factor whose name ends in "Need", not only those built by
            // createNeedName.
            if( cf.getName().endsWith( "Need" ))
                col2.add( cf );
        }
        return col2;
    }
    
    /**
     * @return collection with resources process duration factors as elements.
     * Is derived from resource facors list, where factors are matched that end with <i>Dur</i>.
     */
    public List getDurations()
    {
        Collection col = getFactors();
        List col2 = new ArrayList();
        for( Iterator iter = col.iterator(); iter.hasNext(); ){
            Factor cf = (Factor) iter.next();
            if( cf.getName().endsWith( "Dur" ))
                col2.add( cf );
        }
        return col2;
    }
    
    /**
     * Renames the need, duration, extraction and level factors from the old
     * to the new name prefix.
     */
    @Override
    protected void renameInternalFactors( String oldPrefix, String newPrefix )
    {
        Collection cc = getFactors();
        for( Iterator ite = cc.iterator(); ite.hasNext(); ){
            Factor cf = (Factor) ite.next();
            // The "Need" suffix is tested before "Ex" and "Lev", so a need factor is never taken
            // for one of those.
            if( cf.getName().endsWith( "Need" ))
            {
                String n = cf.getName();
                // The producer part is what lies between the old prefix and the suffix. With
                // oldPrefix "Water" and the name "WaterPumpNeed", infix is "Pump" and newPrefix
                // "Oil" gives "OilPumpNeed".
                int start = n.indexOf( oldPrefix );
                // The 4 is the length of "Need"; the Dur branch below uses 3 for "Dur".
                String infix = n.substring( start + oldPrefix.length(), n.length()-4 );
                logger.log( Level.INFO, "Resource: renameInternalFactors: " + cf + ", set name = " + newPrefix + infix + "Need" );
                cf.setName( newPrefix + infix + "Need" );
            }else if( cf.getName().endsWith( "Dur" ))
            {
                String n = cf.getName();
                int start = n.indexOf( oldPrefix );
                String infix = n.substring( start + oldPrefix.length(), n.length()-3 );
                logger.log( Level.INFO, "Resource: renameInternalFactors: " + " " + cf + ", set name = " + newPrefix + infix + "Dur" );
                cf.setName( newPrefix + infix + "Dur" );
            }else if( cf.getName().endsWith( "Ex" ))
                cf.setName( newPrefix + "Ex");
            else if( cf.getName().endsWith( "Lev" ))
                cf.setName( newPrefix + "Lev");
        }
    }
    
    /**
     * createNeedName and createDurationName build the names of the need and duration
     * factors from the resource name and the producer name.
     */
    public static String createNeedName( String resourceName, String producerName )
    {
        return resourceName + producerName + "Need";
    }
    
    /**
     * createNeedName and createDurationName build the names of the need and duration
     * factors from the resource name and the producer name.
     */
    public static String createDurationName( String resourceName, String producerName )
    {
        return resourceName + producerName + "Dur";
    }
    
    @Override
    public void setName( String aName )
    {
        // If the duplicate-name check says the change is undone, nothing is renamed.
        boolean undone = ModelUtilities.checkDuplicateName( aName, this, getProject(), true );
        if( undone )
            return;
        
        String old = getName();
        // The name is set before the internal factors are renamed, because the later steps build
        // names from the new name.
        this.name = aName;
        handlePropertyChange( "name", old, this.name );
        
        // rename my internal factors
        renameInternalFactors( old, this.name );
        
        // update all coefficients in formulas for my subfactors
        if( ! AppUtils.matrixUpdateDisabled ){
            updateMatrixCoefficients( this, old, this.name );
            
            // find producers and do also coefficient changes..
            List prods = getProducers();
            for( int i=0; i<prods.size(); i++ )
                updateMatrixCoefficients( (Producer) prods.get( i ), old, this.name );
        }
        
        // declare changes for formulas that reference me
        Scenario scen = (Scenario) getAncestorByClass( Scenario.class );
        // Without an enclosing scenario, no formula references are updated.
        if( scen != null ){
            updateAndOrFormulas( scen, this, old, this.name );
        }
    }
    
    private void updateMatrixCoefficients( Aggregate ag, String oldName, String newName )
    {
        RE pattern = null;
        final String hash = "#";
        try{
            // The old name goes into the pattern as regex source, so characters that are special
            // in regex change what is matched.
            pattern = new RE( "\\{" + oldName + hash );
        }catch( REException rx ){
            logger.log( Level.SEVERE, I18N.get( "Errors" ).getString( "Factor.initialize_error" ), rx );
            return;
        }
        
        // foreach factor: substitute all occurrences
        String newMid = "{" + newName + hash;
        List cc = ag.getElementsByClass(Factor.class);
        for( int i=0; i<cc.size(); i++ ){
            Factor cf = (Factor) cc.get( i );
            if( cf != null ){
                String text = cf.getFormulaText();
                String newText = pattern.substituteAll( text, newMid );
                cf.setFormulaText( newText );
            }
        }
    }
    
    /**
     * Change of my name may cause problems for all references of the old name. Change any occurrences
     * of references in the producers' formulas to <i>newName</i>.
     */
    protected void updateAndOrFormulas( Scenario scen, Resource r, String oldName, String newName )
    {
        logger.log(Level.FINE,
                de.fenmedor.i18n.I18N.get("GUI").getString(
                "ModelUtilities.updateAndOrFormulas.nuName_{0}"), new Object[] {newName});
        // No change is needed when the name stays the same.
        if( oldName.equals( newName ))
            return;
        
        // substitute the reference in the formula of each producer
        List producers = r.getProducers();
        for( int i=0; i<producers.size(); i++ )
        {
            Producer p = (Producer) producers.get( i );
            
            String text = p.getFormulaText();
            logger.log(Level.FINE, "ModelUtilities.updateAndOrFormulas:before = {0}", new Object[] {text});
            
            // substitute with iteration for multiples
            String oldRef = "[" + oldName + "]";
            int oLen = oldRef.length();
            String nuRef = "[" + newName + "]";
            // Replaces every "[old]" one at a time until none remain. If the new reference
            // contains the old one, this loop never ends.
            while( text.contains( oldRef ))
            {
                int start = text.indexOf( oldRef );
                StringBuffer nn = new StringBuffer();
                nn.append( text.substring( 0, start ));
                nn.append( nuRef );
                nn.append( text.substring( start+oLen, text.length() ));
                text = nn.toString();
            }
            
            logger.log(Level.FINE, "ModelUtilities.updateAndOrFormulas:after = {0}", new Object[] {text});
            p.setFormulaText( text );
            
            // rebuild the producer's aggregate formulas
            AggregateUtilities.rebuildAggregateFormulas( p );
        }
    }

    /** Whether the resource may be used up; the resource properties page sets it. Not saved. */
    private Boolean allowWasting = Boolean.FALSE;

    public Boolean getAllowWasting()
    {
        return allowWasting;
    }

    public void setAllowWasting( Boolean allowWasting )
    {
        this.allowWasting = allowWasting;
    }
}
