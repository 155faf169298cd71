package de.fenmedor.gui.tools.cim.model;

import de.fenmedor.gui.controls.ValidationDisplay;
import de.fenmedor.model.elems.Subsystem;

import java.beans.PropertyChangeListener;

import javax.swing.table.TableModel;

/**
 * Table model for cross-impact views; setSubsystem chooses the data, reload rebuilds the cells and
 * refresh only revalidates and repaints.
 */
public interface ImpactTableModel extends TableModel, PropertyChangeListener {

	public abstract void setSubsystem(Subsystem aSubsystem);

	public abstract void refresh();

	public abstract void reload();

	public abstract void setValidationDisplay(ValidationDisplay aDisplay);

}
