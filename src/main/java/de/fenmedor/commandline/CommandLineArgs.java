/*
 * Splits the raw program arguments into leading file paths and trailing option tokens, then parses
 * the option tokens with a commons-cli GnuParser against the option set that initOptions builds. A
 * token counts as a file when it ends in ".xml" or in one of the IFileDialogue.fenmedorExtensions,
 * and the first token that is not a file ends the file scan. On a parse error the constructor
 * prints the usage help, removes the licence instance and exits with status 1. So once the
 * constructor returns, getCommandLine holds the parsed options and getFileArguments holds the
 * files.
 */
package de.fenmedor.commandline;

import de.fenmedor.IFileDialogue;
import de.fenmedor.ResourceLoader;
import de.fenmedor.methods.licence.LicenceChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CommandLineArgs implements ArgsSource
{
	private Options options;

	private CommandLine commandLine;

	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

	/**
	 * Collects the leading file tokens in their original order; the constructor fills it.
	 */
	private ArrayList fileArguments = new ArrayList();

	public CommandLineArgs(final String[] args)
	{
		//File arguments have to be handled too. XXX. This is a simplified approach, assuming files are first and CLI options at the end.
		List list = new ArrayList();
		// The same index is shared by the file scan and the copy loop. For {"a.xml", "-help",
		// "b.xml"}, "a.xml" becomes a file, while "-help" and "b.xml" both go to the parser,
		// because the scan stops at "-help".
		int i = 0;
		while (i < args.length)
		{
			String arg = args[i];
			boolean isfile = false;
			// An argument counts as a file if it ends in ".xml" or in one of
			// IFileDialogue.fenmedorExtensions. The first argument that matches neither ends the
			// file scan.
			if (!arg.endsWith(".xml"))
			{
				for (String ext : IFileDialogue.fenmedorExtensions)
				{
					if (arg.endsWith(ext))
					{
						isfile = true;
						break;
					}
				}
			}
			else
			{
				isfile = true;
			}
			if (isfile)
			{
				fileArguments.add(arg);
				i++;
			}
			else
			{
				//we have reached the rest
				while (i < args.length)
				{
					String arg2 = args[i++];
					list.add(arg2);
				}
				break;
			}
		}
		// The options must exist before parse; printHelpAndExit also reads this field.
		initOptions();
		CommandLineParser parser = new GnuParser();
		try
		{
			commandLine = parser.parse(options, (String[]) list.toArray(new String[list.size()]));
		}
		catch (ParseException e)
		{
			logger.warning("Wrong arguments! See usage");
			new HelpFormatter().printHelp(ResourceLoader.getLicenceName() + " " + ResourceLoader.getExternalVersion(), options);
			LicenceChecker.removeInstance();
			System.exit(1);
		}

	}

	public CommandLine getCommandLine()
	{
		return commandLine;
	}

	private void initOptions()
	{
		options = new Options();
		options.addOption("unregister", false, "Unregister the application");
		options.addOption("corporate", false, "Do not use registry, but separate file. (Also enables the use of multi user or educational licence!");
		options.addOption("no_update", false, "Do not search for updates at fenmedor (also available within preferences)");
		options.addOption("help", false, "Print this message");
		options.addOption("version", false, "Print the version information and exit");
		options.addOption("css", true, "Specify a css file");
		options.addOption("modeldir", true, "Specify source models directory");
		options.addOption("outputdir", true, "Specify output directory");
		options.addOption("config", true, "Specify the configuration file");
		options.addOption("import_intermediate", true, "This is for load files in intermediate (fenmedor exchange) format");
		// OptionBuilder keeps static builder state, so these calls must stay directly before
		// create, which uses that state and resets it; "htmlexport" takes any number of optional
		// values.
		OptionBuilder.hasOptionalArgs();
		OptionBuilder.withDescription("Export html headless");
		Option option = OptionBuilder.create("htmlexport");
		options.addOption(option);
	}

	public void printHelpAndExit()
	{
		new HelpFormatter().printHelp(ResourceLoader.getLicenceName() + " " + ResourceLoader.getExternalVersion(), options);
		LicenceChecker.removeInstance();
		System.exit(0);
	}

	public List getFileArguments()
	{
		return fileArguments;
	}
}
