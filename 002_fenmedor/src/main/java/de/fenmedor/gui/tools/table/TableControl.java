package de.fenmedor.gui.tools.table;

import de.fenmedor.gui.ColorScheme;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.swing.ChartTable;
import de.fenmedor.gui.swing.InlineEditLabel;
import de.fenmedor.gui.tools.AbstractSimulationSheet;
import de.fenmedor.gui.tools.chart.data.DataSeries;
import de.fenmedor.gui.tools.GuiTool;
import de.fenmedor.gui.tools.simcockpit.CockpitLayout;
import de.fenmedor.i18n.I18N;
import de.fenmedor.i18n.IMessageBundle;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.SeriesElement;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.ElementQueries;
import de.fenmedor.model.util.FactorNames;
import de.fenmedor.model.util.TimeUtil;
import de.fenmedor.util.math.GeometryUtil;
import de.fenmedor.model.ContextManager;
import de.fenmedor.LicenceFeatures;
import de.fenmedor.undo.UndoSession;
import de.fenmedor.undo.UndoEditFactory;

import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class TableControl extends AbstractSimulationSheet
{
	// attributes

	private javax.swing.JComponent presentation;

	private Table table;

	private ChartTable dataTable;

	private InlineEditLabel titleLabel;

	private final TableModel tableModel;

	//shows whether the table was dragged on the worksheet
	private boolean dragged;

	//shows whether the table was resized
	private boolean resizable;

	//the mouse position ( x, y ) when the button was pressed
	private Point dragOffset = new Point();

	private TablePopupMenu popupMenu;

	private de.fenmedor.gui.GuiContext context;

	// we have to store the origin of the view after scrolling 
	private int scrollX = 0;

	private int scrollY = 0;
	
	//this array contains the names of the factors AND all the width coords that are stored in the table
	private String[] widthCoords;
 
	//the logger
	private Logger logger = Logger.getLogger( this.getClass().getPackage().getName() );
	
	
	//this HashMap is used to reference a column header name with a factor name
	private final Map columnNames = new HashMap();	
	
	// per factor: whether it was found by a name in another language
	private final Map factorFlags = new HashMap();	
	private boolean titleUpdating = false;

	// the listeners registered by the last call of setAbstraction
	private PropertyChangeListener oldCurveListener;
	private PropertyChangeListener oldTableListener;
	private PropertyChangeListener oldProjectListener;


	public TableControl( GuiTool tool, GuiContext context )
	{
		super( tool, context );

		this.context = context;
		columnNames.clear();
		
		popupMenu = new TablePopupMenu( this, context );
		tableModel = new TableModel();
		presentation = createPresentation();
	}
	
	/**
	 * @return the tablemodel
	 */
	public TableModel getTableModel(){
		return tableModel;
	}
		

	private javax.swing.JComponent createPresentation()
	{
		final javax.swing.JPanel mainPresentation = new javax.swing.JPanel( new java.awt.BorderLayout() );

		// editable title above the table
		titleLabel = new InlineEditLabel();
		titleLabel.setBackground( ColorScheme.getTitleBackground() );
		titleLabel.setHorizontalAlignment( javax.swing.SwingConstants.CENTER );
		titleLabel.setFont( ColorScheme.getFont( java.awt.Font.BOLD, ( float ) 16.0 ) );
		// lets the table be dragged by its title

		ChartDragHandler dragHandler = new ChartDragHandler();
		titleLabel.addMouseListener( dragHandler );
		titleLabel.addMouseMotionListener( dragHandler );

		titleLabel.addPropertyChangeListener( new java.beans.PropertyChangeListener()
		{
			public void propertyChange( java.beans.PropertyChangeEvent evt )
			{
				if ( table != null && "text".equals( evt.getPropertyName() ) )
				{
					final UndoEditFactory factory = table.getStorage();
					if ( factory == null )
					{
						return;
					}
					UndoSession edit = factory.createEdit( I18N.get( "Undo" ).getString( "UndoableEdit.setChartTitle" ), true, true );

					try
					{
						table.setName( titleLabel.getText() );
					}
					catch ( Exception ex )
					{
						edit.reportError( ex, "UndoableEdit.setTitle" );
					}
					finally
					{
						edit.dispose();
					}

				}
			}
		} );

		javax.swing.JPanel panel = new javax.swing.JPanel( new java.awt.BorderLayout() );
		panel.add( titleLabel );
		panel.add( new javax.swing.JPanel(), java.awt.BorderLayout.NORTH );
		panel.add( new javax.swing.JPanel(), java.awt.BorderLayout.SOUTH );
		
		MouseAdapter popupListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent evt )
			{
				if ( de.fenmedor.gui.util.MouseUtil.isPopupClick( evt ) )
				{
					popupMenu.setTable( table );

					// we have to correct the Position by the shift of the JScrollPane ...
					int x = evt.getX();
					// The popup position is shifted back by the scroll offset, but only when the
					// click lies beyond it, so the result never goes negative.
					if ( x > scrollX )
						x -= scrollX;
					int y = evt.getY();
					if ( y > scrollY )
						y -= scrollY;

					popupMenu.show( presentation, x, y );
				}
			}

			@Override
			public void mousePressed( MouseEvent evt )
			{
				// Pressing is routed to the click handler so the popup opens on platforms that
				// report the popup trigger on press.
				mouseClicked( evt );
			}
		};

		titleLabel.addMouseListener( popupListener );
		panel.addMouseListener( popupListener );

		mainPresentation.add( "North", panel );

		// add data table:
		dataTable = new ChartTable();

		dataTable.setAutoCreateColumnsFromModel( true );
		dataTable.setModel( tableModel );
		
		//create customized table column model that cares about having a width coords string
		//that was saved within an xml-file
		DefaultTableColumnModel tcm = new DefaultTableColumnModel(){
			
			private final int minWidth = 70;
			@Override
			public void addColumn( javax.swing.table.TableColumn column ){
				//set initial columnwidth
				int width = 0;
				// Fallback width of 7 pixels per header character, never below 70; a 12-character
				// header gives 84.
				int headerwidth = column.getHeaderValue().toString().length() * 7 ;
				if( headerwidth > minWidth ) width = headerwidth;
				else width = minWidth;
				
				// A stored width replaces the computed one when its entry is loaded.
				int colCount = getColumnCount();
				if( widthCoords.length > (colCount*2) + 1 && widthCoords[(colCount*2) + 1] != null ){
					// Width coords hold name/width pairs, so the width of column n is at index
					// 2n+1; with "[time];70;A;120" the second column added gets width 120.
					// Columns without a stored width keep the computed one.
					width = Integer.parseInt( widthCoords[(colCount*2) + 1] );
				}
				column.setPreferredWidth( width );
				super.addColumn( column );
			}
			
			@Override
			public TableColumn getColumn( int columnIndex ){
				// Returns a detached empty column instead of throwing when an index past the
				// current column count is asked for; callers then get default widths.
				if( columnIndex >= this.getColumnCount() )
				{
					logger.log( Level.FINE, "Avoided exception, set index 0" );
					return new TableColumn();
				}
				return super.getColumn( columnIndex );
			}
		};
		
		
		//setting a tablecolumnmodellistener in order to be fired by every column-move-action and grip it
		tcm.addColumnModelListener( new TableColumnModelListener()
		{
			public void columnAdded( TableColumnModelEvent event )
			{
			}

			public void columnRemoved( TableColumnModelEvent event )
			{
			}

			public void columnMoved( TableColumnModelEvent event )
			{
				saveColumnWidths();
			}

			public void columnMarginChanged( ChangeEvent arg0 )
			{
				//store the column widths in the table
				saveColumnWidths();
			}

			public void columnSelectionChanged( javax.swing.event.ListSelectionEvent arg0 )
			{
			}
			
			private void saveColumnWidths()
			{
				//get column model
				javax.swing.table.TableColumnModel columnModel = dataTable.getColumnModel();
				
				if( table != null )
				{
					Enumeration enumeration = columnModel.getColumns();
					final StringBuffer wcsb = new StringBuffer();
					
					//for all columns
					while( enumeration.hasMoreElements() )
					{
						//get column and its name and width
						TableColumn col = (TableColumn) enumeration.nextElement(); 
						String colName = (String) col.getHeaderValue();
						int width = col.getWidth();
						
						//if we have a time column save [time] instead of the translation of it ( german -> english problem )
						if( I18N.get( "Glossary" ).getString( "Time" ).equals( colName ) )
						{
							wcsb.append( "[time]" );
						}
						//"normal" column, get the name of the factor from the map
						else
						{
							// Maps the shown header back to the stored factor name that
							// getColumnName recorded; a header not seen there appends the text
							// "null", which the tableListener then refuses to load.
							wcsb.append( (String) columnNames.get( colName ) );
						}
						
						//append width (format: factorname [;] width [;] again factorname and so on)
						wcsb.append( ";" );
						wcsb.append( width );
						wcsb.append( ";" );
					}
					
					String wc = wcsb.toString();
					// Drops the trailing ";" so the string reads name;width;name;width. The model
					// is written only when the string differs, which keeps repeated margin events
					// from stacking undo edits.
					if( wc.length() >= 1)
					{
						wc = wc.substring( 0, wc.length() - 1 );
						if( !wc.equals( table.getWidthCoords() ) )
						{
							String actionName = "setWidthCoords";
							UndoSession edit = table.getStorage().createGroupEdit( actionName, true );
							try
							{
								table.setWidthCoords( wc );
								// Reloads the array at once so later addColumn and getValueAt
								// calls read the widths just saved.
								fillWidthCoordsArray();
							}
							catch( Exception ex )
							{
								edit.reportError( ex, actionName );
							}
							finally
							{
								edit.dispose();
							}
						}
					}
				}
			}
		} );
		dataTable.setColumnModel( tcm );

		dataTable.setEnabled( true );
		
		// set number- and date-formatter for the default renderers
		javax.swing.table.DefaultTableCellRenderer renderer;
		dataTable.setDefaultRenderer( Double.class, new javax.swing.table.DefaultTableCellRenderer()
		{

			private int padding = 5;
			// Numbers are always formatted with German separators, whatever the platform locale. A
			// value the formatter rejects is shown unformatted.
			private NumberFormat format = NumberFormat.getNumberInstance( Locale.GERMAN );
			
			@Override
			protected void setValue( Object value )
			{
				try {
					super.setValue( this.format.format( value ) );
				} catch( Exception ex ) {
					super.setValue( value );
				}
			}
		} );
		
		renderer = new javax.swing.table.DefaultTableCellRenderer()
		{
			@Override
			protected void setValue( Object value )
			{
				Model model = context.getContextManager().getCurrentProject().getModel();
				// With the "nounit" time unit no text is set, so this renderer keeps whatever text
				// the last cell it painted had. Otherwise the cell is read as epoch milliseconds
				// and formatted with the pattern for the model's time unit.
				if( !( "nounit".equals( model.getTimeUnit() ) ) )
				{
                    Double d_value = ( Double ) value;
                    if( d_value.isNaN() )
                    {
                        super.setValue( "" );
                        return;
                    }
                    long timeValue = d_value.longValue();
                    Date dateValue = new Date( timeValue );
                    super.setValue( ( ( java.text.DateFormat ) TimeUtil.DATE_FORMATS.get( model.getTimeUnit() ) ).format( dateValue ) );
                    
				}
			}
		};
		dataTable.setDefaultRenderer( Date.class, renderer );
		dataTable.setAutoResizeMode( javax.swing.JTable.AUTO_RESIZE_OFF );

		JScrollPane jp = new JScrollPane( dataTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
		// listen to scrolling changes
		JScrollBar v = jp.getVerticalScrollBar();
		JScrollBar h = jp.getHorizontalScrollBar();

		v.addAdjustmentListener( new AdjustmentListener()
		{
			public void adjustmentValueChanged( AdjustmentEvent e )
			{
				scrollY = e.getAdjustable().getValue();
			}
		} );

		h.addAdjustmentListener( new AdjustmentListener()
		{
			public void adjustmentValueChanged( AdjustmentEvent e )
			{
				scrollX = e.getAdjustable().getValue();
			}
		} );

		mainPresentation.setBorder( new JTextField().getBorder() );
		mainPresentation.add( jp );
		// empty panels as margins
		mainPresentation.add( "East", new javax.swing.JPanel() );
		mainPresentation.add( "South", new javax.swing.JPanel() );
		mainPresentation.add( "West", new javax.swing.JPanel() );

		mainPresentation.addMouseMotionListener( new MouseMotionAdapter()
		{
			@Override
			public void mouseDragged( MouseEvent evt )
			{
				super.mouseDragged( evt );
				setDragged( true );
				
				// While resizing, the mouse position inside the component becomes the new size,
				// clamped to at least 100 by 100. The dragged flag is cleared afterwards, so the
				// same event never also moves the table.
				if( isResizable() )
				{
					int newWidth = evt.getX();
					int newHeight = evt.getY();
					
					if( evt.getX() < 100 ) newWidth = 100;
					if( evt.getY() < 100 ) newHeight = 100;
					
					UndoSession edit = table.getStorage().createGroupEdit( "UndoableEdit.resizeChart", false );
					
					try
					{
						table.setWidth( newWidth );
						table.setHeight( newHeight );
					}
					catch( Throwable throwable )
					{
						edit.reportError( throwable, "ChartControl.resizeChart" );
					}
					finally
					{
						setDragged( false );
						edit.dispose();
					}
				}
				
				//if it isn't a popup click but a drag
				if( !de.fenmedor.gui.util.MouseUtil.isPopupClick( evt ) && isDragged() )
				{
					// Compute new X/Y position by subtracting the offsets from the new
					// X/Y, then add/subtract offsets from chart X/Y
					int newX = ( int ) ( table.getXpos() + evt.getX() - dragOffset.getX() );
					int newY = ( int ) ( table.getYpos() + evt.getY() - dragOffset.getY() );
					UndoSession edit = table.getStorage().createGroupEdit( I18N.get( "Undo" ).getString( "UndoableEdit.changeChartPosition" ), true );

					try
					{
						presentation.setBounds( newX, newY, table.getWidth(), table.getHeight() );
						table.setXpos( newX );
						table.setYpos( newY );
					}
					catch( Throwable throwable )
					{
						edit.reportError( throwable, "ChartControl.changeChartPosition" );
					}
					finally
					{
						edit.dispose();
					}
				}
			}

			@Override
			public void mouseMoved( MouseEvent evt )
			{
				super.mouseMoved( evt );
				if( hitsResizeBounds( evt.getPoint() ) ) {
					presentation.setCursor( ColorScheme.getCursor( java.awt.Cursor.SE_RESIZE_CURSOR ) );
				}
				else {
					presentation.setCursor( ColorScheme.getCursor( java.awt.Cursor.DEFAULT_CURSOR ) );
				}
			}
		} );

		//MouseListener which saves the mousecoords at the moment when mousebutton pressed
		//and check if the table was clicked, so it can be registered as dragged
		mainPresentation.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent evt )
			{
				mousePressed( evt );
			}

			@Override
			public void mousePressed( MouseEvent evt )
			{
				// Every press pulls this table in front of the other tables in its cockpit, which
				// is itself an undoable edit.
				setTableToFront( table );
				
				// A resize starts only when the press falls in the 30-pixel corner at the lower
				// right; release always ends it.
				if( hitsResizeBounds( evt.getPoint() ) ) {
					resizable = true;
				}
				dragOffset.x = evt.getX();
				dragOffset.y = evt.getY();
			}

			@Override
			public void mouseReleased( MouseEvent evt )
			{
				setResizable( false );

				SimCockpit cockpit = (SimCockpit)table.getParentElement();
				( ( JPanel ) presentation.getParent() ).setPreferredSize( CockpitLayout.computePreferredSize( cockpit ) );
			}
		} );
		
		mainPresentation.addMouseListener( popupListener );
		dataTable.addMouseListener( popupListener );
		jp.addMouseListener( popupListener );
		return mainPresentation;
	}

	public void setSelection( Object oldSelection )
	{
		return;
	}

	public Object getSelection()
	{
		return null;
	}



	public Object getAbstraction()
	{
		return table;
	}

	public void setAbstraction( Object p_table )
	{
		// The listeners are new objects on every call; the removals below use the ones kept
		// from the earlier call.
		PropertyChangeListener curveListenrer = new PropertyChangeListener()
		{
			public void propertyChange( PropertyChangeEvent evt )
			{
				if( isCurveGroupInProject( evt.getSource() ) ) 
				{
					CurveGroup group = ( CurveGroup ) evt.getSource();
					rebuildWidthCoords( group );
					
					//check the curvegroups for an empty curve ref list
					if( group != null )
					{
						@SuppressWarnings("unchecked")
						List<Curve> curveGroupList = group.getRefs();						
						
						//no curves in the list - don't show the title
						if( curveGroupList == null || curveGroupList.size() == 0 )
						{
							titleLabel.getEditor().setVisible( false );							
						}
						//for all other cases show it
						else
						{
							titleLabel.getEditor().setVisible( true );							
						}
					}						
					
					// A non-null argument rebuilds the column structure; the second call only
					// refreshes the data.
					refresh( group );
					refresh( null );
				}
				setTitle();
			}

			private boolean isCurveGroupInProject( Object source )
			{
				if( source instanceof CurveGroup && ( ( CurveGroup ) source ).getAncestorByClass( Project.class ) != null ) {
					return true;
				}
				return false;
			}
		};
		
		PropertyChangeListener tableListener = new PropertyChangeListener()
		{
			public void propertyChange( PropertyChangeEvent evt )
			{
				Object source = evt.getSource();
				if( !( source instanceof Table ) )
				{
					return;
				}

				Table table = ( Table ) source;
				setTooltipText();
				if( "tableStructure".equals( evt.getPropertyName() ) )
				{
					String coords = table.getWidthCoords();
					// A coords string holding "null" comes from a header with no recorded factor
					// name, and is not loaded.
					if( TableControl.this.table == table && coords.indexOf( "null" ) < 0 )
					{
						fillWidthCoordsArray();
						if( tableModel != null ) {
							tableModel.fireTableStructureChanged();
						}
					}
				}
			}
		};

		PropertyChangeListener projectListener = new PropertyChangeListener()
		{
			public void propertyChange( PropertyChangeEvent evt )
			{
				String propName = evt.getPropertyName();
				if( "useBeginning".equals( propName ) )
				{
					if( ( Boolean ) evt.getNewValue() )
					{
						// Simulations that use the beginning shift no column; otherwise each
						// column gets the type list from getRenderingInfo.
						dataTable.setRenderingInfo( 0, new int[0] );
					}
					else
					{
						dataTable.setRenderingInfo( 1, getRenderingInfo() );
					}
				}
				// Only state 3 triggers a reload of the cell data.
				if( "state".equals( propName ) && 3 == ( ( Integer ) evt.getNewValue() ).intValue() )
				{
					tableModel.fireTableDataChanged();
					refresh();
				}
				setTitle();
			}
		};		

		// remove listener if table already existed
		removeListeners();
		//reset the widthCoords array and the columnNames to avoid having an out of bounds exception
		//for a new table
		widthCoords = new String[0];
		columnNames.clear();
		// assign potential new table and add listener
		table = ( Table ) p_table;
		
		//fill the widthCoords array
		if( table != null && table.getWidthCoords() != null )
		{			
			fillWidthCoordsArray();
		}

		tableModel.setTable( table );
		// tell the table about the renewed model configuration
		dataTable.setModel( tableModel );
		setTooltipText();
		if( table != null )
		{
			oldTableListener = tableListener;
			oldCurveListener = curveListenrer;
			oldProjectListener = projectListener;
			table.addPropertyChangeListener( tableListener );
			List list = table.getElementsByClass( CurveGroup.class );
			if( !list.isEmpty() )
			{
				( ( CurveGroup ) list.get( 0 ) ).addPropertyChangeListener( curveListenrer );
			}

			if( table.getAncestorByClass( Project.class ) != null )
			{
				Project project = ( Project ) table.getAncestorByClass( Project.class );
				project.addPropertyChangeListener( projectListener );
				// Assumes the project has at least one simulation; the first one decides whether
				// columns are shifted.
				Simulation simulation = ( Simulation ) ElementQueries.getSimulations( project ).get( 0 );
				if( !simulation.getUseBeginning() )
				{
					dataTable.setRenderingInfo( 1, getRenderingInfo() );
				}
			}
		}
		setTitle();
		refresh();
	}

	private void setTooltipText()
	{
		if( table == null )
		{
			return;
		}
		//get the description from the table
		String description = table.getDescription();
		
		//replace the line feeds with <br> tags
		StringBuffer sb = new StringBuffer( "<html>" );
		// The description must not be null. Line breaks become HTML breaks so a multi-line
		// description shows as lines in the tooltip.
		sb.append( description.replace( "\n", "<br>" ));
		sb.append( "</html>" );
		
		//set formatted description as tooltip
		dataTable.setToolTipText( sb.toString() );
	}

	protected void fillWidthCoordsArray()
	{
		// Room for one name/width pair per curve plus the time pair; extra tokens in the stored
		// string are ignored, and missing ones stay null.
		int arraySize = table.getCurveGroup().getRefs().size() * 2 + 2;
		widthCoords = new String [arraySize]; 
		
		String wcs = table.getWidthCoords();
		java.util.StringTokenizer stTokens = new java.util.StringTokenizer( wcs, ";" );
		int index = 0;
		while( stTokens.hasMoreTokens() && index < arraySize  )
		{
			String token = stTokens.nextToken();
			widthCoords[index] = token;
			index++;
		}
	}
	
	private int[] getRenderingInfo()
	{
		// per column: 0 = time, 1 = shifted value, 2 = level
		int[] info = new int[ widthCoords.length / 2 ];
		int index = -1;
		for( int i = 0; i < widthCoords.length; i++ )
		{
			if( i % 2 == 0 )
			{
				index++;
				String factorName = widthCoords[i];
				if( "[time]".equals( factorName ) )
				{
					logger.log( Level.FINER, "TableControl, time at column " + index );
					info[index] = 0;
					continue;
				}
				int len = factorName.length();
				boolean identifiedCurve = false;
				
				//strip the suffixes of expected and desired
				if( factorName.endsWith( "[expected]" ) )
				{
					// Cuts the suffix together with the space before it, so "Stock [expected]"
					// becomes "Stock".
					factorName = factorName.substring( 0, len - ("[expected]".length() + 1) );
					identifiedCurve = true;
				}
				else if( factorName.endsWith( "[desired]" ))
				{
					factorName = factorName.substring( 0, len - ( "[desired]".length() + 1 ) );
					identifiedCurve = true;
				}
				
				//get the factor by its name
				Factor factor = getFactorForDisplayName( context.getContextManager().getCurrentProject().getModel(), factorName );
				//found?
				if( factor != null ){
					//check the type
					if( "level".equals( factor.getType() ) && !identifiedCurve ) {
						info[index] = 2;
					}
					else {
						info[index] = 1;
					}
				}
				else {
					logger.log( Level.WARNING, I18N.get( "Errors" ).getString( "TableControl.getRenderingInfo_no_factor_found_for_{0}", factorName ) );
				}
			}
		}
		return info;
	}

	
	public javax.swing.JComponent getPresentation()
	{
		return presentation;
	}

	/** Removes the listeners from the table, its curve group and its project. */
	private void removeListeners()
	{
		if( table != null )
		{
			table.removePropertyChangeListener( oldTableListener );
			List list = table.getElementsByClass( CurveGroup.class );
			if( !list.isEmpty() )
			{
				( ( CurveGroup ) list.get( 0 ) ).removePropertyChangeListener( oldCurveListener );
			}
			if( table.getAncestorByClass( Project.class ) != null )
			{
				( ( Project ) table.getAncestorByClass( Project.class ) ).removePropertyChangeListener( oldProjectListener );
			}
		}
	}

	public void dispose()
	{
		removeListeners();
		// delete table
		table = null;
		// delete table model
		if( tableModel != null ) {
			tableModel.setTable( null );
		}
		// forget about the table's visual representation too
		presentation = null;
	}

	/*
	* refreshes the data; a non-null argument also rebuilds the table structure
	*/
	public void refresh( Object refreshObject )
	{
		if( tableModel != null )
		{
			tableModel.fireTableDataChanged();
			if( refreshObject != null )
			{
				tableModel.fireTableStructureChanged();
			}
		}
	}

	/*
	 * Description: Is the mouseclick in the bounds for resizing the Table
	 */
	private boolean hitsResizeBounds( Point point )
	{
		// The hot zone is the 30-by-30 corner at the lower right, with the table's stored size as
		// bounds; the edges themselves do not count.
		if( ( point.x < table.getWidth() ) && ( point.x > table.getWidth() - 30 ) && ( point.y < table.getHeight() ) && ( point.y > table.getHeight() - 30 ) ){
			return true;
		}
		return false;
	}
	
	//Description: brings the table to the front of its cockpit
	private void setTableToFront( Table table )
	{
		SimCockpit cockpit = ( SimCockpit ) table.getParentElement();
		UndoEditFactory factory = cockpit.getStorage();
		String actionName = "setChartToFront";
		UndoSession edit = factory.createGroupEdit( actionName, false );
		try
		{
			/*
			*Store the position where the table-element should be inserted 
			*to if it's brought to the front
			*/
			int index = cockpit.getFirstPositionOfClass( Table.class );
			cockpit.removeElement( table );
			cockpit.addElement( index, table );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			edit.reportError( e, actionName );
		}
		finally
		{
			edit.dispose();
		}
	}	

	public boolean isDragged()
	{
		return dragged;
	}

	public void setDragged( boolean dragged )
	{
		this.dragged = dragged;
	}
	
	public boolean isResizable()
	{
		return resizable;
	}
	
	public void setResizable( boolean resizable )
	{
		this.resizable = resizable;
	}	

	private void setTitle()
	{
		// need to cope with it being null in constructor when refresh is called ...
		if( table != null && titleLabel != null && !titleUpdating )
		{
			// The guard keeps the title label's text change from writing the same name back to the
			// model as a new undo edit.
			titleUpdating = true; // avoid setText back to model
			String text = table.getName();
			titleLabel.setText( text );
			titleUpdating = false;
		}
	}
	
	// appends the curves of the tool to the stored width coords
	private void rebuildWidthCoords()
	{
		StringBuffer widthCoords = new StringBuffer();
		// Appends one pair per curve of the tool to the stored string without dropping existing
		// pairs, so names can repeat. Widths follow the 7-pixels-per-character rule on "name
		// [unit]".
		widthCoords.append( table.getWidthCoords() );
		
		ArrayList curveList = ( ( TableTool ) tool ).getCurves();
		for( int i = 0; i < curveList.size(); i++ ){
			Curve curve = (Curve) curveList.get(i);
			Factor factor = (Factor)curve.getRef().getParentElement();
			String name = ((DataSeries)curve.getRef()).getNameForDisplay();
			widthCoords.append( ";" );
			widthCoords.append( name ); 
			widthCoords.append( ";" );
			widthCoords.append(String.valueOf( (name+" ["+factor.getUnit()+"]").length()*7 ) );
		}
		table.setWidthCoords( widthCoords.toString() );
		fillWidthCoordsArray();

	}
	
	
	private void rebuildWidthCoords( CurveGroup group )
	{
		StringBuffer widthCoords = new StringBuffer();
		// The string is rebuilt from scratch: a time pair of width 70, then one pair per curve.
		// Desired and expected curves get a suffixed factor name, so "Stock [desired]" can be
		// resolved again later.
		widthCoords.append( "[time]" ); // language-neutral marker, translated in getColumnName
		widthCoords.append( ";" );
		widthCoords.append( String.valueOf( 70 ) );
		List curves = group.getRefs();
		for( int i = 0; i < curves.size(); i++ )
		{
			Curve c = ( Curve ) curves.get( i );
			Factor factor = (Factor)c.getRef().getParentElement();
			boolean desired = false;
			boolean expected = false;
			DataSeries dss = (DataSeries)c.getRef();
			if (dss instanceof XYSeries)
			{
				String type = ((XYSeries)dss).getType();
				if( "desired".equals( type) )
				{
					desired = true;
				}
				else if( "expected".equals( type ) )
				{
					expected = true;
				}
			}
			String colName = dss.getNameForDisplay();
			if( desired )
			{
				colName = factor.getNameForDisplay() + " " + "[desired]";
			}
			else if( expected )
			{
				colName = factor.getNameForDisplay() + " " + "[expected]";
			}
			widthCoords.append( ";" );
			widthCoords.append( colName );
			widthCoords.append( ";" );
			widthCoords.append( String.valueOf( ( colName + " ["+factor.getUnit()+"]" ).length()*7 ) );			
		}
		
		table.setWidthCoords( widthCoords.toString());
		fillWidthCoordsArray();
	}

	
	public InlineEditLabel getTitleLabel()
	{
		return titleLabel;
	}
	
	/**
	 * Gets the {@link Factor} with the given display name or, failing that, with the given name in one
	 * of the other installed languages. The flag mapping records whether a name in another language matched.
	 * @param model the model to search for factors
	 * @param factorName either the display name or the name in another language
	 * @return the matching factor or null
	 */
	private Factor getFactorForDisplayName( Model model, String factorName )
	{
		Factor factor = null;
		
		//get list of all factors of the model
		List factorList = model.findElementsByClass( Factor.class );
		
		//for all factors
		for( Iterator iter = factorList.iterator(); iter.hasNext(); )
		{
			Factor testFactor = ( Factor ) iter.next();
			
			//the factor was found - set this and return
			if( factorName.equals( testFactor.getNameForDisplay() ) )
			{
				factor = testFactor;
				// The flag records that the name matched in the current language; getColumnName
				// reads it to decide whether to translate the name. A factor never looked up here
				// has no flag.
				factorFlags.put( factor, Boolean.FALSE );
				return factor;
			}
		}

		if( factor == null )
		{
			//not found, find out whether the factor name is in any of the stored languages ( =all languages )
			String[] langs = IMessageBundle.LANGUAGES;
			for( int i = 0; i < langs.length; i++ ){
				String lang = langs[i];
				
				//skip the current language since we've tried this without success
				if( lang.equals( LicenceFeatures.getCurrentLanguage() )) continue;
				
				for( Iterator ifacs = factorList.iterator(); ifacs.hasNext(); ){
					Factor f = ( Factor ) ifacs.next();
					//now try a name resolution
					if( factorName.equals( FactorNames.getNameInLanguage( f, lang ))){
						factor = f;
						factorFlags.put( factor, Boolean.TRUE );
						break;
					}
				}
			}
		}
		
		//nothing found here
		return factor;
	}	
	
	
	private final class TableModel extends DefaultTableModel
	{
		
		private Table table;

		public void setTable( Table table )
		{
			this.table = table;
			this.fireTableDataChanged();
			this.fireTableStructureChanged();
		}

		@Override
		public Class getColumnClass( int column )
		{
			if( widthCoords.length > 0 )
			{
				for( int i = 0; i < getColumnCount(); i++ )
				{
					// Only the column holding "[time]" is a Date column, and only when the model
					// has a time unit; every other column renders as a number.
					if( "[time]".equals( widthCoords[i * 2] ) && !( "nounit".equals( context.getContextManager().getCurrentProject().getModel().getTimeUnit() ) ) )
					{
						if( i == column )
							return Date.class;
					}
				}
				return Double.class;
			}
			else
			{
				if( column == 0 && !( "nounit".equals( context.getContextManager().getCurrentProject().getModel().getTimeUnit() ) ) )
				{
					return Date.class;
				}
				else {
					return Double.class;
				}
			}
		}

	@Override
	public boolean isCellEditable( int row, int column )
	{
		return false;
	}
	

	@Override
	public Object getValueAt( int row, int column )
	{
		if( table == null ) 
		{
			return null;
		}
		
		//get simulation stuff
		Simulation simulation = ( Simulation ) table.getRef();
		boolean useBeginning = simulation.getUseBeginning();
		double startTime = simulation.getStartTime();
		double dt = simulation.getStepSize();
		String timeUnit = simulation.getTimeUnit();

		double time = 0;
		
		//dt can be anything - set the time stamp ( is in milliseconds)
		if( "nounit".equals( timeUnit ) )
			time = startTime + ( row * dt );
		//dt is defined
		else
			time = TimeUtil.getDate( startTime, timeUnit, row ).getTime();
		
		double value = 0;
		//saved width coords define the columns
		if( widthCoords.length > 0 )
		{

			String factorName = widthCoords[column * 2];
			//the time column
			if( "[time]".equals( factorName ) )
			{
				//handle non-beginning case
				if( !useBeginning )
				{
					if( "nounit".equals( timeUnit ) )
					{
						//non beginning: show last timestamp but shift one back
						if( row != 0 )
							time -= dt;
						else
							time = Double.NaN;
					}
					//time units are set
					else
					{
						if( row != 0 )
							time = TimeUtil.getDate( startTime, timeUnit, row - 1 ).getTime();
						else
							time = Double.NaN;
						if( row == 0 )
							time = Double.NaN;
					}
				}
				return new Double( time );
			}
			/*If widthCoords exist and a factorName was found in the coordsstring
			*and it was definitely not the time 
			*then we know this is a curve and we can try to find desired or expected
			*curve data
			*/
			else
			{
				//ok, get the factor
				Model model = context.getContextManager().getCurrentProject().getModel();
				
				String tempName = factorName;
				//strip the suffixes of expected and desired
				if( factorName.endsWith( "[desired]" ) )
				{
					factorName = factorName.substring( 0, factorName.indexOf( "[desired]" ) - 1 );
				}
				else if( factorName.endsWith( "[expected]" ))
				{
					factorName = factorName.substring( 0, factorName.indexOf( "[expected]") - 1 );
				}
				
				//The data storage unit in which the simulation results are stored
				SimSeries simSeries = null;
				Factor factor = getFactorForDisplayName( model, factorName );				
				if( factor != null )
				{
					simSeries = ( SimSeries )factor.getElementsByClass( SimSeries.class ).get( 0 );  
				}
				
				//if the factor could not be found, write an empty string and continue
				if( simSeries == null )
				{
					// An unresolved factor yields an empty string in a Double column; the Double
					// renderer then falls back to showing the value as it is.
					return "";
				}
				//found the factor:
				else
				{
					Factor f = ( Factor ) simSeries.getParentElement();
	
					//get the curve group
					List curveGroupList = table.getElementsByClass( CurveGroup.class );
					if( curveGroupList.size() > 0 )
					{
						//get all curves within this table
						CurveGroup oCurveGroup = ( CurveGroup )curveGroupList.get( 0 );
						List curveList = oCurveGroup.getRefs();
	
						//look for curves wirth the same factor
						for( int i = 0; i < curveList.size(); i++ )
						{
							Curve c = ( Curve ) curveList.get( i );
							SeriesElement data = ( SeriesElement ) c.getRefAsIXYSeries();
							
							boolean desired = false;
							boolean expected = false;
							
							//check if the curve is equal to the given factor
							if( f == data.getParentElement() )
							{
								//check if desired or expected curve 
								if( tempName.endsWith( "[desired]" ) )
								{
									data = f.getXYSeriesWithType( "desired" );
									desired = true;
								}
								else if( tempName.endsWith( "[expected]" ))
								{
									data = f.getXYSeriesWithType( "expected" );
									expected = true;
								}
								//value for standard case
								value = ( ( DataSeries ) data ).getValue( time );

								//handle non-beginning case
								if( !useBeginning )
								{	
									// levels keep the value at the current time
									boolean isLevel = ("level".equals( f.getType()) && !desired && !expected );
									
									//non beginning: show last timestamp but shift one back
									if( "nounit".equals( timeUnit ) ) 
									{
										value = ( ( DataSeries ) data ).getValue( time - dt );
										if( isLevel )
										{
											value = ( ( DataSeries ) data ).getValue( time );
										}
									}
									//time units are set
									else
									{
										double oldtime = TimeUtil.getDate( startTime, timeUnit, row - 1 ).getTime();
										value = ( ( DataSeries ) data ).getValue( oldtime );
										if( isLevel )
										{
											value = ( ( DataSeries ) data ).getValue( time );
										}										
									}
								}								
								
								if( Double.isNaN( value ) )
								{
									return new Double( Double.NaN );
								}
								return GeometryUtil.round( value );
							}
						}
					}
				}
			}
		}
		//no widthCoords string saved yet:
		else
		{
			if( column == 0 )
				return new Double( time );
			List curveGroupList = table.getElementsByClass( CurveGroup.class );
			if( curveGroupList.size() > 0 )
			{
				// Column n maps to curve n-1 because column 0 is time.
				Curve curve = ( Curve )( ( CurveGroup )curveGroupList.get( 0 ) ).getRefs().get( column - 1 );
				value = curve.getRefAsIXYSeries().getValue( time );
				if( Double.isNaN( value ) )
				{
					return new Double( Double.NaN );
				}
				return GeometryUtil.round( value );
			}			
		}
		return new Double( Double.NaN );
	}


	@Override
	public int getRowCount()
	{
		if( table == null ) 
		{
			return 0;
		}
		Simulation simulation = ( Simulation ) table.getRef();
		if( simulation == null ) 
		{
			return 0;
		}
		
		if( simulation.getUseBeginning() )
		{
			return simulation.getSimulationLength();
		}
		else
		{
			// One extra row when the beginning is not used, for the shifted row 0.
			return simulation.getSimulationLength() + 1;
		}
	}


	@Override
	public int getColumnCount()
	{
		if( table == null )
			return 0;
		List curveGroupList = table.getElementsByClass( CurveGroup.class );
		if( curveGroupList.size() > 0 )
		{
			// One column per curve of the first curve group plus the time column.
			return( ( CurveGroup )curveGroupList.get( 0 ) ).getRefs().size() + 1;
		}
		else return 1;
	}

	
	/*
	 * Description: builds the column header and remembers which factor name belongs to it
	 */
	@Override
	public String getColumnName( int column )
	 {
	 	ContextManager cm = context.getContextManager();
	 	
	 	if(table == null) return "";

		//more columns than stored width coords: append the missing ones
		if( widthCoords.length > 0 && column * 2 >= widthCoords.length )
		{
			// Asking for a column past the stored pairs appends the tool's curves to the stored
			// string before the name is read.
			rebuildWidthCoords();
		}

		//If the abstraction of the table was save before and this is a curvetable it existst a width coord table
	 	if( widthCoords.length > 0 )
	 	{
			/*
			 * Work with this saved title namings like
			 * |16 C [degC]|500
			 * |15 C [degC]|800
			 */
			final String fn = widthCoords[column *2 ];
			if( "[time]".equals( fn ) )
			{
				return I18N.get( "Glossary" ).getString( "Time" );
			}
			
			//if other, normal case try the parsing of the widthCoords string
			//name || width || name || width ...
			else
			{
				//ok, get the factor
				Model model = cm.getCurrentProject().getModel();
				
				String tempName = fn;
				String factorName = fn;
				//strip the suffixes of expected and desired
				if( factorName.endsWith( "[desired]" ))
				{
					factorName = factorName.substring( 0, factorName.indexOf( "[desired]" ) - 1 );
				}
				else if( factorName.endsWith( "[expected]" ))
				{
					factorName = factorName.substring( 0, factorName.indexOf( "[expected]" ) - 1 );
				}
				
				//The data storage unit in which the simulation results are stored
				SimSeries simSeries = null;						
				
				Factor factor = getFactorForDisplayName( model, factorName );
				
				if( factor != null )
				{
					simSeries = ( SimSeries )factor.getElementsByClass( SimSeries.class).get( 0 );  
				}
				
				//if the factor could not be found, write a "default String"
				if( simSeries == null )
				{
					return "";
				}
				//found the factor:
				else
				{
					Factor f = ( Factor ) simSeries.getParentElement();
					String curveName = "";
					
					//check for a desired or expected curve
					if( tempName.endsWith( "[desired]" ) )
					{
						curveName =
							I18N.get( "Model" ).getString( "Curve.name_desired__1", factorName )
							+ " [" + f.getUnit() + "]";
					}
					else if( tempName.endsWith( "[expected]" ))
     		{
						curveName = 
							I18N.get( "Model" ).getString( "Curve.name_expected__1", factorName ) 
							+ " [" + f.getUnit() + "]";
     		}
					else
					{
						//look for flags if this string in the list belongs to a foreign language
						Boolean isForeign = (Boolean)factorFlags.get( factor );
						//if yes, 
						if( isForeign.booleanValue() )
						{
								//take the name of the factor in the current language
								factorName = FactorNames.getNameInLanguage( factor, null );
						}
						curveName = factorName + " [" + f.getUnit() + "]";
					}
					// Records header to stored name so saveColumnWidths can write the name back in
					// place of the translated header.
					columnNames.put( curveName, tempName );
					return curveName;						
				}
			}
	 	}
	 	
		/**
		 * if there wasn't saved any widthCoords until now because there aren't any curves or factors
		 */
		else
		{
			if( column == 0 )
				return I18N.get( "Glossary" ).getString( "Time" );
			final List l = table.getElementsByClass( CurveGroup.class );
			if( l.size() > 0 )
			{
				final Curve c = ( Curve ) ( ( CurveGroup ) l.get( 0 ) ).getRefs().get( column - 1 );
				final Factor f = ( Factor ) c.getRef().getParentElement();
				String n = f.getNameForDisplay();
				final String u = f.getUnit();
				
				
				String curveName = n;
				
				DataSeries ref = (DataSeries)c.getRef();
				if (ref instanceof XYSeries)
				{
					String type = ref.getType();
					if( "desired".equals( type) )
					{
						curveName = 
							I18N.get( "Model" ).getString( "Curve.name_desired__1", n ) + " [" + u + "]";
						// The stored name gets the same " [desired]" or " [expected]" suffix that
						// rebuildWidthCoords writes. A non-XY series ends up with no unit in its
						// header.
						n += " " + "[desired]";
					}
					else if( "expected".equals( type ) )
					{
						curveName = 
							I18N.get( "Model" ).getString( "Curve.name_expected__1", n ) + " [" + u + "]";
						n += " " + "[expected]";
					}
				}
				else
				{
					curveName = n  + " [" + u + "]";
				}				
				columnNames.put( curveName, n );
				return curveName;
			}
			else
				return "";
	 		
	 	}
	 }

	}

	// moves the table on the worksheet when it is dragged by its title
	private final class ChartDragHandler extends MouseAdapter implements MouseMotionListener
	{
		private boolean pressed = false;

		private Point pressPoint;

		@Override
		public void mouseDragged( MouseEvent evt )
		{
			if( pressed && !de.fenmedor.gui.util.MouseUtil.isPopupClick( evt ) )
			{
				// Moves by the distance from the press point inside the title: with xpos 100,
				// press at x 5 and drag to x 25, the new x is 120.
				int newX = ( int ) ( table.getXpos() + evt.getX() - pressPoint.getX() );
				int newY = ( int ) ( table.getYpos() + evt.getY() - pressPoint.getY() );
				UndoSession edit = table.getStorage().createGroupEdit( I18N.get( "Undo" ).getString( "UndoableEdit.changeChartPosition" ), true );

				try
				{
					presentation.setBounds( newX, newY, table.getWidth(), table.getHeight() );
					table.setXpos( newX );
					table.setYpos( newY );
				}
				catch( Throwable throwable )
				{
					edit.reportError( throwable, "ChartControl.changeChartPosition" );
				}
				finally
				{
					edit.dispose();
				}
			}
		}

		@Override
		public void mousePressed( MouseEvent evt )
		{
			pressed = true;
			pressPoint = evt.getPoint();
		}

		@Override
		public void mouseReleased( MouseEvent evt )
		{
			pressed = false;
			SimCockpit cockpit = ( SimCockpit ) table.getParentElement();
			( ( JPanel ) presentation.getParent() ).setPreferredSize( CockpitLayout.computePreferredSize( cockpit ) );
		}

		@Override
		public void mouseMoved( MouseEvent evt )
		{
		}
	}
}
