package de.fenmedor.gui.swing;

import java.awt.datatransfer.StringSelection;

public class StringPairSelection extends StringSelection{
	
	private String name;
	
	public StringPairSelection(String[] data) {
		super(data[0] + "\u0000" + data[1]);
		name = data[0];
	}
	
}
