package de.fenmedor.gui.tools.cim.model;

import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.model.elems.Subsystem;

import java.beans.PropertyChangeListener;

import javax.swing.table.TableModel;

/**
 * Table model for cross-impact views; setSubsystem chooses the data, reload rebuilds the cells and
 * refreshModel only revalidates and repaints.
 */
public interface ImpactTableModel extends CrossImpactModel, TableModel, PropertyChangeListener {

	public abstract void setSubsystem(Subsystem aSubsystem);

	public abstract void refreshModel();

	public abstract void reload();

	public abstract void setValidationListener(CompositeValidationResultModel aDisplay);

}
