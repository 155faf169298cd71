/*
 * Holds a text statement with type, author, subject and a date kept both as milliseconds and as a
 * Date, each setter firing a property change. The name is the subject, and the date property
 * travels as a decimal millisecond string.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Date;
import java.util.Map;

public class Statement extends AbstractModelElement {

  /** The list of our property names. */
  private static final String[] propertyNameList = {
    "text", "BCX", "type", "BCX", "author", "BCX", "date", "BCX", "subject", "BCX"
  };

  private String text;
  /**
   * New statements have the type related until setType changes it.
   */
  private String type = "related";
  private String author;
  /**
   * Both date setters update date and dateMillis together; getDate reports the millis, so it gives
   * 0 until a date is set.
   */
  private Date date;
  private long dateMillis;
  private String subject;


  public Map getPropertyNames() {
    if (propertyNameMap == null) {
      propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyNameList);
    }
    return propertyNameMap;
  }
   
  
  public String getText() {
    return text;
  }

  public void setText(String text) {
    String oldValue = this.text;
    this.text = text;
    handlePropertyChange("text", oldValue, text);
  }
  
  public String getType() {
    return type;
  }
  
  public void setType(String type) {
    String oldValue = this.type;
    this.type = type;
    handlePropertyChange("type", oldValue, type);
  }
  
  /* Naming */
  /**
   * Returns this statements subject.
   */
  public String getName() {
    return getSubject();
  }
 
  /**
   * Sets this statements subject.
   */
  public void setName(String name) {
    // Goes through setSubject, so the change event carries the subject property name, not name.
    setSubject(name);
  }
  
  public Date getDateAsDate() {
    return date;
  }
  
  public String getDateAsString() {
    if (this.date == null) {
      // No date yet gives an empty string rather than a formatted default.
      return "";
    }
    return DateUtilities.mediumDateFormat.format(this.date);
  }
  
  public String getDate() {
    return new Long(dateMillis).toString();
  }
  
  public String getSubject() {
    return subject;
  }
 
  public void setSubject(String subject) {
    String oldValue = this.subject;
    this.subject = subject;
    handlePropertyChange("subject", oldValue, getSubject());
  }
  
  public void setAuthor(String author) {
    String oldValue = this.author;
    this.author = author;
    handlePropertyChange("author", oldValue, author);
  }
  
  public String getAuthor() {
    return this.author;
  }
  
  public void setDateAsDate(Date date) {
    String oldValue = getDate();
    // A null date is ignored and fires no change.
    if (date != null) {
      this.date = date;
      this.dateMillis = date.getTime();
      handlePropertyChange("date", oldValue, getDate());
    }
  }

  public void setDate(String date) {
    String oldValue = getDate();
    long oldMillis = this.dateMillis; 
    try {
      // Example: "1000" sets 1000 ms; unparsable or null text falls to the catch, which keeps the
      // old millis and still fires a change with equal values.
      this.dateMillis = new Long(date).longValue();
      this.date = DateUtilities.copyDate(this.dateMillis);
    } catch (Exception nfex) {
      this.dateMillis = oldMillis;
      this.date = DateUtilities.copyDate(this.dateMillis);
    }
    handlePropertyChange("date", oldValue, getDate());    
  }
  
  public void accept(ElementVisitor2 elementVisitor) {
    elementVisitor.visitStatement(this);
  }
}
