/*
 * Keeps the colours, texts, show-text flag and cut point for three chart background painters: a
 * plus impact painter, a times impact painter and a quadrant painter. The values sit in fields
 * seeded from the GUI bundle defaults until initialize receives the painters in a map and pushes
 * every field into them. After that, each getter returns the painter's value. The colour, flag and
 * cut point setters read the old value through the getter, store the field, pass the value on to a
 * painter and report the change through handlePropertyChange. getPropertyNames adds the ten
 * editable names to those of the superclass.
 */
package de.fenmedor.gui.tools.impact.properties;

import de.fenmedor.gui.tools.impact.FactorImpactControl;
import de.fenmedor.gui.tools.impact.support.ImpactBackgroundPainter;
import de.fenmedor.gui.tools.impact.support.QuadrantBackgroundPainter;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.elems.DefaultConfiguration;

import java.awt.Color;
import java.util.Map;

/**
 * Holds the colours, texts and cut point of the three chart backgrounds; once painters are
 * attached, the getters read the painters' values.
 */
public class FactorImpactConfiguration extends DefaultConfiguration
{
	// defaults from the GUI resource bundle
	private static final String defaultTopLeftText = I18N.get( "GUI").getString(
			"FactorImpactTool.QuadrantBackground.defaultTopLeftText");

	private static final String defaultTopRightText = I18N.get( "GUI").getString(
			"FactorImpactTool.QuadrantBackground.defaultTopRightText");

	private static final String defaultBottomLeftText = I18N.get( "GUI").getString(
			"FactorImpactTool.QuadrantBackground.defaultBottomLeftText");

	private static final String defaultBottomRightText = I18N.get( "GUI").getString(
			"FactorImpactTool.QuadrantBackground.defaultBottomRightText");

	private static final Color defaultTopLeftColor = I18N.get( "GUI").getColor(
			"FactorImpactTool.QuadrantBackground.defaultTopLeftColor");

	private static final Color defaultTopRightColor = I18N.get( "GUI").getColor(
			"FactorImpactTool.QuadrantBackground.defaultTopRightColor");

	private static final Color defaultBottomLeftColor = I18N.get( "GUI").getColor(
			"FactorImpactTool.QuadrantBackground.defaultBottomLeftColor");

	private static final Color defaultBottomRightColor = I18N.get( "GUI").getColor(
			"FactorImpactTool.QuadrantBackground.defaultBottomRightColor");

	/**
	 * Read from the bundle as a boolean and used as the starting value of quadrantShowText.
	 */
	private static final boolean defaultShowText = I18N.get( "GUI").getBoolean(
			"FactorImpactTool.QuadrantBackground.defaultShowText");

	/**
	 * Read as a double; initialize hands it to the quadrant painter as its cross value.
	 */
	private static final double defaultCutPoint = I18N.get( "GUI").getDouble(
			"FactorImpactTool.QuadrantBackground.defaultCutPoint");

	private static final Color defaultPlusPositiveColor = I18N.get( "GUI").getColor(
			"FactorImpactTool.ImpactPlusRBBackground.defaultPositiveColor");

	private static final Color defaultPlusNegativeColor = I18N.get( "GUI").getColor(
			"FactorImpactTool.ImpactPlusRBBackground.defaultNegativeColor");

	private static final Color defaultTimesPositiveColor = I18N.get( "GUI").getColor(
			"FactorImpactTool.ImpactTimesRBBackground.defaultPositiveColor");

	private static final Color defaultTimesNegativeColor = I18N.get( "GUI").getColor(
			"FactorImpactTool.ImpactTimesRBBackground.defaultNegativeColor");

	/**
	 * The properties available for modfication
	 */
	private static final String[] propertyNames =
	{ "quadrantTopLeftColor", "BCX", "quadrantTopRightColor", "BCX", "quadrantBottomRightColor",
			"BCX", "quadrantBottomLeftColor", "BCX", "quadrantShowText", "BCX", "quadrantCutPoint",
			"BCX", "impactPlusNegativeColor", "BCX", "impactPlusPositiveColor", "BCX",
			"impactTimesNegativeColor", "BCX", "impactTimesPositiveColor", "BCX"};

	/**
	 * Backgroundpainter
	 */
	private ImpactBackgroundPainter timesBackground;

	private ImpactBackgroundPainter plusBackground;

	/**
	 * Stays null until initialize runs; every getter and setter chooses between painter and field
	 * based on whether its painter reference is null.
	 */
	private QuadrantBackgroundPainter quadrantBackground;

	/**
	 * Properties
	 */
	private Color topLeftColor = defaultTopLeftColor;

	private Color topRightColor = defaultTopRightColor;

	private Color bottomLeftColor = defaultBottomLeftColor;

	private Color bottomRightColor = defaultBottomRightColor;

	private String topLeftText = defaultTopLeftText;

	private String topRightText = defaultTopRightText;

	private String bottomLeftText = defaultBottomLeftText;

	private String bottomRightText = defaultBottomRightText;

	/**
	 * Copied into the painter by initialize; once that has run, getQuadrantShowText returns the
	 * painter's flag instead of this field.
	 */
	private boolean quadrantShowText = defaultShowText;

	private double quadrantCutPoint = defaultCutPoint;

	private Color timesPositiveColor = defaultTimesPositiveColor;

	private Color timesNegativeColor = defaultTimesNegativeColor;

	private Color plusPositiveColor = defaultPlusPositiveColor;

	private Color plusNegativeColor = defaultPlusNegativeColor;


	/**
	 * Creates a configuration without a target control.
	 */
	public FactorImpactConfiguration()
	{
		// Without a target no painters are attached, so the getters return the stored field
		// values.
		super( null);
	}


	/**
	 * Constructor.
	 * 
	 * @param target
	 * @param backgrounds
	 */
	public FactorImpactConfiguration( FactorImpactControl target, Map backgrounds)
	{
		// The superclass receives the control this configuration belongs to; the no-argument
		// constructor passes null instead.
		super( target);
		// The constructor needs all three painters in the map; a missing key ends in a
		// NullPointerException on the first setter call.
		initialize( backgrounds);
	}


	/**
	 * Initializes the current target by the visual <code>backgrounds</code> given.
	 * 
	 * @param backgrounds
	 */
	public void initialize( Map backgrounds)
	{
		// plus background
		plusBackground = (ImpactBackgroundPainter) backgrounds.get( "FactorImpactTool.ImpactPlusRBBackground");
		// The painters receive the current field values, so values stored by setters before
		// initialize carry over; on a fresh object these are the bundle defaults.
		plusBackground.setPositiveColor( plusPositiveColor);
		plusBackground.setNegativeColor( plusNegativeColor);

		// times background
		timesBackground = (ImpactBackgroundPainter) backgrounds.get( "FactorImpactTool.ImpactTimesRBBackground");
		// The map keys match the prefixes of the resource keys used for the defaults; a value of
		// the wrong painter type fails the cast.
		timesBackground.setPositiveColor( timesPositiveColor);
		timesBackground.setNegativeColor( timesNegativeColor);

		// quadrant background
		quadrantBackground = (QuadrantBackgroundPainter) backgrounds.get( "FactorImpactTool.QuadrantBackground");
		quadrantBackground.setTopLeftColor( topLeftColor);
		quadrantBackground.setTopRightColor( topRightColor);
		quadrantBackground.setBottomLeftColor( bottomLeftColor);
		quadrantBackground.setBottomRightColor( bottomRightColor);
		// These texts are always the bundle defaults, since no code here reassigns the text
		// fields.
		quadrantBackground.setTopLeftText( topLeftText);
		quadrantBackground.setTopRightText( topRightText);
		quadrantBackground.setBottomLeftText( bottomLeftText);
		quadrantBackground.setBottomRightText( bottomRightText);
		quadrantBackground.setShowText( quadrantShowText);
		quadrantBackground.setCrossValue( quadrantCutPoint);
	}


	@Override
	public Map getPropertyNames()
	{
		// The merged map is built once and reused on later calls.
		if ( cachedPropertyNames == null)
		{
			// propertyNames has 20 entries: the ten editable property names, each followed by the
			// same marker string. They are passed into an OverlayMap together with the superclass
			// map.
			cachedPropertyNames = new OverlayMap( super.getPropertyNames(), propertyNames);
		}
		return cachedPropertyNames;
	}


	/*
	 * ============================================================================================= Custom Getters and
	 * Setters
	 * =============================================================================================
	 */
	public Color getImpactPlusNegativeColor()
	{
		// The painter is read first, so a colour changed directly on the painter shows up here,
		// while the field keeps the value from the last setter call.
		if ( plusBackground != null) return plusBackground.getNegativeColor();
		else return plusNegativeColor;
	}


	public void setImpactPlusNegativeColor( Color impactPlusNegativeColor)
	{
		// The old value is read before the field changes, so the change event carries the
		// painter's previous value whenever a painter is attached.
		Color oldValue = getImpactPlusNegativeColor();
		plusNegativeColor = impactPlusNegativeColor;
		// The painter is updated before the event fires, so a listener that reads the getter
		// already sees the new colour.
		if ( plusBackground != null) plusBackground.setNegativeColor( impactPlusNegativeColor);
		handlePropertyChange( "impactPlusNegativeColor", oldValue, plusNegativeColor);
	}


	public Color getImpactPlusPositiveColor()
	{
		if ( plusBackground != null) return plusBackground.getPositiveColor();
		else return plusPositiveColor;
	}


	public void setImpactPlusPositiveColor( Color impactPlusPositiveColor)
	{
		// Example: with the plus painter attached and holding red, setting blue reads red as the
		// old value, stores blue in the field and the painter, and reports a change from red to
		// blue.
		Color oldValue = getImpactPlusPositiveColor();
		plusPositiveColor = impactPlusPositiveColor;
		if ( plusBackground != null) plusBackground.setPositiveColor( impactPlusPositiveColor);
		handlePropertyChange( "impactPlusPositiveColor", oldValue, plusPositiveColor);
	}


	public Color getImpactTimesNegativeColor()
	{
		// Reads the times painter, so this value follows that painter and not the plus one.
		if ( timesBackground != null) return timesBackground.getNegativeColor();
		else return timesNegativeColor;
	}


	public void setImpactTimesNegativeColor( Color impactTimesNegativeColor)
	{
		Color oldValue = getImpactTimesNegativeColor();
		timesNegativeColor = impactTimesNegativeColor;
		if ( plusBackground != null) timesBackground.setNegativeColor( impactTimesNegativeColor);
		handlePropertyChange( "impactTimesNegativeColor", oldValue, timesNegativeColor);
	}


	public Color getImpactTimesPositiveColor()
	{
		if ( timesBackground != null) return timesBackground.getPositiveColor();
		else return timesPositiveColor;
	}


	public void setImpactTimesPositiveColor( Color impactTimesPositiveColor)
	{
		Color oldValue = getImpactTimesPositiveColor();
		timesPositiveColor = impactTimesPositiveColor;
		if ( plusBackground != null) timesBackground.setPositiveColor( impactTimesPositiveColor);
		handlePropertyChange( "impactTimesPositiveColor", oldValue, timesPositiveColor);
	}


	public Color getQuadrantBottomLeftColor()
	{
		if ( quadrantBackground != null) return quadrantBackground.getBottomLeftColor();
		else return bottomLeftColor;
	}


	public void setQuadrantBottomLeftColor( Color quadrantBottomLeftColor)
	{
		Color oldValue = getQuadrantBottomLeftColor();
		bottomLeftColor = quadrantBottomLeftColor;
		if ( quadrantBackground != null) quadrantBackground.setBottomLeftColor( quadrantBottomLeftColor);
		handlePropertyChange( "quadrantBottomLeftColor", oldValue, bottomLeftColor);
	}


	public String getQuadrantBottomLeftText()
	{
		// Returns the painter's text, which initialize set from the bundle default; the empty text
		// setters never change it.
		if ( quadrantBackground != null) return quadrantBackground.getBottomLeftText();
		else return bottomLeftText;
	}


	/**
	 * Setting the corner texts has no effect; these texts stay at the bundle defaults.
	 */
	public void setQuadrantBottomLeftText( String QuadrantBottomLeftText)
	{}


	public Color getQuadrantBottomRightColor()
	{
		if ( quadrantBackground != null) return quadrantBackground.getBottomRightColor();
		else return bottomRightColor;
	}


	public void setQuadrantBottomRightColor( Color quadrantBottomRightColor)
	{
		Color oldValue = getQuadrantBottomRightColor();
		bottomRightColor = quadrantBottomRightColor;
		if ( quadrantBackground != null) quadrantBackground.setBottomRightColor( quadrantBottomRightColor);
		handlePropertyChange( "quadrantBottomRightColor", oldValue, bottomRightColor);
	}


	public String getQuadrantBottomRightText()
	{
		if ( quadrantBackground != null) return quadrantBackground.getBottomRightText();
		else return bottomRightText;
	}


	public void setQuadrantBottomRightText( String QuadrantBottomRightText)
	{}


	public boolean getQuadrantShowText()
	{
		if ( quadrantBackground != null) return quadrantBackground.isShowText();
		else return quadrantShowText;
	}


	public void setQuadrantShowText( boolean quadrantShowText)
	{
		boolean oldValue = getQuadrantShowText();
		this.quadrantShowText = quadrantShowText;
		if ( quadrantBackground != null) quadrantBackground.setShowText( quadrantShowText);
		handlePropertyChange( "quadrantShowText", oldValue, quadrantShowText);

	}


	public double getQuadrantCutPoint()
	{
		if ( quadrantBackground != null) return quadrantBackground.getCrossValue();
		else return quadrantCutPoint;
	}


	public void setQuadrantCutPoint( double quadrantCutPoint)
	{
		// The cut point is passed to the painter as its cross value, which decides where the
		// quadrants meet.
		double oldValue = getQuadrantCutPoint();
		// Example: with no painter attached and the default cut point in place,
		// setQuadrantCutPoint(2.5) reports the default as the old value and 2.5 as the new one,
		// and a later initialize passes 2.5 to the painter.
		this.quadrantCutPoint = quadrantCutPoint;
		if ( quadrantBackground != null) quadrantBackground.setCrossValue( quadrantCutPoint);
		handlePropertyChange( "quadrantCutPoint", oldValue, quadrantCutPoint);
	}


	public Color getQuadrantTopLeftColor()
	{
		if ( quadrantBackground != null) return quadrantBackground.getTopLeftColor();
		else return topLeftColor;
	}


	public void setQuadrantTopLeftColor( Color quadrantTopLeftColor)
	{
		Color oldValue = getQuadrantTopLeftColor();
		topLeftColor = quadrantTopLeftColor;
		if ( quadrantBackground != null) quadrantBackground.setTopLeftColor( quadrantTopLeftColor);
		handlePropertyChange( "quadrantTopLeftColor", oldValue, topLeftColor);
	}


	public String getQuadrantTopLeftText()
	{
		if ( quadrantBackground != null) return quadrantBackground.getTopLeftText();
		else return topLeftText;
	}


	public void setQuadrantTopLeftText( String QuadrantTopLeftText)
	{}


	public Color getQuadrantTopRightColor()
	{
		if ( quadrantBackground != null) return quadrantBackground.getTopRightColor();
		else return topRightColor;
	}


	public void setQuadrantTopRightColor( Color quadrantTopRightColor)
	{
		Color oldValue = getQuadrantTopRightColor();
		topRightColor = quadrantTopRightColor;
		if ( quadrantBackground != null) quadrantBackground.setTopRightColor( quadrantTopRightColor);
		handlePropertyChange( "quadrantTopRightColor", oldValue, topRightColor);
	}


	public String getQuadrantTopRightText()
	{
		if ( quadrantBackground != null) return quadrantBackground.getTopRightText();
		else return topRightText;
	}


	/**
	 * Like the other text setters, this drops its argument and sends no change event.
	 */
	public void setQuadrantTopRightText( String QuadrantTopRightText)
	{}
}
