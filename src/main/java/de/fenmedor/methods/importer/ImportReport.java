/*
 * Collects the outcome of one import as text lines, kept in the order they were added, plus the
 * model elements the importer added, and renders them as a title followed by one line per entry.
 */
package de.fenmedor.methods.importer;

import de.fenmedor.model.elems.Element2;

import java.util.ArrayList;
import java.util.List;

public class ImportReport {
    
    private List elements = new ArrayList();
    private List lines = new ArrayList();
    private String name;
    private String title;
    
    public ImportReport(String name, String title) {
        super();
        this.name = name;
        this.title = title;
    }

    /**
     * Formats the whole report.
     * 
     * @return String representation of the whole report.
     */
    public String format() {
        // For a title "Import" with the lines "a" and "b", the result is "Import:\na\nb\n"; every
        // line, the last one included, ends with a newline.
        StringBuffer reportBuffer = new StringBuffer();
        reportBuffer.append(title + ":\n");
        String[] lines = getLines();
        
        for (int idx = 0; idx < lines.length; idx++) {
            reportBuffer.append(lines[idx] + "\n");
        }
        return reportBuffer.toString();
    }
    
    protected void addElement(Element2 element) {
        elements.add(element);
    }
    
    public List getElements() {
        return elements;
    }

    protected void addLine(String line) {
        lines.add(line);
    }

    public String[] getLines() {
        // Copies the lines into a fresh array, so a caller that edits the result does not change
        // the report.
        String[] result = new String[lines.size()];
        for (int idx = 0; idx < lines.size(); idx++) {
            result[idx] = (String)lines.get(idx);
        }
        return result;
    }
    
    @Override
    public String toString() {
        return format();
    }
    
}
