package de.fenmedor.gui.tools.sysdyn.support;

import de.fenmedor.methods.term.support.TermDescriptorFactory;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Used to localize the group names, which are selected in the group
 * combobox of the term browser.
 */
class TermCellRenderer extends DefaultListCellRenderer{
	private TermDescriptorFactory registry;
	final TermBrowser browser;
	
	public TermCellRenderer(TermBrowser browser, TermDescriptorFactory registry) {
		super();
		this.browser = browser;
		this.registry = registry;
	}

	/**
	 * Replace value with the localized group name
	 * 
	 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	@Override
	public Component  getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String group = (String) value;
			String name = registry.getDisplayName(group);
			return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
	}
}
