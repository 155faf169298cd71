package de.fenmedor.gui.tools.clipboard;

/**
 * Type names for identifying the elements contained in a {@link ClipboardItem}.
 *
 */
public interface ClipboardElementTypes {

	/**
	 * Order matters: the trailing comments give each type's index.
	 */
	String[] ELEMENT_TYPES = {
			"CONSIDEOCLIPBOARD",//0
			"ROOTDIAGRAM",  //1
			"CAUSEFFECT",   //2
			"BOX",          //3
			"CARDBOX",      //4
			"FACTOR",       //5
			"CARD",         //6
			"ARROW",        //7
			"INTERACTION",  //8
			"LABEL",        //9
			"SUBSYSTEM",    //10
			"XYSERIES",     //11
			"IMAGEBOX"      //12
	};
}
