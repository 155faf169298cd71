/*
 * Exposes a list of CSV files as importable tables. The semicolon-joined filenames string,
 * resolved against relativeDir, gives the table names, and the header line of a file gives its
 * column names. getTableContent builds a Swing table model of the requested columns, converts
 * date-looking columns to the scenario's time format and drops duplicate rows. Every line is split
 * by splitLine, which passes the separator to String.split as a regular expression and rejoins
 * cells wrapped in the deliminator text. importPossible is reset at the start of each
 * getTableContent call and may be cleared during it, so it is meaningful only after that call.
 */
package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.util.LogConfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.table.DefaultTableModel;

public class CSVData extends AbstractData implements IData {

  
  /**
   * Table names as one string, each entry followed by ";"; getFileList splits it, and setFilenames
   * keeps it free of duplicate entries.
   */
  private String filenames="";
  private String relativeDir = "";
  /**
   * Passed to String.split, so it is read as a regular expression; setSeparatorname turns null
   * into ";".
   */
  private String separator=";";
  /**
   * Quote text around a cell; empty means no quote handling, and setDeliminatorname turns null
   * into "".
   */
  private String deliminator="";

  /**
   * Set to true at the start of getTableContent, and set to false there when a date column is
   * found but no time unit is available.
   */
  private boolean importPossible=true;

  /**
   * Flat pairs of property name and flag string, merged over the superclass map by
   * getPropertyNames.
   */
  private static final String [] propertyNameDefs = 
  {
    "ref", "BCIX",
    "filenames", "BCX", 
    "separatorname", "BCX",
    "deliminatorname", "BCX",
  };


  @Override
  public Map getPropertyNames() {
    // Built lazily on the first call and cached, so later calls return the same map.
    if (propertyNameMap == null) {
      propertyNameMap =
          new OverlayMap(super.getPropertyNames(),propertyNameDefs);
    }
    return propertyNameMap;
  }
  
  
  /**
   * Table names are the file list entries as written, not resolved against relativeDir, sorted
   * ascending.
   */
  public String[] getTables() {
    List files=getFileList();
    String tables[]=new String[files.size()];
    for (int i=0;i<files.size(); i++){
      tables[i]=files.get(i).toString();
    }
    // sort in place:
    Arrays.sort(tables);
    return tables;
  }
  /**
   * Returns the split header line of the first file entry equal to tablename, or null when no
   * entry matches or the file cannot be opened or read.
   */
  public String[] getColumnNames(String tablename) {
    // find correct file for this tablename
    List files=getFileList();
    File file=null;
    for (int i = 0; i < files.size(); i++) {
      if (files.get(i).toString().equals(tablename)) {
        // relativeDir is prepended by plain string concatenation, so it must end with a path
        // separator for the joined path to point into that directory.
        file = new File(relativeDir+(String)files.get(i));
        break;
      }
    }
    if (file==null){
      return null;
    }
    BufferedReader bufferedReader = null;
    try {
      FileReader reader = new FileReader(file);
      bufferedReader = new BufferedReader(reader);
      // read first line
      String line=bufferedReader.readLine();
        // For an empty file readLine returns null, splitLine then throws, and the catch below
        // returns null.
        return splitLine(line);
      
    }
    catch (FileNotFoundException fnfe){
      logger.log(Level.FINE, "CSVData, FileNotFoundException: "+fnfe);
      return null;
    }
    catch (Exception e){
      logger.log(Level.FINE, "CSVData, Exception: "+e);
      return null;
    }
    finally {
      // Runs on every path, including the returns inside the try block.
      closeReader(bufferedReader);
    }
  }
  /**
   * Returns a model whose columns follow the order of columnNames, or null when the table or its
   * header cannot be found. Any exception while reading is printed and also yields null.
   */
  public DefaultTableModel getTableContent(String tablename, String[] columnNames) {
    importPossible=true;
    // find correct file for this tablename
    List files=getFileList();
    File file=null;
    for (int i = 0; i < files.size(); i++) {
      if (files.get(i).toString().equals(tablename)) {
        file = new File(relativeDir+(String)files.get(i));
        break;
      }
    }
    if (file==null){
      return null;
    }
    // check columnNames and set up which columns are requested in which order
    String[] allColumnNames = getColumnNames(tablename);
    if (allColumnNames==null) return null;
    // reqColumns[i] is the header index of the i-th requested column; with repeated header names
    // the last match wins, and a name not in the header keeps the index 0.
    int[] reqColumns=new int[columnNames.length];
    for (int i=0;i<columnNames.length;i++){
      for (int j = 0; j < allColumnNames.length; j++) {
        if (allColumnNames[j].equals(columnNames[i])) {
          reqColumns[i]=j;
        }
      }
    }
    DefaultTableModel tableModel = new DefaultTableModel(columnNames, 0);
    Scenario sc = ModelUtilities.getScenario(this);
    // df stays null when the element has no scenario or the model's time unit is "nounit"; date
    // cells are then stored as milliseconds.
    DateFormat df=null;
    if (sc != null){
      String unitOfTime = sc.getModel().getTimeUnit();
      if (!"nounit".equals(unitOfTime)){
        df = (DateFormat)DateUtilities.formatsByName.get(unitOfTime);
      }
      
    }
    BufferedReader bufferedReader = null;
    try {
      FileReader reader = new FileReader(file);
      bufferedReader = new BufferedReader(reader);
      // pass first line
      String line=bufferedReader.readLine();
      String row[] = new String[columnNames.length];
      String cells[] = new String[reqColumns.length];
      int detectedFormatter[]=new int[reqColumns.length];
      // headerLine makes the loop skip exactly the first line; firstRow marks the first data row,
      // which alone decides the date format of each column.
      boolean headerLine=true;
      boolean firstRow=true;
      boolean messageHasBeenDisplayed =false;
       while (line != null) {
        // read row until select
        if (!headerLine) {
          row = splitLine(line);
          // Lines that split into no cells are skipped and do not count as the first row.
          if (row.length==0){
              line = bufferedReader.readLine();
              continue;
          }
          // transfer selected cells to row to save
          cells = new String[reqColumns.length];
          for (int i = 0; i < reqColumns.length; i++) {
            // Cells that a short row lacks stay null in the added row.
            if (row.length>reqColumns[i]) {
              // detect the date format of each column from the first data row
              if (firstRow){
                // detectedFormatter[i] becomes the index of the first parse format that accepts
                // the cell, or -1; e.g. a cell that only the third format parses gives 2 for all
                // later rows.
                detectedFormatter[i]=-1;
                for (int ii=0;ii<DateUtilities.parseFormats.length;ii++){ 
                  try{
                    DateUtilities.parseFormats[ii].parse(row[reqColumns[i]]);
                    detectedFormatter[i]=ii;
                    break;
                  } catch (Exception ex){
                  }
                }
              }
              if (detectedFormatter[i]<0){
                cells[i]=row[reqColumns[i]];
              } else {
                Date d=null;
                try{
                  d=DateUtilities.parseFormats[detectedFormatter[i]].parse(row[reqColumns[i]]);
                }catch (ParseException ex){
                }
                // When a detected parser fails on a later row, cells[i] takes this row's raw
                // text.
                if (d != null) {
                  if (df == null) {
                    // The error is reported once per call, however many date cells follow, and
                    // importPossible is cleared.
                    if (!messageHasBeenDisplayed) {
                      LogConfigurator.getErrorHandler().
                          userError("CSVData.invalidTimeVal_noDateAllowed", (Object) null);
                      this.importPossible=false;
                      messageHasBeenDisplayed = true;
                    }
                    // for no units
                    cells[i] = String.valueOf(d.getTime());
                  } else {
                    // now use defined time format
                    cells[i] =df.format(d);
                  }
                } else {
                  cells[i]=row[reqColumns[i]];
                }
              }
              
            }
          }
          firstRow = false;
          // A fresh cells array is filled for every row; the row's values are taken from it when
          // it is added.
          tableModel.addRow(cells);
        } else {
          headerLine = false;
        }
        // read next line
        line = bufferedReader.readLine();
      }
      // filter out identical rows
      List duplicates=new ArrayList();
      // Compares every pair of rows i < ii and records ii when all columns match; a null on either
      // side counts as a match.
      for (int i=0;i<tableModel.getRowCount()-1;i++){
        for (int ii=i+1;ii<tableModel.getRowCount();ii++){
          // compare
          boolean identic=true;
          for (int iii=0;iii<tableModel.getColumnCount();iii++){
            Object o1=tableModel.getValueAt(i,iii);
            Object o2=tableModel.getValueAt(ii,iii);
            if (o1!=null && o2!=null && !o1.equals(o2)){
              identic=false;
              break;
            }
          }
          // Only the later row of each pair is recorded, so the first occurrence survives; the
          // contains check keeps each index once.
          if (identic && !duplicates.contains(new Integer(ii))){
            duplicates.add(new Integer(ii));
          }
        }
      }
      // now sort the numbers and remove rows (bottom up)
      Collections.sort(duplicates);
      // Removing from the highest index down keeps the lower recorded indices valid.
      for (int i=duplicates.size()-1;i>=0;i--){
        if (tableModel.getRowCount()>((Integer)duplicates.get(i)).intValue()) {
          tableModel.removeRow(((Integer)duplicates.get(i)).intValue());
        }
      }
      return tableModel;
    }catch (Exception e){
      e.printStackTrace(System.out);
      return null;
    }
    finally {
      closeReader(bufferedReader);
    }
  }

/**
 * @return the importPossible
 */
public boolean isImportPossible() {
  return importPossible;
}

  private void closeReader(BufferedReader reader) {
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException ex) {
      }
    }
  }

  /**
   * Example with separator ";" and a double quote as deliminator: the line a;"b;c";d splits into
   * a, "b, c", d; the second piece opens a merge and the third closes it, giving the cells a, b;c,
   * d.
   */
  private String[] splitLine(String line){
    // String.split drops trailing empty strings, so a line ending in separators yields fewer
    // cells.
    String[] splitted=line.split(separator);
    // merge cells if they start with a deliminator and do not end with one:
    List mergedSplit = new ArrayList();
    int mergeIndex=0;
    boolean inMergeMode=false;
    for (int i=0;i<splitted.length;i++) {
      if (!"".equals(deliminator)){ 
        // A piece that both starts and ends with the deliminator and is at least two characters
        // long is one quoted cell, stripped of one character at each end.
        if (splitted[i].startsWith(deliminator) &&
            splitted[i].endsWith(deliminator) && !inMergeMode &&
            splitted[i].length() >= 2) { 
          // single cell, unprocessed:
          String singleCell=splitted[i].substring(1,splitted[i].length()-1);
          mergedSplit.add(mergeIndex, singleCell);
          mergeIndex++;
        } else if (splitted[i].startsWith(deliminator) &&
                   !splitted[i].endsWith(deliminator) && !inMergeMode) {
          // start merging:
          inMergeMode = true;
          // Strips exactly one leading character and keeps collecting into the same index until a
          // closing piece arrives.
          mergedSplit.add(mergeIndex, splitted[i].substring(1, splitted[i].length()));
        } else if (!splitted[i].endsWith(deliminator) && inMergeMode) {
          // merged and not yet end
          String old=(String) mergedSplit.get(mergeIndex);
          // Pieces inside a merge are joined back with the separator they were split on.
          mergedSplit.set(mergeIndex,old+separator+splitted[i]);
        } else if (splitted[i].endsWith(deliminator) && inMergeMode) {
          // merged and end of merge
          String s=splitted[i].substring(0,splitted[i].length()-1);
          String old=(String) mergedSplit.get(mergeIndex);
          mergedSplit.set(mergeIndex, (old+separator+s));
          mergeIndex++;
          inMergeMode = false;
        } else {
          // Outside a merge, a piece not opening a quote is taken as it is.
          mergedSplit.add(mergeIndex, splitted[i]);
          mergeIndex++;
        }
      } else{
        // no deliminatorname defined
        mergedSplit.add(mergeIndex, splitted[i]);
        mergeIndex++;
      }
    }
    // A line that ends while still in merge mode keeps the open cell as collected so far.
    String[] s=new String[mergedSplit.size()]; 
    mergedSplit.toArray(s);
    return s;
  }
  /**
   * Returns a localized message for the first listed file that does not exist, another when no
   * files are listed, and null when every listed file exists.
   */
  public String validateConnection() {
    // check that all files exist
    List files=getFileList();
    File f=null;
    for (int i=0;i<files.size();i++){
      f=new File(relativeDir+(String)files.get(i));
      if (!f.exists()){
        return I18N.get("Model")
            .getString("CSVData.validateConnection.file_{0}_does_not_exist", 
                relativeDir+(String)files.get(i));
      }
    }
    if (files.size() == 0){
      return I18N.get("Model").getString("CSVData.validateConnection.noFilesListed");
    }
    return null;
  }
  @Override
  public void accept(ElementVisitor2 visitor) {
    visitor.visitCsvData(this);
  }

  /**
   * @param deliminatorname the deliminatorname to set
   */
  public void setDeliminatorname(String deliminatorname) {
    // null is stored as "", which turns quote handling off in splitLine.
    if (deliminatorname == null){
      deliminatorname = "";
    }
    String oldvalue=getDeliminatorname();
    this.deliminator=deliminatorname;
    handlePropertyChange("deliminatorname", oldvalue, this.deliminator);
  }

  /**
   * @param separatorname the separatorname to set
   */
  public void setSeparatorname(String separatorname) {
    if (separatorname == null){
      separatorname = ";";
    }
    String oldvalue=getSeparatorname();
    this.separator = separatorname;
    handlePropertyChange("separatorname", oldvalue, this.separator);
  }

  /**
   * translate filenames into internal file list 
   */
  public List getFileList() {
    // Splits on ";" and drops entries for which ModelUtilities.isEmptyString is true, so
    // "a.csv;;b.csv;" gives [a.csv, b.csv].
    String[] files = filenames.split(";");
    List list = new ArrayList();
    for (int i=0;i<files.length;i++) {
      if (!ModelUtilities.isEmptyString(files[i])){
        list.add(files[i]);
      }
    }
    return list;
  }

  /**
   * Joins the entries with a trailing ";" each and passes the result through setFilenames, which
   * removes duplicates and fires the change event.
   */
  public void setFileList(List filelist) {
    String filenames="";
    for (int i=0;i<filelist.size();i++){
      if (!ModelUtilities.isEmptyString((String)filelist.get(i))){
        filenames=filenames+filelist.get(i)+";";
      }
    }
    setFilenames(filenames);
  }


  public void setRelativeDir(String relativePath) {
    if (relativePath != null) {
      this.relativeDir = relativePath;
    } else {
      this.relativeDir = "";
    }

  }

  /**
   * @param filenames the filenames to set
   */
  public void setFilenames(String filenames) {
    // Stores the string, then rebuilds it from getFileList keeping only the last occurrence of
    // each name, e.g. "a;b;a;" becomes "b;a;", and fires one change event from the previous value
    // to the rebuilt one.
    String old=this.filenames;
    this.filenames = filenames;
    // filter out double file entries if possible
    List files = getFileList();
    if (files == null){
      files = new ArrayList();
    }
    List distinctFiles = new ArrayList();
    for (int i=0;i<files.size();i++){
      boolean found=false;
      for (int ii=i+1;ii<files.size();ii++){
        if (files.get(i) == null){
          found = true;
          break;
        }
        if (files.get(i).equals(files.get(ii))){
          found=true;
          break;
        }
      }
      if (!found) {
        distinctFiles.add(files.get(i));
      }
    }
    this.filenames="";
    for (int i=0;i<distinctFiles.size();i++){
      if (!ModelUtilities.isEmptyString((String)distinctFiles.get(i))){
        this.filenames=this.filenames+distinctFiles.get(i)+";";
      }
    }
    handlePropertyChange("filenames", old, this.filenames);
  }
  
  /**
   * Appends one entry; setFilenames then drops any earlier copy of the same name, so a re-added
   * file moves to the end.
   */
  public void addFile(String filename) {
    String old=this.filenames;
    String newVal;
    if (ModelUtilities.isEmptyString(old)){
      newVal = filename+";";
    } else {
      newVal =old + filename+";";
    }
    setFilenames(newVal);
  }

  /**
   * @return the filenames
   */
  public String getFilenames() {
    return filenames;
  }


  /**
   * @return the deliminatorname
   */
  public String getDeliminatorname() {
    return deliminator;
  }


  /**
   * @return the separatorname
   */
  public String getSeparatorname() {
    return separator;
  }

  /**
   * Joins the base file names with " - ", e.g. dir/a.csv and b.csv give "a.csv - b.csv"; with no
   * files a localized placeholder is returned.
   */
  public String generateName() {
    /*
     * exemplary result
     * boxname for CSV data
     */
    List files = getFileList();
    String s="";
    for (int i=0;i<files.size();i++){
      if (i!=0){
        s=s+" - ";
      }
      s=s+new File(relativeDir+(String)files.get(i)).getName();
    }
    if (ModelUtilities.isEmptyString(s)){
      s=I18N.get("Model").getString("CSVData.generateName.thereAreNoNames");
    }
    return s;
  }


  /**
   * True when the deliminator, the separator or the file list differs from its default of "", ";"
   * and empty.
   */
  public boolean hasBeenModified() {
    if (!"".equals(getDeliminatorname()) || 
        !";".equals(getSeparatorname()) || getFileList().size()!=0){
      return true;
    }
    return false;
  }


}
