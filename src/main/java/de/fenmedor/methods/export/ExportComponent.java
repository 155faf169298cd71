package de.fenmedor.methods.export;

/**
 * The role of the component that exports tables (CSV, XLS); callers look it up as
 * "Exporting" and run its actions "Exporting.exportCSV" and "Exporting.exportXLS".
 */
public interface ExportComponent {
}
