package de.fenmedor.commandline;

/**
 * Source of the program's command-line arguments.
 */
public interface ArgsSource {

	/** The parts an HTML export writes when the option names none. */
	String[] defaultOptions = { "description", "system_overview", "subsystem_diagram", "subsystem_table",
			"subsystem_matrix", "simulation_diagram", "simulation_overview", "simulation_table", "loop" };
}
