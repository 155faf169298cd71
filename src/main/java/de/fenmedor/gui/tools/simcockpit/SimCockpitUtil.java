package de.fenmedor.gui.tools.simcockpit;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ProjectQueries;

import java.awt.Dimension;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helper methods for SimCockpit dimensions and table width coordinates.
 */
public class SimCockpitUtil {

    /**
     * Computes the dimensions of the SimCockpit. It uses all Elements and checks the Properties xpos, ypos, width and height
     * of it, but excludes Curves, Labels, Imageboxes and SimCockpits.
     *
     * @return The Dimension of the SimCockpit
     */
    public static Dimension computeCockpitDimension(SimCockpit sc) {
        int xdim = 0;
        int ydim = 0;
        // The cockpit's size is the largest right edge and bottom edge of its placed elements. For
        // example, an element at xpos 100 with width 300 gives a width of 400. With no matching
        // elements the result is 0 x 0.
        for (Element2 elem : (List<Element2>) sc.getElements()) {
            if (!(elem instanceof Curve) && !(elem instanceof Label) && !(elem instanceof Imagebox) && !(elem instanceof SimCockpit)) {
                // Every counted element must carry all four numeric properties. A missing one
                // causes a NullPointerException.
                Number xpos = (Number) elem.getProperty("xpos");
                Number ypos = (Number) elem.getProperty("ypos");
                Number width = (Number) elem.getProperty("width");
                Number height = (Number) elem.getProperty("height");
                int compXDim = xpos.intValue() + width.intValue();
                int compYDim = ypos.intValue() + height.intValue();
                xdim = compXDim > xdim ? compXDim : xdim;
                ydim = compYDim > ydim ? compYDim : ydim;
            }
        }
        return new Dimension(xdim, ydim);
    }

    /**
     * Replaces the column name <code>old</code> with <code>newName</code> in the width coordinates of all tables
     * of the factor's scenario.
     *
     * @param factor  the renamed factor
     * @param old Oldname of <code>factor</code>
     * @param newName Newname of <code>factor</code>
     */
    public static void renameTableCoords(Factor factor, String old, String newName) {
        Scenario smodel = (Scenario) (factor.getAncestorByClass(Scenario.class));
        if (smodel != null) {
            List lo = ProjectQueries.listCockpitElements(smodel, Table.class);
            for (int i = 0; i < lo.size(); i++) {
                Table table = (Table) lo.get(i);
                String coords = table.getWidthCoords();
                if (coords != null) {
                    boolean change = false;
                    // The width coords are a ";"-separated list in which names and widths
                    // alternate. Every token is treated as a possible name, so numeric width
                    // tokens just pass through unchanged.
                    StringTokenizer st = new StringTokenizer(coords, ";");
                    StringBuffer result = new StringBuffer();
                    while (st.hasMoreTokens()) {
                        boolean expected = false;
                        boolean desired = false;
                        String factorName = st.nextToken();
                        if (factorName.endsWith("[expected]")) {
                            // The [expected] or [desired] marker is removed before comparing, so a
                            // column such as "Sales [expected]" matches the old name "Sales"; every
                            // column gets its marker appended again afterwards, renamed or not.
                            factorName = factorName.substring(0, factorName.length() - "[expected]".length()).trim();
                            expected = true;
                        } else if (factorName.endsWith("[desired]")) {
                            factorName = factorName.substring(0, factorName.length() - "[desired]".length()).trim();
                            desired = true;
                        }

                        // For an aggregate factor, columns named old prefix plus a glossary suffix
                        // are re-prefixed with the parent element's name. An empty prefix is
                        // skipped so that it does not match every column.
                        if (AggregateUtilities.isAggregateFactor(factor)) {
                            // if this factor is an aggregate factor, check if the old factor's suffix has to be updated
                            String suffix = AggregateUtilities.getFactorSuffix(old);
                            String prefix = null;
                            if (suffix != null)
                                prefix = old.substring(0, old.length() - suffix.length());
                            if (prefix != null) {
                                if (prefix.length() > 0 && factorName.startsWith(prefix)) {
                                    String updatedSuffix = factorName.substring(prefix.length(), factorName.length());
                                    if (AggregateUtilities.isGlossaryName(updatedSuffix.trim())) {
                                        change = true;
                                        factorName = factor.getParentElement().getName() + updatedSuffix;
                                    }
                                }
                            }
                        }

                        // Only an exact match is renamed here. Since the names are equal, the
                        // substring after old.length() is always empty.
                        if (factorName.equals(old)) {
                            change = true;
                            factorName = newName + factorName.substring(old.length(), factorName.length());
                        }
                        if (expected)
                            factorName = factorName + " [expected]";
                        else if (desired)
                            factorName = factorName + " [desired]";
                        result.append(factorName + ";");
                    }
                    if (change) {
                        String tmpCoords = result.toString();
                        // This drops the trailing ";" that the loop appended after the last token.
                        tmpCoords = tmpCoords.substring(0, tmpCoords.length() - 1);
                        table.setWidthCoords(tmpCoords);
                        // toggle the structure flag to signal the changed coordinates
                        table.setTableStructure(!table.getTableStructure());
                    }
                }
            }
        }
    }

    /**
     * Fills the width coordinates string for a given table.
     */
    public static void buildTableWidthCoords(Table table, CurveGroup cgroup) {
        StringBuffer coords = new StringBuffer();
        coords.append("[time]");
        //append the time columns's default width
        coords.append(";").append(String.valueOf(70));
        List curves = cgroup.getRefs();
        for (int i = 0; i < curves.size(); i++) {
            Curve curve = (Curve) curves.get(i);
            Factor parent = null;


            Element2 curveRef = curve.getRef();

            ChartData xY = null;
            Element2 parentCurveRef = curveRef.getParentElement();
            //If the referenced element belongs to a table,
            //the factor is the parent of its trace.
            if (parentCurveRef instanceof Table)
                parent = (Factor) curveRef.getTrace().getParentElement();
            else
                parent = (Factor) parentCurveRef;
            // Every curve reference must be ChartData, or this cast throws.
            xY = (ChartData) curve.getRef();


            //Special treatment for desired or expected series: label the
            //column accordingly.
            boolean isExpected = false;
            boolean isDesired = false;
            if (xY instanceof XYSeries) {
                String type = (((XYSeries) xY).getType());
                if ("desired".equals(type))
                    isDesired = true;
                else if ("expected".equals(type))
                    isExpected = true;
            }
            String factorName = xY.getNameForDisplay();
            if (isDesired)
                factorName = parent.getNameForDisplay() + " " +
                        "[desired]";
            else if (isExpected)
                factorName = parent.getNameForDisplay() + " " +
                        "[expected]";

            coords.append(";" + factorName);
            String unit = parent.getUnit();
            String desiredValueText = factorName + " [" + unit + "]";
            // The width is estimated at 7 pixels per character of "name [unit]". For example,
            // "Sales [kg]" has 10 characters and gets a width of 70.
            int cw = 7;
            coords.append(";" + (desiredValueText.length() * cw));
        }
        table.setWidthCoords(coords.toString());
    }
}
