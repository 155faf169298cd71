package de.fenmedor.gui.tools.cim;
