package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.tools.SheetTool;

import org.palo.api.Connection;

/**
 * Interface for component that alters it's internal state depending on ac Olap connection.
 */
public interface OlapConnectionHandler extends SheetTool {
  /**
   * Connects this component to an Olap server.
   */
  void connect(Connection connection) throws Exception;

  /**
   * Enables the Olap explorer.
   */
  void enableExplorer();
}
