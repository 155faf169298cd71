package de.fenmedor.gui.tools.table;

/**
 * Type of the table tool as the composition names it; the tool's members are reached through
 * TableTool itself.
 */
public interface ITableTool {
}
