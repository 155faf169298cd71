/*
 * Adds a right-click menu to the tabs of a tabbed sheet pane, offering close and rename actions
 * for a sim cockpit. On a popup or right click over a tab, the listener finds the cockpit, first
 * from the pane's abstraction and otherwise by name in the scenario. It then stores that cockpit
 * on both registry actions before showing the menu.
 */
package de.fenmedor.gui.tools.simcockpit;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.layout.TabbedSheetPane;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JPopupMenu;

public class SimCockpitTabbedSheetPane extends TabbedSheetPane
{

	public SimCockpitTabbedSheetPane()
	{

	}

	@Override
	public void initialize()
	{

		super.initialize();

		this.tabbedPane.addMouseListener( new MouseAdapter()
		{
			private SimCockpitTabbedSheetPane owner;
			{
				this.owner = SimCockpitTabbedSheetPane.this;
			}
			@Override
			public void mousePressed( MouseEvent e )
			{
				if ( MouseUtilities.isPopupOrRightClick( e ) )
				{
					// tabForCoordinate returns a negative index when the point lies on no tab, so
					// clicks on the empty tab strip show no menu.
					if ( SimCockpitTabbedSheetPane.this.tabbedPane.getUI()
							.tabForCoordinate( SimCockpitTabbedSheetPane.this.tabbedPane,
									e.getX(), e.getY() ) < 0 )
					{
						return ;
					}

					JPopupMenu popup = this.buildPopupMenu( e );
					popup.show( SimCockpitTabbedSheetPane.this.tabbedPane, e.getX(), e.getY() );
				}
			}

			private JPopupMenu buildPopupMenu( MouseEvent e )
			{
				JPopupMenu popup = new JPopupMenu();

				SimCockpit selectedCockpit = (SimCockpit) this.owner.getAbstraction();
				Scenario parentScenario = ( (ContextManager2) children
						.get( "ContextManager" ) ).getScenario();

				// Without an abstraction, the first sheet's label is used as a cockpit name and
				// looked up in the scenario; the first match wins.
				if ( selectedCockpit == null )
				{
					ISheet[] sheets = this.owner.getSheets();
					if ( sheets.length > 0 )
					{
						String name = sheets[0].getLabel();
						List li = parentScenario
								.findElementsByClassAndProperty(
										SimCockpit.class, "name", name,
										2 );
						// With no match, selectedCockpit stays null and both actions receive null
						// as their selectedAbstraction.
						if ( li.size() > 0 )
						{
							selectedCockpit = (SimCockpit) li.get( 0 );
						}
					}
				}

				IDecisiveAction actionClose = SimCockpitTabbedSheetPane.this.actionRegistry
						.getAction( "SimCockpitTool.closeSimcockpit" );
				actionClose.putValue( "selectedAbstraction",
						selectedCockpit );

				// The click position is passed to rename as boxed Integers, so a click at (40, 12)
				// yields arguments {40, 12}.
				IDecisiveAction actionRename = SimCockpitTabbedSheetPane.this.actionRegistry
				.getAction( "SimCockpitTool.rename" ).withArguments(
						new Object[] { Integer.valueOf( e.getX() ),
								Integer.valueOf( e.getY() ) } );
				actionRename.putValue( "selectedAbstraction",
						selectedCockpit );

				popup.add( actionClose );
				popup.add( actionRename );

				return popup;
			}
		} );
	}
}
