/*
 * Defines the wizard's first step, which shows a WelcomePanel, has no previous step and leads to
 * the step "GETTING USERINPUT_PANEL".
 */
package de.fenmedor.gui.Licence;

import de.fenmedor.gui.wizard.WizardStep;

public class IntroductionPanel extends WizardStep
{
	public IntroductionPanel()
	{
		super("INTRODUCTION_PANEL", new WelcomePanel());
	}

	public Object getNextId()
	{
		return "GETTING USERINPUT_PANEL";
	}

	public Object getPreviousId()
	{
		return null;
	}

	public Object getId()
	{
		return "INTRODUCTION_PANEL";
	}

	public void onEnter()
	{
	}
}
