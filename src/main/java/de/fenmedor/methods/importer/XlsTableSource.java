/*
 * Exposes the sheets of an XLS workbook as selectable tables, supplying the column names and a
 * string matrix for one selected table.
 */
package de.fenmedor.methods.importer;

import de.fenmedor.model.elems.XLSData;

public class XlsTableSource {
    
    private XLSData xls;
    private String selectedTable;
    

    public XlsTableSource(XLSData xls) {
        this.xls = xls;
    }

    public String[] getTables(){
        
        String[] tables = this.xls.getTables();
        if(tables == null){
            tables = new String[]{};
        }
        
        return tables;
        
    }
    
    public void setSelectedTable(String table){
        this.selectedTable = table;
    }
    
    public String[] getColumnNames(){
        
        // With no table chosen, the first table becomes the selection and stays selected; a
        // workbook without tables yields no columns.
        if(this.selectedTable == null){

            String[] tables = this.getTables();
            if(tables == null || tables.length == 0){
                return new String[]{};
            }else{
                this.selectedTable = tables[0];
            }

        }
        
        return xls.getColumnNames(this.selectedTable);
        
    }
    
    public String[][] getTableContent(){
        
        // Content is returned only once a table is selected, either through the setter or through
        // an earlier getColumnNames call.
        if(this.selectedTable != null){
            String[] colNames = this.getColumnNames();
            return xls.getContentMatrix(this.selectedTable, colNames);
        }else{
            return new String[][]{};
        }
        
    }

}
