/*
 * Holds the display settings of the factor impact tool: four quadrant colors and labels, a
 * label-visibility flag, a cut point, the colors of two gradient painters, and a list of selected
 * elements. Until initialize is called, the values live only in this object's fields. initialize
 * takes three painters from an adapter map and copies the field values into them. After that the
 * getters read from the painters, and a setter stores the field, writes the painter when one is
 * bound, and fires a property change whose old value was read through the getter.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.impact.FactorImpactControl;
import de.fenmedor.gui.tools.impact.support.ValueGradientPainter;
import de.fenmedor.gui.tools.impact.support.QuadrantBackgroundPainter;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FactorImpactConfiguration extends DefaultConfiguration {
	/**
	 * Defaults are read once from the GUI resource bundle when the class loads; every new instance
	 * starts from these values.
	 */
	private static final String DEFAULT_TOP_LEFT_TEXT = I18N.get("GUI").getString("FactorImpactTool.QuadrantBackground.defaultTopLeftText");
	private static final String DEFAULT_TOP_RIGHT_TEXT = I18N.get("GUI").getString("FactorImpactTool.QuadrantBackground.defaultTopRightText");
	private static final String DEFAULT_BOTTOM_LEFT_TEXT = I18N.get("GUI").getString("FactorImpactTool.QuadrantBackground.defaultBottomLeftText");
	private static final String DEFAULT_BOTTOM_RIGHT_TEXT = I18N.get("GUI").getString("FactorImpactTool.QuadrantBackground.defaultBottomRightText");
	private static final Color DEFAULT_TOP_LEFT_COLOR = I18N.get("GUI").getColor("FactorImpactTool.QuadrantBackground.defaultTopLeftColor");
	private static final Color DEFAULT_TOP_RIGHT_COLOR = I18N.get("GUI").getColor("FactorImpactTool.QuadrantBackground.defaultTopRightColor");
	private static final Color DEFAULT_BOTTOM_LEFT_COLOR = I18N.get("GUI").getColor("FactorImpactTool.QuadrantBackground.defaultBottomLeftColor");
	private static final Color DEFAULT_BOTTOM_RIGHT_COLOR = I18N.get("GUI").getColor("FactorImpactTool.QuadrantBackground.defaultBottomRightColor");
	private static final boolean DEFAULT_SHOW_TEXT = I18N.get("GUI").getBoolean("FactorImpactTool.QuadrantBackground.defaultShowText");
	private static final double DEFAULT_CUT_POINT = I18N.get("GUI").getDouble("FactorImpactTool.QuadrantBackground.defaultCutPoint");
	private static final Color DEFAULT_IMPACT_PLUS_POSITIVE_COLOR = I18N.get("GUI").getColor("FactorImpactTool.ImpactPlusRBBackground.defaultPositiveColor");
	private static final Color DEFAULT_IMPACT_PLUS_NEGATIVE_COLOR = I18N.get("GUI").getColor("FactorImpactTool.ImpactPlusRBBackground.defaultNegativeColor");
	private static final Color DEFAULT_IMPACT_TIMES_POSITIVE_COLOR = I18N.get("GUI").getColor("FactorImpactTool.ImpactTimesRBBackground.defaultPositiveColor");
	private static final Color DEFAULT_IMPACT_TIMES_NEGATIVE_COLOR = I18N.get("GUI").getColor("FactorImpactTool.ImpactTimesRBBackground.defaultNegativeColor");

	/**
	 * Name/flag pairs laid over the parent's property names; each name matches the one passed to
	 * handlePropertyChange by the setter of that property.
	 */
	private static final String[] PROPERTY_NAMES = {
			"quadrantTopLeftColor", "BCX",
			"quadrantTopRightColor", "BCX",
			"quadrantBottomRightColor", "BCX",
			"quadrantBottomLeftColor", "BCX",
			"quadrantShowText", "BCX",
			"quadrantCutPoint", "BCX",
			"impactPlusNegativeColor", "BCX",
			"impactPlusPositiveColor", "BCX",
			"impactTimesNegativeColor", "BCX",
			"impactTimesPositiveColor", "BCX",
			"quadrantTopLeftText", "BCX",
			"quadrantTopRightText", "BCX",
			"quadrantBottomLeftText", "BCX",
			"quadrantBottomRightText", "BCX",
			"selection", "BCILX"
	};

	/**
	 * These stay null until initialize runs; while they are null, the getters answer from the
	 * plain fields below.
	 */
	private ValueGradientPainter impactTimesBackground;
	private ValueGradientPainter impactPlusBackground;
	private QuadrantBackgroundPainter quadrantBackground;

	private Color quadrantTopLeftColor = DEFAULT_TOP_LEFT_COLOR;
	private Color quadrantTopRightColor = DEFAULT_TOP_RIGHT_COLOR;
	private Color quadrantBottomLeftColor = DEFAULT_BOTTOM_LEFT_COLOR;
	private Color quadrantBottomRightColor = DEFAULT_BOTTOM_RIGHT_COLOR;

	private String quadrantTopLeftText = DEFAULT_TOP_LEFT_TEXT;
	private String quadrantTopRightText = DEFAULT_TOP_RIGHT_TEXT;
	private String quadrantBottomLeftText = DEFAULT_BOTTOM_LEFT_TEXT;
	private String quadrantBottomRightText = DEFAULT_BOTTOM_RIGHT_TEXT;
	private boolean quadrantShowText = DEFAULT_SHOW_TEXT;

	private double quadrantCutPoint = DEFAULT_CUT_POINT;

	private Color impactTimesPositiveColor = DEFAULT_IMPACT_TIMES_POSITIVE_COLOR;
	private Color impactTimesNegativeColor = DEFAULT_IMPACT_TIMES_NEGATIVE_COLOR;
	private Color impactPlusPositiveColor = DEFAULT_IMPACT_PLUS_POSITIVE_COLOR;
	private Color impactPlusNegativeColor = DEFAULT_IMPACT_PLUS_NEGATIVE_COLOR;
	/**
	 * Holds Element2 entries; getSelection hands out this list itself, not a copy.
	 */
	private List selection = new ArrayList();

	/**
	 * Passes a null control and does not call initialize, so no painter is bound and the object
	 * works only on its fields.
	 */
	public FactorImpactConfiguration() {
		super(null);
	}

	@Override
	public void accept(ElementVisitor2 v) {
		v.visitFactorImpactConfiguration(this);
	}

	/**
	 * Binds the painters at once, so the defaults above are pushed to them before the first getter
	 * is called.
	 */
	public FactorImpactConfiguration(FactorImpactControl ctrl, Map adapters) {
		super(ctrl);
		this.initialize(adapters);
	}

	/**
	 * The map must hold all three keys with painters of the right type: a missing key leaves a
	 * null that throws at the first setter call, and a wrong type throws ClassCastException. Field
	 * values are pushed into the painters, so values set before this call carry over.
	 */
	public void initialize(Map adapters) {
		//
		// Fetch the adapters and pass the stored values on to them
		// ---------------------------------------------------------
		impactPlusBackground = (ValueGradientPainter) adapters.get("FactorImpactTool.ImpactPlusRBBackground");
		impactPlusBackground.setPositiveColor(impactPlusPositiveColor);
		impactPlusBackground.setNegativeColor(impactPlusNegativeColor);

		impactTimesBackground = (ValueGradientPainter) adapters.get("FactorImpactTool.ImpactTimesRBBackground");
		impactTimesBackground.setPositiveColor(impactTimesPositiveColor);
		impactTimesBackground.setNegativeColor(impactTimesNegativeColor);

		// One painter serves all quadrant settings: the four colors, the four labels, the label
		// visibility and the split value taken from quadrantCutPoint.
		quadrantBackground = (QuadrantBackgroundPainter) adapters.get("FactorImpactTool.QuadrantBackground");
		quadrantBackground.setLeftTopColor(quadrantTopLeftColor);
		quadrantBackground.setRightTopColor(quadrantTopRightColor);
		quadrantBackground.setLeftBottomColor(quadrantBottomLeftColor);
		quadrantBackground.setRightBottomColor(quadrantBottomRightColor);

		quadrantBackground.setTopLeftText(quadrantTopLeftText);
		quadrantBackground.setTopRightText(quadrantTopRightText);
		quadrantBackground.setBottomLeftText(quadrantBottomLeftText);
		quadrantBackground.setBottomRightText(quadrantBottomRightText);

		quadrantBackground.setLabelsVisible(quadrantShowText);
		quadrantBackground.setSplitValue(quadrantCutPoint);

	}

	/**
	 * Built on the first call and cached in the inherited propertyNameMap, so later changes to the
	 * parent's names are not picked up.
	 */
	@Override
	public Map getPropertyNames() {
		if (propertyNameMap == null)
			propertyNameMap = new OverlayMap(super.getPropertyNames(), PROPERTY_NAMES);

		return propertyNameMap;
	}

	/**
	 * Once a painter is bound, it is the source of truth, because the UI may change it directly;
	 * the field keeps the last value set through this object.
	 */
	public Color getImpactPlusNegativeColor() {
		if (impactPlusBackground != null)
			return impactPlusBackground.getNegativeColor();
		return impactPlusNegativeColor;
	}

	public void setImpactPlusNegativeColor(Color impactPlusNegativeColor) {
		// The old value is taken before the field changes, so the event shows what the painter was
		// showing, even if the painter was changed outside this class.
		Color old = this.getImpactPlusNegativeColor();
		this.impactPlusNegativeColor = impactPlusNegativeColor;
		if (impactPlusBackground != null)
			impactPlusBackground.setNegativeColor(impactPlusNegativeColor);
		handlePropertyChange("impactPlusNegativeColor", old, impactPlusNegativeColor);
	}

	public Color getImpactPlusPositiveColor() {
		if (impactPlusBackground != null)
			return impactPlusBackground.getPositiveColor();
		return impactPlusPositiveColor;
	}

	public void setImpactPlusPositiveColor(Color impactPlusPositiveColor) {
		Color old = this.getImpactPlusPositiveColor();
		this.impactPlusPositiveColor = impactPlusPositiveColor;
		if (impactPlusBackground != null)
			impactPlusBackground.setPositiveColor(impactPlusPositiveColor);
		handlePropertyChange("impactPlusPositiveColor", old, impactPlusPositiveColor);
	}

	public Color getImpactTimesNegativeColor() {
		if (impactTimesBackground != null)
			return impactTimesBackground.getNegativeColor();

		return impactTimesNegativeColor;
	}

	public void setImpactTimesNegativeColor(Color impactTimesNegativeColor) {
		Color old = this.getImpactTimesNegativeColor();
		this.impactTimesNegativeColor = impactTimesNegativeColor;
		if (impactPlusBackground != null)
			impactTimesBackground.setNegativeColor(impactTimesNegativeColor);

		handlePropertyChange("impactTimesNegativeColor", old, impactTimesNegativeColor);
	}

	public Color getImpactTimesPositiveColor() {
		if (impactTimesBackground != null)
			return impactTimesBackground.getPositiveColor();

		return impactTimesPositiveColor;
	}

	public void setImpactTimesPositiveColor(Color impactTimesPositiveColor) {
		Color old = this.getImpactTimesPositiveColor();
		this.impactTimesPositiveColor = impactTimesPositiveColor;
		if (impactPlusBackground != null)
			impactTimesBackground.setPositiveColor(impactTimesPositiveColor);

		handlePropertyChange("impactTimesPositiveColor", old, impactTimesPositiveColor);
	}

	public Color getQuadrantBottomLeftColor() {
		if (quadrantBackground != null) {
			return quadrantBackground.getLeftBottomColor();
		}
		return quadrantBottomLeftColor;
	}

	/**
	 * For example, if the painter shows red and blue is passed in, the field and the painter both
	 * become blue and the event carries red to blue.
	 */
	public void setQuadrantBottomLeftColor(Color quadrantBottomLeftColor) {
		Color old = this.getQuadrantBottomLeftColor();
		this.quadrantBottomLeftColor = quadrantBottomLeftColor;
		if (quadrantBackground != null)
			quadrantBackground.setLeftBottomColor(quadrantBottomLeftColor);

		handlePropertyChange("quadrantBottomLeftColor", old, quadrantBottomLeftColor);
	}

	public String getQuadrantBottomLeftText() {
		if (quadrantBackground != null)
			return quadrantBackground.getBottomLeftText();
		return quadrantBottomLeftText;
	}

	public void setQuadrantBottomLeftText(String quadrantBottomLeftText) {
		String old = this.getQuadrantBottomLeftText();
		this.quadrantBottomLeftText = quadrantBottomLeftText;
		if (quadrantBackground != null)
			quadrantBackground.setBottomLeftText(quadrantBottomLeftText);

		handlePropertyChange("quadrantBottomLeftText", old, quadrantBottomLeftText);
	}

	public Color getQuadrantBottomRightColor() {
		if (quadrantBackground != null)
			return quadrantBackground.getRightBottomColor();
		return quadrantBottomRightColor;
	}

	public void setQuadrantBottomRightColor(Color quadrantBottomRightColor) {
		Color old = this.getQuadrantBottomRightColor();
		this.quadrantBottomRightColor = quadrantBottomRightColor;
		if (quadrantBackground != null)
			quadrantBackground.setRightBottomColor(quadrantBottomRightColor);

		handlePropertyChange("quadrantBottomRightColor", old, quadrantBottomRightColor);
	}

	public String getQuadrantBottomRightText() {
		if (quadrantBackground != null)
			return quadrantBackground.getBottomRightText();
		return quadrantBottomRightText;
	}

	public void setQuadrantBottomRightText(String quadrantBottomRightText) {
		String old = this.getQuadrantBottomRightText();
		this.quadrantBottomRightText = quadrantBottomRightText;
		if (quadrantBackground != null)
			quadrantBackground.setBottomRightText(quadrantBottomRightText);

		handlePropertyChange("quadrantBottomRightText", old, quadrantBottomRightText);
	}

	/**
	 * A boolean getter named get rather than is, matching the quadrantShowText property name.
	 */
	public boolean getQuadrantShowText() {
		if (quadrantBackground != null)
			return quadrantBackground.isLabelsVisible();
		return quadrantShowText;
	}

	/**
	 * The old flag comes from the painter when one is bound, so the event reflects the labels
	 * actually shown.
	 */
	public void setQuadrantShowText(boolean quadrantShowText) {
		boolean old = this.getQuadrantShowText();
		this.quadrantShowText = quadrantShowText;
		if (quadrantBackground != null)
			quadrantBackground.setLabelsVisible(quadrantShowText);

		handlePropertyChange("quadrantShowText", old, quadrantShowText);
	}

	public double getQuadrantCutPoint() {
		return 0;
	}

	public void setQuadrantCutPoint(double quadrantCutPoint) {
	}

	public Color getQuadrantTopLeftColor() {
		if (quadrantBackground != null)
			return quadrantBackground.getLeftTopColor();

		return quadrantTopLeftColor;
	}

	public void setQuadrantTopLeftColor(Color quadrantTopLeftColor) {
		Color old = this.getQuadrantTopLeftColor();
		this.quadrantTopLeftColor = quadrantTopLeftColor;
		if (quadrantBackground != null)
			quadrantBackground.setLeftTopColor(quadrantTopLeftColor);

		handlePropertyChange("quadrantTopLeftColor", old, quadrantTopLeftColor);
	}

	public String getQuadrantTopLeftText() {
		if (quadrantBackground != null)
			return quadrantBackground.getTopLeftText();

		return quadrantTopLeftText;
	}

	public void setQuadrantTopLeftText(String quadrantTopLeftText) {
		String old = this.getQuadrantTopLeftText();
		this.quadrantTopLeftText = quadrantTopLeftText;
		if (quadrantBackground != null)
			quadrantBackground.setTopLeftText(quadrantTopLeftText);

		handlePropertyChange("quadrantTopLeftText", old, quadrantTopLeftText);
	}

	public Color getQuadrantTopRightColor() {
		if (quadrantBackground != null)
			return quadrantBackground.getRightTopColor();

		return quadrantTopRightColor;
	}

	public void setQuadrantTopRightColor(Color quadrantTopRightColor) {
		Color old = this.getQuadrantTopRightColor();
		this.quadrantTopRightColor = quadrantTopRightColor;
		if (quadrantBackground != null)
			quadrantBackground.setRightTopColor(quadrantTopRightColor);

		handlePropertyChange("quadrantTopRightColor", old, quadrantTopRightColor);
	}

	public String getQuadrantTopRightText() {
		if (quadrantBackground != null)
			return quadrantBackground.getTopRightText();

		return quadrantTopRightText;
	}

	public void setQuadrantTopRightText(String quadrantTopRightText) {
		String old = this.getQuadrantTopRightText();
		this.quadrantTopRightText = quadrantTopRightText;
		if (quadrantBackground != null)
			quadrantBackground.setTopRightText(quadrantTopRightText);

		handlePropertyChange("quadrantTopRightText", old, quadrantTopRightText);
	}

	/**
	 * Callers that change the returned list bypass the property events.
	 */
	public List getSelection() {
		return selection;
	}

	/**
	 * Null clears the current list in place. Any other list is copied, so later changes by the
	 * caller do not reach this object.
	 */
	public void setSelection(List selection) {
		ArrayList oldSelection = new ArrayList(this.selection);
		if (selection == null)
			this.selection.clear();
		else
			this.selection = new ArrayList(selection);
		// Old and new values are separate copies, so listeners get stable snapshots even when the
		// list changes later.
		handlePropertyChange("selection", oldSelection, new ArrayList(this.selection));
	}

	/**
	 * A duplicate returns early without an event, so each element appears at most once when added
	 * through this method.
	 */
	public void addSelection(Element2 element) {
		ArrayList oldSelection = new ArrayList(this.selection);
		if (selection.contains(element))
			return;
		selection.add(element);
		handlePropertyChange("selection", oldSelection, new ArrayList(this.selection));
	}

	/**
	 * Fires even when the element was not in the list; the old and new lists then hold the same
	 * entries.
	 */
	public void removeSelection(Element2 element) {
		ArrayList oldSelection = new ArrayList(this.selection);
		selection.remove(element);
		handlePropertyChange("selection", oldSelection, new ArrayList(this.selection));
	}
}
