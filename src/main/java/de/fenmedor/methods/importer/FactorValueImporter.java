package de.fenmedor.methods.importer;

import de.fenmedor.AbstractComponent;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.DateUtilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import de.fenmedor.methods.licence.LicenceVersions;

/**
 * Component for importing dynamic values to factors.<br><br>
 * The importer saves the values to the following series of a factor: <br>
 * - desired -> desired values <br>
 * - expected -> expected values <br>
 * - input: x -> dates or numbers; y -> values; only used for input auxiliaries <br>
 * - dependent: x -> dates or numbers; y -> values <br><br>
 * The actual import is done with the importSubsystems method. Before you can use this
 * method you can configure your import with the following properties:<br>
 * <ul>
 *  <li>setTargetFactor(m)<br> 
 *  m (optional) if you already have a factor but just want to add values, otherwise set the
 *  externalID for every line
 *  <li>setKeepValues(b)<br> 
 *  b defines if exising values should be kept or not<br>
 * </ul>
 * Each key passed to importSubsystems has to be one value of the "IMPORT_TYPE_KEYS" list.
 */
public class FactorValueImporter extends AbstractComponent implements Importer
{

    private static final String[] IMPORT_TYPE_KEYS = {

            "FactorValueImporter.importtypes.ExternalFactorID",
            "FactorValueImporter.importtypes.ExpectedTime",
            "FactorValueImporter.importtypes.ExpectedValue",
            "FactorValueImporter.importtypes.DesiredTime",
            "FactorValueImporter.importtypes.DesiredValue",
            "FactorValueImporter.importtypes.InputTime",
            "FactorValueImporter.importtypes.InputValue",
            "FactorValueImporter.importtypes.DependentTime",
            "FactorValueImporter.importtypes.DependentValue"};

    private static final String[] NO_TYPES = {};

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    private Factor targetFactor = null;
    private boolean keepValues = true;
    private boolean hadError = false;
    private int errorCount = 0;


    /**
     * checks if the specified keys make sense and returns an error message otherwis
     * @param keys the specified import keys
     * @return null if ok or error message description
     */
    @Override
    public String validate(String[] keys)
    {
        int eidFound = 0;
        int texpFound = 0;
        int vexpFound = 0;
        int tdesFound = 0;
        int vdesFound = 0;
        int tinpFound = 0;
        int vinpFound = 0;
        int tdepFound = 0;
        int vdepFound = 0;
        for (int i = 0; i < keys.length; i++)
            {

            if (keys[i] == null) return I18N.get("Model").getString("IImporter.validation.internalError");

            if (IMPORT_TYPE_KEYS[0].equals(keys[i]))
                {
                eidFound = 1;
                }
            if (IMPORT_TYPE_KEYS[2].equals(keys[i]))
                {
                vexpFound = 1;
                }
            if (IMPORT_TYPE_KEYS[1].equals(keys[i]))
                {
                texpFound = 1;
                }
            if (IMPORT_TYPE_KEYS[4].equals(keys[i]))
                {
                vdesFound = 1;
                }
            if (IMPORT_TYPE_KEYS[3].equals(keys[i]))
                {
                tdesFound = 1;
                }
            if (IMPORT_TYPE_KEYS[6].equals(keys[i]))
                {
                vinpFound = 1;
                }
            if (IMPORT_TYPE_KEYS[5].equals(keys[i]))
                {
                tinpFound = 1;
                }
            if (IMPORT_TYPE_KEYS[8].equals(keys[i]))
                {
                vdepFound = 1;
                }
            if (IMPORT_TYPE_KEYS[7].equals(keys[i]))
                {
                tdepFound = 1;
                }
            }

        // Each time/value pair must be chosen completely or not at all. A lone time or lone value
        // column is rejected here, so later code can treat each pair as one unit.
        if ((vexpFound != 0 && texpFound != 0) || (texpFound == 0 && vexpFound == 0))
            {
            if ((vdesFound != 0 && tdesFound != 0) || (tdesFound == 0 && vdesFound == 0))
                {
                if ((vinpFound != 0 && tinpFound != 0) || (tinpFound == 0 && vinpFound == 0))
                    {
                    if ((vdepFound != 0 && tdepFound != 0) || (tdepFound == 0 && vdepFound == 0))
                        {
                        if (vexpFound == 0 && vdesFound == 0 && vinpFound == 0 && vdepFound == 0)   // the last ones are only valid if all others are ok
                            {
                            return I18N.get("Model").getString("FactorValueImporter.validation.chooseWhatValuesYouWantToImport");
                            } else if (eidFound == 0 && targetFactor == null) return I18N.get("Model").getString("FactorValueImporter.validation.noImportLocation");
                        else
                            return null;
                        }
                    else return I18N.get("Model").getString("FactorValueImporter.validation.dependentTimeAndValueNeeded");
                    }
                else return I18N.get("Model").getString("FactorValueImporter.validation.inputTimeAndValueNeeded");
                }
            else return I18N.get("Model").getString("FactorValueImporter.validation.desiredTimeAndValueNeeded");
            }
        else return I18N.get("Model").getString("FactorValueImporter.validation.expectedTimeAndValueNeeded");

    }

    /**
     * Imports values to subsystems.
     */
    @Override
    public ImportReport importSubsystems(TableModel values, String[] keys)
    {
        // The error state is reset for the run here and again for each external id below, so an
        // error in one factor's rows affects only the counts and values of that factor.
        hadError = false;
        errorCount = 0;
        ImportReport report = new ImportReport("FactorValueImporter", I18N.get("Model").getString("FactorValueImport"));

        
        // Nothing is changed in the table or in any factor unless the key set passes validation.
        if (validate(keys)!=null) {
			report.addLine(validate(keys));
			return report;
        }
        
        int[] valueIndexes = null;
        

        // combine pair columns
        for (int i = 0; i < keys.length; i++)
            {
            for (int j = i + 1; j < keys.length; j++)
                {
                // A key chosen for two columns merges them. The later column is appended to the
                // earlier one with " - ", for example "01.01.2020" and "12:00" become "01.01.2020
                // - 12:00". The caller's table model is changed in place.
                if (keys[i].equals(keys[j]))
                    {
                    for (int k = 0; k < values.getRowCount(); k++)
                        {
                        values.setValueAt(values.getValueAt(k, i) + " - " + values.getValueAt(k, j), k, i);

                        }
                    }
                }
            }
        valueIndexes = new int[IMPORT_TYPE_KEYS.length];
        for (int i = 0; i < IMPORT_TYPE_KEYS.length; i++)
            {
            valueIndexes[i] = -1;
            for (int j = 0; j < keys.length; j++)
                {
                if (IMPORT_TYPE_KEYS[i].equals(keys[j]))
                    {
                    valueIndexes[i] = j;
                    // Only the first column with a given key is used, which is the one that
                    // received the merged text above.
                    break; // break inner for
                    }
                }
            }

        if (this.targetFactor != null)
            {
            try
                {
                report.addLine(I18N.get("Model").getString("FactorValueImporter.conclusion.import_into_factor_{0}", targetFactor.getName()));

                // Every row of the table goes to the single target factor, and any external id
                // column is ignored. An exception during parsing or import only marks the run as
                // failed. The report is still returned.
                importSeries(targetFactor, collectValues(values, valueIndexes, report), report);
                } catch (Exception e)
                {
                hadError = true;
                }
            } else
            {
            // Without a target factor, a missing external id column is still possible when
            // validation let it through, so this is checked again here.
            if (valueIndexes[0] == -1)
                {
                report.addLine(I18N.get("Model").getString("FactorValueImporter.conclusion.no_eid_specified"));
                return report;
                }
            // search each external id
            TreeSet allEids = new TreeSet();
            for (int i = 0; i < values.getRowCount(); i++)
                {
                if (values.getValueAt(i, valueIndexes[0]) != null && !allEids.contains(values.getValueAt(i, valueIndexes[0])))
                    {
                    allEids.add(values.getValueAt(i, valueIndexes[0]));
                    }
                }

            // the per-factor table has no external id column, so every value column moves one to the left
            int[] reducedValueIndexes = new int[9];
            // The per-factor table built below has no external id column, so import type i sits in
            // column i-1. For example, ExpectedTime (key 1) is column 0 and DependentValue (key 8)
            // is column 7.
            for (int i = 0; i < 9; i++)
                reducedValueIndexes[i] = i - 1;
            reducedValueIndexes[0] = -1;
            // A pair that was not imported must stay at -1, so collectValues does not allocate
            // arrays for it or read an empty column.
            if (valueIndexes[1] == -1 || valueIndexes[2] == -1)
                {
                reducedValueIndexes[1] = -1;
                reducedValueIndexes[2] = -1;
                }
            if (valueIndexes[3] == -1 || valueIndexes[4] == -1)
                {
                reducedValueIndexes[3] = -1;
                reducedValueIndexes[4] = -1;
                }
            if (valueIndexes[5] == -1 || valueIndexes[6] == -1)
                {
                reducedValueIndexes[5] = -1;
                reducedValueIndexes[6] = -1;
                }
            if (valueIndexes[7] == -1 || valueIndexes[8] == -1)
                {
                reducedValueIndexes[7] = -1;
                reducedValueIndexes[8] = -1;
                }
            Scenario scen = ((ContextManager2) children.get("ContextManager")).getScenario();
            for (Iterator iter = allEids.iterator(); iter.hasNext();)
                {

                String eid = (String) iter.next();
                hadError = false;
                errorCount = 0;
                DefaultTableModel aid_values = new DefaultTableModel();
                // Eight columns hold the four time/value pairs in key order. A pair that was not
                // imported is filled with nulls, and those rows are never read because its reduced
                // index is -1.
                aid_values.setColumnCount(8);// is not the number of columns but of value columns (filters Eids)
                for (int j = 0; j < values.getRowCount(); j++)
                    {
                    // Only rows whose id cell equals this id are copied, so each factor receives
                    // just its own rows, in table order.
                    if (eid.equals(values.getValueAt(j, valueIndexes[0])))
                        {
                        String nextRow[] = new String[9];
                        if (valueIndexes[1] == -1 && valueIndexes[2] == -1)
                            {
                            nextRow[0] = null;
                            nextRow[1] = null;
                            } else
                            {
                            nextRow[0] = (String) values.getValueAt(j, valueIndexes[1]);
                            nextRow[1] = (String) values.getValueAt(j, valueIndexes[2]);
                            }
                        if (valueIndexes[3] == -1 && valueIndexes[4] == -1)
                            {
                            nextRow[2] = null;
                            nextRow[3] = null;
                            } else
                            {
                            nextRow[2] = (String) values.getValueAt(j, valueIndexes[3]);
                            nextRow[3] = (String) values.getValueAt(j, valueIndexes[4]);
                            }
                        if (valueIndexes[5] == -1 && valueIndexes[6] == -1)
                            {
                            nextRow[4] = null;
                            nextRow[5] = null;
                            } else
                            {
                            nextRow[4] = (String) values.getValueAt(j, valueIndexes[5]);
                            nextRow[5] = (String) values.getValueAt(j, valueIndexes[6]);
                            }
                        if (valueIndexes[7] == -1 && valueIndexes[8] == -1)
                            {
                            nextRow[6] = null;
                            nextRow[7] = null;
                            } else
                            {
                            nextRow[6] = (String) values.getValueAt(j, valueIndexes[7]);
                            nextRow[7] = (String) values.getValueAt(j, valueIndexes[8]);
                            }

                        aid_values.addRow(nextRow);
                        }
                    }

                try
                    {
                    // An id without a matching factor yields null, and importSeries then does
                    // nothing for it. An exception for one id sets the error flag and moves on to
                    // the next id, so earlier factors keep what was already written to them.
                    importSeries(findFactorByExternalId(eid, scen), collectValues(aid_values, reducedValueIndexes, report), report);
                    } catch (Exception e)
                    {
                    // try next one ...
                    this.hadError = true;
                    continue;
                    }

                }

            }
        return report;
    }

    /**
     * this checks the given x and y values and puts them into the target factor object
     * @param targetFactor is the selcted (type of) Factor handled
     * @param data includes values of all types to convert and import into this one factor
     */
    private void importSeries(Factor targetFactor, DataElement data, ImportReport report)
    {
        XYSeries desiredSeries = null;
        XYSeries expectedSeries = null;
        XYSeries inputSeries = null;
        XYSeries outputSeries = null;
        if (targetFactor != null)
            {
            String currType = targetFactor.getType();
            // Input values are used only for input auxiliaries, and only those get an input
            // series. Level factors accept just desired and expected values. Dependent values are
            // kept for every type except level and input auxiliary.
            if (targetFactor.isInput() && "auxiliary".equals(currType))
                {

                if (data.xInput != null || data.yInput != null)
                    {
                    // switch the factor to an input series and create it

                    targetFactor.setFormulaType("inputSeries");
                    inputSeries = targetFactor.generateXYSeriesByType("input");
                    }
                } else if ("rate".equals(currType))
                {
                if (data.xDesired != null || data.yDesired != null)
                    {
                    desiredSeries = targetFactor.generateXYSeriesByType("desired");
                    }
                if (data.xExpected != null || data.yExpected != null)
                    {
                    expectedSeries = targetFactor.generateXYSeriesByType("expected");
                    }
                if (data.xDependent != null || data.yDependent != null)
                    { // fit outputSeries
                    outputSeries = targetFactor.generateXYSeriesByType("dependent");
                    }
                } else if ("level".equals(currType))
                {
                if (data.xDesired != null || data.yDesired != null)
                    {
                    desiredSeries = targetFactor.generateXYSeriesByType("desired");
                    }
                if (data.xExpected != null || data.yExpected != null)
                    {
                    expectedSeries = targetFactor.generateXYSeriesByType("expected");
                    }

                } else
                {
                if (data.xDesired != null || data.yDesired != null)
                    {
                    desiredSeries = targetFactor.generateXYSeriesByType("desired");
                    }
                if (data.xExpected != null || data.yExpected != null)
                    {
                    expectedSeries = targetFactor.generateXYSeriesByType("expected");
                    }
                if (data.xDependent != null || data.yDependent != null)
                    { // fit outputSeries
                    outputSeries = targetFactor.generateXYSeriesByType("dependent");
                    }

                }
            // Clearing happens only for series that are about to receive data. Series of other
            // types on the factor stay untouched even when existing values are not kept.
            if (this.keepValues == false)
                {
                if (desiredSeries != null)
                    desiredSeries.clear();
                if (expectedSeries != null)
                    expectedSeries.clear();
                if (inputSeries != null)
                    inputSeries.clear();
                if (outputSeries != null)
                    outputSeries.clear();
                }

            if (expectedSeries != null)
                {

                if (this.checkRowLimit(data.xExpected) == false)
                    {
                    return;
                    }
                // Once any parse error has occurred in this factor's rows, expected, desired and
                // dependent values are reported as 0 and are not added at all.
                Integer valuesImported = new Integer(0);
                if (!hadError)
                    valuesImported = new Integer(data.xExpected.length);


                report.addLine(I18N.get("Model").getString("FactorValueImporter.conclusion.{0}_expected_values_imported_into_{1}", valuesImported, targetFactor.getName()));
                if (valuesImported.intValue() != 0)
                    {
                    expectedSeries.addValues(data.xExpected, data.yExpected);
                    report.addElement(expectedSeries);
                    }

                }
            if (desiredSeries != null)
                {
                if (this.checkRowLimit(data.xDesired) == false)
                    {
                    return;
                    }
                Integer valuesImported = new Integer(0);
                if (!hadError)
                    valuesImported = new Integer(data.xDesired.length);

                report.addLine(I18N.get("Model").getString("FactorValueImporter.conclusion.{0}_desired_values_imported_into_{1}", valuesImported, targetFactor.getName()));
                if (valuesImported.intValue() != 0)
                    {
                    desiredSeries.addValues(data.xDesired, data.yDesired);
                    report.addElement(desiredSeries);
                    }

                }
            if (inputSeries != null)
                {
                if (this.checkRowLimit(data.xInput) == false)
                    {
                    return;
                    }
                // Input values are handled differently: they are still added after errors, and the
                // reported count is the row count minus the conversion errors of this factor's rows.
                // With 10 rows and 2 bad conversions, the report says 8, but all 10 pairs are
                // added, including the 0/0 ones.
                Integer valuesImported = new Integer(data.xInput.length);

                if (hadError)
                    valuesImported = valuesImported - errorCount;
                report.addLine(I18N.get("Model").getString("FactorValueImporter.conclusion.{0}_input_values_imported_into_{1}", valuesImported, targetFactor.getName()));
                if (valuesImported.intValue() != 0)
                    {
                    inputSeries.addValues(data.xInput, data.yInput);
                    report.addElement(inputSeries);
                    }

                }// input

            if (outputSeries != null)
                {
                if (this.checkRowLimit(data.xDependent) == false)
                    {
                    return;
                    }
                Integer valuesImported = new Integer(0);
                if (!hadError)
                    valuesImported = new Integer(data.xDependent.length);


                report.addLine(I18N.get("Model").getString("FactorValueImporter.conclusion.{0}_dependent_values_imported_into_{1}", valuesImported, targetFactor.getName()));
                if (valuesImported.intValue() != 0)
                    {
                    outputSeries.addValues(data.xDependent, data.yDependent);
                    report.addElement(outputSeries);
                    }

                }// dependent
            }

    }

    private boolean checkRowLimit(double[] number)
    {
        boolean valid = true;
        if ((LicenceVersions.demoVersion.equals(LicenceVersions.getVersion()) || LicenceVersions.starterVersion.equals(LicenceVersions.getVersion())) && number.length > Integer.MAX_VALUE)
            {
            ((ScreenState2) children.get("Screenstate")).getDialogHandler().showTextMessage(I18N.get("GUI").getString("FactorValueImport.info.tooMuchFactors_rollback{0}", (Integer.MAX_VALUE)));

            valid = false;
            }
        return valid;
    }

    /**
     * Collects values of a certain data index.
     * @param values the table of values
     * @param valueIndexes column index of each import type, -1 if not imported
     * @param report the report receiving conversion messages
     * @return dataElement
     */
    private DataElement collectValues(TableModel values, int[] valueIndexes, ImportReport report) throws Exception
    {

        // Arrays exist only for imported pairs. Each array holds the rows that were parsed or
        // converted, and rows that were skipped are left out.
        DataElement dataElement = new DataElement();

        if (valueIndexes[1] != -1 || valueIndexes[2] != -1)
            {
            dataElement.xExpected = new double[values.getRowCount()];
            dataElement.yExpected = new double[values.getRowCount()];
            }
        if (valueIndexes[3] != -1 || valueIndexes[4] != -1)
            {
            dataElement.xDesired = new double[values.getRowCount()];
            dataElement.yDesired = new double[values.getRowCount()];
            }
        if (valueIndexes[5] != -1 || valueIndexes[6] != -1)
            {
            dataElement.xInput = new double[values.getRowCount()];
            dataElement.yInput = new double[values.getRowCount()];
            }
        if (valueIndexes[7] != -1 || valueIndexes[8] != -1)
            {
            dataElement.xDependent = new double[values.getRowCount()];
            dataElement.yDependent = new double[values.getRowCount()];
            }

        int nExpected = 0, nDesired = 0, nInput = 0, nDependent = 0;
        for (int i = 0; i < values.getRowCount(); i++)
            {

            if (dataElement.xExpected != null)
                {
                // If the parser returns an empty array after an unparseable date, reading index 0
                // throws here. That ends collection for the whole table, and the caller catches
                // the exception.
                double[] xyExpected = parseValuePair((String) values.getValueAt(i, valueIndexes[1]), (String) values.getValueAt(i, valueIndexes[2]), report, true);
                // A NaN x means the row was skipped because a cell was empty or the year was out
                // of range. That row is left out of the arrays.
                if (!Double.isNaN(xyExpected[0]))
                    {
                    dataElement.xExpected[nExpected] = xyExpected[0];
                    dataElement.yExpected[nExpected++] = xyExpected[1];
                    }
                }

            if (dataElement.xDesired != null)
                {
                double[] xyDesired = parseValuePair((String) values.getValueAt(i, valueIndexes[3]), (String) values.getValueAt(i, valueIndexes[4]), report, true);
                if (!Double.isNaN(xyDesired[0]))
                    {

                    dataElement.xDesired[nDesired] = xyDesired[0];
                    dataElement.yDesired[nDesired++] = xyDesired[1];
                    }
                }

            if (dataElement.xInput != null)
                {

                double[] xyInput = parseValuePair((String) values.getValueAt(i, valueIndexes[5]), (String) values.getValueAt(i, valueIndexes[6]), report, true);
                if (!Double.isNaN(xyInput[0]))
                    {

                    dataElement.xInput[nInput] = xyInput[0];
                    dataElement.yInput[nInput++] = xyInput[1];
                    }
                }
            if (dataElement.xDependent != null)
                {

                double[] xyOutput = parseValuePair((String) values.getValueAt(i, valueIndexes[7]), (String) values.getValueAt(i, valueIndexes[8]), report, false);
                if (!Double.isNaN(xyOutput[0]))
                    {
                    dataElement.xDependent[nDependent] = xyOutput[0];
                    dataElement.yDependent[nDependent++] = xyOutput[1];
                    }
                }

            }

        dataElement.xExpected = trimValues(dataElement.xExpected, nExpected);
        dataElement.yExpected = trimValues(dataElement.yExpected, nExpected);
        dataElement.xDesired = trimValues(dataElement.xDesired, nDesired);
        dataElement.yDesired = trimValues(dataElement.yDesired, nDesired);
        dataElement.xInput = trimValues(dataElement.xInput, nInput);
        dataElement.yInput = trimValues(dataElement.yInput, nInput);
        dataElement.xDependent = trimValues(dataElement.xDependent, nDependent);
        dataElement.yDependent = trimValues(dataElement.yDependent, nDependent);
        return dataElement;
    }

    private static double[] trimValues(double[] values, int count)
    {
        return values == null ? null : Arrays.copyOf(values, count);
    }

    /**
     * Parses an x/y value pair.
     * @param xValue the x parameter for beeing parsed
     * @param time whether x is a time (false for dependent values)
     * @return the parsed x and y values
     */
    private double[] parseValuePair(String xValue, String yValue, ImportReport report, boolean time)
    {

        double[] xAndY = new double[2];

        if (xValue == null || yValue == null)
            {
            xAndY[0] = Double.NaN;
            xAndY[1] = Double.NaN;
            return xAndY;
            } else
            {
            try
                {
                Scenario scen = ((ContextManager2) children.get("ContextManager")).getScenario();
                String dunit = scen.getModel().getTimeUnit();
                // With the "nounit" time unit, and for dependent values (no time), x is a plain
                // number. Otherwise x must match the date format registered for the model's time
                // unit and is stored as epoch milliseconds.
                if (!time || "nounit".equals(dunit))
                    {
                    xAndY[0] = new Double(xValue);
                    } else
                    {
                    DateFormat format = (DateFormat) DateUtilities.formatsByName.get(dunit);
                    Date d = format.parse(xValue);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    int c_year = cal.get(Calendar.YEAR);
                    // Dates with a year outside 1900..9999 are treated like missing cells (NaN)
                    // and are not counted as errors.
                    if (c_year < 1900 || c_year > 9999)
                        {
                        xAndY[0] = Double.NaN;
                        xAndY[1] = Double.NaN;
                        logger.log(Level.FINE, "FactorValueImporter.parseXValue = " + xAndY[0]);
                        return xAndY;
                        }
                    xAndY[0] = d.getTime();
                    }
                // y is parsed only after x succeeded, so a bad x never leaves a half-filled pair.
                xAndY[1] = new Double(yValue);
                } catch (ParseException e)
                {
                String e_msg = e.getMessage();
                // An unparseable date produces an empty array and sets the error flag, but it does
                // not increase errorCount.
                if (e_msg != null && e_msg.startsWith("Unparseable date"))
                    {
                    report.addLine(I18N.get("Model").getString("FactorValueImporter.unparseableDate_{0}", xValue));
                    xAndY = new double[0];
                    hadError = true;
                    } else
                    {
                    reportConversionError(xValue, yValue, report, xAndY);
                    }
                } catch (Exception e)
                {
                reportConversionError(xValue, yValue, report, xAndY);
                }
            }
        return xAndY;
    }

    private void reportConversionError(String xValue, String yValue, ImportReport report, double[] xAndY)
    {
        report.addLine(I18N.get("Model").getString(
                "FactorValueImporter.conclusion.unable_to_convert_the_values_{0}_or_{1}", xValue, yValue));
        // A failed conversion yields 0/0 rather than NaN, so the row is still written as a 0/0
        // point and is counted in errorCount.
        xAndY[0] = 0.0;
        xAndY[1] = 0.0;
        errorCount++;
        hadError = true;
    }

    /**
     * Holds the parsed x/y arrays per series type. Both arrays of a pair are always created
     * together and have the same length, which is the number of rows kept from the table they came from.
     */
    private static class DataElement
    {

        protected double[] xExpected = null;
        protected double[] yExpected = null;
        protected double[] xDesired = null;
        protected double[] yDesired = null;
        protected double[] xInput = null;
        protected double[] yInput = null;
        protected double[] xDependent = null;
        protected double[] yDependent = null;

        @Override
        public String toString()
        {

            StringBuffer sb = new StringBuffer("dataElement:");
            sb.append("xValuesExp:");
            sb.append(formatLength(xExpected));
            sb.append(",yValuesExp:");
            sb.append(formatLength(yExpected));
            sb.append(",xValuesDes:");
            sb.append(formatLength(xDesired));
            sb.append(",yValuesDes:");
            sb.append(formatLength(yDesired));
            sb.append(",xValuesInp:");
            sb.append(formatLength(xInput));
            sb.append(",yValuesInp:");
            sb.append(formatLength(yInput));
            sb.append(",xValuesDep:");
            sb.append(formatLength(xDependent));
            sb.append(",yValuesDep:");
            sb.append(formatLength(yDependent));
            return sb.toString();
        }

        private String formatLength(double[] values)
        {
            if (values == null)
                {
                return "null";
                } else
                {
                return String.valueOf(values.length);
                }
        }
    }

    /**
     * @param eid the external id to search for
     * @return the factor with this eid or null
     */
    private Factor findFactorByExternalId(String eid, Scenario scen)
    {

        Factor factor = null;

        if (eid == null)
            {
            return null;
            }

        // Factors are searched only inside subsystems, including nested ones. The first factor
        // found with the id wins.
        List subsystems = scen.getElementsByClass(Subsystem.class);
        Subsystem currSubsystem;
        // we will iterate through all inner subsystems also which have grown since creation of this list
        for (int i = 0; i < subsystems.size(); i++)
            {
            currSubsystem = (Subsystem) subsystems.get(i);
            List innerSS = currSubsystem.getElementsByClass(Subsystem.class);
            for (int j = 0; j < innerSS.size(); j++)
                {
                subsystems.add(innerSS.get(j));
                }
            }

        for (int i = 0; i < subsystems.size(); i++)
            {
            currSubsystem = (Subsystem) subsystems.get(i);
            List factors = currSubsystem.getElementsByClass(Factor.class);
            if (factors != null)
                {
                Factor currFactor;
                for (int j = 0; j < factors.size(); j++)
                    {
                    currFactor = (Factor) factors.get(j);
                    if (eid.equals(currFactor.getExternalId()))
                        {
                        factor = currFactor;
                        return factor;
                        }
                    }
                }
            }

        return factor;
    }

    @Override
    public final String[] getImportKeys()
    {
        // A copy is returned so callers cannot change the key order, which the index arithmetic in
        // this class relies on.
        return IMPORT_TYPE_KEYS.clone();
    }

    @Override
    public final String[] getRequiredKeys()
    {
        return NO_TYPES.clone();
    }

    public void setTargetFactor(Factor targetFactor)
    {
        this.targetFactor = targetFactor;
    }

    public Factor getTargetFactor()
    {
        return targetFactor;
    }

    public void setKeepValues(boolean keepValues)
    {
        this.keepValues = keepValues;
    }

    public boolean getKeepValues()
    {
        return this.keepValues;
    }

    @Override
    public String getImporterName()
    {
        return "FactorValueImporter";
    }

}
