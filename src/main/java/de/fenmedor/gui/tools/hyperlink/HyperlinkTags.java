package de.fenmedor.gui.tools.hyperlink;

import de.fenmedor.gui.tools.SheetTool;

/*
 * Tags marking hyperlinks in texts, with the address prefix for each kind
 */
public interface HyperlinkTags extends SheetTool
{

		public static final String openTags[] =
		{
				"<link>",
				"<mail>",
		 		"<file>"};

		public static final String closeTags[] =
		{
				"</link>",
				"</mail>",
				"</file>" 	};
		
		public static final String prefixes[] = new String[] 
		{
			"http://",
			"mailto:",
			"file://" 		
		};
}
