package de.fenmedor.gui.tools.impact;

import de.fenmedor.gui.tools.GuiTool;

/**
 * Client for FactorImpactControl.<br>
 * 
 */
public interface FactorImpactHost extends GuiTool
{}
