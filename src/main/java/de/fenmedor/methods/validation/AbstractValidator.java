/*
 * Base class for validators. Its initialize first runs the superclass setup, then takes the action
 * registry, component lookup and context manager from the component's children map under fixed
 * keys. It also sets a logger named after the concrete subclass's package.
 */
package de.fenmedor.methods.validation;

import de.fenmedor.AbstractComponent;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ContextManager2;

import java.util.logging.Logger;

public abstract class AbstractValidator extends AbstractComponent implements
		Validator2 {

	protected IActionRegistry actionRegistry;
	protected ComponentLookup componentFactory;
	protected ContextManager2 contextManager;

	@Override
	public void initialize() {
		super.initialize();
		actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		componentFactory = (ComponentLookup) children.get("ComponentFactory");
		contextManager = (ContextManager2) children.get("ContextManager");

		logger = Logger.getLogger(getClass().getPackage().getName());
	}
}
