package de.fenmedor.model.elems;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ChangeTracker;
import de.fenmedor.model.IDataSet;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jfree.data.Range;

/**
 * The base pojo bean to describe a Chart.
 */
public class Chart extends Group {

	private Range defaultRange = new Range(100.0, 200.0);
	private String domainAxisLabel = I18N.get("Glossary").getString("Time");
	private String numberformat = "0";
	private IDataSet dataSet;
	private double minXAxisValue = Double.NaN;
	private double maxXAxisValue = Double.NaN;
	private boolean freezed = false;
	private boolean allSelectedRange = false;
	private int xpos;
	private int ypos;
	private int width = 300;
	private int height = 280;
	private String rendererType = "lineRenderer";
	private boolean useTimeline = false;
	/** the type is "ordinaryChartType" by default; curves of a simulation use "loopType". */
	private String type = "ordinaryChartType";
	private String description = "";
	private Color color = GuiUtilities.BACKGROUND;
	private Color fontcolor = Color.BLACK;
	private String timeStamp = "";
	private double zoomX0 = 0.0;
	private double zoomX1 = 0.0;
	private double zoomY0 = 0.0;
	private double zoomY1 = 0.0;
	
	
	private int bins;


	private final ChangeTracker changeTracker = new ChangeTracker();
	/**
	 * Each property name is followed by a flag string; the pairs are merged with the parent's
	 * names in getPropertyNames. Empty flags, as for the axis values, mark names that are listed
	 * but carry no flag letters.
	 */
	private static final String[] propertyTable = new String[] {
		"name", "BCX",
		"ref", "BCIX",
		"domainAxisLabel", "BCX",
		"numberformat", "BCX",
		"minXAxisValue", "",
		"maxXAxisValue", "",
		"xpos", "BCX",
		"ypos", "BCX",
		"width", "BCX",
		"height", "BCX",
		"freezed", "BCX",
		"rendererType", "BCX",
		"useTimeline", "BCX",
		"type", "BX",
		"description", "BCX",
		"style", "BX",
		"color", "B",
		"fontstyle", "BX",
		"fontcolor", "B",
		"timeStamp", "BCX",
		"zoomX0" , "CX" ,
		"zoomX1" , "BCX" ,
		"zoomY0" , "CX" ,
		"zoomY1" , "BCX" ,
		"allSelectedRange", "CX",
		"bins", "CX",
	};
	/**
	 * The property names are constant, so the map is built once from the table above.
	 */
	@Override
	public Map getPropertyNames() {
		if (propertyNameMap == null) {
			propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyTable);
		}
		return propertyNameMap;
	}

	/**
	 * Rebuilds the axis bounds from the data set and adds a curve on the parent cockpit for every
	 * chart data entry of the first curve group that has no curve yet. Requires a data set to be
	 * set, since it is dereferenced without a check.
	 */
	public void refresh() {
		if (getParentElement() == null) {
			return;
			// no refreshing of the chart can be done without a parent element
		}
		logger.finer("refreshing chart");
		// set min and max axis values
		this.setMinXAxisValue(dataSet.getMinX());
		this.setMaxXAxisValue(dataSet.getMaxX());
		
		// get existing curves
		List existingCurves = new ArrayList();
		
		if (getParentElement() != null) {
			
			for (Iterator it = getParentElement().getElementIterator(); it.hasNext();) {
				Element2 e = (Element2) it.next();
				if (e instanceof Curve) {
					Curve curve = (Curve) e;
					existingCurves.add(curve.getRef());
				}
			}
		}
		// The transaction is opened only when the chart has storage, so without storage the curves
		// are added with no undo step.
		UndoTransaction trx = null;
		if (getStorage() != null) {
			trx = getStorage()
					.createEdit(I18N.get("Undo").getString("UndoableEdit.refresh_chart_{0}",
				getName())
				, true);
		}
		try {
		  List sel = getElementsByClass(CurveGroup.class);
		  if (sel.size() > 0) { // only the first curve group is used
			  CurveGroup allCurves = (CurveGroup) sel.get(0);
			  for (Iterator curveIt =	allCurves.getRefs().iterator(); curveIt.hasNext();) {
			  	Curve c = (Curve) curveIt.next();
			  	ChartData chartData = (ChartData) c.getRef();
			  	// A curve is added only for data with more than one point, no existing curve and a
			  	// valid range, so repeated refreshes do not create duplicates.
			  	if (checkForNewCurve(chartData, existingCurves)) {
			  		Element2 parent = ((Element2) chartData).getParentElement();
			  		Curve curve = ChartUtilities.getCurveFor(
			  			(SimCockpit) getParentElement(),
			  			chartData);
			  		// Curves whose data lives under a Simulation get "loopType" instead of the
			  		// default type.
			  		if ((parent != null) && (parent instanceof Simulation)) {
			  			curve.setType("loopType");
			  		}
			  	}
			  }
		  }
		} catch (Exception e) {
			// On failure the transaction is aborted and the finally block still calls end on it.
			trx.abort(e, "refresh_chart");
			return;
		} finally {
			if (trx != null) {
				trx.end();
			}	
		}
	}
	
	/**
	 * True only when the data has at least two points, is not among the existing curve refs and
	 * has a valid range.
	 */
	private boolean checkForNewCurve(ChartData c, List existingCurves) {
  	return (
			c.getLength() > 1
			&& !existingCurves.contains(c)
			&& ChartUtilities.hasValidRange(c)
			);
  }
	
	/**
  * Gets the upperBound value
  */
	public double getMaxXAxisValue() {
		// A NaN bound means "not set yet"; it is replaced by the default domain range and cached,
		// so later curve changes do not move it until set again.
		if (Double.isNaN(maxXAxisValue)) {
		 maxXAxisValue = getDefaultDomainRange().getUpperBound();
		}
	  return maxXAxisValue;
	}

	/**
  * Gets the lowerBound value
  */
	public double getMinXAxisValue() {
		if (Double.isNaN(minXAxisValue)) {
			minXAxisValue = getDefaultDomainRange().getLowerBound();
		}
		return minXAxisValue;
	}

	/**
   * Sets the upperBound value
   */
  public void setMaxXAxisValue(double maxXAxisValue) {
  	this.maxXAxisValue = maxXAxisValue;
  }

	/**
   * Sets the lowerBound value
   */
  public void setMinXAxisValue(double minXAxisValue) {
    this.minXAxisValue = minXAxisValue;
  }


	public boolean getFreezed() {
		return freezed;
	}

	/**
   * Sets the freezed state
   */
	public void setFreezed(boolean freezed) {
		final Boolean oldFreezed = new Boolean(this.freezed);
	  this.freezed = freezed;
		handlePropertyChange("freezed", oldFreezed, new Boolean(this.freezed));
	}

	public boolean getAllSelectedRange() {
		return allSelectedRange;
	}

	/**
   * Sets the allSelectedRange state
   */
	public void setAllSelectedRange(boolean allSelectedRange) {
	  this.allSelectedRange = allSelectedRange;
	}


	public int getBins() {
		return bins;
	}

	/**
   * Sets the bins
   */
	public void setBins(int bins) {
	  this.bins = bins;
	}

	public Range getDefaultDomainRange() {
		// Starts with infinities so the first counted curve sets both bounds. If no curve counts,
		// the fixed default range is returned.
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		List curves = new ArrayList();
		List<CurveGroup> curveGroupList = getElementsByClass(CurveGroup.class);
		for (final CurveGroup curveGroup : curveGroupList) {
			curves.addAll(curveGroup.getRefs());
		}
		for (Object it : curves) {
			Curve curve = (Curve) it;
			final Range domainRange = curve.getDomainRange();
			final double curveMin = domainRange.getLowerBound();
			final double curveMax = domainRange.getUpperBound();
			//do not count curves with length=1 (min=max)
			if (curveMax == curveMin) {
				continue;
			}
			min = (curveMin < min) ? curveMin : min;
			max = (curveMax > max) ? curveMax : max;
		}
		if (min == Double.POSITIVE_INFINITY) {
			return defaultRange;
		} else {
			// Keeps the range non-inverted so constructing the Range cannot fail.
			if (max < min) {
				max = min;
			}
			return new Range(min, max);
		}
	}

	public Range getDefaultValueRange() {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		 List curves = new ArrayList();
		 List<CurveGroup> curveGroupList = getElementsByClass(CurveGroup.class);
		 for (final CurveGroup curveGroup : curveGroupList) {
		  	curves.addAll(curveGroup.getRefs());
		 }
		 // Unlike the domain range, curves with a single value are counted here, so a flat curve
		 // at 3 alone gives the range 3..3.
		 for (Object it : curves) {
			Curve curve = (Curve) it;
			final Range valueRange = curve.getValueRange();
			final double curveMin = valueRange.getLowerBound();
			min = (curveMin < min) ? curveMin : min;
			final double curveMax = valueRange.getUpperBound();
			max = (curveMax > max) ? curveMax : max;
		}
		if (min == Double.POSITIVE_INFINITY) {
			return defaultRange;
		} else {
			return new Range(min, max);
		}
	}

	@Override
	public void accept(ElementVisitor2 visitor) {
			visitor.visitChart(this);
	}
	
	
	/**
   * @return Returns the numberformat.
   */
  public String getNumberformat() {
  	return numberformat;
  }

	/**
   * @param numberformat The numberformat to set.
   */
  public void setNumberformat(String numberformat) {
  	final String String = this.numberformat;
    this.numberformat = numberformat;
    handlePropertyChange("numberformat", String, this.numberformat);
  }
	
	public Element2 getRef() {
	  return dataSet;
	}
	
	public void setRef(Element2 newDataSet) {
	  // Any other element type is ignored without a change or event.
	  if ((newDataSet == null) || (newDataSet instanceof IDataSet)) {
	  	final IDataSet oldDataSet = dataSet;
	  	// The old data set is unhooked (reference and listener) before the new one is hooked, so
	  	// the chart never listens to both.
	  	if ((oldDataSet != null) && (oldDataSet instanceof INodeSupport)) {
	    	((INodeSupport) oldDataSet).removeReference(this);
	    }
	
	  	if (dataSet != null) {
	      dataSet.removePropertyChangeListener(changeTracker);
	    }
	
	  	dataSet = (IDataSet) newDataSet;
	
	    if (dataSet != null) {
	      dataSet.addPropertyChangeListener(changeTracker);
	    }
	
	  	if ((dataSet != null) && (dataSet instanceof INodeSupport)) {
	    	((INodeSupport) dataSet).addReference(this);
	    }
	
	  	// Any change of the data set marks the chart dirty, even when the same set is assigned
	  	// again.
	  	changeTracker.setChanged(true);
	  	handlePropertyChange("ref", oldDataSet, dataSet);
	
	  	if (dataSet != null) {
	  		// Curves are not regenerated while the model is being copied.
	  		if (!ModelUtilities.isCopying()) {
	  			refresh();
	  		}
	
	  		final double min = dataSet.getMinX();
	  		final double max = dataSet.getMaxX();
	
	  		// An inverted min/max from the data set is reported and replaced by 0..1 as default
	  		// range; otherwise the data set's own span becomes the default range, e.g. min 10 and
	  		// max 50 give 10..50.
	  		if (min > max) {
	  			LogConfigurator.getErrorHandler().userError("Chart_minX_lowerThan_maxX", (Object) null);
					defaultRange = new Range(0.0, 1.0);
	
				} else {
				  defaultRange = new Range(min, max);
				}
	    }
	  }
	}
	
	
	/**
	 * Labels stored as "Time" or "Zeit" are translated into the current language;
	 * any other label is returned unchanged.
   */
	public String getDomainAxisLabel() {
		String s = domainAxisLabel;
		// Both stored spellings are mapped to the translated word, so a label saved in either
		// language follows the current one.
		if ("Time".equals(s) || "Zeit".equals(s)) {
			s = I18N.get("Glossary").getString("Time");
		}
	  return s;
  }
	
	/**
   * @param domainAxisLabel The Label for the XAxis to set.
   */
  public void setDomainAxisLabel(String domainAxisLabel) {
  	final String oldDomainAxisLabel = this.domainAxisLabel;
  	this.domainAxisLabel = domainAxisLabel;
  	handlePropertyChange("domainAxisLabel", oldDomainAxisLabel,
    this.domainAxisLabel);
  }
	
	/**
	 * Stops getName from filling in the data set's name while setName reads the old name, so the
	 * event reports the real previous value.
	 */
	private boolean nameBeingSet = false;

	@Override
	public String getName() {
	  // An empty name is replaced once by the data set's name and kept in the field.
	  if ((dataSet != null) && (ModelUtilities.isEmptyString(name)) && (!nameBeingSet)) { // fall back to the name of the data set
	  	name = dataSet.getName();
	  }
	  return super.getName();
  }
	
	/**
   * Sets the name of the chart. It is used for identifying a chart in a document.
   * @param newName The new name
   */
  @Override
  public void setName(String newName) {
	  nameBeingSet = true;
  	final String oldName = getName();
  	name = newName;
  	handlePropertyChange("name", oldName, newName);
  	nameBeingSet = false;
  }
	
	
	
	
	@Override
	public void destroy() {
		// Clearing the ref first removes this chart's listener and reference from the data set
		// before the element is torn down.
		setRef(null);
  	super.destroy();
  }
	
	public boolean isDirty() {
		return changeTracker.getChanged();
	}
	
	
	/**
   * Returns the curve for chart data.
   * @param curve The data for the Curve
   * @return the curve for the data
   */
  public Curve getCurveFor(ChartData curve) {
  	Curve res = null;
  	final Scenario p = (Scenario) getAncestorByClass(Scenario.class);
  	if (p != null) {
  		// Throws if the scenario has no matching curve, since the first list entry is read
  		// unconditionally; returns null only when there is no Scenario ancestor.
  		res = (Curve) p.findElementsByRef((Element2) curve, Curve.class).get(0); // only the first matching curve is returned
  	}
  	return res;
  }
	
  /**
   * Gets the xpos
   */
	public int getXpos() {
		return xpos;
	}

	/**
   * Sets the xpos
   */
	public void setXpos(int xpos) {
		final int oldLeft = this.xpos;
	  this.xpos = xpos;
		// Events are fired only on an actual change of the position or size.
		if (xpos != oldLeft) {
			handlePropertyChange("xpos", new Integer(oldLeft), new Integer(xpos));
		}
	}


	/**
   * Gets the ypos
   */
	public int getYpos() {
		return ypos;
	}

	/**
   * Sets the ypos
   */
	public void setYpos(int ypos) {
		final int oldTop = this.ypos;
	  this.ypos = ypos;
		if (ypos != oldTop) {
			handlePropertyChange("ypos", new Integer(oldTop), new Integer(ypos));
		}
	}


	/**
   * Gets the height
   */
	public int getHeight() {
		return height;
	}

	/**
   * Sets the height
   */
	public void setHeight(int height) {
		final int oldHeight = this.height;
  this.height = height;
		if (height != oldHeight) {
		  handlePropertyChange("height", new Integer(oldHeight), new Integer(height));
		}
	}


	/**
   * Gets the width
   */
	public int getWidth() {
		return width;
	}

	/**
   * Sets the width
   */
	public void setWidth(int width) {
		final int oldWidth = this.width;
	  this.width = width;
		if (width != oldWidth) {
		  handlePropertyChange("width", new Integer(oldWidth), new Integer(width));
		}
	}

	
	
	/**
   * Gets the rendererType element of the Chart.
   * @return the rendererType.
   */
  public String getRendererType() {
	  return rendererType;
  }

	/**
   * Sets the rendererType element of the Chart.
   * @param rendererType the rendererType to set
   */
  public void setRendererType(String rendererType) {
  	final String RString = this.rendererType;
  	this.rendererType = rendererType;
		handlePropertyChange("rendererType", RString,
      rendererType);
	}
	
	
	/**
   * @return Returns the useTimeline.
   */
  public boolean getUseTimeline() {
  	return useTimeline;
  }

	/**
   * @param useTimeline The useTimeline to set.
   */
  public void setUseTimeline(boolean useTimeline) {
  	final boolean oldUseTimeline = this.useTimeline;
  	this.useTimeline = useTimeline;
  	handlePropertyChange("useTimeline", oldUseTimeline, this.useTimeline);
  }


	/**
	 * @return the Timeline from this Chart.
	 */
	public Timeline getTimeline() {
		// Creates and attaches a timeline on first access, so this getter changes the model when
		// none exists.
		final List sel = getElementsByClass(Timeline.class);
		if (sel.isEmpty()) {
			final Timeline t = new Timeline();
			addElement(t);
			return t;
		} else {
			return (Timeline) sel.get(0);
		}
	}
	
	
	/**
   * Gets the type element of the Chart.
   * @return the type.
   */
  public String getType() {
	  return type;
  }
	  
	/**
   * Sets the type element of the Chart.
   * @param newType the type to set
   */
  public void setType( String newType ) {
  	String oldtype =type;
  	type = newType;
  	handlePropertyChange("type", oldtype, type);
  }
  
  public void setDescription(String newDescription) {
	final String oldDescription = this.description;
	this.description = newDescription;
	handlePropertyChange("description", oldDescription,
      newDescription);
  }
  
  public String getDescription() {
	 return this.description; 
  }
  
  //------------------------ colours ------
	
  
 
	/**
   * 
   * @return the colour used for the background
   */
  public Color getColor() {
  	return color;
  }


	/**
   * Sets the colour for the background.
   */
  public void setColor(Color newColor) {
  	final Color oldColor = this.color;
  	this.color = newColor;
  	handlePropertyChange("color", oldColor, newColor);
  }
	

	public String getStyle() {
		final StringBuffer res = new StringBuffer();
		if (color != null) {
			res.append("color");
			res.append('=');
			// Writes the colour as a signed integer from getRGB, for example "color=-16777216 "
			// for black; setStyle reads it back with Color.decode.
			res.append(color.getRGB());
			res.append(' ');
		}
		// Null means there is no background colour.
		return (res.length() == 0) ? null : res.toString();
	}
	

	public void setStyle(String style) {
		final String oldStyle = getStyle();
		// Tokens are split on whitespace; only "color=" tokens are applied and others are logged
		// and ignored. A null style throws.
		for (StringTokenizer tokens = new StringTokenizer(style); tokens.hasMoreTokens();) {
			final String token = tokens.nextToken();
			if (token.startsWith("color" + "=")) {
				color = Color.decode(token.substring(("color" + "=").length()));
			} else {
				logger.warning(I18N.get("Errors").getString("Box.unknown_style_for_class_{0}_name_{1}", getClass().getName(),
					"" + this));
			}
		}
		// One event is fired for the whole style string, after all tokens are applied.
		handlePropertyChange("style", oldStyle, getStyle());

	}
	
	
  /**
   * Gets the font color.
   * @return The foreground colour
   */
  public Color getFontcolor() {
  	return fontcolor;
  }


	/**
   * Sets the font colour.
   */
  public void setFontcolor(Color newColor) {
  	final Color oldColor = this.fontcolor;
  	this.fontcolor = newColor;
  	handlePropertyChange("fontcolor", oldColor, newColor);
  }
	

	public String getFontstyle() {
		final StringBuffer res = new StringBuffer();
		if (fontcolor != null) {
			res.append("color");
			res.append('=');
			res.append(fontcolor.getRGB());
			res.append(' ');
		}
		return (res.length() == 0) ? null : res.toString();
	}
	

	/**
	 * Same format as setStyle, applied to the font colour.
	 */
	public void setFontstyle(String style) {
		final String oldStyle = getFontstyle();
		for (StringTokenizer tokens = new StringTokenizer(style); tokens.hasMoreTokens();) {
			final String token = tokens.nextToken();
			if (token.startsWith("color" + "=")) {
				fontcolor = Color.decode(token.substring(("color" + "=").length()));
			} else {
				logger.warning(I18N.get("Errors").getString("Box.unknown_style_for_class_{0}_name_{1}", getClass().getName(),
					"" + this));
			}
		}
		handlePropertyChange("fontstyle", oldStyle, getFontstyle());

	}
	
	
	/**
	 * @return the curveGroup from this Chart.
	 */
	public CurveGroup getCurveGroup() {
		// Only the first curve group is returned; null when there is none.
		final List sel = getElementsByClass(CurveGroup.class);
		if (sel.size() > 0) {
			return (CurveGroup) sel.get(0);
		} else {
			return null;
		}
	}
	

	/**
   * Gets the timeStamp element of the Chart.
   * @return the timeStamp.
   */
  public String getTimeStamp() {
	  return timeStamp;
  }
	  
	/**
   * Sets the timeStamp element of the Chart.
   * @param newTS the timeStamp to set
   */
  public void setTimeStamp( String newTS ) {
		final String oldTS = getTimeStamp();
	  timeStamp = newTS;
  	handlePropertyChange("timeStamp", oldTS, timeStamp);
  }



	/**
	 * No property change event is fired for X0, unlike X1.
	 */
	public void setZoomX0(double value) {
		zoomX0 = value;
	}
	public double getZoomX0() {
		return zoomX0;
	}
	
	
	
	public void setZoomX1(double value) {
		final double oldValue = getZoomX1();
		zoomX1 = value;
  	handlePropertyChange("zoomX1", oldValue, zoomX1);
	}
	public double getZoomX1() {
		return zoomX1;
	}
	
	
	/**
	 * No property change event is fired for Y0, unlike Y1.
	 */
	public void setZoomY0(double value) {
		zoomY0 = value;
	}
	public double getZoomY0() {
		return zoomY0;
	}
	
	
	
	public void setZoomY1(double value) {
		final double oldValue = getZoomY1();
		zoomY1 = value;
  	handlePropertyChange("zoomY1", oldValue, zoomY1);
	}
	public double getZoomY1() {
		return zoomY1;
	}


}
