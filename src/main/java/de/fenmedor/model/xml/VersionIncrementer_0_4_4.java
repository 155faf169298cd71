/*
 * Upgrades a project DOM to 0.5.0 in four short-circuited steps. Additive and multiplicative
 * factors get a manual formula text built from their incoming non-derived interactions, factor
 * type "unspecified" becomes "auxiliary", and csvdata and sqldata elements lose their children and
 * get renamed attributes; then the version is stamped. The three migration steps each return true,
 * so the result rests on applyVersion. convertFormulaTypes must run first because it sets the
 * static numberFormat that the formula building reads.
 */
package de.fenmedor.model.xml;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VersionIncrementer_0_4_4 extends AbstractVersionIncrementer implements VersionUpgrade{

   public String getTargetVersion() {		
      return "0.5.0";
   }

   public boolean upgrade(Document doc) {
      return 
      convertFormulaTypes(doc) && replaceUnspecifiedTypes(doc) && migrateDataElements(doc) && applyVersion(doc, getTargetVersion());
   }

   private boolean replaceUnspecifiedTypes(Document doc) {
      Element e = doc.getDocumentElement();      
      NodeList ns = e.getElementsByTagName("factor");
      // The list holds every factor below the root in document order; changing an attribute does
      // not add or remove entries.
      for(int i = 0 ; i < ns.getLength(); i++){
         Element element = (Element) ns.item(i);
         if("unspecified".equals(element.getAttribute("type"))){
            element.setAttribute("type", "auxiliary");
         }
      }
      return true;
   }

   /**
    * Static, so it is shared by all instances. It is assigned only in convertFormulaTypes and read
    * through appendScaledValue, which therefore works only after a conversion has set it.
    */
   private static NumberFormat numberFormat;

   /**
    * Convert additive and multiplicative factors to manual (formulaText=): 
    * = [level] + integral (sum([auxiliary]*coeff*+/-1,[auxiliary]))
    * Otherwise: = [auxiliary] * coeff *+/-1 ...
    * 
    * attributes (formulatype="manual") and new attribute formulatext
    */
   private boolean convertFormulaTypes(Document doc){

      // A fixed '.' separator keeps the output independent of the default locale. The pattern has
      // no grouping and at most five fraction digits: 0.333333 gives "0.33333" and 2.0 gives "2".
      DecimalFormatSymbols s = new DecimalFormatSymbols();
      s.setDecimalSeparator('.');
      numberFormat = new DecimalFormat("######0.#####", s);

      Element e = doc.getDocumentElement();      
      NodeList ns = e.getElementsByTagName("factor");
      for(int i = 0 ; i < ns.getLength(); i++){
         Element element = (Element) ns.item(i);
         String formulaType = element.getAttribute("formulaType");
         // The formula is built before formulaType is overwritten, so buildFormulaText sees
         // the original type.
         if("additive".equals(formulaType) || "multiplicative".equals(formulaType)){
            element.setAttribute("formulaText", buildFormulaText(doc,element));
            element.setAttribute("formulaType", "manual");
         }
      }


      return true;
   }

   /**
    * For a level the text is initialValue, " + ∫ ", the operands and " dt". Otherwise a
    * multiplicative factor gets the sign and magnitude of its polarity product, then operands
    * joined by "* ", while an additive factor gets each operand prefixed by its own scaled
    * polarity. Example, additive with A (polarity 1) and B (polarity -2): "[A] + ", then the "+ "
    * is cut, "- 2 * [B] + " appended and the end trimmed, giving "[A] - 2 * [B] ". For a
    * multiplicative level the polarities are not applied.
    */
   private String buildFormulaText(Document doc, Element f){
      final String SUM = " + \u222B ";
      final String DX = " dt";
      final String MULT="*";

      String formulaType = f.getAttribute("formulaType");
      StringBuffer formulaText = new StringBuffer();
      boolean additive = ("additive".equals(formulaType));

      if("level".equals(f.getAttribute("type"))){
         formulaText.append(f.getAttribute("initialValue"));
         formulaText.append( " + \u222B ");            
      }else if(! additive){
         final double p = productOfPolarities(doc, f);
         if(p < 0){
            formulaText.append("- ");
         }
         appendScaledValue(formulaText, p);      
      }

      Iterator ias = findInteractions(doc, f).iterator();
      // number of operands already appended
      int appended = 0;
      NodeList il = doc.getDocumentElement().getElementsByTagName("factor");
      final int ilSize = il.getLength();
      while(ias.hasNext()){
         Element ia = (Element) ias.next();
         boolean match = false;
         String ref = "";
         // Resolves the interaction's "from" id to a factor name by a linear scan. An interaction
         // with no matching factor adds no operand, although productOfPolarities still counts its
         // polarity.
         for(int i = 0; i < ilSize ; i++){
            Element tempF = (Element) il.item(i);
            if(tempF.getAttribute("id").equals(ia.getAttribute("from"))){
               ref = tempF.getAttribute("name");
               match = true;
               break;
            }
         }
         if(match){
            if(additive){
               // After an earlier operand, the just-written "+ " is removed so the joiner becomes
               // "- "; for the first operand the "- " is a leading minus.
               if(new Double(ia.getAttribute("polarity")).doubleValue() < 0){
                  if(appended > 0){
                     formulaText.delete(formulaText.length()-2, formulaText.length());
                  }
                  formulaText.append("- ");
               }
               // Only the magnitude is written, and nothing at all for a polarity of 1 or -1.
               appendScaledValue(formulaText, Double.parseDouble(ia.getAttribute("polarity")));            
            }
            formulaText.append("[");
            formulaText.append(ref);
            formulaText.append("]");
            formulaText.append(' ');
            formulaText.append((additive)?"+ ":"* ");
            appended++;
         }
      }
      // Drops the trailing "+ " or "* " after the last operand; nothing is trimmed when no
      // operand was appended.
      if(appended > 0 && formulaText.length() >=2){
         formulaText.setLength(formulaText.length()-2);
      }
      if(("level".equals(f.getAttribute("type")))){
         formulaText.append(DX);
      }
      return formulaText.toString();
   }

   private void appendScaledValue(StringBuffer sb, double value){
      final String MULT = " * ";
      double abs = Math.abs(value);
      if(abs != 1){
         // Magnitudes in (0.00001, 10000] go through numberFormat; others use Double's own text,
         // so 20000 gives "20000.0 * " and 0 gives "0.0 * ".
         if(    10000. >= abs && abs > 0.00001){
            sb.append(numberFormat.format(abs));
            sb.append(MULT);
         }else{
            sb.append(abs);
            sb.append(MULT);            
         }
      }
   }

   /**
    * Multiplies the polarities of the same interactions that findInteractions returns; with none
    * the product is 1, so no prefix is written.
    */
   private double productOfPolarities(Document doc, Element f){
      Iterator ias = findInteractions(doc, f).iterator();
      double polarityProduct = 1;
      while(ias.hasNext()){
         Element ia = (Element) ias.next();
         polarityProduct *= Double.parseDouble(ia.getAttribute("polarity"));
      }
      return polarityProduct;
   }

   /**
    * Collects, in document order, every interaction whose "to" equals the factor's id and whose
    * type is not "derived".
    */
   private List findInteractions(Document doc, Element f){
      NodeList v =  doc.getDocumentElement().getElementsByTagName("interaction");
      String id = f.getAttribute("id");
      List inters = new ArrayList();
      for(int i =0; i < v.getLength(); i++){
         Element inter = (Element) v.item(i);
         String to = inter.getAttribute("to");
         boolean derived = inter.getAttribute("type").equals("derived");
         if(to.equals(id) && ! derived){
            inters.add(inter);
         }
      }
      return inters;
   }


   private boolean migrateDataElements(Document doc) {
      Element root = doc.getDocumentElement();


      // each csv and sql data element is replaced by a shallow copy (without children)
      // appended at the end of its parent

      // csvdata

      NodeList csvdataElems = root.getElementsByTagName("csvdata");

      // must be inverse because list is dynamic
      for(int i = csvdataElems.getLength() - 1; i >= 0 ; i--){
         Element elem = (Element) csvdataElems.item(i);
         Node parent = elem.getParentNode();
         // cloneNode(false) keeps the attributes but drops all child nodes. The clone is appended
         // after the element's position in document order, so the indices not yet visited by the
         // backward loop stay valid.
         Node newCsv = elem.cloneNode(false);
         parent.removeChild(elem);
         parent.appendChild(newCsv);
      }
      
      // sqldata
      NodeList sqldataElems = root.getElementsByTagName("sqldata");
      
      for(int i = sqldataElems.getLength() - 1; i >= 0 ; i--){
         Element elem = (Element) sqldataElems.item(i);
         Node parent = elem.getParentNode();         
         Node newSql = elem.cloneNode(false);
         parent.removeChild(elem);
         parent.appendChild(newSql);
      }


      // csvdata
      csvdataElems = root.getElementsByTagName("csvdata");

      for(int i = csvdataElems.getLength() - 1; i >= 0 ; i--){
         Element csvdata = (Element) csvdataElems.item(i);
         // Renames file, separator and deliminator to their new names and drops fieldx.
         renameAttribute(csvdata,"file", "filenames");
         renameAttribute(csvdata,"separator", "separatorname");
         renameAttribute(csvdata,"deliminator", "deliminatorname");
         csvdata.removeAttribute("fieldx");
      }

      // sqldata
      sqldataElems = root.getElementsByTagName("sqldata");

      for(int i = sqldataElems.getLength() - 1; i >= 0 ; i--){
         Element sqldata = (Element) sqldataElems.item(i);
         // Joins server and database with one backslash, e.g. "db1" and "proj" give "db1\proj".
         // table and fieldx are dropped and the driver name is set to "none".
         sqldata.setAttribute("urlname", sqldata.getAttribute("server") + "\\" + sqldata.getAttribute("database"));
         sqldata.removeAttribute("server");
         sqldata.removeAttribute("database");
         sqldata.removeAttribute("table");
         sqldata.removeAttribute("fieldx");
         renameAttribute(sqldata,"user", "username");
         sqldata.setAttribute("drivername", "none"); 
      }
      
     return true;
   }

   /**
    * Copies the old value, then removes the old attribute. A missing old attribute yields the new
    * attribute with the empty value getAttribute returns.
    */
   private void renameAttribute(Element el,String oldname, String newname){
      el.setAttribute(newname, el.getAttribute(oldname));
      el.removeAttribute(oldname);
   }
}
