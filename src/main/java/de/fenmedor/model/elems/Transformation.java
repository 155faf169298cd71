/*
 * Shifts a chart's time series along the time axis by a number of model time units. For daily
 * series whose shift is not a whole number of weeks, it also rescales each value by per-weekday
 * factors. The element keeps its shift, the previous shift and seven weekday factors, and uses two
 * child series: the first ChartData child holds per-date exception factors, and when exactly two
 * XYSeries exist, the second holds the unshifted original points. transform undoes the previous
 * shift on the given data and then applies the current one, while absoluteTransform first restores
 * the saved originals, so repeated calls do not pile up. A real change of the shift also records
 * the author and date and clears the description.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.model.ITransformation;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.util.math.MathUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class Transformation extends Group implements ITransformation {

  private double shift;
  private double previousShift;
  /**
   * Seven weekday factors, index 0 Monday through 6 Sunday as mapped by getIndexForDay; a factor
   * of -1 makes values shifted from that day zero.
   */
  private double[] shiftLogic;
  /**
   * Reused by every getFactor call instead of creating a calendar per point.
   */
  private Calendar calendar = Calendar.getInstance();

  // bestimmt, ob die erste Woche veraendert werden soll
  // oder nicht
  private boolean exceptFirst = false;

  // der Name des Autors dieses Szenarios; wird aus den Systemproperties ausgelesen
  private String author;
  
  // das Erstellungsdatum des Szenario; laesst sich auch aendern
  // dateAsDate -> verwendet zur Anzeige und zum Setzen des Datums
  // dateMillis -> verwendet zum Auswerten und Setzen des Datums
  private Date dateAsDate;
  private long dateMillis;
  
  // eine Beschreibung der Veraenderung, die mithilfe dieser Tranformation realisiert
  // wurde
  private String description;

  // Flag, ob diese Transformation kopiert werden soll oder nicht
  private boolean copy;
  
  /**
   * Pairs of property name and flag string, merged over the parent's properties in
   * getPropertyNames.
   */
  private static final String[] propertyMetadata = new String []
 {"shift", "BCX","shiftLogic","BC",
   "shiftLogicText","X","exceptFirst","BCX",
   "copy","BCX","author","BCX","date","BCX","description","BCX"};

    public Transformation() {
    super();

    previousShift = 0;
    shift = 0;
    // One zero factor per weekday; this length of seven is what the text setters check token
    // counts against.
    shiftLogic = new double []{0, 0, 0, 0, 0, 0, 0};
  }

  public void setCopy(boolean selected) {
    boolean oldCopy = copy;
    copy = selected;
    if (oldCopy != selected) {
      handlePropertyChange("copy", new Boolean(oldCopy), new Boolean(selected));
    }
  }
  
  public boolean getCopy() {
    return copy;
  }
    
  public void setExceptFirst(boolean exceptFirst) {
    boolean oldExceptFirst = this.exceptFirst;
    this.exceptFirst = exceptFirst;
    if (oldExceptFirst != this.exceptFirst) {
      handlePropertyChange("exceptFirst", new Boolean(oldExceptFirst), new Boolean(this.exceptFirst));
    }
  }
  
  public boolean getExceptFirst() {
    return exceptFirst;
  }
  
  public void setShift(double d) {
    // Kept so transform can undo it before applying the new shift; it is overwritten on every
    // call, so setting the same value twice makes previousShift equal shift.
    previousShift = shift;
    shift = d;
    
    // Only a real change sets the author from the user.name system property, clears the
    // description and stamps the current date; the event below fires either way.
    if (previousShift != d) {
    	setAuthor(System.getProperty("user.name"));
    	setDescription("");
    	setDateAsDate(new Date());
    }
    
    handlePropertyChange("shift",new Double(previousShift),new Double(shift));
    
  }

  public double getShift() { return shift; }

  public void setShiftLogic(double[] shiftLogic) {
    double[] oldShiftLogic = this.shiftLogic;
    // Replaces the array reference itself, whereas the text setters write into the current array
    // without firing an event.
    this.shiftLogic = shiftLogic;
    handlePropertyChange("shiftLogic",oldShiftLogic,shiftLogic);

  }

  public double[] getShiftLogic() { return shiftLogic; }

  public void setShiftLogicText(String shiftLogicText) {
    StringTokenizer st = new StringTokenizer(shiftLogicText,",");
    // Input with a different number of comma-separated parts is ignored silently, e.g. six values
    // for seven weekdays; a non-numeric part throws NumberFormatException after earlier entries
    // were already written.
    if (st.countTokens() != shiftLogic.length) {
      return;
    }
    for (int i=0;i<shiftLogic.length;i++) {
      shiftLogic[i] = Double.parseDouble(st.nextToken());
    }
  }
  
  public String getShiftLogicText() {
    StringBuffer sb = new StringBuffer();
    // Joins all factors with commas and no trailing comma, e.g. the default array gives
    // 0.0,0.0,0.0,0.0,0.0,0.0,0.0.
    for (int i=0;i<shiftLogic.length-1;i++) {
      sb.append(shiftLogic[i]);
      sb.append(",");
    }
    sb.append(shiftLogic[shiftLogic.length-1]);
    return sb.toString();
  }
  
  public void transform(ChartData cd) {
    // Undo the last shift by applying its negative, choosing the method by the previous value;
    // e.g. previous 3 and current 5 move points by -3 and then by +5.
    if (previousShift != 0) {
      double neg;
      neg = previousShift*(-1);
      if (this.checkForShiftWithShiftLogic(previousShift)) {
        this.shiftWithLogic(cd,neg);
      } else {
        conventionalShift(cd,neg);
      }
    }
    if (this.checkForShiftWithShiftLogic(shift)) {
      this.shiftWithLogic(cd,shift);
    } else {
      conventionalShift(cd,shift);
    }
  }

  /** fuehrt nur die uebergebene aktuelle Verschiebung durch und macht
   * nicht erst die letzte rueckgaengig.
   *
   * @param cd ChartData
   * @param onlyCurrent - bei false wie {@link #transform(ChartData)} alle Verschiebungen
   * - bei true nur die aktuelle.
   */
  public void transform(ChartData cd, boolean onlyCurrent) {
	  if (!onlyCurrent) {
		  transform(cd);
	  } else {
		  // A zero shift does nothing here, and the previous shift is never undone.
		  if (shift != 0) {
			  if (this.checkForShiftWithShiftLogic(shift)) {
				  this.shiftWithLogic(cd,shift);
			  } else {
				  conventionalShift(cd,shift);
			  }
		  }
	  }
  }

  private XYSeries getOriginalSeries() {
	List elemList = getElementsByClass(XYSeries.class);
	XYSeries originalSeries = null;
	// The original series is recognised only when exactly two XYSeries children exist; it is the
	// second because absoluteTransform adds the exception series first.
	if (elemList.size() == 2) {
		Object o = elemList.get(1);
		if (o instanceof XYSeries) {
			originalSeries = (XYSeries ) o;
		}
	}
	return originalSeries;	
}
  
  /**
   * liefert die Originalwerte als {x, y}
   */
  private double [][] getOriginalXYValues() {
	  XYSeries originalSeries = getOriginalSeries();
	  if (originalSeries != null) {
		  double [] x = originalSeries.getXValues();
		  // An original series without x values counts as absent, so absoluteTransform records a
		  // fresh snapshot.
		  if (x != null && x.length != 0) {
			  double [] y = originalSeries.getYValues();
			  return new double [][]{x, y};
		  }
	  }
	  return null;
  }
  
  /**
   * Wende die Transformation auf die Punkte an, die schon original vorhanden waren
   */
  public void absoluteTransform(ChartData cd) {
	  // Works from the saved originals, so the result depends only on the current shift, unlike
	  // transform, which works relative to the data as passed in.
	  double [][] originVals = getOriginalXYValues();
	  if (originVals == null) { 
		  // es gibt keine Original-XY-Werte: aktuelle Werte als Original sichern
		  // und dann transformieren
		  if (shift == 0) {
			  return;
		  }
		  // First real shift: snapshot the current points as originals before moving them.
		  double [][] xyVals = OlapUtils.toXyArray(cd);
		  XYSeries originalSeries = getOriginalSeries();
		  if (originalSeries == null) {
			  originalSeries = new XYSeries();
			  originalSeries.setInterpolator("none");
			  // Makes sure the exception series exists and is added before the original series, so
			  // getOriginalSeries finds the original at index 1.
			  getExceptions();
			  addElement(originalSeries);
		  }
		  originalSeries.addValues(xyVals[0], xyVals[1]);
		  if (this.checkForShiftWithShiftLogic(shift)) {
				  this.shiftWithLogic(cd,shift);
		  } else {
			  conventionalShift(cd,shift);
		  }
		  // The pre-shift points go to OlapUtils.addNewPoints together with the shifted data.
		  OlapUtils.addNewPoints(cd, xyVals);
		  return;
	  }
	  // Reset to the originals so earlier shifts do not accumulate; with shift 0, the data stays
	  // equal to the originals.
	  cd.clear();
	  cd.addValues(originVals[0], originVals[1]);
	  if (shift == 0) { 
		  return;
	  }
	  if (this.checkForShiftWithShiftLogic(shift)) {
			  this.shiftWithLogic(cd,shift);
	  } else {
		  conventionalShift(cd,shift);
	  }
	  OlapUtils.addNewPoints(cd, originVals);
  }

  /**
   * Weekday rescaling applies only to daily series with step size 1 and a shift that is not a
   * multiple of 7. For example, a shift of 8 uses it, while 14 or -7 does not, since whole weeks
   * keep each value on its own weekday.
   */
  private boolean checkForShiftWithShiftLogic(double shift) {
    Model model = ModelUtilities.getScenario(this).getModel();
    String timeUnit = model.getTimeUnit();
    double stepSize = model.getStepSize();
    // momentan nur bei Tageszeitreihen verfuegbar
    return "days".equals(timeUnit) && stepSize == 1 && shift%7 != 0;
  }

  /**
   * Moves every x value by the shift in model time units, truncated to int, and leaves y values
   * unchanged; x values equal to Double.MAX_VALUE stay in place. The new times are written into
   * the array that getXValues returned.
   */
  private void conventionalShift(ChartData cd, double shift) {

    logger.log(Level.INFO,I18N.get("GUI").getString("Transformation.conventional_shift_with_value_{0}",new Double(shift)));
    double[] xvalues = cd.getXValues();
    double[] yvalues = cd.getYValues();
    double[] newYValues = new double[yvalues.length];
    System.arraycopy(yvalues,0,newYValues,0,newYValues.length);
    Model model = ModelUtilities.getScenario(this).getModel();
    String timeUnit = model.getTimeUnit();
    Date d = new Date();
    for (int i=0;i<xvalues.length;i++) {
      if (xvalues[i] != Double.MAX_VALUE) {
        d.setTime((long)xvalues[i]);
        d = DateUtilities.addUnits(d,timeUnit,(int)shift);
        xvalues[i] = d.getTime();
      }
    }

  }

  /**
   * Shifts x values and recomputes each y as oldY/(1+f)*(1+ef). Here f is the weekday factor of
   * the source day and ef is the exception value at the destination date, or that date's weekday
   * factor where the exception series yields NaN. Example: with a Sunday factor of -0.5 and a
   * Monday factor of 0.2, y=50 on Sunday shifted by 1 day gives 50/0.5*1.2 = 120.
   */
  private void shiftWithLogic(ChartData cd, double shift) {
    // Wir gehen in integer-Zahl-Schritten vorwaerts. Wichtig fuer Wochentage.
    // Beispiel: y=50 am sonntag vor dem Verschieben. Shift 8.10 -> neuer y-Wert
    // am Montag ist wie hoch?
    logger.log(Level.INFO,I18N.get("GUI").getString("Transformation.logic_shift_with_value_{0}",new Double(shift)));
    double[] xvalues = cd.getXValues();
    double[] yvalues = cd.getYValues();
    double[] newYValues = new double[yvalues.length];
    Model model = ModelUtilities.getScenario(this).getModel();
    String timeUnit = model.getTimeUnit();
    double stepSize = model.getSimulation().getStepSize();
    ChartData exceptions = getExceptions();
    // Factor of the day before the first point, consulted only for exceptFirst.
    double factor = getFactor(xvalues[0]-stepSize);
    for (int i=0;i<cd.getLength();i++) { 
      double oldX = xvalues[i];
      double destinationDate = DateUtilities.addUnits(oldX,timeUnit,shift).getTime();
      double oldY = cd.getValue(oldX);
      // aktuellen Wert suchen, wenn er nicht existiert
      if (oldY == 0) {
        // A zero value is replaced by the nearest earlier nonzero one, stepping back by the step
        // size until one is found or the walk passes the series minimum.
        while (oldX >= cd.getMinX() && oldY == 0) {
          oldX = DateUtilities.addUnits(oldX,timeUnit,-stepSize).getTime();
          oldY = cd.getValue(oldX);
        }
      }
      double f = getFactor(oldX);
      // With exceptFirst set and factor -1 on the day before the series start, the first point's
      // own weekday factor is treated as 0, so it is not divided out.
      if (exceptFirst && oldX == xvalues[0] && factor == -1) {
        f = 0.0;
      }
      double newY=Double.NaN;
      double ef = exceptions.getValue(destinationDate);
      if (Double.isNaN(ef)){
        ef = getFactor(destinationDate);
      } 
      // A source factor of -1 would divide by zero, so such values become 0.
      if (f != -1) {
        newY = oldY/(1+f)*(1+ef);
      } else {
        newY = 0;
      }
      // NaN results are stored as they are; all others are rounded by MathUtil.roundDecimal.
      if (Double.isNaN(newY)) {
        newYValues[i]=newY;
      } else {
        newYValues[i]=MathUtil.roundDecimal(newY);
      }
    }
    // Coordinates are written only after all new y values are computed, because cd.getValue above
    // must read the unshifted points.
    for (int i=0;i<cd.getLength();i++) {
      xvalues[i] = DateUtilities.addUnits(xvalues[i],timeUnit,shift).getTime();
      yvalues[i] = newYValues[i];
    }
    

  }

  private double getFactor(double x) {
    // Takes the weekday of a millisecond time in the calendar's default time zone and returns that
    // day's factor.
    Date d = new Date((long)x);
    calendar.setTime(d);
    int theDay = calendar.get(Calendar.DAY_OF_WEEK);
    return shiftLogic[getIndexForDay(theDay)];
  }
  
  private int getIndexForDay(int day) {
    switch (day) {
      case Calendar.MONDAY: return 0;
      case Calendar.TUESDAY: return 1;
      case Calendar.WEDNESDAY: return 2;
      case Calendar.THURSDAY: return 3;
      case Calendar.FRIDAY: return 4;
      case Calendar.SATURDAY: return 5;
      case Calendar.SUNDAY: return 6;
    }
    return -1;
  }
  
  public void setText(String text) {
    // Same parsing and same silent rejection of a wrong token count as setShiftLogicText.
    StringTokenizer st = new StringTokenizer(text,",");
    if (st.countTokens() != shiftLogic.length) {
      return;
    }
    for (int i=0;i<shiftLogic.length;i++) {
      shiftLogic[i] = Double.parseDouble(st.nextToken());
    }
  }

  public String getText() {
    StringBuffer sb = new StringBuffer();
    for (int i=0;i<shiftLogic.length-1;i++) {
      sb.append(shiftLogic[i]);
      sb.append(",");
    }
    sb.append(shiftLogic[shiftLogic.length-1]);
    return sb.toString();
  }

  public void setDescription(String description) {
    String oldDescription = this.description;
    this.description = description;
    handlePropertyChange("description",oldDescription,description);
  }

  public String getDescription() {
    return description;
  }

  public void setAuthor(String author) {
    String oldAuthor = this.author;
    this.author = author;
    handlePropertyChange("author",oldAuthor,author);
  }

  public String getAuthor() {
    return author;
  }

  /**
   * Setzt das mit diesem Datum bekannte dateAsDate und dateMillis
   */
  public void setDateAsDate(Date date) {
    // A null date is ignored and fires no event; otherwise both representations are updated
    // together.
    final String oldValue = getDate();
    if (date != null) {
    	dateAsDate = date;
    	dateMillis = date.getTime();
        handlePropertyChange("date", oldValue, getDate());
    }
  }
  
  /**
   * Setzt das mit dem als millis uebergebenem Datum bekannte dateAsDate und dateMillis
   */
  public void setDate(String date) {
	String oldValue = getDate();
	// A string that does not parse as a long restores the last millisecond value; the event fires
	// in both cases.
	long lastGoodTimeValue = this.dateMillis;
	try {
		this.dateMillis = new Long(date);
		dateAsDate = DateUtilities.copyDate(dateMillis);
	} catch (Exception e) {
		this.dateMillis = lastGoodTimeValue;
		dateAsDate = DateUtilities.copyDate(dateMillis);
	}
	handlePropertyChange("date", oldValue, getDate());
  }
  
  public Date getDateAsDate() {
    return dateAsDate;
  }
  
  /**
   * liefere formatiert
   */
  public String getDateAsString() {
	  if (dateAsDate == null) {
		  return "";
	  }
	  return DateUtilities.mediumDateFormat.format(dateAsDate);
  }

  /**
   * liefert ein String-konvertiertes long, das das Erstellungsdatum repräsentiert.
   */
  public String getDate() {
    // Gives "0" until a date has been set.
    return new Long(dateMillis).toString();
  }
  
  @Override
  public Map getPropertyNames() {
    // Built once and cached in the inherited propertyNameMap.
    if (propertyNameMap == null) {
      OverlayMap map = new OverlayMap(super.getPropertyNames(),propertyMetadata);
      propertyNameMap = map;
    }
    return propertyNameMap;
  }

  @Override
  public void accept(ElementVisitor2 visitor) {
    // Only leaveElement is called; the visitor gets no visit callback for this element.
    visitor.leaveElement(this);
  }
  
  public ChartData getExceptions() {
	// Returns the first ChartData child as the per-date exception factors. On first use it creates
	// an empty input series with no interpolation, so callers always get a series.
	List elemList = getElementsByClass(ChartData.class);
	ChartData cd;
	if (elemList.isEmpty()) {
		  XYSeries series = new XYSeries();
		  series.setType("input");
		  series.setInterpolator("none");
		  addElement(series);
		  return series;
	} 
	cd = (ChartData) elemList.get(0);
	return cd;
  }
}
