/*
 * Exports a scenario's table as an Excel .xls sheet or a semicolon-separated .csv file through two
 * actions registered in initialize. Each action reads the table and a file-chooser flag from its
 * own values and builds the table model through the "TableTool" tool. It proposes a file name from
 * exchange data already attached to the table, optionally asks the user, then formats every cell
 * and writes the file. updateExchangeData records the chosen file in the scenario's Exchange
 * element inside a silent undo transaction, so the next export proposes the same file. initialize
 * must run before either action fires.
 */
package de.fenmedor.methods.export;

import de.fenmedor.AbstractComponent;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.FormattedTable;
import de.fenmedor.gui.tools.table.DateCellRenderer;
import de.fenmedor.gui.tools.table.NumberCellRenderer;
import de.fenmedor.gui.tools.table.TableControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.XLSData;
import de.fenmedor.AppUtils;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class Exporting extends AbstractComponent implements ExportComponent{

	/**
	 * Set in initialize; both actions use it to reach the table tool and to build the date
	 * renderer.
	 */
	private ScreenState2 screenState;

	private final IDecisiveAction exportXlsAction = new AbstractDecisiveAction("Exporting.exportXLS")
	{
		@Override
		public void actionPerformed(ActionEvent arg0)
		{
			// Table and SHOW_FILECHOOSER must be set on the action before it fires; a missing flag
			// makes the Boolean unboxing fail.
			Table table = (Table)getValue("Table");
			boolean showFileChooser = ((Boolean) getValue("SHOW_FILECHOOSER")).booleanValue();
			// do the xls exporting
			exportTable(table, showFileChooser);
		}
		private void exportTable(Table table, boolean showFileChooser){

			String endExcel = ".xls";

			// The sheet built by TableTool supplies both the TableModel whose cells are written
			// and the per-column rendering info used for formatting.
			TableControl tableControl =
				(TableControl) (screenState.getMethods().findTool(
						"TableTool")).createSheet(table);
			TableModel tableM = tableControl.getTableModel();

			Scenario scenario = (Scenario)
			table.getAncestorByClass(Scenario.class);

			// A table outside any scenario exports nothing.
			if(scenario == null) {
				return;
			}

			DateCellRenderer dateCellRendererSafe = null;
			int columnIndex_zero = -1;
			NumberCellRenderer numberCellRendererSafe = new NumberCellRenderer(true);

			List<?> simulations = scenario.getElementsByClass(Simulation.class);
			// The first Simulation of the scenario decides the formatting, so the scenario must
			// contain at least one.
			Simulation simulation = (Simulation) simulations.get(0);
			// A date column is looked up only for a real time unit and an ordinary table. It is
			// the first column whose rendering info is 0: for {1, 0, 0}, columnIndex_zero is 1,
			// and -1 means there is no date column.
			if (!"nounit".equals(simulation.getTimeUnit()) && "ordinaryType".equals(table.getType())) {
				dateCellRendererSafe = new DateCellRenderer(screenState);
				/*
				 * Search the column whose rendering info is 0.
				 */
				int[] renderingInfo_Columns = tableControl.getRenderingInfo();
				for (int i=0; i< renderingInfo_Columns.length; i++) {
					if (renderingInfo_Columns[i] == 0) {
						columnIndex_zero = i;
						break;
					}
				}
			}

			logger.log(Level.FINE, "TablePopup.doTheExcelExport, dateTimeColumn = " +
					columnIndex_zero);

			XLSData xlsData = null;

			List<?> xlsDatas = scenario.findElementsByClassAndProperty(
					  XLSData.class, "ref", table, 2);
			// Exactly one XLSData referencing the table is used. With several, a warning is logged
			// and the export proceeds as if there were none, so a further XLSData will be
			// recorded.
			if (xlsDatas.size()==1)	 {
				xlsData = (XLSData) xlsDatas.get(0);
			} else if (xlsDatas.size() > 1) {
				logger.log(Level.WARNING,
						   I18N.get("Errors").getString("TablePopup.doTheExcelExport_tooManyXlsDataFor_{0}",
						   table.getName()));
			}

			String selectedFile;
			if (xlsData != null) {
				// The stored name is prefixed with the project's relative directory, so directory
				// "data" and file "t.xls" give "data" + separator + "t.xls". Without stored data,
				// the proposal is the table name plus ".xls".
				selectedFile = xlsData.getFilename();
				Project project = (Project) scenario.getAncestorByClass(Project.class);
				if (!project.getRelativeDirectory().equals("")) {
					selectedFile = project.getRelativeDirectory() + File.separator + selectedFile;
				}

			} else {
				selectedFile = table.getName() + endExcel;
			}

			// Starting as approved lets the export go ahead without a dialog when no chooser is
			// shown.
			int returnVal = JFileChooser.APPROVE_OPTION;
			JFileChooser fc = null;

			if (showFileChooser) {
				fc = new JFileChooser();
				XlsFileFilter filter = new XlsFileFilter();
				fc.setFileFilter(filter);
				fc.setSelectedFile(new File(selectedFile));
				returnVal = fc.showSaveDialog(null);
			}


			// "Speichern" gewählt
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				String filename = "";

				if (fc != null) {
					filename = fc.getSelectedFile().getPath();
				} else {
					filename = selectedFile;
				}

				// check whether ending is valid
				if (!filename.endsWith(".xls")) {
					filename += ".xls";
				}

				logger.log(Level.FINE, "TablePopup.doTheExcelExport, filename = " + filename);

				HSSFWorkbook wb = new HSSFWorkbook();

				// Create a new sheet within this workbook
				HSSFSheet s = wb.createSheet();

				// construct the cells
				HSSFRow first = null;
				// Data row r goes to sheet row r + 1 because row 0 holds the headers. The headers
				// are created while the first data row is processed, so a table without rows gives
				// an empty sheet with no header row.
				for (int r = 0; r < tableM.getRowCount(); r++) {
					// create a row
					HSSFRow row = s.createRow((short) (r + 1));

					// Create a  cells in this row
					for (int c = 0; c < tableM.getColumnCount(); c++){

						// if table in the first row the table headers
						if (r == 0) {
							String tableHeader = tableM.getColumnName(c);

							if (c == 0) {
								first = s.createRow(0);
							}

							if (first != null) {
								HSSFCell cell = first.createCell((short) c);
								cell.setCellValue(tableHeader);
							}
						}

						// Every cell is written as text, including numbers and "null" for missing
						// values.
						String val = String.valueOf(tableM.getValueAt(r, c));
						logger.log(Level.FINER, "TablePopup.doTheExcelExport, val before = " + val);

						/*
						 * Handle non-numerical content.
						 */
						if ("NaN".equals(val) && r==0 && ! simulation.getUseBeginning()) {
							int[] renderingInfo_Columns = tableControl.getRenderingInfo();
							if (c < renderingInfo_Columns.length) {
								if (renderingInfo_Columns[c] == 0) {
									val = FormattedTable.initialText;
								} else {
									val = " ";
								}
							}
						} else if (c == columnIndex_zero && dateCellRendererSafe != null) {
							val = dateCellRendererSafe.formatValue(val);
						} else {
							val = numberCellRendererSafe.format(val);
						}

						logger.log(Level.FINER, "TablePopup.doTheExcelExport, val after = " + val);

						HSSFCell cell = row.createCell((short) c);
						cell.setCellValue(val);
					}
				}
				// try-with-resources closes the stream, and the exchange data is updated only
				// after the workbook has been written without error.
				try (FileOutputStream fileOut = new FileOutputStream(filename)) {
					wb.write(fileOut);

					/*
					 * Store the export file in the scenario's exchange data.
					 */
					updateExchangeData(table, scenario, filename, xlsData);

				} catch (FileNotFoundException e) {
					// The user is told which file failed, and the exchange data stays unchanged.
					LogConfigurator.getErrorHandler().userError("TablePopup.doTheExcelExport_noFile_{0}", new Object[]{filename});
				} catch (IOException e) {
					LogConfigurator.getErrorHandler().userError("TablePopup.doTheExcelExport_ioException_{0}", new Object[]{filename});
				}

			} // end confirmedSaveMenu
		}

		/**
		 * Stores the export file in the scenario's exchange data.
		 *
		 * @param table
		 * @param scenario
		 * @param filename
		 * @param xlsData existing exchange data of the table, or null
		 */
		private void updateExchangeData(Table table,
				Scenario scenario, String filename, XLSData xlsData) {
			// Without an enclosing project, nothing is recorded.
			Project project = (Project) scenario.getAncestorByClass(Project.class);
			if (project == null) {
				return;
			}
			if (xlsData == null) {
				// The scenario's first Exchange is reused, or a new one is created. A new XLSData
				// pointing at the table is added with the file name made relative to the project.
				List<?> exchanges = scenario.getElementsByClass(Exchange.class);

				UndoTransaction tx = scenario.getStorage().createEdit("silent", true);
				try {
					Exchange exchange = null;
					if (exchanges.size() > 0) {
						exchange = (Exchange) exchanges.get(0);
					} else {
						exchange = new Exchange();
						scenario.addElement(exchange);
					}

					XLSData data = new XLSData();
					exchange.addElement(data);
					data.setFilename(AppUtils.makeRelativeToProject(filename, project));
					data.setRef(table);
					data.setRelativeDir(project.getRelativeDirectory());

				} catch (Exception e) {
					// A failure rolls back the silent edit, and tx.end runs either way.
					tx.abort(e, "silent");
				} finally{
					tx.end();
				}
			} else if (!filename.equals(xlsData.getFilename())) {

				// An existing XLSData is rewritten only when the chosen path differs from its
				// stored file name.
				UndoTransaction tx = xlsData.getStorage().createEdit("silent", true);
				try {
					xlsData.setFilename(
							AppUtils.makeRelativeToProject(filename, project));
					xlsData.setRelativeDir(project.getRelativeDirectory());

				} catch (Exception e) {
					tx.abort(e, "silent");
				} finally{
					tx.end();
				}
			}
		}
	};

	/**
	 * Follows the same flow as the XLS action but writes one text line per row; the date column is
	 * detected only after the file has been chosen.
	 */
	private final IDecisiveAction exportCsvAction = new AbstractDecisiveAction("Exporting.exportCSV")
	{
		@Override
		public void actionPerformed(ActionEvent arg0)
		{
			Table table = (Table)getValue("Table");
			boolean showFileChooser = ((Boolean) getValue("SHOW_FILECHOOSER")).booleanValue();

			// do the csv exporting
			exportTable(table, showFileChooser);

		}

		private void exportTable(Table table, boolean showFileChooser){

			// Fields are joined with ';' and values are written as they are, without quoting.
			String separator = ";";
			String endCsv = ".csv";

			try {

				/** write to csv */
				TableControl tableControl = (TableControl)
				(screenState.getMethods().findTool("TableTool")).
				createSheet(table);
				TableModel tableM = tableControl.getTableModel();

				// get scenario and table ref

				Scenario scenario = (Scenario)
				table.getAncestorByClass(Scenario.class);

				if (scenario == null) {
					return;
				}

				CSVData csvData = null;

				List<?> csvDatas = scenario.findElementsByClassAndProperty(
						   CSVData.class, "ref", table, 2);
				if (csvDatas.size()==1)	 {
					csvData = (CSVData) csvDatas.get(0);
				} else if (csvDatas.size() > 1) {
					logger.log(Level.WARNING,
							   I18N.get("Errors").getString("TablePopup.doTheCsvExport_tooManyCsvDataFor_{0}",
							   table.getName()));
				}

				// The proposal is the first entry of the CSVData's file list, prefixed with the
				// project's relative directory. If that list is empty the proposal stays "", and
				// without CSVData it is the table name plus ".csv".
				String selectedFile = "";
				if (csvData != null) {
					List<?> fileList = csvData.getFileList();
					if (fileList.size() > 0) {
						selectedFile = (String) fileList.get(0);
						Project project = (Project) scenario.getAncestorByClass(Project.class);
						if (!project.getRelativeDirectory().equals("")) {
							selectedFile = project.getRelativeDirectory() + File.separator + selectedFile;
						}
					}
				} else {
					selectedFile = table.getName() + endCsv;
				}


				int returnVal = JFileChooser.APPROVE_OPTION;
				JFileChooser fc = null;

				if (showFileChooser) {
					fc = new JFileChooser();
					fc.setSelectedFile(new File(selectedFile));
					CsvFileFilter filter = new CsvFileFilter();
					fc.setFileFilter(filter);
					returnVal = fc.showSaveDialog(null);
				}



				// "Speichern" gewählt
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String filename = "";

					if (fc != null) {
						filename = fc.getSelectedFile().getPath();
					} else {
						filename = selectedFile;
					}

					// check whether ending is valid
					if (!filename.endsWith(endCsv)) {
						filename += endCsv;
					}

					DateCellRenderer dateCellRendererSafe = null;
					int columnIndex_zero = -1;
					NumberCellRenderer numberCellRendererSafe = new NumberCellRenderer(true);

					List<?> simulations = scenario.getElementsByClass(Simulation.class);
					Simulation simulation = (Simulation) simulations.get(0);
					if (!"nounit".equals(simulation.getTimeUnit()) && "ordinaryType".equals(table.getType())) {
						dateCellRendererSafe = new DateCellRenderer(screenState);
						/*
						 * Search the column whose rendering info is 0.
						 */
						int[] renderingInfo_Columns = tableControl.getRenderingInfo();
						for (int i=0; i<renderingInfo_Columns.length; i++) {
							if (renderingInfo_Columns[i] == 0) {
								columnIndex_zero = i;
								break;
							}
						}
					}

					logger.log(Level.FINE, "TablePopup.doTheCsvExport, dateTimeColumn = " +
							columnIndex_zero);

					// FileWriter uses the platform's default charset and replaces any existing
					// file of that name.
					BufferedWriter out = new BufferedWriter(new FileWriter(filename));

					// construct the CSV
					for (int i = 0; i < tableM.getColumnCount(); i++) {
						out.write(String.valueOf(tableM.getColumnName(i)));
						if (i != tableM.getColumnCount() - 1) {
							out.write(separator);
						}
					}
					out.newLine();

					for (int i = 0; i < tableM.getRowCount(); i++) {
						for (int j = 0; j < tableM.getColumnCount(); j++) {
							String val = String.valueOf(tableM.getValueAt(i, j));

							logger.log(Level.FINER, "TablePopup.doTheCsvExport, val before = " + val);

							/*
							 * Handle non-numerical content.
							 */
							if ("NaN".equals(val) && i==0  && ! simulation.getUseBeginning()) {
								int[] renderingInfo_Columns = tableControl.getRenderingInfo();
								if (j < renderingInfo_Columns.length) {
									if (renderingInfo_Columns[j] == 0) {
										val = FormattedTable.initialText;
									} else {
										val = " ";
									}
								}
							} else if (j == columnIndex_zero && dateCellRendererSafe != null) {
								val = dateCellRendererSafe.formatValue(val);
							} else {
								val = numberCellRendererSafe.format(val);
							}

							logger.log(Level.FINER, "TablePopup.doTheCsvExport, val after = " + val);


								out.write(val);
							if (j != tableM.getColumnCount() - 1) {
								out.write(separator);
							}
						}
						out.newLine();
					}
					// Exchange data is recorded only after the writer has been closed; an
					// IOException before that point skips the recording and is only logged.
					out.close();

					/*
					 * Store the export file in the scenario's exchange data.
					 */
					updateExchangeData(table, scenario, filename, csvData);

				} // end confirmedSaveMenu
			} catch (IOException e) {
				logger.log(Level.WARNING,
						   I18N.get("Errors").getString("CrossImpactTool.csvExport_failed_{0}",
						   e));
			}
		}

		/**
		 * Stores the export file in the scenario's exchange data.
		 *
		 * @param table
		 * @param scenario
		 * @param filename
		 * @param csvData existing exchange data of the table, or null
		 */
		private void updateExchangeData(Table table,
				Scenario scenario, String filename, CSVData csvData) {
			Project project = (Project) scenario.getAncestorByClass(Project.class);
			if (project == null) {
				return;
			}
			// Without existing CSVData, the file is recorded as a new CSVData with a single file
			// entry in the first or a newly created Exchange.
			if (csvData == null) {
				List<?> exchanges = scenario.getElementsByClass(Exchange.class);

				UndoTransaction tx = scenario.getStorage().createEdit("silent", true);
				try {
					Exchange exchange = null;
					if (exchanges.size() > 0) {
						exchange = (Exchange) exchanges.get(0);
					} else {
						exchange = new Exchange();
						scenario.addElement(exchange);
					}

					CSVData data = new CSVData();
					exchange.addElement(data);
					data.addFile(AppUtils.makeRelativeToProject(filename, project));
					data.setRef(table);
					data.setRelativeDir(project.getRelativeDirectory());

				} catch (Exception e) {
					tx.abort(e, "silent");
				} finally{
					tx.end();
				}
			} else {
				List<?> fileList = csvData.getFileList();
				// An existing CSVData gets a new one-entry list only when it already has files and
				// the first one differs from the chosen path; with an empty list nothing is
				// recorded.
				if (fileList.size() > 0 &&
						!filename.equals((String) fileList.get(0))) {

					UndoTransaction tx = csvData.getStorage().createEdit("silent", true);
					try {
						List<String> newFileList = new ArrayList<>();
						newFileList.add(AppUtils.makeRelativeToProject(filename, project));
						csvData.setFileList(newFileList);
						csvData.setRelativeDir(project.getRelativeDirectory());

					} catch (Exception e) {
						tx.abort(e, "silent");
					} finally{
						tx.end();
					}
				}
			}
		}
	};

	/**
	 * Fetches the screen state both actions depend on and registers the two actions with the
	 * action registry, so it must run before either action fires.
	 */
	@Override
	public void initialize() {
		super.initialize();

		this.screenState = (ScreenState2) children.get("Screenstate");

		IActionRegistry registry = (IActionRegistry) children.get("ActionRegistry");
		//register export xls action
		registry.registerAction(exportXlsAction );
		//register export csv action
		registry.registerAction(exportCsvAction );
	}

}
