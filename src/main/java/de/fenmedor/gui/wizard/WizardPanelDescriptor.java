package de.fenmedor.gui.wizard;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Base class for the descriptor of a wizard panel. It holds the panel
 * component, a unique identifier for the panel and the wizard controller.
 * 
 * @see PanelDescriptor
 */

public abstract class WizardPanelDescriptor implements PanelDescriptor {
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Variables
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The controller for the Wizard.
     */
    private Identifiable controller;

    /**
     * The panel for the descriptor.
     */
    private Component panel;

    /**
     * The panel identifier for this descriptor.
     */
    private Object identifier;

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Default constructor. Uses the default identifier and an empty panel.
     */
    public WizardPanelDescriptor() {
        // Every default-built descriptor shares this identifier until setIdentifier is called, so
        // panels made this way cannot be told apart.
        identifier = "defaultPanelIdentifier";
        panel = new JPanel();
    }

    /**
     * Constructor.
     * 
     * @param identifier
     *            Object representing an identifier for this panel
     * @param targetPanel
     *            the target panel component
     */
    public WizardPanelDescriptor(Object identifier, Component targetPanel) {
        this.identifier = identifier;
        // The panel is stored as given; null is accepted.
        panel = targetPanel;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // WizardPanelDescriptor Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
	public final Component getPanel() {
        // Final: subclasses cannot change how the panel, identifier and controller are stored.
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public final void setPanel(final Component component) {
        panel = component;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public final Object getIdentifier() {
        return identifier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public final void setIdentifier(final Object id) {
        identifier = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public final void setController(final Identifiable controller) {
        this.controller = controller;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public final Identifiable getController() {
        return controller;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Class Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Default implementation of the onEnter method. This method does nothing and
     * should be overridden if necessary.
     * 
     * @param settings
     *            the object which contains the current settings.
     */
    @Override
	public void onEnter(final Object settings) {
        // do nothing
    }

    /**
     * Default implementation of the onReset method. This method does nothing and
     * should be overridden if necessary.
     */
    @Override
	public void onReset() {
        // do nothing

    }

    /**
     * Default implementation of the onLeave method. This method does nothing and
     * should be overridden if necessary.
     * 
     * @param settings
     *            the object which contains the current settings.
     */
    @Override
	public void onLeave(final Object settings) {
        // do nothing
    }
}
